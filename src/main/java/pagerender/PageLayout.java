/*
 * Base for book layouts that supply the page list, page count and decoder. addPages turns one
 * spread of up to two page sources into placements, in reading order as chosen by isReversed.
 */
package pagerender;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public abstract class PageLayout {
    public int leftPage = -1;
    public int rightPage = -1;
    public int spreadCount = 0;

    @NonNull
    public abstract List<PagePlacement> getPages();

    public abstract int getPageCount();

    public boolean isReversed() {
        return true;
    }

    @NonNull
    public abstract BaseRegionDecoder getDecoder();

    /**
     * Appends placements for one spread and returns the next spread index. When both sources are
     * null nothing is added and index comes back unchanged, so empty spreads take no number.
     */
    public final int addPages(@NonNull ArrayList<PagePlacement> pages,
                              @Nullable PageSource first,
                              @Nullable PageSource second,
                              int index) {
        if (first == null && second == null) {
            return index;
        }
        // In reversed order, the default here, the second source is added first; side 3 always
        // marks second and side 2 first, whatever the order.
        if (isReversed()) {
            if (second != null) {
                pages.add(new PagePlacement(second, 3, index));
            }
            if (first != null) {
                pages.add(new PagePlacement(first, 2, index));
            }
        } else {
            if (first != null) {
                pages.add(new PagePlacement(first, 2, index));
            }
            if (second != null) {
                pages.add(new PagePlacement(second, 3, index));
            }
        }
        return ++index;
    }
}
