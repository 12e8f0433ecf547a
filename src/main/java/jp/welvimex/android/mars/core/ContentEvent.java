/*
 * An immutable pair of an int level and a non-null message, passed as one value to
 * `ContentEventListener.onContentEvent`.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

/**
 * A message the core reports from the page (ViewerMessageHandler): its level and text, as
 * MarsView hands it to the listeners added with addPageListener.
 */
public final class ContentEvent {
    public final int level;
    @NonNull
    public final String message;

    public ContentEvent(int level, @NonNull String message) {
        this.level = level;
        this.message = message;
    }
}
