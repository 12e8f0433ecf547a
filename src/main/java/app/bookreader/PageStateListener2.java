/*
 * Listener with two no-argument callbacks, onOpen and onClose.
 */
package app.bookreader;

import java.util.EventListener;

public interface PageStateListener2 extends EventListener {

    void onOpen();

    void onClose();
}
