/*
 * Keeps views laid over the link areas of visible book pages inside a FrameLayout container.
 * updatePages posts a pass to the handler. That pass drops slots whose page is no longer listed,
 * lays out the views still shown again, and attaches pooled views for links whose visible part is
 * large enough. Slots are stored in a concurrent map under "pageIndex:linkIndex" keys, and each
 * holds its PageSlot, its view and an attached flag. Views are obtained from and returned to a
 * ViewPoolContract delegate through the inner ViewPool, which does nothing while the delegate is
 * null. ClearTask and reset detach views through removeViews on the same handler.
 */
package app.bookreader;

import android.graphics.RectF;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.welvimex.android.chogazo.core.BookView;

public final class PageViewManager {

    public final ViewPool pool = new ViewPool();

    /**
     * Slot state by "pageIndex:linkIndex" key; an entry is stored only once a view has been
     * attached for it.
     */
    public final ConcurrentHashMap<String, SlotState> slots = new ConcurrentHashMap<>();

    /**
     * Created without a looper argument, so it uses the constructing thread's looper, and posted
     * passes run on that thread in post order.
     */
    public final Handler handler = new Handler();

    /**
     * While true, updatePages posts no layout pass.
     */
    public final AtomicBoolean paused = new AtomicBoolean(false);

    /**
     * Holds the contentsChanged flag from the last updatePages call, so a flip between calls can
     * be detected.
     */
    public final AtomicBoolean visible = new AtomicBoolean(false);

    public final FrameLayout container;

    /**
     * Pool implementation; while it is null, obtain gives no view and nothing is attached.
     */
    public ViewPoolContract delegate;

    public PageViewManager(@NonNull FrameLayout container) {
        this.container = container;
    }

