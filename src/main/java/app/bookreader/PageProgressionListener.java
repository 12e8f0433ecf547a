package app.bookreader;

import com.talbeza.bookreader.BookPageView;

import jp.welvimex.android.mars.core.MarsView;
import jp.welvimex.android.mars.core.MainThreadTask;

import app.epub.viewer.PageDirectionConsumer;
import spread.PageProgression;
import epub.nav.ProgressionDirection;

/**
 * <p>A listener that waits for the page progression to be read.</p>
 */
public final class PageProgressionListener extends MainThreadTask {

    public final BookPageView page;
    public final PageDirectionConsumer callback;

    public PageProgressionListener(BookPageView page, PageDirectionConsumer callback) {
        this.page = page;
        this.callback = callback;
    }

    @Override
    public final void onPageIndexesChanged() {
        final MarsView marsView = page.marsView;
        // When the layout is vertical, reports top-to-bottom without reading the progression and
        // stays registered.
        if (marsView.pageLayout.vertical) {
            callback.accept(ProgressionDirection.TOP_TO_BOTTOM);
            return;
        }

        final PageProgression progression = marsView.getPageProgression();
        // With a null progression nothing is reported and this listener stays registered for a
        // later call. Any value other than LEFT_TO_RIGHT is reported as RIGHT_TO_LEFT.
        if (progression != null) {
            page.marsView.removeViewerListener(this);
            if (progression == PageProgression.LEFT_TO_RIGHT) {
                callback.accept(ProgressionDirection.LEFT_TO_RIGHT);
            } else {
                callback.accept(ProgressionDirection.RIGHT_TO_LEFT);
            }
        }
    }

    @Override
    public final void onContentLoadFailed() {
        final MarsView marsView = page.marsView;
        if (marsView != null) {
            marsView.removeViewerListener(this);
        }
        // Reports null in every case, including when page.marsView is null.
        callback.accept(null);
    }
}
