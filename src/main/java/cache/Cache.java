/*
 * Bitmaps held in memory and evicted least-recently-used once their summed size passes a limit
 * given in KiB.
 */
package cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * In-memory bitmap cache keyed by page or image name; its size and limit are counted in KiB.
 */
public class Cache<K> extends LruCache<K, Bitmap> {

    public Cache(int maxSizeKiB) {
        super(maxSizeKiB);
    }

    @Override
    protected int sizeOf(K key, Bitmap value) {
        // Integer division rounds down: a 4,000,000-byte bitmap counts as 3906 KiB.
        return value.getByteCount() / 1024;
    }
}
