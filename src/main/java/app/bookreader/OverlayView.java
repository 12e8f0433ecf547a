package app.bookreader;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * A view that draws up to two overlay layers within their page bounds.
 */
public final class OverlayView extends View {

    @Nullable
    public HandleRenderer leftLayer;
    @Nullable
    public HandleRenderer rightLayer;
    @Nullable
    public PageBounds leftBounds;
    @Nullable
    public PageBounds rightBounds;

    /**
     * Initialize a view that displays the overlay layers.
     *
     * @param context    The Context the view is running in, through which it can access the current theme, resources, etc.
     */
    public OverlayView(Context context) {
        super(context);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each layer draws only when both it and its bounds are set. Left draws first, so right
        // paints over any overlap. Both are cast to SelectionHandle, so any other HandleRenderer throws
        // ClassCastException.
        if (leftLayer != null && leftBounds != null) {
            ((SelectionHandle) leftLayer).draw(canvas, leftBounds);
        }
        if (rightLayer != null && rightBounds != null) {
            ((SelectionHandle) rightLayer).draw(canvas, rightBounds);
        }
    }
}
