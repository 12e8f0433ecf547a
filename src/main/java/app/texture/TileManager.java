package app.texture;

import androidx.annotation.NonNull;

import java.util.concurrent.LinkedBlockingQueue;

import texture.TileConfig;

/**
 * The queues that tile loads wait in and the worker threads that serve them (SheetLayout.startWorkers):
 * size lookups in loadQueue, whole-image tiles in decodeQueue, grid tiles in drawQueue.
 */
public final class TileManager {
    /** The decoder side the workers report to (BaseRegionDecoder.listener). */
    public interface Owner {
    }

    public final Owner owner;
    public final TileConfig config;
    public final LinkedBlockingQueue<LoadRequest> loadQueue = new LinkedBlockingQueue<>();
    public final LinkedBlockingQueue<BitmapTask> decodeQueue = new LinkedBlockingQueue<>();
    public final LinkedBlockingQueue<BitmapTask> drawQueue = new LinkedBlockingQueue<>();

    public TileManager(@NonNull Owner owner, @NonNull TileConfig config) {
        this.owner = owner;
        this.config = config;
    }
}
