/*
 * Drives the two text selection handles of a book page view. setup places the start and end
 * selection rects from highlight metrics, and handleTouch lets the user drag either handle to
 * change the selection range. Both methods check for the main thread and throw
 * IllegalStateException on any other thread. Each listener field is cast to a concrete book page
 * view type, so it must hold that type when set. A drag lives across calls in the touch listener's
 * moved and handled flags and its lastPoint offset. ACTION_DOWN sets them, and any action other
 * than down or move clears them.
 */
package jp.welvimex.android.mars.core;

import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bookreader.PageBounds;
import app.bookreader.SelectionHandle;
import com.talbeza.bookreader.BookPageView;

public final class PageTouchTracker {
    /**
     * Must be a BookPageView.TouchState when set; while it is null, handleTouch returns false.
     */
    @Nullable
    public MarsView.TouchEventWithSelectingListener touchListener;
    /**
     * Must be a BookPageView.NoopHighlightListener when set; while it is null, setup only stores
     * its arguments and checks the thread.
     */
    @Nullable
    public MarsView.SelectionEventListener listener;
    /**
     * Becomes true on the first setup call and is never reset here.
     */
    public boolean initialized = false;
    /**
     * Last value passed to setup; it is only stored.
     */
    public String cfi;
    public MarsView.HighlightInfo metrics;
    public Rect bounds;
    public int mode = 1;

    /**
     * Stores the arguments and, when a highlight listener is present, copies the metrics rects
     * into the page view. It then either shows both handles or hides them.
     */
    public final void setup(@NonNull String cfi, @NonNull MarsView.HighlightInfo metrics) {
        this.cfi = cfi;
        this.metrics = metrics;
        if (!initialized) {
            assertMainThread();
            initialized = true;
        }
        assertMainThread();
        if (listener != null) {
            // isFirstStart decides which metrics rect becomes startSelectionRect and which becomes
            // endSelectionRect.
            if (!metrics.isFirstStart) {
                ((BookPageView.NoopHighlightListener) listener).bookPageView.startSelectionRect.set(
                        metrics.secondRect);
                ((BookPageView.NoopHighlightListener) listener).bookPageView.endSelectionRect.set(
                        metrics.firstRect);
            } else {
                ((BookPageView.NoopHighlightListener) listener).bookPageView.startSelectionRect.set(
                        metrics.firstRect);
                ((BookPageView.NoopHighlightListener) listener).bookPageView.endSelectionRect.set(
                        metrics.secondRect);
            }
            // Distinct rects mean a real range, so cursors are built from the rects and wired with
            // the handles into the selection view. Equal rects mean an empty selection, so both
            // handle layers are cleared and no cursors are rebuilt.
            if (!metrics.firstRect.equals(metrics.secondRect)) {
                ((BookPageView.NoopHighlightListener) listener).bookPageView.startSelectionCursor =
                        new PageBounds(
                                ((BookPageView.NoopHighlightListener) listener).bookPageView.startSelectionRect);
                ((BookPageView.NoopHighlightListener) listener).bookPageView.endSelectionCursor =
                        new PageBounds(
                                ((BookPageView.NoopHighlightListener) listener).bookPageView.endSelectionRect);
                ((BookPageView.NoopHighlightListener) listener).bookPageView.selectionView.leftLayer =
                        ((BookPageView.NoopHighlightListener) listener).bookPageView.startSelectionHandle;
                ((BookPageView.NoopHighlightListener) listener).bookPageView.selectionView.leftBounds =
                        ((BookPageView.NoopHighlightListener) listener).bookPageView.startSelectionCursor;
                ((BookPageView.NoopHighlightListener) listener).bookPageView.selectionView.rightLayer =
                        ((BookPageView.NoopHighlightListener) listener).bookPageView.endSelectionHandle;
                ((BookPageView.NoopHighlightListener) listener).bookPageView.selectionView.rightBounds =
                        ((BookPageView.NoopHighlightListener) listener).bookPageView.endSelectionCursor;
                ((BookPageView.NoopHighlightListener) listener).bookPageView.selectionView.invalidate();
            } else {
                ((BookPageView.NoopHighlightListener) listener).bookPageView.selectionView.rightLayer = null;
                ((BookPageView.NoopHighlightListener) listener).bookPageView.selectionView.leftLayer = null;
                ((BookPageView.NoopHighlightListener) listener).bookPageView.selectionView.invalidate();
            }
        }
    }

