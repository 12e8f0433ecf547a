/*
 * Stream handler that reads nothing, calls onComplete on every registered redraw listener and
 * reports the message as handled.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInputStream;

public final class PageRefreshHandler implements ViewerCore.StreamHandler {
    public final ViewerCore viewer;

    public PageRefreshHandler(ViewerCore viewer) {
        this.viewer = viewer;
    }

    @Override
    public boolean handle(DataInputStream in) {
        for (SimpleCallback callback : viewer.redrawListeners) {
            callback.onComplete();
        }
        return true;
    }
}
