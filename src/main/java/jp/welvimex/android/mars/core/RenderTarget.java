/*
 * Marker interface with no members; PageCurl casts its target to RenderContext before drawing.
 */
package jp.welvimex.android.mars.core;

public interface RenderTarget {
}
