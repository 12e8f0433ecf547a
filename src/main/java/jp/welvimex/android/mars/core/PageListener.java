package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

/**
 * Told of each message the core reports with its level (ViewerMessageHandler).
 */
public interface PageListener {
    void onErrorMessage(int level, @NonNull String message);
}
