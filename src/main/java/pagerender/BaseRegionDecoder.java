/*
 * Base for decoders that report page image sizes and draw page regions into bitmaps. getCachedInfo
 * gets sizes from the subclass's decodeInfo, memoizes them in infoCache, and wraps any decode
 * failure in a DocumentException. drawPage looks up the size and draws the whole image. The
 * listener lets tile workers use the same two paths after KeyUtils.keyOf turns a tile name into an
 * image key.
 */
package pagerender;

import android.graphics.Bitmap;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import error.BitmapLoadException;
import error.DocumentException;
import app.texture.RequestHolder;
import app.texture.RequestKey;
import app.texture.Size;
import app.texture.TileManager;
import cache.Cache;
import util.ErrorLogger;
import util.KeyUtils;

public abstract class BaseRegionDecoder implements Closeable {
    public Cache<String> cache;
    /** The tile workers' side: their requests name a page's tile id "<page>_<key>" (SheetLayout), the image is the key's. */
    public TileManager.Owner listener = new TileManager.Owner() {
        @Override
        public Size getSize(@NonNull String key) throws Throwable {
            return getCachedInfo(KeyUtils.keyOf(key), null);
        }

        @Override
        public void drawTile(@NonNull RequestKey key, @NonNull Bitmap target) throws Throwable {
            drawRegion(KeyUtils.keyOf(key.name), key.src, key.dst, target, null);
        }
    };
    /**
     * Keyed by image key. Only non-null sizes are stored, so a key whose decode returns null is
     * decoded again on every request.
     */
    public final ConcurrentHashMap<String, Size> infoCache = new ConcurrentHashMap<>();

    @Nullable
    public abstract Size decodeInfo(@NonNull String key) throws BitmapLoadException;

    public abstract void drawRegion(@NonNull String key, @NonNull Rect sourceRect,
                                    @NonNull Rect targetRect, @NonNull Bitmap target,
                                    @Nullable RequestHolder requestHolder) throws BitmapLoadException;

    @Override
    public final void finalize() throws Throwable {
        try {
            close();
        } catch (IOException e) {
            ErrorLogger.log(e);
        } finally {
            super.finalize();
        }
    }

    @Nullable
    public Size getInfo(@NonNull String key) throws DocumentException {
        return getCachedInfo(key, null);
    }

    @Nullable
    public final Size getCachedInfo(@NonNull String key, @Nullable RequestHolder requestHolder) throws DocumentException {
        // A cached size returns without calling decodeInfo. Two threads missing the same key at
        // once may both decode it and both put the result.
        Size result = infoCache.get(key);
        if (result != null) {
            return result;
        }
        try {
            result = decodeInfo(key);
        } catch (Throwable t) {
            // Failures map to DocumentException: an existing one passes through and a
            // BitmapLoadException is wrapped. OutOfMemoryError gets code 1 and anything else gets
            // code 999999, and both of those carry the key.
            throw t instanceof DocumentException ? (DocumentException) t :
                    t instanceof BitmapLoadException ? new DocumentException((BitmapLoadException) t) :
                            t instanceof OutOfMemoryError ? new DocumentException(1, key, t) :
                                    new DocumentException(999999, key, t);
        }
        if (result != null) {
            infoCache.put(key, result);
        }
        return result;
    }

    public void drawPage(@NonNull String key, @NonNull Rect targetRect, @NonNull Bitmap target,
                         @Nullable RequestHolder requestHolder) throws BitmapLoadException {
        Size size = getCachedInfo(key, requestHolder);
        // Nothing is drawn when the image has no known size.
        if (size == null) {
            return;
        }
        // The source rectangle covers the whole image, from 0,0 to its width and height.
        drawRegion(key, new Rect(0, 0, size.width, size.height), targetRect, target, requestHolder);
    }
}
