/*
 * Reads an int and a boolean from the stream, then tells every ViewerListener that the page
 * changed; the notification carries no arguments.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInputStream;
import java.io.IOException;

public final class ListenerNotifyHandler implements ViewerCore.StreamHandler {
    public final ViewerCore viewer;

    public ListenerNotifyHandler(ViewerCore viewer) {
        this.viewer = viewer;
    }

    @Override
    public boolean handle(DataInputStream in) throws IOException {
        final int spreadIndex = in.readInt();
        final boolean isSpreadTurn = in.readBoolean();

        for (ViewerListener listener : viewer.viewerListeners) {
            listener.onPageChanged();
        }

        return true;
    }
}
