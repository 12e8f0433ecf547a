/*
 * `accept` takes `Object` because the reported value may be a single id or URL, or a list of them.
 */
package jp.welvimex.android.mars.core;

/**
 * One-shot receiver of a value that MarsView.PageNavigationState reports: the current page's id
 * or URL, or the list of them (MarsView.ListenerSet).
 */
public interface StringCallback {
    void accept(Object value);
}
