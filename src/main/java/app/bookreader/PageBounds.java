/*
 * Wraps a RectF and fixes its orientation at construction: landscape when the rectangle is wider
 * than tall, otherwise portrait, so a square counts as portrait.
 */
package app.bookreader;

import android.content.res.Configuration;
import android.graphics.RectF;

import androidx.annotation.NonNull;

/**
 * Page bounds.
 */
public final class PageBounds {

    /**
     * Reassigning bounds does not recompute orientation.
     */
    public RectF bounds;
    public final int orientation;

    public PageBounds(@NonNull RectF bounds) {
        this.orientation = (bounds.width() > bounds.height()) ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        this.bounds = bounds;
    }
}
