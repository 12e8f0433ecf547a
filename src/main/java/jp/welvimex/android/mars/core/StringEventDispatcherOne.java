/*
 * Stream handler that reads one text value with ViewerCore.readText and passes it to every
 * registered viewer listener as a notice.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInputStream;
import java.io.IOException;

public final class StringEventDispatcherOne implements ViewerCore.StreamHandler {
    public final ViewerCore core;

    public StringEventDispatcherOne(ViewerCore core) {
        this.core = core;
    }

    @Override
    public boolean handle(DataInputStream is) throws IOException {
        final String str = ViewerCore.readText(core, is);
        for (ViewerListener listener : core.viewerListeners) {
            listener.onNotice(str);
        }
        // Reports the stream as handled even when no listeners are registered.
        return true;
    }
}
