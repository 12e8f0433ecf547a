/*
 * Stream handler that reads a map id and then a count, stores the count under that id in the
 * core's navigationPoints map, and reports the new value to each registered event listener through
 * onSizeChanged2.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInputStream;
import java.io.IOException;

import jp.welvimex.android.mars.core.ViewerCore.StreamHandler;

public final class IntMapUpdateHandler implements StreamHandler {

    public final ViewerCore viewerCore;

    public IntMapUpdateHandler(ViewerCore viewerCore) {
        this.viewerCore = viewerCore;
    }

    @Override
    public final boolean handle(DataInputStream input) throws IOException {
        int mapId = input.readInt();
        int count = input.readInt();
        // Only an id already present can be updated; an unknown id throws after both ints have
        // been consumed and before any state or listener changes.
        if (!viewerCore.navigationPoints.containsKey(mapId)) {
            throw new IllegalStateException();
        }
        viewerCore.navigationPoints.put(mapId, count);
        for (ViewerEventListener listener : viewerCore.eventListeners) {
            listener.onSizeChanged2(mapId, count);
        }
        return true;
    }

}
