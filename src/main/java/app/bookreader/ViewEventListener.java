/*
 * An EventListener whose three callbacks take no arguments and return nothing.
 */
package app.bookreader;

import java.util.EventListener;

public interface ViewEventListener extends EventListener {

    void onOpen();

    void onClose();

    void onQuit();
}
