/*
 * A worker thread that asks the owner for each request's image size and reports either the size or
 * the failure.
 */
package app.texture;

import androidx.annotation.NonNull;

import java.util.concurrent.BlockingQueue;

/** Looks up image sizes for queued LoadRequests through the decoder. */
public final class LoadWorker extends QueueWorker<LoadRequest> {
    public final TileManager.Owner owner;

    public LoadWorker(@NonNull TileManager.Owner owner, @NonNull BlockingQueue<LoadRequest> queue) {
        super(queue);
        this.owner = owner;
    }

    @Override
    public void process(@NonNull LoadRequest request) {
        // Checked only before the lookup, so a request cancelled during getSize still gets deliver
        // or onError.
        if (request.cancelled) {
            return;
        }
        Size size;
        try {
            size = owner.getSize(request.name);
        } catch (Throwable e) {
            request.onError(e);
            return;
        }
        // An unknown size becomes an IllegalStateException, so callers have a single failure path.
        if (size == null) {
            request.onError(new IllegalStateException("No size for " + request.name));
        } else {
            request.deliver(size);
        }
    }
}
