/*
 * Reads the reading direction into the viewer. It then reports each error still flagged on the two
 * error proxies, as codes 7 and 8, to the attached error listeners. Finally it calls onResume on
 * every event listener.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInputStream;
import java.io.IOException;

import spread.PageProgression;

public final class ReadingDirectionHandler implements ViewerCore.StreamHandler {
    public final ViewerCore viewer;

    public ReadingDirectionHandler(ViewerCore vewer) {
        this.viewer = vewer;
    }

    @Override
    public boolean handle(DataInputStream in) throws IOException {
        // true selects LEFT_TO_RIGHT and false selects RIGHT_TO_LEFT.
        final boolean isLeftToRight = in.readBoolean();
        viewer.readingDirection = isLeftToRight ? PageProgression.LEFT_TO_RIGHT : PageProgression.RIGHT_TO_LEFT;

        ViewerCore.OpfErrorProxy opfProxy = viewer.opfErrorProxy;
        if (opfProxy.hadError) {
            // The flag is cleared before listeners are called, so a flagged error is reported only
            // once, even if a listener throws.
            opfProxy.hadError = false;
            for (ErrorListener listener : viewer.attachCallbacks) {
                listener.onError(new ErrorCodeException(7));
            }
        }

        ViewerCore.NavErrorProxy navProxy = viewer.navErrorProxy;
        if (navProxy.hadError) {
            navProxy.hadError = false;
            for (ErrorListener listener : viewer.attachCallbacks) {
                listener.onError(new ErrorCodeException(8));
            }
        }

        // Resume runs after any error reports, whether or not errors were pending.
        for (ViewerEventListener listener : viewer.eventListeners) {
            listener.onResume();
        }

        return true;
    }
}
