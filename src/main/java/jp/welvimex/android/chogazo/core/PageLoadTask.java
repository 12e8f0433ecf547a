/*
 * Queues a size load for each page slot of the loader that still lacks a size, skipping static
 * pages, as long as the per-mode sizes are not yet built. Each result is written into its slot and
 * then passed on to onPagesReady. pendingLoads holds the queued task for each slot, so a later run
 * or cancelPendingLoads can cancel it.
 */
package jp.welvimex.android.chogazo.core;

import app.texture.Size;

import androidx.annotation.Nullable;

import pagerender.PagePlacement;
import pagerender.StaticPage;

public final class PageLoadTask implements Runnable {


    @Override
    public final void run() {
        if (loader.pages != null && !loader.laidOut) {
            for (int i = 0, size = loader.bitmaps.length; i < size; i++) {
                final Size[] bitmaps = loader.bitmaps;
                if (bitmaps[i] == null) {
                    PagePlacement page = loader.pages.get(i);
                    if (page instanceof StaticPage) {
                        // Static pages get the view size from fillStaticPages, so no load is
                        // queued for them.
                        continue;
                    }

                    // Cancelling an earlier task for the same slot keeps at most one live load per
                    // slot when run is called again.
                    LoadExecutor.LoadTask<?> oldTask = loader.pendingLoads.get(i);
                    if (oldTask != null) {
                        oldTask.cancelled = true;
                        loader.pendingLoads.delete(i);
                    }

                    final int slot = i;
                    LoadExecutor.LoadCallback<Size> callback = new LoadExecutor.LoadCallback<Size>() {
                        @Override
                        public final void onLoaded(@Nullable Size image) {
                            // Ignore results for a size array that has since been replaced
                            if (image != null && bitmaps == loader.bitmaps) {
                                bitmaps[slot] = image;
                                loader.pendingLoads.delete(slot);
                                // onPagesReady builds the sizes only once every slot is filled, so
                                // each arrival rechecks the count.
                                loader.onPagesReady();
                            }
                        }
                    };


                    PageLoader.BitmapLoadTask task;
                    task = loader.new BitmapLoadTask(callback, page.source.getKey());


                    // Recording the task before queueing it lets cancelPendingLoads mark it
                    // cancelled.
                    loader.pendingLoads.put(i, task);
                    loader.pageCache.queue.add(task);
                }
            }
        }
    }

    public PageLoadTask(PageLoader loader) {
        this.loader = loader;
    }

    public final PageLoader loader;
}
