/*
 * Runnable that takes the views out of every slot of a PageViewManager, setting each slot's view
 * to null, and passes them to removeViews in one batch; the slot entries stay in the map.
 */
package app.bookreader;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class ClearTask implements Runnable {

    public final PageViewManager manager;

    public ClearTask(PageViewManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        List<View> toReuse = null;
        for (SlotState slot : manager.slots.values()) {
            View view = slot.view;
            if (view == null) continue;
            if (toReuse == null) toReuse = new ArrayList<>();
            toReuse.add(view);
            slot.view = null;
        }
        // removeViews throws on an empty array, so the call is skipped when no slot held a view.
        if (toReuse != null && !toReuse.isEmpty()) {
            manager.removeViews(toReuse.toArray(new View[0]));
        }
    }
}
