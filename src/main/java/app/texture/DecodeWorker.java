/*
 * A worker thread that draws queued tile tasks into bitmaps matching each tile's target rectangle.
 * Bitmaps are reused from per-size pools shared with the other decode workers. A pooled bitmap is
 * cleared, or else a new ARGB_8888 one is created. The owner draws into it, and the task receives
 * it with a BitmapCallback for returning it. On failure the bitmap goes straight back to its pool
 * and the task's onError runs.
 */
package app.texture;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Draws queued tiles into pooled bitmaps of the tile's target size and delivers them; the upload
 * step returns each bitmap to its pool (BitmapCallback).
 */
public final class DecodeWorker extends QueueWorker<BitmapTask> {
    public final TileManager.Owner owner;
    /** Pools of spare bitmaps by "width x height". */
    public final ConcurrentHashMap<String, ConcurrentLinkedQueue<Bitmap>> bitmapPools;

    public DecodeWorker(@NonNull TileManager.Owner owner, @NonNull BlockingQueue<BitmapTask> queue,
                        @NonNull ConcurrentHashMap<String, ConcurrentLinkedQueue<Bitmap>> bitmapPools, int priority) {
        super(queue);
        this.owner = owner;
        this.bitmapPools = bitmapPools;
        setPriority(priority);
    }

    @Override
    public void process(@NonNull BitmapTask task) {
        // Cancelled tasks get neither deliver nor onError, so their callers hear nothing.
        if (task.cancelled) {
            return;
        }
        Rect target = task.key.dst;
        // A 256 by 256 target gives the key "256x256", so a bitmap is reused only for the exact
        // same size.
        String poolKey = target.width() + "x" + target.height();
        ConcurrentLinkedQueue<Bitmap> pool = bitmapPools.get(poolKey);
        if (pool == null) {
            // putIfAbsent followed by get makes two racing workers end up with the same queue
            // instead of replacing each other's.
            bitmapPools.putIfAbsent(poolKey, new ConcurrentLinkedQueue<Bitmap>());
            pool = bitmapPools.get(poolKey);
        }
        Bitmap bitmap = pool.poll();
        try {
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(target.width(), target.height(), Bitmap.Config.ARGB_8888);
            } else {
                // A reused bitmap is cleared so that no pixels of an earlier tile show through.
                bitmap.eraseColor(Color.TRANSPARENT);
            }
            owner.drawTile(task.key, bitmap);
        } catch (Throwable e) {
            // bitmap is null only when createBitmap itself threw, for example on an empty target
            // or when memory runs out.
            if (bitmap != null) {
                pool.add(bitmap);
            }
            task.onError(e);
            return;
        }
        // deliver sits outside the try, so its exceptions neither reach onError nor return the
        // bitmap to the pool.
        task.deliver(bitmap, new BitmapCallback(pool, bitmap));
    }
}
