/*
 * Receives ErrorCodeException reports from the viewer's stream handlers.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

public interface ErrorListener {
    void onError(@NonNull ErrorCodeException e);
}
