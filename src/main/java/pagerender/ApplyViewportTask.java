/*
 * Runnable that stores a new viewport size on a PageLoader. Once the loader's pages are ready, it
 * rebuilds page sizes for each scale type and asks the listener's owner to refresh the page.
 */
package pagerender;

import jp.welvimex.android.chogazo.core.SheetLayout;
import jp.welvimex.android.chogazo.core.BookView;
import jp.welvimex.android.chogazo.core.PageLoader;

public final class ApplyViewportTask implements Runnable {
    public final PageLoader view;
    public final int scrollX;
    public final int scrollY;

    public ApplyViewportTask(PageLoader view, int scrollX, int scrollY) {
        this.view = view;
        this.scrollX = scrollX;
        this.scrollY = scrollY;
    }

    @Override
    public void run() {
        PageLoader view = this.view;
        // scrollX and scrollY are stored as pageWidth and pageHeight unchanged.
        view.pageWidth = scrollX;
        view.pageHeight = scrollY;
        // Stops when fillStaticPages returns true or the loader is not ready yet, and laidOut then
        // keeps its current value.
        if (PageLoader.fillStaticPages(view) || !view.ready) {
            return;
        }
        view.buildPageSizes(false, BookView.ScaleType.FIT_CENTER);
        view.buildPageSizes(false, BookView.ScaleType.FIT_WIDTH);
        view.buildPageSizes(false, BookView.ScaleType.FIT_HEIGHT);
        view.buildPageSizes(true, BookView.ScaleType.FIT_HEIGHT);
        // Set only after all four buildPageSizes calls, so a true laidOut means every one of them
        // has run.
        view.laidOut = true;
        PageLoader.Listener listener = view.listener;
        if (listener != null) {
            ((SheetLayout.LoadListener) listener).owner.refreshPage(true);
        }
    }
}
