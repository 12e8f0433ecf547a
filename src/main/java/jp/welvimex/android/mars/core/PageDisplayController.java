/*
 * Keeps two page compositors, one built with true and one with false, each paired with a
 * ScaleController that reports the viewer's current scale and this controller's scale, rebinds
 * that compositor's buffer as a texture, and returns a rectangle list. setMode detaches spreads
 * 0-2 from the viewer and reattaches them to the compositors according to the mode. updateRects
 * then refills the two rectangle lists with the same mode-to-compositor mapping, adding only
 * spreads that collectVisibleRects accepts. The lists are cleared and refilled in place rather
 * than replaced, so a list taken from getListeners reflects later updates.
 */
package jp.welvimex.android.mars.core;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Collects the rectangles of flagged pages (indices 0, 1 and 2) into the lists
 * served by the primary and the secondary page source.
 */
public final class PageDisplayController {

    /**
     * Provides primary pages.
     */
    public final ViewerCore.Compositor primaryPageLoader;

    /**
     * Provides secondary pages.
     */
    public final ViewerCore.Compositor secondaryPageLoader;

    /**
     * Source paired with primaryPageLoader: reset binds that loader's buffer as a texture, and
     * getListeners returns primaryRects.
     */
    public final ScaleController primaryPageSource;

    /**
     * Mirror of primaryPageSource for secondaryPageLoader and secondaryRects.
     */
    public final ScaleController secondaryPageSource;

    /**
     * Filled by updateRects with the rects of spreads routed to the primary loader; being
     * copy-on-write, an iterator taken before a clear keeps its snapshot.
     */
    public CopyOnWriteArrayList<Rect> primaryRects = new CopyOnWriteArrayList<>();

    public CopyOnWriteArrayList<Rect> secondaryRects = new CopyOnWriteArrayList<>();

    public final ViewerCore viewer;

    /**
     * Routing mode, 1 to 4 when set through setMode; the initial 0 routes nothing, so updateRects
     * leaves both lists empty.
     */
    public int mode;

    /**
     * Reported by both sources' getReflowableScale; it is kept apart from viewer.currentScale,
     * which getCurrentScale reports.
     */
    public float scale = 1.0F;

    /**
     * By ordinal, decides which spreads carrying flag 8 collectVisibleRects keeps: 0 none, 1 only
     * those without flag 4, 2 all.
     */
    public ShowMode displayMode = ShowMode.SHOW_IF_BOTH_REFLOWABLE;

    /**
     * Each loader is built after its own ensureMainThread call; the two differ only in the true/false
     * argument.
     */
    public PageDisplayController(@NonNull ViewerCore viewerCore) {
        viewer = viewerCore;
        ViewerCore.ensureMainThread();
        primaryPageLoader = viewerCore.new Compositor(true);
        ViewerCore.ensureMainThread();
        secondaryPageLoader = viewerCore.new Compositor(false);
        primaryPageSource = new ScaleController() {

            @Override
            public float getCurrentScale() {
                return viewer.currentScale;
            }

            @Override
            public void reset() {
                viewer.ensureAlive();
                ViewerCore.ensureMainThread();
                // A null buffer stops reset with an exception, so no texture is bound from a
                // loader whose buffer is gone.
                byte[] data = primaryPageLoader.buffer;
                if (data == null) {
                    throw new IllegalStateException("destroy has been called.");
                }
                ViewerCore.bindCompositorAsTexture(viewer, viewer.nativeHandle, data);
            }

            @Override
            public float getReflowableScale() {
                return scale;
            }

            @NonNull
            @Override
            public CopyOnWriteArrayList<Rect> getListeners() {
                return primaryRects;
            }
        };
        secondaryPageSource = new ScaleController() {

            @Override
            public float getCurrentScale() {
                return viewer.currentScale;
            }

            @Override
            public void reset() {
                viewer.ensureAlive();
                ViewerCore.ensureMainThread();
                byte[] data = secondaryPageLoader.buffer;
                if (data == null) {
                    throw new IllegalStateException("destroy has been called.");
                }
                ViewerCore.bindCompositorAsTexture(viewer, viewer.nativeHandle, data);
            }

            @Override
            public float getReflowableScale() {
                return scale;
            }

            @NonNull
            @Override
            public CopyOnWriteArrayList<Rect> getListeners() {
                return secondaryRects;
            }
        };
    }

