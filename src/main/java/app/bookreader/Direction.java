/*
 * Four screen directions: up, down, left and right.
 */
package app.bookreader;

public enum Direction {
     UP, DOWN, LEFT, RIGHT
}
