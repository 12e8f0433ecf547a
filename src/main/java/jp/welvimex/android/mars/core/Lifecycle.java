/*
 * Pair of no-argument calls for opening and closing.
 */
package jp.welvimex.android.mars.core;

public interface Lifecycle {
    void open();
    void close();
}
