/*
 * Stream handler that reads one string with ViewerCore.readText and passes it to onSearchChanged
 * on each registered viewer listener, then returns true.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInputStream;
import java.io.IOException;

import jp.welvimex.android.mars.core.ViewerCore.StreamHandler;

public final class TextEventHandler implements StreamHandler {

    public final ViewerCore viewerCore;

    public TextEventHandler(ViewerCore viewerCore) {
        this.viewerCore = viewerCore;
    }

    @Override
    public final boolean handle(DataInputStream input) throws IOException {
        // The string is read before the loop, so the stream advances past it even when no listener
        // is registered.
        String event = ViewerCore.readText(viewerCore, input);
        for (ViewerListener listener : viewerCore.viewerListeners) {
            listener.onSearchChanged(event);
        }
        return true;
    }

}
