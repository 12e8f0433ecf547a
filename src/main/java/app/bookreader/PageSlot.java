/*
 * Immutable link slot: a string key plus the zoomed width and height that PageViewManager gives
 * it.
 */
package app.bookreader;

import androidx.annotation.NonNull;

public final class PageSlot {

    public final String key;

    public final int width;

    public final int height;

    public PageSlot(@NonNull String key, int width, int height) {
        this.key = key;
        this.width = width;
        this.height = height;
    }
}
