/*
 * Region decoder that gets sizes and pixels from a BitmapLoader set up for region decoding with a
 * bitmap cache. The subclass supplies only openInputStream, which the loader reaches through
 * openStream whenever it must read an image. decodeInfo and drawRegion forward straight to the
 * loader.
 */
package pagerender;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

import jp.welvimex.android.brdex.BitmapRegionDecoder;

import error.BitmapLoadException;
import app.pdf.cache.BitmapLoader;
import app.pdf.cache.LoaderConfig;
import app.pdf.cache.TypedCache;
import app.texture.RequestHolder;
import app.texture.Size;
import cache.Cache;

public abstract class PageRegionDecoder extends BaseRegionDecoder {
    public final BitmapLoader regionDecoder;

    public PageRegionDecoder() {
        // sizeOf returns 1, so the LRU holds at most 10 decoders whatever their memory use.
        LruCache<String, Object> decoderCache = new LruCache<String, Object>(10) {
            @Override
            public final int sizeOf(String key, Object value) {
                return 1;
            }
        };
        // The maximum heap in KiB divided by 8; e.g. a 256 MB heap gives 32768.
        Cache<String> cacheStore = new Cache<>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
        TypedCache<BitmapRegionDecoder> decoders = new TypedCache<BitmapRegionDecoder>(decoderCache) {};
        LoaderConfig config = new LoaderConfig();
        config.regionDecoding = true;
        config.bitmapCache = true;
        config.decoders = decoders;
        config.cacheStore = cacheStore;
        // Streams come from the subclass (the book source that owns this decoder).
        regionDecoder = new BitmapLoader(config) {
            @Nullable
            @Override
            public final InputStream openStream(@NonNull String key) throws IOException {
                // 具象サブクラスの外側インスタンスからストリームを開く
                return PageRegionDecoder.this.openInputStream(key);
            }
        };
    }

    /** Opens the page image under key. */
    @Nullable
    public abstract InputStream openInputStream(@NonNull String key) throws IOException;

    @Override
    @Nullable
    public final Size decodeInfo(@NonNull String key) throws BitmapLoadException {
        // The loader's answer goes to getCachedInfo, which caches it when non-null.
        return regionDecoder.getImageSize(key);
    }

    @Override
    public final void drawRegion(@NonNull String key, @NonNull Rect sourceRect, @NonNull Rect targetRect,
                                 @NonNull Bitmap target, @Nullable RequestHolder requestHolder) throws BitmapLoadException {
        // requestHolder is not passed on to the loader.
        regionDecoder.drawRegion(key, sourceRect, targetRect, target);
    }
}
