/*
 * The base of tile-load tasks served by DecodeWorker, which skips cancelled tasks and otherwise
 * calls either deliver or onError.
 */
package app.texture;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

/**
 * A queued tile load. methodId tells the kind (1 whole image, 2 grid tile); sequenceNumber orders
 * tasks. A cancelled task may still finish, its GL-thread step then skips the upload.
 */
public abstract class BitmapTask {
    /** The bitmap a delivered result was drawn into, to hand back once uploaded. */
    public interface BitmapHolder {
    }

    public final int methodId;
    public final long sequenceNumber;
    public final RequestKey key;
    /**
     * Volatile, so a cancel from another thread is seen by the worker; DecodeWorker checks it only
     * before drawing starts.
     */
    public volatile boolean cancelled;

    public BitmapTask(int methodId, long sequenceNumber, @NonNull RequestKey key) {
        this.methodId = methodId;
        this.sequenceNumber = sequenceNumber;
        this.key = key;
    }

    /**
     * Called with the drawing failure; by then the bitmap is already back in its pool.
     */
    public abstract void onError(@NonNull Throwable e);

    /**
     * The callback carries the pool that the bitmap must go back to once it has been used.
     */
    public abstract void deliver(@NonNull Bitmap bitmap, @NonNull BitmapCallback callback);
}
