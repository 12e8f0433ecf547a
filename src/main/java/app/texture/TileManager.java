/*
 * Holds the tile loader's shared work queues, bitmap pools and worker slots, along with the Owner
 * interface the workers call. Requests flow from loadQueue to LoadWorker, and tile tasks from
 * decodeQueue and drawQueue to DecodeWorker threads. Those threads all share bitmapPools and
 * report to the same owner. The constructor only sizes the workers array from the config's thread
 * counts and creates no thread.
 */
package app.texture;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import java.util.concurrent.LinkedBlockingQueue;

import texture.TileConfig;

/**
 * The queues that tile loads wait in and the worker threads that serve them (SheetLayout.startWorkers):
 * size lookups in loadQueue, whole-image tiles in decodeQueue, grid tiles in drawQueue.
 */
public final class TileManager {
    /** The decoder side the workers report to (BaseRegionDecoder.listener). */
    public interface Owner {
        /** The full size of the image under key, or null when unknown. */
        Size getSize(@NonNull String key) throws Throwable;

        /** Draws key.src of the image, scaled to key.dst, into target. */
        void drawTile(@NonNull RequestKey key, @NonNull Bitmap target) throws Throwable;
    }

    public final Owner owner;
    public final TileConfig config;
    /**
     * Unbounded queues: add never blocks or fails for lack of room, and workers wait in take until
     * work arrives.
     */
    public final LinkedBlockingQueue<LoadRequest> loadQueue = new LinkedBlockingQueue<>();
    public final LinkedBlockingQueue<BitmapTask> decodeQueue = new LinkedBlockingQueue<>();
    public final LinkedBlockingQueue<BitmapTask> drawQueue = new LinkedBlockingQueue<>();
    /** Spare tile bitmaps by size, shared by the decode workers. */
    public final ConcurrentHashMap<String, ConcurrentLinkedQueue<Bitmap>> bitmapPools = new ConcurrentHashMap<>();
    /**
     * One slot per thread: 1 load, 2 decode and 1 draw thread give 4 slots, all null after
     * construction.
     */
    public final QueueWorker<?>[] workers;

    public TileManager(@NonNull Owner owner, @NonNull TileConfig config) {
        this.owner = owner;
        this.config = config;
        this.workers = new QueueWorker<?>[config.loadThreads + config.decodeThreads + config.drawThreads];
    }
}
