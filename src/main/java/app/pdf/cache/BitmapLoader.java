/*
 * Draws a rectangle of a named image into a caller-supplied bitmap, choosing one of three paths: a
 * region decode written straight into the target bitmap, a region decode scaled into the drawing
 * rectangle, or a decode of the whole image (optionally cached) scaled into it. Region decoding
 * applies only to names whose MIME type getImageSize has already recorded, so getImageSize should
 * run first. Stream opening and decoder creation are serialized per name through LockPool, and
 * whole-image decodes are also serialized across all loaders through decodeLock.
 */
package app.pdf.cache;

import app.texture.SampleSizes;
import app.texture.Size;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

import jp.welvimex.android.brdex.BitmapRegionDecoder;

import error.BitmapLoadException;
import error.DocumentException;

import cache.Cache;
import epub.nav.StreamUtils;

public abstract class BitmapLoader {
    /**
     * Only these types are eligible for region decoding; they are compared against the values
     * getImageSize stores in mimeTypes.
     */
    public static final String[] supportedMimeTypes =
            new String[] { "image/png", "image/jpeg" };

    /**
     * Static, so it is shared by every loader; decodeBitmap holds it around each stream decode,
     * making whole-image decodes run one at a time.
     */
    public static final Object decodeLock = new Object();

    /**
     * Filled only by getImageSize; until then hasMatchingMimeType is false for the name and
     * drawRegion uses the whole-image path.
     */
    public final ConcurrentHashMap<String, String> mimeTypes = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Size> imageSizes = new ConcurrentHashMap<>();

    public final boolean bitmapCacheEnabled;
    public final Cache<String> bitmapCache;
    public final boolean regionDecodingEnabled;
    /**
     * When null, getRegionDecoder builds a new decoder on every call.
     */
    public final TypedCache<BitmapRegionDecoder> decoderCache;

    public BitmapLoader(@NonNull LoaderConfig config) {
        regionDecodingEnabled = config.regionDecoding;
        bitmapCacheEnabled = config.bitmapCache;
        decoderCache = config.decoders;
        bitmapCache = config.cacheStore;
    }

    @Nullable
    public abstract InputStream openStream(@NonNull String name) throws IOException;

    /**
     * Draws the specified region from the image into bitmap.
     *
     * @param name The image name passed to {@link #openStream}
     * @param targetRect The region of the image to be mapped in {@code bitmap}
     * @param drawingRect The mapped region coordinates on the {@code bitmap}
     * @param bitmap the target bitmap
     * @throws BitmapLoadException thrown on any load/draw fail
     */
    public final void drawRegion(
            @NonNull String name, @NonNull Rect targetRect,
            @NonNull Rect drawingRect, @NonNull Bitmap bitmap
    ) throws BitmapLoadException {
        System.currentTimeMillis();

        final boolean needsDecodeRegion = regionDecodingEnabled &&
                hasMatchingMimeType(name);
        final boolean canUseRegionDecoder = needsDecodeRegion &&
                canUseRegionDecoder(targetRect, drawingRect);

        // The decoded region is drawn at (0,0) without scaling, which lines up only because
        // canUseRegionDecoder demands drawingRect at the origin and an exact power-of-two ratio.
        // If the decoder returns a bitmap other than inBitmap, its pixels are copied onto the
        // target.
        if (canUseRegionDecoder) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inMutable = true;
            opt.inBitmap = bitmap;
            opt.inSampleSize = SampleSizes.computeSampleSize(targetRect, drawingRect);
            Bitmap src = getRegionDecoder(name).a(targetRect, opt);
            throwIfNull(src, name);
            if (src != bitmap) {
                new Canvas(bitmap).drawBitmap(src, 0, 0, new Paint());
            }
        } else if (needsDecodeRegion) {
            // Region decoding without reusing the target bitmap, scaled into drawingRect
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = SampleSizes.computeSampleSize(targetRect, drawingRect);
            Bitmap src = getRegionDecoder(name).a(targetRect, opt);
            throwIfNull(src, name);
            // Stretches the whole decoded region into drawingRect, so any scale left over after
            // sampling is done by the canvas.
            Rect srcRect = new Rect(0, 0, src.getWidth(), src.getHeight());
            new Canvas(bitmap).drawBitmap(src, srcRect, drawingRect, new Paint());
        } else {
            Bitmap entire = null;
            final int sampleSize;
            // With the cache on, the image is decoded at full resolution so that one cached bitmap
            // can serve any region, and targetRect needs no rescaling.
            if (bitmapCacheEnabled) {
                sampleSize = 1;
                entire = bitmapCache != null ? bitmapCache.get(name) : null;
            } else {
                // Here the decode is downsampled, so targetRect is later divided by the sample
                // size to address the same region in the decoded bitmap.
                sampleSize = SampleSizes.computeSampleSize(targetRect, drawingRect);
            }
            // On a cache miss or with the cache off, decoding tries ARGB_8888 first and falls back
            // to RGB_565 (half the bytes per pixel) on OutOfMemoryError. A second OutOfMemoryError
            // becomes a BitmapLoadException.
            if (entire == null) {
                try {
                    entire = decodeBitmap(name, Bitmap.Config.ARGB_8888, sampleSize);
                } catch (OutOfMemoryError e) {
                    try {
                        entire = decodeBitmap(name, Bitmap.Config.RGB_565, sampleSize);
                    } catch (OutOfMemoryError e2) {
                        throw new BitmapLoadException(1, name, e2);
                    }
                }
            }
            if (bitmapCacheEnabled) {
                if (bitmapCache != null) {
                    // This also re-stores a bitmap that was just fetched from the cache.
                    bitmapCache.put(name, entire);
                }
            } else {
                // Example: sampleSize 4 and targetRect (100,200,500,600) give (25,50,125,150).
                // Integer division truncates coordinates that are not multiples of the sample
                // size.
                targetRect = new Rect(targetRect.left / sampleSize, targetRect.top / sampleSize,
                        targetRect.right / sampleSize, targetRect.bottom / sampleSize);
            }
            new Canvas(bitmap).drawBitmap(entire, targetRect, drawingRect, new Paint());
        }

