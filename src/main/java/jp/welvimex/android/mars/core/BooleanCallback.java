/*
 * One-method callback taking a boolean; ReadingStateHandler forwards instances to listeners.
 */
package jp.welvimex.android.mars.core;

public interface BooleanCallback {
    void onResult(boolean flag);
}
