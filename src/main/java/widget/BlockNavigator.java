/*
 * Holds only the view it wraps and reads the pages on screen afresh on each call, so the request
 * always starts from the spread shown now.
 */
package widget;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;

import jp.welvimex.android.mars.core.MarsView;

/**
 * Moves the reader's Mars view one spread back or on when a page turn runs past the spread on
 * screen (MarsView.moveToPreviousBlock / moveToNextBlock): the core is asked to show the page
 * before the first page on screen, or the one after the last, and reports the new spread.
 */
public final class BlockNavigator {
    @NonNull
    public final MarsView marsView;

    public BlockNavigator(@NonNull MarsView marsView) {
        this.marsView = marsView;
    }

    public void requestPrevious() {
        List<Integer> pages = marsView.getCurrentPageIndexes();
        // With pages 4 and 5 on screen this asks for page 3; an empty page list makes
        // Collections.min throw NoSuchElementException.
        marsView.goToPage(Collections.min(pages) - 1, null);
    }

    public void requestNext() {
        List<Integer> pages = marsView.getCurrentPageIndexes();
        // With pages 4 and 5 on screen this asks for page 6; an empty list throws here as well.
        marsView.goToPage(Collections.max(pages) + 1, null);
    }
}
