package pagerender;

import jp.welvimex.android.chogazo.core.PageLoader;

/**
 * Runnable wrapper so refreshViews can be posted to a handler.
 */
public final class ViewRefreshTask implements Runnable {
    public final PageLoader view;

    public ViewRefreshTask(PageLoader view) {
        this.view = view;
    }

    @Override
    public void run() {
        PageLoader.cancelPendingLoads(view);
    }
}
