/*
 * Stream handler that reads a layer id and a visibility byte, then opens or closes the matching
 * entry from the core's vertexArrays and returns true.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInputStream;
import java.io.IOException;

import jp.welvimex.android.mars.core.ViewerCore.StreamHandler;

public final class LayerUpdateHandler implements StreamHandler {

    public final ViewerCore viewerCore;

    public LayerUpdateHandler(ViewerCore viewerCore) {
        this.viewerCore = viewerCore;
    }

    @Override
    public final boolean handle(DataInputStream input) throws IOException {
        int layerId = input.readInt();
        Lifecycle layer = viewerCore.vertexArrays.entries.get(layerId);
        // Only the byte value 1 counts as visible; any other value closes the layer and reads no
        // string, so how far the stream advances depends on this byte.
        boolean visible = (input.readByte() == 1);
        if (visible) {
            // The accompanying string is read and discarded.
            ViewerCore.readText(viewerCore, input);
            layer.open();
        } else {
            layer.close();
        }
        return true;
    }

}
