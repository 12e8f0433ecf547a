/*
 * Single-method listener; each call receives one `ContentEvent` holding a level and a message.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

/**
 * Told of each message the core reports from the page (MarsView.addPageListener).
 */
public interface ContentEventListener {
    void onContentEvent(@NonNull ContentEvent event);
}
