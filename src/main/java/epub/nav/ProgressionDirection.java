/*
 * Reading directions; PageLayoutParser maps "ltr" and "rtl" to the first two.
 */
package epub.nav;

public enum ProgressionDirection {
    LEFT_TO_RIGHT,
    RIGHT_TO_LEFT,
    TOP_TO_BOTTOM
}
