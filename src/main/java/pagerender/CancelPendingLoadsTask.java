/*
 * Defers cancelling a loader's pending loads: the loader is fixed at construction, and each run
 * passes it to the static PageLoader.cancelPendingLoads.
 */
package pagerender;

import jp.welvimex.android.chogazo.core.PageLoader;

/**
 * Runnable wrapper so cancelPendingLoads can be posted to a handler.
 */
public final class CancelPendingLoadsTask implements Runnable {
    public final PageLoader loader;

    public CancelPendingLoadsTask(PageLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        PageLoader.cancelPendingLoads(loader);
    }
}
