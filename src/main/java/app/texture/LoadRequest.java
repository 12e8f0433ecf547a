/*
 * The base of size-lookup requests served by LoadWorker, which skips cancelled requests and
 * otherwise calls deliver or onError.
 */
package app.texture;

import androidx.annotation.NonNull;

/** A queued size lookup of the image under name; a cancelled request's results are ignored. */
public abstract class LoadRequest {
    public final String name;
    /**
     * Volatile, so a cancel made on another thread is seen by the worker.
     */
    public volatile boolean cancelled;

    public LoadRequest(@NonNull String name) {
        this.name = name;
    }

    public abstract void onError(@NonNull Throwable e);

    public abstract void deliver(@NonNull Size size);
}
