/*
 * An EventListener whose callbacks take no arguments and return nothing.
 */
package app.bookreader;

import java.util.EventListener;

public interface ReaderListener extends EventListener {
    void onStart();

    void onHide();

    void onPrepare();

    void onReset();
}