    /**
     * Returns true only while consuming a handle drag: an ACTION_DOWN that lands on a handle, or
     * an ACTION_MOVE after one. Every other case returns false.
     */
    public final boolean handleTouch(@NonNull MotionEvent ev) {
        assertMainThread();
        if (touchListener == null) {
            return false;
        }
        final PointF point = new PointF(ev.getX(), ev.getY());
        final int action = ev.getAction();
        BookPageView.TouchState touchState = (BookPageView.TouchState) touchListener;
        // Events other than ACTION_DOWN are ignored unless a handle drag is already under way.
        if (!(touchState.moved || touchState.handled || action == MotionEvent.ACTION_DOWN)) {
            return false;
        }
        // Both cursors are needed for hit testing and as the rect source below; setup creates them
        // only when the metrics rects differ.
        if (touchState.bookPageView.startSelectionCursor == null
                || touchState.bookPageView.endSelectionCursor == null) {
            return false;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Resyncs the selection rects from the cursor bounds before hit testing.
                touchState.bookPageView.startSelectionRect.set(
                        touchState.bookPageView.startSelectionCursor.bounds);
                touchState.bookPageView.endSelectionRect.set(
                        touchState.bookPageView.endSelectionCursor.bounds);
                // Check which selection handle, if any, was hit.
                touchState.moved = touchState.bookPageView.startSelectionHandle != null
                        && ((SelectionHandle) touchState.bookPageView.startSelectionHandle).startDrawable != null
                        && ((SelectionHandle) touchState.bookPageView.startSelectionHandle).getBounds(
                        touchState.bookPageView.startSelectionCursor).contains((int) point.x,
                        (int) point.y);
                // Both handles are tested. If a touch hits both, moved (the start handle) is also
                // set and takes priority in the branches below.
                touchState.handled = touchState.bookPageView.endSelectionHandle != null
                        && ((SelectionHandle) touchState.bookPageView.endSelectionHandle).startDrawable != null
                        && ((SelectionHandle) touchState.bookPageView.endSelectionHandle).getBounds(
                        touchState.bookPageView.endSelectionCursor).contains((int) point.x,
                        (int) point.y);
                // Drag points start at the rect centres; for example, a start rect of
                // (10,20)-(30,40) gives a start point of (20,30).
                if (touchState.moved || touchState.handled) {
                    touchState.bookPageView.startSelectionPoint.set(touchState.bookPageView.startSelectionRect.centerX(),
                            touchState.bookPageView.startSelectionRect.centerY());
                    touchState.bookPageView.endSelectionPoint.set(touchState.bookPageView.endSelectionRect.centerX(),
                            touchState.bookPageView.endSelectionRect.centerY());
                    // Remember the offset between the touch and the grabbed handle's centre.
                    if (touchState.moved) {
                        // Example: a start point of (20,30) touched at (25,33) stores lastPoint
                        // (-5,-3).
                        touchState.lastPoint.set(touchState.bookPageView.startSelectionPoint.x - point.x,
                                touchState.bookPageView.startSelectionPoint.y - point.y);
                    } else {
                        touchState.lastPoint.set(touchState.bookPageView.endSelectionPoint.x - point.x,
                                touchState.bookPageView.endSelectionPoint.y - point.y);
                    }
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                // Adding lastPoint back puts the handle centre under the finger; for example, a
                // move to (45,53) with lastPoint (-5,-3) yields (40,50).
                float x = point.x + touchState.lastPoint.x;
                float y = point.y + touchState.lastPoint.y;
                // Dragging the start handle keeps the end at endSelectionPoint fixed; dragging the end
                // keeps the start at startSelectionPoint fixed.
                if (touchState.moved) {
                    touchState.bookPageView.marsView.setSelectionRange(x,
                            y,
                            touchState.bookPageView.endSelectionPoint.x,
                            touchState.bookPageView.endSelectionPoint.y);
                    touchState.bookPageView.startSelectionPoint.set(x, y);
                } else {
                    touchState.bookPageView.marsView.setSelectionRange(
                            touchState.bookPageView.startSelectionPoint.x,
                            touchState.bookPageView.startSelectionPoint.y,
                            x,
                            y);
                    touchState.bookPageView.endSelectionPoint.set(x, y);
                }
                // A move always returns true here, because the guard above lets one through only
                // in the middle of a drag.
                return true;
            default:
                // Any other action, such as ACTION_UP or ACTION_CANCEL, ends the drag. getAction
                // keeps pointer index bits, so secondary-pointer actions land here too. Later
                // moves are ignored until a new down hits a handle.
                touchState.handled = false;
                touchState.moved = false;
                touchState.lastPoint.set(0, 0);
                return false;
        }
    }

    /**
     * Compares the calling thread's Looper with the main Looper; a thread without a Looper gets
     * null and fails as well.
     */
    public static void assertMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be invoked from the ui thread.");
        }
    }
}
