package jp.welvimex.android.chogazo.core;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.texture.FloatSize;
import app.texture.Size;

import java.util.ArrayList;
import java.util.List;

import jp.welvimex.android.chogazo.core.BookView.ScaleType;
import pagerender.BaseRegionDecoder;
import pagerender.PagePlacement;
import pagerender.StaticPage;

public final class PageLoader {

    @Nullable
    public List<PagePlacement> pages;

    /** Image dimensions for each slot. */
    public Size[] bitmaps;

    /** Active async load tasks keyed by slot index (for cancellation). */
    public final SparseArray<LoadExecutor.LoadTask<?>> pendingLoads = new SparseArray<>();

    /** ready: every slot has a size; laidOut: the per-mode sizes are also built. */
    public boolean laidOut, ready;

    /**
     * The view size that pages are fitted to. While either side is 0, sizes are never built.
     */
    public int pageWidth, pageHeight;

    @Nullable
    public Listener listener;
    @Nullable public Callback2 callback;

    public final BaseRegionDecoder bookSource;
    public final LoadExecutor pageCache;

    /** Main-thread handler that load results are posted to. */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /** Per-mode page rendering sizes in view coordinates. Keyed by fit mode. */
    public final java.util.HashMap<ScaleType, java.util.ArrayList<FloatSize>> sizesByMode = new java.util.HashMap<>();

    /** Per-mode visible content sizes. Same as sizesByMode but pages sharing a sheet are merged into one combined size. */
    public final java.util.HashMap<ScaleType, java.util.ArrayList<FloatSize>> visibleSizesByMode = new java.util.HashMap<>();

    public PageLoader(@NonNull BaseRegionDecoder bookSource, @NonNull LoadExecutor cache) {
        this.bookSource = bookSource;
        this.pageCache = cache;
        sizesByMode.put(ScaleType.FIT_CENTER, new java.util.ArrayList<>());
        sizesByMode.put(ScaleType.FIT_WIDTH, new java.util.ArrayList<>());
        sizesByMode.put(ScaleType.FIT_HEIGHT, new java.util.ArrayList<>());
        // Only fit-height has a merged list; asking for any other visible list throws in
        // getPageSizes.
        visibleSizesByMode.put(ScaleType.FIT_HEIGHT, new java.util.ArrayList<>());
    }

    // ---- Helpers ----

    /** Compute the effective fit size (preserving aspect ratio) for a book image fit to the view. */
    @NonNull
    public static FloatSize calculateFitSize(@NonNull Size book, @NonNull FloatSize view, @NonNull ScaleType scaleType) {
        // Each ratio is image over view, and dividing both sides by one ratio keeps the aspect. A
        // 1200x1600 image in a 600x1000 view: fit-center uses 2 and gives 600x800; fit-height uses
        // 1.6 and gives 750x1000.
        float scaleX = book.width / view.width;
        float scaleY = book.height / view.height;
        switch (scaleType) {
            case FIT_WIDTH: break;
            case FIT_HEIGHT: scaleX = scaleY; break;
            case FIT_CENTER: scaleX = Math.max(scaleX, scaleY); break;
            default: throw new IllegalArgumentException(); // Unknown scaleType
        }
        return new FloatSize(
                book.width / scaleX,
                book.height / scaleX);
    }

    /**
     * Build sizes for a single scale type into its list. With visible set,
     * pages sharing a sheet index are merged; in fit-height a lone page takes
     * double width unless it is a single page, which takes at least the view width.
     */
    public final void buildPageSizes(boolean visible, @NonNull ScaleType scaleType) {
        // There is no merged fit-width list.
        if (visible && scaleType == ScaleType.FIT_WIDTH) {
            throw new IllegalArgumentException();
        }

        ArrayList<FloatSize> dest = getPageSizes(visible, scaleType);
        dest.clear();
        FloatSize viewSize = visible && scaleType == ScaleType.FIT_CENTER
                ? new FloatSize(pageWidth / 2f, pageHeight)
                : new FloatSize(pageWidth, pageHeight);
        for (int i = 0, size = bitmaps.length; i < size; i++) {
            PagePlacement page = pages.get(i);
            Size bm1 = bitmaps[i], bm2 = null;
            // A following slot with the same sheet index is merged in; i++ below skips it, so the
            // list holds one entry per sheet. Every slot must already have a size.
            if (visible && pages.size() > i + 1 && page.index == pages.get(i + 1).index) bm2 = bitmaps[i + 1];

            FloatSize size1 = calculateFitSize(bm1, viewSize, scaleType);
            FloatSize size2 = bm2 != null ? calculateFitSize(bm2, viewSize, scaleType) : null;
            float destX = size1.width, destY = size1.height;
            if (size2 != null) {
                destX += size2.width;
                i++;
            } else if (visible && scaleType == ScaleType.FIT_HEIGHT) {
                // Same doubling as PageLayout's double mode: a lone 500-wide left page gives 1000.
                // A single page is widened to at least the view width.
                if (page.side != 1) {
                    destX *= 2;
                } else if (destX < viewSize.width) {
                    destX = viewSize.width;
                }
            }

            dest.add(new FloatSize(destX, destY));
        }
    }

