/*
 * Reads a type key, takes the callback registered under it from the viewer's registry, reads a
 * boolean, and passes both to every ViewerListener's onStateChanged.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInputStream;
import java.io.IOException;

public final class ReadingStateHandler implements ViewerCore.StreamHandler {

    public final ViewerCore viewer;

    public ReadingStateHandler(ViewerCore viewer) {
        this.viewer = viewer;
    }

    @Override
    public boolean handle(DataInputStream in) throws IOException {
        int type = in.readInt();
        final BooleanCallback state = viewer.callbackRegistry.take(type);
        final boolean flag = in.readBoolean();
        for (ViewerListener listener : viewer.viewerListeners) {
            listener.onStateChanged(state, flag);
        }
        return true;
    }
}