    /**
     * Appends the viewer's rect for spread index to acc only when the spread has flag 8 and
     * displayMode admits it; an index outside 0-2 throws before any flag is read. Example with
     * ordinal 1: flags 8 gives a rect, flags 12 (8 and 4) gives none.
     */
    public void collectVisibleRects(int index, @NonNull CopyOnWriteArrayList<Rect> acc) {
        viewer.ensureAlive();
        if (index < 0 || 3 <= index) {
            throw new IllegalArgumentException();
        }
        boolean visible = false;
        // Only pages with flag 8 are candidates; the display mode decides the rest
        if ((viewer.pageStates[index].flags & 8) != 0) {
            switch (displayMode.ordinal()) {
                case 0:
                    break;
                case 1:
                    viewer.ensureAlive();
                    if (index < 0 || 3 <= index) {
                        throw new IllegalArgumentException();
                    }
                    visible = (viewer.pageStates[index].flags & 4) == 0;
                    break;
                case 2:
                    visible = true;
                    break;
                default:
                    throw new IllegalStateException();
            }
        }
        if (visible) {
            acc.add(viewer.getSpreadRect(index));
        }
    }

    /**
     * Calling again with the current mode returns without touching spreads or rects. Otherwise all
     * three spreads are detached first and then reattached: mode 1 routes spreads 0-2 to one
     * loader, mode 2 only spread 1, mode 3 spreads 0 and 1, mode 4 spreads 1 and 2, each split
     * primary then secondary. In modes 1 and 2, right-to-left picks the primary loader, otherwise
     * the secondary.
     */
    public void setMode(int mode) {
        if (mode == this.mode) {
            return;
        }
        this.mode = mode;
        viewer.detachSpread(0);
        viewer.detachSpread(1);
        viewer.detachSpread(2);
        switch (mode) {
            case 1:
                if (viewer.isRightToLeft()) {
                    primaryPageLoader.attachSpread(0);
                    primaryPageLoader.attachSpread(1);
                    primaryPageLoader.attachSpread(2);
                } else {
                    secondaryPageLoader.attachSpread(0);
                    secondaryPageLoader.attachSpread(1);
                    secondaryPageLoader.attachSpread(2);
                }
                break;
            case 2:
                (viewer.isRightToLeft() ? primaryPageLoader : secondaryPageLoader)
                        .attachSpread(1);
                break;
            case 3:
                primaryPageLoader.attachSpread(0);
                secondaryPageLoader.attachSpread(1);
                break;
            case 4:
                primaryPageLoader.attachSpread(1);
                secondaryPageLoader.attachSpread(2);
                break;
            // Any other value, 0 included, throws here; by then this.mode already holds it and all
            // three spreads are detached.
            default:
                throw new IllegalArgumentException("mode=" + androidx.appcompat.widget.a_2.d(mode));
        }
        // Rects are rebuilt last so they match the attachments just made.
        updateRects();
    }

    /**
     * Both lists are cleared first, so mode 0 leaves them empty; the switch repeats setMode's
     * routing, e.g. mode 4 puts spread 1's rect in primaryRects and spread 2's in secondaryRects.
     */
    public void updateRects() {
        primaryRects.clear();
        secondaryRects.clear();
        final int mode = this.mode;
        if (mode == 0) {
            return;
        }
        switch (mode) {
            case 1: {
                CopyOnWriteArrayList<Rect> primary =
                        viewer.isRightToLeft() ? primaryRects : secondaryRects;
                collectVisibleRects(0, primary);
                collectVisibleRects(1, primary);
                collectVisibleRects(2, primary);
                break;
            }
            case 2: {
                CopyOnWriteArrayList<Rect> primary =
                        viewer.isRightToLeft() ? primaryRects : secondaryRects;
                collectVisibleRects(1, primary);
                break;
            }
            case 3:
                collectVisibleRects(0, primaryRects);
                collectVisibleRects(1, secondaryRects);
                break;
            case 4:
                collectVisibleRects(1, primaryRects);
                collectVisibleRects(2, secondaryRects);
                break;
            default:
                throw new IllegalStateException();
        }
    }
}
