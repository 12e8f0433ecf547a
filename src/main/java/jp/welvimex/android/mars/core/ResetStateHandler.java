/*
 * Reads nothing; clears both error proxies' pending flags so ReadingDirectionHandler will not
 * report them, then calls onError on every event listener.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInputStream;

public final class ResetStateHandler implements ViewerCore.StreamHandler {
    public final ViewerCore viewer;

    public ResetStateHandler(ViewerCore viewer) {
        this.viewer = viewer;
    }

    @Override
    public boolean handle(DataInputStream in) {
        viewer.opfErrorProxy.hadError = false;
        viewer.navErrorProxy.hadError = false;
        for (ViewerEventListener listener : viewer.eventListeners) {
            listener.onError();
        }
        return true;
    }
}
