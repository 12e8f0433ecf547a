/*
 * Stream handler that reads nothing from the stream; each call invokes onClose on every registered
 * viewer listener in iteration order, then returns true.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInputStream;

import jp.welvimex.android.mars.core.ViewerCore.StreamHandler;

public final class RefreshHandler implements StreamHandler {

    public final ViewerCore viewerCore;

    public RefreshHandler(ViewerCore viewerCore) {
        this.viewerCore = viewerCore;
    }

    @Override
    public final boolean handle(DataInputStream input) {
        for (ViewerListener listener : viewerCore.viewerListeners) {
            listener.onClose();
        }
        return true;
    }

}
