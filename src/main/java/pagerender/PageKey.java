/*
 * Immutable pair of an image key and a page index, both set once in the constructor.
 */
package pagerender;

import androidx.annotation.NonNull;

public final class PageKey {
    public final String key;
    public final int pageIndex;

    public PageKey(@NonNull String key, int pageIndex) {
        this.key = key;
        this.pageIndex = pageIndex;
    }
}
