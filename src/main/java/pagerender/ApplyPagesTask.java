/*
 * Runnable that swaps a new page list into a PageLoader. It clears the ready and laid-out flags,
 * gives the loader a fresh bitmap array sized to the list, cancels pending loads and refills
 * static pages. Only when notifyLoaded is set does it post a PageLoadTask to the loader's handler.
 */
package pagerender;

import java.util.List;

import jp.welvimex.android.chogazo.core.PageLoadTask;
import jp.welvimex.android.chogazo.core.PageLoader;

import app.texture.Size;

public final class ApplyPagesTask implements Runnable {
    public final PageLoader view;
    public final List<PagePlacement> pages;
    public final boolean notifyLoaded;

    public ApplyPagesTask(PageLoader view, List<PagePlacement> pages, boolean notifyLoaded) {
        this.view = view;
        this.pages = pages;
        this.notifyLoaded = notifyLoaded;
    }

    @Override
    public void run() {
        PageLoader view = this.view;
        view.ready = false;
        view.laidOut = false;
        view.pages = pages;
        // One slot per page, so an empty list gives an empty array.
        view.bitmaps = new Size[pages.size()];
        PageLoader.cancelPendingLoads(view);
        PageLoader.fillStaticPages(view);
        if (!notifyLoaded) {
            return;
        }
        view.handler.post(new PageLoadTask(view));
    }
}
