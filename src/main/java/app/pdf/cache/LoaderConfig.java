/*
 * Flags and optional caches read once by the BitmapLoader constructor; a null cache disables that
 * cache.
 */
package app.pdf.cache;

import androidx.annotation.Nullable;

import jp.welvimex.android.brdex.BitmapRegionDecoder;

import cache.Cache;

public final class LoaderConfig {
    public boolean regionDecoding;

    public boolean bitmapCache;

    @Nullable
    public Cache<String> cacheStore;

    @Nullable
    public TypedCache<BitmapRegionDecoder> decoders;
}
