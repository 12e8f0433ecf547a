/*
 * Stream handler that reads nothing and, once both an event callback and a render context exist,
 * starts page-turn tracking on the mars view's page view controller. It uses the gutter
 * controller's two page sources. Reading direction decides which source the scroll tracker draws
 * and which one is tracked. In mode 2 an edge tracker starts first, and the fling tracker follows
 * according to its curl mode.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInputStream;
import java.io.IOException;

import app.epub.toc.ArrayUtils;

public final class PageTurnUpdater implements ViewerCore.StreamHandler {
    public final ViewerCore viewer;

    public PageTurnUpdater(ViewerCore viewer) {
        this.viewer = viewer;
    }

    @Override
    public boolean handle(DataInputStream in) throws IOException {
        // Without a render context, such as the one CallbackNotifyHandler creates, the message is
        // dropped but still reported as handled.
        if (viewer.eventCallback != null && viewer.renderContext != null) {
            // eventCallback must be a MarsView.ViewerCoreListener, or this cast throws
            // ClassCastException.
            final MarsView view = ((MarsView.ViewerCoreListener) viewer.eventCallback).marsView;
            final ViewerScroller controller = view.pageViewController;
            final PageDisplayController gutter = view.gutterController;
            ScaleController primary = gutter.primaryPageSource;
            ScaleController secondary = gutter.secondaryPageSource;

            if (controller.mode == 2) {
                // Left to right draws the secondary page and tracks the primary from the
                // horizontal edge. Right to left swaps both the pages and the edge, using the
                // vertical one.
                if (!controller.viewer.isRightToLeft()) {
                    controller.scrollTracker.drawPage(secondary, null);
                    controller.startTrack(controller.horizontalEdge, primary, null);
                } else {
                    controller.scrollTracker.drawPage(primary, null);
                    controller.startTrack(controller.verticalEdge, secondary, null);
                }

                // Results 0 and 1 pick the order of the two sources for the fling tracker; any
                // other result starts no fling tracking.
                switch (ArrayUtils.decrement(controller.flingTracker.curlMode)) {
                    case 0:
                        controller.startTrack(controller.flingTracker, secondary, primary);
                        break;

                    case 1:
                        controller.startTrack(controller.flingTracker, primary, secondary);
                        break;

                    default:
                        break;
                }
            } else {
                // Outside mode 2, only the fling tracker starts, with the page to track chosen by
                // reading direction.
                if (!controller.viewer.isRightToLeft()) {
                    controller.scrollTracker.drawPage(secondary, null);
                    controller.startTrack(controller.flingTracker, primary, null);
                } else {
                    controller.scrollTracker.drawPage(primary, null);
                    controller.startTrack(controller.flingTracker, secondary, null);
                }
            }
        }

        return true;
    }
}