        System.currentTimeMillis();
    }

    private boolean hasMatchingMimeType(@NonNull String name) {
        for (String mime : BitmapLoader.supportedMimeTypes) {
            // mimeTypes.get returns null for names not yet measured, and equals(null) is false, so
            // such names never qualify.
            if (mime.equals(mimeTypes.get(name))) {
                return true;
            }
        }
        return false;
    }

    /**
     * drawingRect must have a nonzero width and height, or the modulo throws ArithmeticException.
     * Example: target 800x600 into 200x150 gives 4 and 4 with no remainder, so the result is true;
     * into 300x150 it leaves 800 % 300 = 200, so the result is false.
     */
    private boolean canUseRegionDecoder(@NonNull Rect targetRect, @NonNull Rect drawingRect) {
        final boolean atOrigin = (drawingRect.left == 0 && drawingRect.top == 0);

        if (atOrigin) {
            final int remW = targetRect.width() % drawingRect.width();
            final int remH = targetRect.height() % drawingRect.height();
            final int sampleW = targetRect.width() / drawingRect.width();
            final int sampleH = targetRect.height() / drawingRect.height();
            return remW == 0 && remH == 0 && sampleW == sampleH && isPowerOfTwo(sampleW);
        } else {
            return false;
        }
    }

    private static boolean isPowerOfTwo(int value) {
        // Clearing the lowest set bit leaves zero only for powers of two: 8 gives 7 & 8 = 0
        // (true), 6 gives 5 & 6 = 4 (false). value >= 1 excludes 0.
        return value >= 1 && ((value - 1) & value) == 0;
    }

    @NonNull
    public final Size getImageSize(@NonNull String name) throws BitmapLoadException {
        // The lock-free fast path; two threads that miss together both read the header and store
        // equal results.
        Size size = imageSizes.get(name);
        if (size != null) {
            return size;
        }

        System.currentTimeMillis();

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With this set, decodeStream reads only the header, returns no bitmap, and fills
        // outWidth, outHeight and outMimeType.
        options.inJustDecodeBounds = true;

        synchronized (LockPool.getLock(name)) {
            InputStream is = null;
            try {
                is = openStream(name);
                if (is == null) {
                    throw new BitmapLoadException(1010, name, null);
                }
                BitmapFactory.decodeStream(is, null, options);
            } catch (IOException e) {
                // IOException here becomes a DocumentException, whereas the other methods wrap it
                // in BitmapLoadException.
                throw new DocumentException(1501, name, e);
            } finally {
                StreamUtils.closeQuietly(is);
                System.currentTimeMillis();
            }
        }

        // outMimeType stays null when the header could not be decoded; the throw happens before
        // anything is recorded for the name.
        throwIfNull(options.outMimeType, name);

        mimeTypes.put(name, options.outMimeType);
        size = new Size(options.outWidth, options.outHeight);
        imageSizes.put(name, size);

        return size;
    }

    @NonNull
    public final BitmapRegionDecoder getRegionDecoder(@NonNull String name) throws BitmapLoadException {
        // Lookup and creation share the per-name lock, so with a cache present concurrent callers
        // for one name end up with a single decoder.
        synchronized (LockPool.getLock(name)) {
            BitmapRegionDecoder decoder = null;
            if (decoderCache != null) {
                Object cached = decoderCache.cache.get(name);
                // The LruCache holds Object values, so an entry of another type stored under the
                // same name counts as a miss.
                decoder = decoderCache.type.isInstance(cached) ? decoderCache.type.cast(cached) : null;
            }
            if (decoder == null) {
                InputStream is = null;
                try {
                    is = openStream(name);
                    if (is == null) {
                        throw new BitmapLoadException(1010, name, null);
                    }
                    decoder = BitmapRegionDecoder.b(is);
                    throwIfNull(decoder, name);
                    if (decoderCache != null) {
                        decoderCache.cache.put(name, decoder);
                    }
                } catch (IOException e) {
                    throw new BitmapLoadException(1501, name, e);
                } finally {
                    // The stream is closed once the decoder has been built from it, on both
                    // success and failure.
                    StreamUtils.closeQuietly(is);
                }
            }
            return decoder;
        }
    }

    @NonNull
    public final Bitmap decodeBitmap(
            @NonNull String name, @NonNull Bitmap.Config config, int sampleSize
    ) throws BitmapLoadException {
        final BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = config;
        opt.inSampleSize = sampleSize;
        synchronized (LockPool.getLock(name)) {
            InputStream is = null;
            try {
                is = openStream(name);
                if (is == null) {
                    throw new BitmapLoadException(1010, name, null);
                }
                final Bitmap bitmap;
                // The lock order is always the per-name lock and then decodeLock, the same in
                // every method that takes both.
                synchronized (decodeLock) {
                    bitmap = BitmapFactory.decodeStream(is, null, opt);
                }
                throwIfNull(bitmap, name);
                return bitmap;
            } catch (IOException e) {
                throw new BitmapLoadException(1501, name, e);
            } finally {
                StreamUtils.closeQuietly(is);
            }
        }
    }

    /**
     * A null result from any decode step becomes a BitmapLoadException carrying the image name.
     */
    public static void throwIfNull(@Nullable Object o, @NonNull String name)
            throws BitmapLoadException {
        if (o == null) {
            throw new BitmapLoadException(1500, name, null);
        }
    }
}