    /** Returns the cached size list for the given mode. Throws if the mode was not pre-built. */
    @NonNull
    public final java.util.ArrayList<FloatSize> getPageSizes(boolean visible, @NonNull ScaleType mode) {
        java.util.ArrayList<FloatSize> result = (visible ? visibleSizesByMode : sizesByMode).get(mode);
        if (result == null) {
            throw new IllegalStateException(); // Caller asked for a mode that was not built
        }
        return result;
    }

    /**
     * Gives every static page the view size as its image size. It needs pages, bitmaps and a
     * nonzero view size, and returns whether any slot was filled.
     */
    public static boolean fillStaticPages(@NonNull PageLoader instance) {
        boolean supAr = false;
        if (instance.pages != null &&
                instance.bitmaps != null &&
                instance.pageWidth != 0 &&
                instance.pageHeight != 0) {
            Size ar = new Size(instance.pageWidth, instance.pageHeight);
            for (int i = 0, size = instance.pages.size(); i < size; i++) {
                PagePlacement page = instance.pages.get(i);
                if (page instanceof StaticPage) {
                    instance.bitmaps[i] = ar;
                    supAr = true;
                }
            }
            if (supAr) {
                instance.onPagesReady();
            }
        }
        return supAr;
    }

    /** Cancel any active load tasks. */
    public static void cancelPendingLoads(@NonNull PageLoader instance) {
        // Each task is flagged so a late result is dropped, then all are forgotten.
        for (int i = 0, size = instance.pendingLoads.size(); i < size; i++) {
            LoadExecutor.LoadTask<?> task = instance.pendingLoads.valueAt(i);
            task.cancelled = true;
        }
        instance.pendingLoads.clear();
    }

    /** Called when slot sizes arrive; once every slot has one, builds the per-mode sizes and notifies the listener.
     * Must be called on the main thread. */
    @MainThread
    public final void onPagesReady() {
        int arCount = 0;
        for (Size ar : bitmaps) {
            if (ar != null) {
                arCount++;
            }
        }
        if (this.callback != null) {
            int length = bitmaps.length;
        }
        if (arCount == bitmaps.length) {
            this.ready = true;
            // ready is set even without a view size, but the sizes, laidOut and the listener wait
            // for one.
            if (pageWidth == 0 || pageHeight == 0) return;
            // All four lists are rebuilt together before laidOut is set, since getPageSizes throws
            // for lists that were never registered.
            buildPageSizes(false, ScaleType.FIT_CENTER);
            buildPageSizes(false, ScaleType.FIT_WIDTH);
            buildPageSizes(false, ScaleType.FIT_HEIGHT);
            buildPageSizes(true, ScaleType.FIT_HEIGHT);
            this.laidOut = true;
            if (this.listener != null) {
                // Any other Listener implementation throws ClassCastException here.
                SheetLayout.LoadListener ps = (SheetLayout.LoadListener) this.listener;
                ps.owner.refreshPage(true);
            }
        }
    }

    /** Async task that loads a page size via BaseRegionDecoder and delivers it to the callback. */
    public final class BitmapLoadTask extends LoadExecutor.LoadTask<Size> {
        @NonNull
        public final String key;

        public BitmapLoadTask(@NonNull LoadExecutor.LoadCallback<Size> callback, @NonNull String key) {
            super(PageLoader.this.handler, callback);
            this.key = key;
        }

        @Override
        public final void loadInBackground() throws Throwable {
            Size image = bookSource.getInfo(key);
            if (handler != null) {
                // The result is posted so the callback, and with it onPagesReady, runs on the main
                // looper.
                handler.post(new ResultDelivery(this, image));
            } else if (!cancelled) {
                callback.onLoaded(image);
            }
        }
    }

    public interface Listener {
    }

    public interface Callback2 {
    }
}
