/*
 * Draws one end of a text selection on an overlay view: a line drawable along the selected edge
 * and a handle drawable beside it. The constructor looks up the handle image by resource name,
 * start for type 1 and end for type 2, plus a shared line image. A missing resource leaves that
 * drawable null, and draw skips the matching part. draw sizes the line from the bounds'
 * orientation, 1 or 2, and getBounds places the handle at the matching corner.
 */
package app.bookreader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import app.epub.toc.ArrayUtils;

public final class SelectionHandle implements HandleRenderer {

    public final Drawable startDrawable;

    public final Drawable lineDrawable;

    @NonNull
    public final OverlayView view;

    /**
     * Handle kind: 1 selects the start image and 2 the end image; any other value makes the
     * constructor throw.
     */
    @NonNull
    public final int type;

    public SelectionHandle(@NonNull OverlayView view, @NonNull int type) {
        this.view = view;
        this.type = type;

        Context context = view.getContext();
        Resources resources = context.getResources();
        String packageName = context.getPackageName();

        // Zero throws NullPointerException through throw null; the switch below throws
        // AssertionError for every other value except 1 and 2.
        if (type == 0) throw null;

        String name;
        // Subtracting one maps type 1 to case 0 and type 2 to case 1.
        switch (type - 1) {
        case 0:
            name = "publus_select_handle_start";
            break;
        case 1:
            name = "publus_select_handle_end";
            break;
        default:
            throw new AssertionError();
        }
        Drawable drawable;
        try {
            // getIdentifier returns 0 for an unknown name, and getDrawable(0) throws
            // NotFoundException, which is caught so the drawable stays null.
            drawable = resources.getDrawable(
                    resources.getIdentifier(name, "drawable", packageName));
        } catch (Resources.NotFoundException e) {
            drawable = null;
        }
        // Holds the handle image chosen above for either type.
        startDrawable = drawable;

        try {
            drawable = resources.getDrawable(
                    resources.getIdentifier("publus_select_handle_line", "drawable", packageName));
        } catch (Resources.NotFoundException e) {
            drawable = null;
        }
        lineDrawable = drawable;
    }

    /**
     * Draws the line first and the handle second, so the handle covers the line where they
     * overlap.
     */
    public void draw(@NonNull Canvas canvas, @NonNull PageBounds bounds) {
        if (lineDrawable != null) {
            RectF srcRect = bounds.bounds;
            Rect dstRect = new Rect(
                    Math.round(srcRect.left),
                    Math.round(srcRect.top),
                    Math.round(srcRect.right),
                    Math.round(srcRect.bottom));
            // Insetting by minus the density widens the collapsed edge by that many pixels on each
            // side, e.g. a density of 2 gives a 4-pixel line.
            float density = view.getContext().getResources().getDisplayMetrics().density;

            switch (bounds.orientation) {
            case 1:
                // Case 0 collapses the box to its left edge and case 1 to its right edge, leaving
                // a vertical line.
                switch (ArrayUtils.decrement(type)) {
                case 0:
                    dstRect.right = dstRect.left;
                    break;
                case 1:
                    dstRect.left = dstRect.right;
                    break;
                }

                dstRect.inset(-(int)density, 0);
                if (startDrawable != null) {
                    // Lengthens the line by an eighth of the handle height at each end, e.g. a
                    // 40-pixel handle adds 5 pixels above and below.
                    dstRect.inset(0, -startDrawable.getIntrinsicHeight() / 8);
                }
                break;
            case 2:
                // Case 0 collapses the box to its top edge and case 1 to its bottom edge, leaving
                // a horizontal line that is then lengthened by an eighth of the handle width at
                // each side.
                switch (ArrayUtils.decrement(type)) {
                case 0:
                    dstRect.bottom = dstRect.top;
                    break;
                case 1:
                    dstRect.top = dstRect.bottom;
                    break;
                }

                dstRect.inset(0, -(int)density);
                if (startDrawable != null) {
                    dstRect.inset(-startDrawable.getIntrinsicWidth() / 8, 0);
                }
                break;
            // Any orientation other than 1 or 2 throws AssertionError.
            default:
                throw new AssertionError();
            }

            lineDrawable.setBounds(dstRect);
            lineDrawable.draw(canvas);
        }
        if (startDrawable != null) {
            Rect dstRect = getBounds(bounds);
            startDrawable.setBounds(dstRect);
            startDrawable.draw(canvas);
        }
    }

    /**
     * Returns a rectangle of the handle's intrinsic size placed against the selection bounds;
     * startDrawable must be non-null.
     */
    public Rect getBounds(@NonNull PageBounds bounds) {
        RectF srcRect = bounds.bounds;
        Rect dstRect = new Rect(0, 0, startDrawable.getIntrinsicWidth(), startDrawable.getIntrinsicHeight());
        // Example: a 40x40 start handle with left 100 and bottom 200 gives (80,200)-(120,240), centred
        // below the corner.
        if (bounds.orientation == 1) {
            // Type 2 anchors at the box's right edge, any other type at its left edge.
            dstRect.offsetTo(Math.round(type == 2 ? srcRect.right : srcRect.left), Math.round(srcRect.bottom));
            dstRect.offset(-dstRect.width() / 2, 0);
        } else if (type == 1) {
            dstRect.offsetTo(Math.round(srcRect.right), Math.round(srcRect.top));
            dstRect.offset(0, -dstRect.height() / 2);
        } else {
            // Otherwise the handle ends at the left edge and is centred on the top, e.g. 40x40 at
            // left 100 and top 50 gives (60,30)-(100,70).
            dstRect.offsetTo(Math.round(srcRect.left), Math.round(srcRect.top));
            dstRect.offset(-dstRect.width(), -dstRect.height() / 2);
        }
        return dstRect;
    }
}
