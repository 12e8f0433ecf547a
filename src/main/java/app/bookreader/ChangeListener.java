/*
 * Callback interface with one no-argument method, called when something changes.
 */
package app.bookreader;

import java.util.EventListener;

public interface ChangeListener extends EventListener {

    void onChange();
}
