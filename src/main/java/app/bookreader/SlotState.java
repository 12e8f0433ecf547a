/*
 * Mutable state of one link slot: its fixed PageSlot key, the view now shown for it (null when
 * none) and whether a view was attached.
 */
package app.bookreader;

import android.view.View;

import androidx.annotation.NonNull;

public final class SlotState {

    public final PageSlot key;

    public View view;

    public boolean attached;

    public SlotState(@NonNull PageSlot key) {
        this.view = null;
        this.attached = false;
        this.key = key;
    }
}
