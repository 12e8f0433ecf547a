/*
 * Single-method callback that signals an operation has completed.
 */
package jp.welvimex.android.mars.core;

public interface SimpleCallback {
    void onComplete();
}
