/*
 * Listener with two no-argument callbacks, onBegin and onFinish.
 */
package app.bookreader;

import java.util.EventListener;

public interface ScrollListener extends EventListener {

    void onBegin();

    void onFinish();
}
