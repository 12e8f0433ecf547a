/*
 * Two page orientations; PageCacheReader maps a read byte to one by ordinal.
 */
package jp.welvimex.android.mars.core;

public enum Orientation {
    PORTRAIT,
    LANDSCAPE
}
