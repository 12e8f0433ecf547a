/*
 * Drawable wrapper that draws an inner drawable on a timed fade. After setVisible(true, true) it
 * fades in over 300 ms, draws at the set alpha for 3000 ms, fades out over 1000 ms and then draws
 * nothing. setVisible computes the phase boundaries from the uptime clock. draw picks the phase
 * from the current time and then either invalidates itself on every frame while fading or
 * schedules one invalidation for the next boundary. Most other Drawable calls are forwarded to the
 * inner drawable, and FadeCallback routes the inner drawable's invalidation and scheduling
 * requests through this wrapper.
 */
package app.bookreader;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

public final class FadeDrawable extends Drawable {

    public final Drawable inner;

    public final int startDelay;

    public final int fadeInDuration;

    public final int holdDuration;

    public final int fadeOutDuration;

    /**
     * Base alpha stored by setAlpha, starting at 255; draw scales it by the current phase's
     * opacity before applying it to the inner drawable.
     */
    public int alpha = (int)(255 * 1.0f);

    /**
     * Phase boundaries in uptime milliseconds, set only by setVisible(true, true); while all are
     * 0, draw finds the time past fadeOutEnd and draws nothing.
     */
    public long startTime;

    public long fadeInEnd;

    public long holdEnd;

    public long fadeOutEnd;

    /**
     * Time of the pending scheduled invalidation; Long.MAX_VALUE means none is recorded, so
     * scheduleInvalidate accepts any time.
     */
    public long nextInvalidate = Long.MAX_VALUE;

    public FadeDrawable(Drawable inner) {
        // Throwing null raises a NullPointerException, rejecting a null inner drawable before the
        // callback is set.
        if (inner == null) throw null;

        this.inner = inner;
        this.startDelay = 0;
        this.fadeInDuration = 300;
        this.holdDuration = 3000;
        this.fadeOutDuration = 1000;

        // Without this callback, the inner drawable's own invalidations and scheduled runnables
        // would not reach this wrapper's host.
        inner.setCallback(new FadeCallback());
    }

    @Override
    public int getIntrinsicHeight() {
        return inner.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return inner.getIntrinsicWidth();
    }

    @Override
    public boolean isStateful() {
        return inner.isStateful();
    }

    @Override
    public boolean onLevelChange(int level) {
        return inner.setLevel(level);
    }

    @Override
    public boolean onStateChange(int[] state) {
        return inner.setState(state);
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        inner.setBounds(bounds);
    }

    @Override
    public boolean getPadding(Rect padding) {
        return inner.getPadding(padding);
    }

    @Override
    public int getChangingConfigurations() {
        // Reports the configuration changes of both the wrapper and the inner drawable.
        return super.getChangingConfigurations() | inner.getChangingConfigurations();
    }

    @Override
    public Drawable mutate() {
        inner.mutate();
        return this;
    }

    @Override
    public Drawable getCurrent() {
        return inner;
    }

    /**
     * Translucent because the fade leaves the inner drawable partly transparent for most of its
     * timeline.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        // Only a restart to visible resets the timeline, e.g. at uptime 10000: fade-in ends at
        // 10300, the hold ends at 13300 and the fade-out ends at 14300.
        if (visible && restart) {
            startTime = SystemClock.uptimeMillis() + startDelay;
            fadeInEnd = startTime + fadeInDuration;
            holdEnd = fadeInEnd + holdDuration;
            fadeOutEnd = holdEnd + fadeOutDuration;
            scheduleInvalidate(startTime);
        }
        inner.setVisible(visible, restart);
        return super.setVisible(visible, restart);
    }

    /**
     * Stored rather than forwarded; draw applies it to the inner drawable scaled by the phase
     * opacity.
     */
    @Override
    public void setAlpha(int value) {
        alpha = value;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        inner.setColorFilter(colorFilter);
    }

    @Override
    public void draw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // Before the start time nothing is drawn, and a single wake-up is scheduled for the start.
        if (now < startTime) {
            scheduleInvalidate(startTime);
        } else {
            float opacity;
            // Fade-in: opacity grows linearly, e.g. 150 ms into a 300 ms fade gives 0.5.
            if (now <= fadeInEnd && fadeInDuration > 0) {
                opacity = (float) (now - startTime) / fadeInDuration;
            } else if (now < holdEnd) {
                inner.setAlpha(alpha);
                inner.draw(canvas);
                scheduleInvalidate(holdEnd);
                // Clearing the marker lets the next draw schedule again.
                nextInvalidate = Long.MAX_VALUE;
                return;
            } else if (now > fadeOutEnd) {
                nextInvalidate = Long.MAX_VALUE;
                return;
            } else if (fadeOutDuration > 0) {
                opacity = (float) (fadeOutEnd - now) / fadeOutDuration;
            } else {
                nextInvalidate = Long.MAX_VALUE;
                return;
            }
            // The alpha is truncated, e.g. 255 × 0.5 gives 127; invalidateSelf asks for the next
            // frame so the fade keeps moving.
            inner.setAlpha((int)(alpha * opacity));
            inner.draw(canvas);
            invalidateSelf();
        }
        // Each draw ends with the marker cleared, so scheduleInvalidate only suppresses duplicates
        // requested between two draws.
        nextInvalidate = Long.MAX_VALUE;
    }

    /**
     * Posts an invalidation at uptime when, unless the marker already records one at or before
     * that time; the marker is lowered to when.
     */
    public void scheduleInvalidate(long when) {
        if (when >= nextInvalidate) {
            return;
        } else {
            nextInvalidate = when;
        }
        scheduleSelf(new Runnable() {
            @Override
            public void run() {
                invalidateSelf();
            }
        }, when);
    }

    /**
     * Passes the inner drawable's callback requests on to this wrapper's own callback.
     */
    public final class FadeCallback implements Drawable.Callback {

        @Override
        public void invalidateDrawable(Drawable who) {
            invalidateSelf();
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            scheduleSelf(what, when);
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
            unscheduleSelf(what);
        }
    }
}
