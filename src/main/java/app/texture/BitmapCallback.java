/*
 * Pairs a bitmap with the pool it came from, so whoever uploads it can add it back.
 */
package app.texture;

import android.graphics.Bitmap;

import java.util.Collection;

/** A pooled bitmap lent to a task; after upload the payload goes back to its pool. */
public final class BitmapCallback implements BitmapTask.BitmapHolder {
    /**
     * DecodeWorker passes its shared pool queue here, so adding to it refills the pool directly.
     */
    public final Collection<Bitmap> pool;
    public final Bitmap payload;

    public BitmapCallback(Collection<Bitmap> pool, Bitmap payload) {
        this.pool = pool;
        this.payload = payload;
    }
}
