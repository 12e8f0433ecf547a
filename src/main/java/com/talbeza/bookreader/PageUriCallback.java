/*
 * Adapts a string callback to a Uri callback: a null string is passed on as null, and any other
 * string goes through Uri.parse.
 */
package com.talbeza.bookreader;

import android.net.Uri;

import jp.welvimex.android.mars.core.StringCallback;
import app.bookreader.ValueCallback2;

/**
 * ページURIを取得するためのコールバック
 */
public final class PageUriCallback implements StringCallback {
    public final ValueCallback2 callback;

    public PageUriCallback(ValueCallback2 callback) {
        this.callback = callback;
    }

    @Override
    public final void accept(Object value) {
        // A value that is not a String fails this cast with ClassCastException.
        String nullableString = (String) value;
        if (nullableString == null) {
            this.callback.accept(null);
        } else {
            this.callback.accept(Uri.parse(nullableString));
        }
    }
}
