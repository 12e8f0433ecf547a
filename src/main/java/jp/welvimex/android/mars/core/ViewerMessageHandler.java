package jp.welvimex.android.mars.core;

import java.io.DataInputStream;
import java.io.IOException;

public final class ViewerMessageHandler implements ViewerCore.StreamHandler {

    public final ViewerCore viewer;

    public ViewerMessageHandler(ViewerCore viewer) {
        this.viewer = viewer;
    }

    /**
     * Reads an int level, then a string, in that order. Every viewer listener gets both, and the
     * message always counts as handled.
     */
    @Override
    public boolean handle(DataInputStream dataInput) throws IOException {
        final int level = dataInput.readInt();
        String message = ViewerCore.readText(viewer, dataInput);
        for (ViewerListener pl : viewer.viewerListeners) {
            pl.onErrorMessage(level, message);
        }
        return true;
    }
}
