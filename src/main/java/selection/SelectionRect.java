/*
 * Stores the caller's Rect itself rather than a copy, so later changes to that Rect show through
 * bounds.
 */
package selection;

import android.graphics.Rect;

/**
 * One end of a text selection as the engine reports it: its bounds and its handle type.
 */
public final class SelectionRect {
    public final Rect bounds;
    public final int handleType;

    public SelectionRect(Rect bounds, int handleType) {
        this.bounds = bounds;
        this.handleType = handleType;
    }
}
