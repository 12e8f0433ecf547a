/*
 * Stream handler that gives the viewer a fresh RenderContext and, when an event callback is
 * registered, hands that context over and refreshes the surface.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInputStream;
import java.io.IOException;

public final class CallbackNotifyHandler implements ViewerCore.StreamHandler {
    public final ViewerCore viewer;

    public CallbackNotifyHandler(ViewerCore viewer) {
        this.viewer = viewer;
    }

    @Override
    public boolean handle(DataInputStream in) throws IOException {
        // The context is replaced even with no callback set, so PageTurnUpdater's null check
        // passes afterwards.
        viewer.renderContext = viewer.new RenderContext();
        if (viewer.eventCallback != null) {
            viewer.eventCallback.onRenderContextReady(viewer.renderContext);
            viewer.refreshSurface();
        }
        return true;
    }
}