    public void updatePages(
            @NonNull final List<BookView.PageStatus> pages, final boolean contentsChanged) {
        // getAndSet stores the new flag and returns the previous one, e.g. a previous false with a
        // new true counts as a change.
        final boolean visibilityChanged = contentsChanged != visible.getAndSet(contentsChanged);

        // A layout pass runs only for unchanged contents while not paused. When contents change,
        // views are cleared once, on the call where the flag turns true; later calls with true do
        // nothing.
        if (!paused.get() && !contentsChanged) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    List<View> toReuse = null;
                    for (SlotState slot : slots.values()) {
                        // Slot keys have the form "pageIndex:linkIndex".
                        PageSlot key = slot.key;
                        String slotKey = key.key;
                        // The part before the colon is the page index, e.g. "3:7" gives page 3.
                        int pageIndex = Integer.valueOf(slotKey.substring(0, slotKey.indexOf(":")));

                        BookView.PageStatus target = null;
                        // The first status with that page index wins; no match means the page is
                        // no longer listed.
                        for (BookView.PageStatus page : pages) {
                            if (pageIndex == page.pageIndex) {
                                target = page;
                                break;
                            }
                        }

                        View view = slot.view;
                        // For a page that is gone, its view is queued for removal and the slot is
                        // dropped. Removing during iteration is allowed for a ConcurrentHashMap's
                        // values view.
                        if (target == null) {
                            if (view != null) {
                                if (toReuse == null) toReuse = new ArrayList<>();
                                toReuse.add(view);
                            }
                            slots.remove(key.key);
                        } else if (view != null) {
                            PageSlot slotKey_ = slot.key;
                            // The part after the colon selects the link's bounding box, e.g. "3:7"
                            // gives box 7.
                            RectF rect = target.linkBoundingBoxes.get(
                                    Integer.valueOf(slotKey_.key.substring(slotKey_.key.indexOf(":") + 1)));
                            // Laid out again on every update: the zoom and the drawing area may
                            // have changed since the slot was made.
                            layoutView(view, rect, target);
                        }
                    }

                    // Removed as one batch, and skipped when empty because removeViews rejects an
                    // empty array.
                    if (toReuse != null && !toReuse.isEmpty()) {
                        removeViews(toReuse.toArray(new View[0]));
                    }

                    List<View> toAttach = null;
                    // Second pass: every link box of every listed page is checked for a view.
                    for (BookView.PageStatus target : pages) {
                        int i = 0;
                        List<RectF> linkBoundingBoxes = target.linkBoundingBoxes;
                        while (i < linkBoundingBoxes.size()) {
                            String slotKey = target.pageIndex + ":" + i;
                            SlotState slot = slots.get(slotKey);
                            RectF rect = linkBoundingBoxes.get(i);
                            boolean attach;
                            // A slot that is already attached keeps its view; the first pass has
                            // already laid it out again.
                            if (slot != null && slot.attached) {
                                attach = false;
                            } else {
                                BookView.PageStatus page = target;
                                // The displayed area is given in percent of the page size, e.g. a
                                // 1000x1500 page with area 0,0,50,100 covers 0,0 to 500,1500.
                                RectF displayedArea = new RectF(
                                        page.size.width * target.displayedArea.left / 100.0F,
                                        page.size.height * target.displayedArea.top / 100.0F,
                                        page.size.width * target.displayedArea.right / 100.0F,
                                        page.size.height * page.displayedArea.bottom / 100.0F);
                                // intersect shrinks displayedArea to the overlap before the areas
                                // are compared. For example, a 100x40 link with a 20x40 overlap
                                // gives 800, which is at least 400, so it attaches.
                                if (!displayedArea.contains(rect)) {
                                    // Attach when the visible part covers at least a tenth of the link area.
                                    attach = displayedArea.intersect(rect)
                                            && rect.height() * rect.width() * 0.1f <= displayedArea.height() * displayedArea.width();
                                } else {
                                    attach = true;
                                }
                            }
                            if (attach) {
                                if (slot == null) {
                                    // A new slot's size is the link box times the zoom ratio,
                                    // truncated, e.g. a width of 100.7 at zoom 2 gives 201.
                                    PageSlot pageSlot = new PageSlot(
                                            slotKey,
                                            (int)(rect.width() * target.getZoomRatio()),
                                            (int)(rect.height() * target.getZoomRatio()));
                                    slot = new SlotState(pageSlot);
                                }
                                // When the pool gives no view, a new slot is not stored and the
                                // link is tried again on the next update.
                                View view = pool.obtain(slot.key);
                                if (view != null) {
                                    if (toAttach == null) toAttach = new ArrayList<>();
                                    slot.view = view;
                                    slot.attached = true;
                                    toAttach.add(view);
                                    container.addView(view);
                                    // Stored under the same "page:link" string that was used for
                                    // the lookup.
                                    slots.put(slot.key.key, slot);
                                    layoutView(view, rect, target);
                                }
                            }
                            i++;
                        }
                    }

                    if (toAttach != null && !toAttach.isEmpty()) {
                        // The views attached in this pass go to the pool's recycle call as one
                        // batch.
                        pool.recycle(toAttach.toArray(new View[0]));
                    }
                }
            });
        } else if (contentsChanged && visibilityChanged) {
            // ClearTask empties each slot's view but leaves the slot entries in the map.
            handler.post(new ClearTask(this));
        }
    }

    /**
     * Scales and moves a view so that its measured size covers the link box at the page zoom,
     * offset by the drawing area; a pivot of 0,0 makes the scale grow from the top-left corner.
     */
    public static void layoutView(
            @NonNull View view, @NonNull RectF rect, @NonNull BookView.PageStatus status) {
        int width = view.getWidth();
        int height = view.getHeight();
        // An unmeasured view is hidden until the next global layout, then laid out and shown; the
        // listener removes itself so it runs only once.
        if (width == 0) {
            view.setVisibility(View.INVISIBLE);
            view.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            layoutView(view, rect, status);
                            view.setVisibility(View.VISIBLE);
                        }
                    });
        } else {
            view.setPivotX(0);
            view.setPivotY(0);
            // Scale is the zoomed box size over the view size, e.g. a 50-unit box at zoom 2 over a
            // 200-pixel view gives 0.5.
            view.setScaleX(rect.width() * status.getZoomRatio() / width);
            view.setScaleY(rect.height() * status.getZoomRatio() / height);
            // The offset is the drawing-area origin plus the zoomed box origin, truncated to whole
            // pixels, e.g. 30 + 10 × 2 = 50.
            view.setTranslationX((int)(status.drawingArea.left + rect.left * status.getZoomRatio()));
            view.setTranslationY((int)(status.drawingArea.top + rect.top * status.getZoomRatio()));
        }
    }

    /**
     * Both tasks run in post order on the handler, so views are detached before the slot map is
     * emptied.
     */
    public void reset() {
        handler.post(new ClearTask(this));
        handler.post(new Runnable() {

            @Override
            public void run() {
                slots.clear();
            }
        });
    }

    /**
     * Passes the views to the pool's release call before taking them out of the container; an
     * empty array is rejected with a RuntimeException.
     */
    public void removeViews(@NonNull View[] views) {
        if (views.length == 0) {
            throw new RuntimeException();
        }
        pool.release(views);
        for (View view : views) {
            container.removeView(view);
        }
    }

    /**
     * Forwards to delegate only when it is non-null, reading the field on each call, so a delegate
     * set later takes effect on the next call.
     */
    public final class ViewPool implements ViewPoolContract {

        @Override
        public void recycle(@NonNull View[] views) {
            if (delegate != null) {
                delegate.recycle(views);
            }
        }

        @Nullable
        @Override
        public View obtain(@NonNull PageSlot key) {
            return delegate == null ? null : delegate.obtain(key);
        }

        @Override
        public void release(@NonNull View[] views) {
            if (delegate != null) {
                delegate.release(views);
            }
        }
    }
}
