/*
 * Draws at most one of two drawables, centered in the view. layoutDrawable sets a drawable's
 * bounds from the public viewWidth and viewHeight fields, not from the view's measured size.
 * refreshDrawables runs it for the primary drawable and then the secondary one, until the drawn
 * flag is set. onDraw picks the primary drawable when showPrimary is set, otherwise the secondary
 * one when showSecondary is set, and draws nothing while visible is false.
 */
package app.bookreader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.HashSet;

/**
 * A view that draws one of two drawables, centered in the view.
 */
public final class DrawableView extends View {

    public final HashSet slots = new HashSet();
    public boolean visible = false;
    /**
     * Once true, refreshDrawables returns at once, so bounds are no longer recomputed.
     */
    public boolean drawn = false;
    public int viewWidth;
    public int viewHeight;
    @Nullable
    public Drawable secondaryDrawable;
    @Nullable
    public Drawable primaryDrawable;
    public boolean showSecondary = false;
    public boolean showPrimary = false;

    public DrawableView(Context context) {
        super(context);
        slots.clear();
        slots.add(null);
        drawn = false;
    }

    /**
     * A drawable reporting a negative intrinsic size fills the whole view; otherwise it is
     * centered. For example, a 40x20 drawable in a 100x80 view gets bounds (30, 30, 70, 50), and a
     * drawable wider than the view gets a negative left.
     */
    public final void layoutDrawable(Drawable drawable, boolean selected) {
        final int width;
        final int height;
        if (drawable == null) {
            // No drawable image.
            return;
        } else if (drawable.getIntrinsicWidth() < 0 || drawable.getIntrinsicHeight() < 0) {
            drawable.setBounds(0, 0, viewWidth, viewHeight);
        } else {
            // Will be horizontally and vertically centered.
            width = drawable.getIntrinsicWidth();
            height = drawable.getIntrinsicHeight();

            int left = (viewWidth - width) / 2;
            int top = (viewHeight - height) / 2;
            drawable.setBounds(left, top, left + width, top + height);
        }
        // Only a selected drawable in a visible view is made visible, and doing so sets drawn.
        if (visible && selected) {
            drawable.setVisible(visible && selected, true);
            drawn = true;
        }
    }

    public final void refreshDrawables() {
        if (drawn) {
            return;
        }
        layoutDrawable(primaryDrawable, showPrimary);
        layoutDrawable(secondaryDrawable, showSecondary);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!visible) {
            return;
        }

        Drawable drawable;
        // Primary wins when both flags are set, and a null primary draws nothing rather than
        // falling back to the secondary drawable.
        if (showPrimary) {
            drawable = primaryDrawable;
            if (drawable == null) {
                return;
            }
        } else if (showSecondary) {
            drawable = secondaryDrawable;
            if (drawable == null) {
                return;
            }
        } else {
            return;
        }

        drawable.draw(canvas);
    }

    @Override
    public final boolean verifyDrawable(Drawable drawable) {
        // && binds tighter than ||, so a null drawable goes straight to super.verifyDrawable.
        return drawable != null && (drawable.equals(primaryDrawable) || drawable.equals(secondaryDrawable)) || super.verifyDrawable(drawable);
    }
}
