/*
 * An EventListener with a single no-argument update callback.
 */
package app.bookreader;

import java.util.EventListener;

public interface UpdateListener extends EventListener {
    void onUpdate();
}
