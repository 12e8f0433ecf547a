/*
 * Renders pages described by a tagged string key, drawing from either a PDF document or a raster
 * image. The key carries segments marked //ERROR:, //PDF:, //IMAGE: and //VIEWPORT_SIZE:, and each
 * entry point checks for an //ERROR: segment and throws before reading anything. decodeInfo
 * reports a page size, drawPage draws a whole page and prefers the image when both sources are
 * named, and drawRegion renders a sub-rectangle. The image loader and the PDF document cache both
 * read bytes through the abstract openStream. They also hold TypedCache views over one shared LRU
 * cache, so image decoders and PDFs compete for the same 1000-unit budget.
 */
package app.epub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

import cache.Cache;
import error.BitmapLoadException;
import error.DocumentException;
import jp.welvimex.android.brdex.BitmapRegionDecoder;
import jp.welvimex.android.pdfium.BrokenDocumentException;
import jp.welvimex.android.pdfium.BrokenPageException;
import jp.welvimex.android.pdfium.InvalidPasswordException;
import app.pdf.cache.BitmapLoader;
import app.pdf.cache.DocumentCacheConfig;
import app.pdf.cache.LoaderConfig;
import app.pdf.cache.TypedCache;
import pagerender.BaseRegionDecoder;
import jp.welvimex.android.pdfium.PdfDocument;
import app.texture.RequestHolder;
import app.texture.Size;

public abstract class PdfRenderer extends BaseRegionDecoder {

    /**
     * Shared LRU store behind both TypedCache views built in the constructor; entries are weighted
     * by DocumentCache.sizeOf rather than counted one each.
     */
    public final DocumentCache documentCache = new DocumentCache();

    /**
     * Capacity is one eighth of the maximum heap in kilobytes: with a 256 MB heap that is
     * 268435456 / 1024 / 8 = 32768.
     */
    public final Cache<String> bitmapCache =
            new Cache<>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));

    public final BitmapLoader imageDecoder;

    public final app.pdf.cache.DocumentCache pdfDecoder;

    public PdfRenderer() {
        final TypedCache<BitmapRegionDecoder> decoderCache =
                new TypedCache<BitmapRegionDecoder>(documentCache) {};
        final LoaderConfig loaderConfig = new LoaderConfig();
        // Region decoding and the bitmap cache are both enabled, with the region decoders kept in
        // the shared documentCache and decoded bitmaps in bitmapCache.
        loaderConfig.regionDecoding = true;
        loaderConfig.bitmapCache = true;
        loaderConfig.decoders = decoderCache;
        loaderConfig.cacheStore = bitmapCache;
        imageDecoder = new BitmapLoader(loaderConfig) {
            @Nullable
            @Override
            public final InputStream openStream(@NonNull String key) throws IOException {
                return PdfRenderer.this.openStream(key);
            }
        };
        final TypedCache<PdfDocument> pdfDocumentCache =
                new TypedCache<PdfDocument>(documentCache) {};
        final DocumentCacheConfig documentConfig = new DocumentCacheConfig();
        documentConfig.documentCache = pdfDocumentCache;
        pdfDecoder = new app.pdf.cache.DocumentCache(documentConfig) {
            @Nullable
            @Override
            protected final InputStream openStream(@NonNull String name) throws IOException {
                return PdfRenderer.this.openStream(name);
            }
        };
    }

    /**
     * Supplies the raw bytes for a PDF or image name taken from the key; both decoders built in
     * the constructor call this, so it may be reached from either.
     */
    @Nullable
    public abstract InputStream openStream(@NonNull String key) throws IOException;

    @Nullable
    @Override
    public final Size decodeInfo(@NonNull String key) throws BitmapLoadException {
        // An //ERROR: segment overrides everything else: its code becomes a DocumentException even
        // when other segments are present.
        final String errorValue = StringExtractor.extractBetween(key, "//ERROR:");
        final ErrorInfo error;
        if (errorValue == null) {
            error = null;
        } else {
            error = new ErrorInfo(errorValue);
        }
        if (error != null) {
            throw new DocumentException(error.code, key);
        }

        final String pdf = StringExtractor.extractBetween(key, "//PDF:");
        final String viewportSize = StringExtractor.extractBetween(key, "//VIEWPORT_SIZE:");
        final Size pageSize;
        if (viewportSize != null) {
            // The viewport is read as width,height, so "20,30" gives a Size of 20 by 30.
            final String[] s = viewportSize.split(",", 2);
            pageSize = new Size(Integer.parseInt(s[0]), Integer.parseInt(s[1]));
        } else {
            pageSize = null;
        }

        if (pdf != null) {
            // With a viewport, a PDF page's size is the viewport scaled by 32 without opening the
            // document, so 20,30 reports 640 by 960; without one, the size comes from the PDF
            // itself.
            if (pageSize != null) {
                return new Size(
                        (int) (pageSize.width * 32.0f),
                        (int) (pageSize.height * 32.0f)
                );
            } else {
                return pdfDecoder.getPageSize(pdf);
            }
        }

        // Without a PDF, a viewport size is returned as is and takes precedence over any //IMAGE:
        // segment.
        if (pageSize != null) {
            return pageSize;
        }

        final String image = StringExtractor.extractBetween(key, "//IMAGE:");
        if (image != null) {
            return imageDecoder.getImageSize(image);
        }

        // A key with none of the recognised segments is rejected with code 1010.
        throw new DocumentException(1010, key);
    }

    /**
     * Only a key naming both a PDF and an image is drawn here, by downsampling the image into
     * destination; every other key, and any BitmapLoadException while doing so, goes to the base
     * class.
     */
    @Override
    public final void drawPage(
            @NonNull String key,
            @NonNull Rect destination,
            @NonNull Bitmap bitmap,
            @Nullable RequestHolder holder
    ) throws BitmapLoadException {
        {
            final String errorValue = StringExtractor.extractBetween(key, "//ERROR:");
            final ErrorInfo error;
            if (errorValue == null) {
                error = null;
            } else {
                error = new ErrorInfo(errorValue);
            }
            if (error != null) {
                throw new BitmapLoadException(error.code, key, null);
            }
        }

        final String pdf = StringExtractor.extractBetween(key, "//PDF:");
        final String image = StringExtractor.extractBetween(key, "//IMAGE:");
        // A page with both a PDF and an image is drawn from the image where possible
        if (pdf != null && image != null) {
            try {
                final Size pageSize = imageDecoder.getImageSize(image);
                int targetWidth = pageSize.width;
                int targetHeight = pageSize.height;
                // maxScale is how many times larger the image is than the destination on its
                // tighter axis, e.g. a 4000x3000 image into 1000x700 gives min(4.0, 4.29) = 4.0.
                final float maxScale = Math.min(
                        (float) targetWidth / destination.width(),
                        (float) targetHeight / destination.height()
                );
                // Largest power-of-two sample size that still covers the destination
                float scale = 1.0f;
                while (scale * 2.0f <= maxScale) {
                    scale *= 2.0f;
                }
                // Continuing the example, scale doubles 1 to 2 to 4 and stops because 8 > 4, so
                // the image is decoded at a quarter size; below a ratio of 2 it stays at 1.
                final int inSampleSize = (int) scale;
                Bitmap src;
                try {
                    src = imageDecoder.decodeBitmap(
                            image, Bitmap.Config.ARGB_8888, inSampleSize
                    );
                } catch (OutOfMemoryError ignored) {
                    // After running out of memory at 32 bits per pixel, the decode is retried once
                    // at 16 bits per pixel before failing with code 1.
                    try {
                        src = imageDecoder.decodeBitmap(
                                image, Bitmap.Config.RGB_565, inSampleSize
                        );
                    } catch (OutOfMemoryError e) {
                        throw new BitmapLoadException(1, image, e);
                    }
                }
                final Rect imageRect = new Rect(0, 0, src.getWidth(), src.getHeight());
                // The decoded bitmap is stretched over destination, so its size need not match
                // exactly.
                new Canvas(bitmap).drawBitmap(src, imageRect, destination, new Paint());
            } catch (BitmapLoadException e) {
                // Any load failure above, including the out-of-memory code 1, falls back to the
                // base class's page drawing instead of propagating.
                super.drawPage(key, destination, bitmap, holder);
            }
        } else {
            super.drawPage(key, destination, bitmap, holder);
        }
    }

    /**
     * Renders the part of the page selected by destination into bitmap, whose expected size is
     * given by area; it needs the page size from getCachedInfo and fails with 1500 when that is
     * null.
     */
    @Override
    public final void drawRegion(
            @NonNull String key,
            @NonNull Rect destination,
            @NonNull Rect area,
            @NonNull Bitmap bitmap,
            @Nullable RequestHolder holder
    ) throws BitmapLoadException {
        {
            final String errorValue = StringExtractor.extractBetween(key, "//ERROR:");
            final ErrorInfo error;
            if (errorValue == null) {
                error = null;
            } else {
                error = new ErrorInfo(errorValue);
            }
            if (error != null) {
                throw new BitmapLoadException(error.code, key, null);
            }
        }

        final Size pageSize = getCachedInfo(key, holder);
        if (pageSize == null) {
            throw new BitmapLoadException(1500, key, null);
        }

        final String pdf = StringExtractor.extractBetween(key, "//PDF:");
        if (pdf != null) {
            // Only the width ratio is used, and it is applied to both axes: a PDF page 612 wide
            // against a page size of 1224 gives 0.5, mapping destination (100,200,300,400) to
            // (50,100,150,200).
            final float scale = pdfDecoder.getPageSize(pdf).width / (float) pageSize.width;
            final Rect srcArea;
            if (scale != 1.0f) {
                srcArea = new Rect(
                        (int) (destination.left * scale),
                        (int) (destination.top * scale),
                        (int) (destination.right * scale),
                        (int) (destination.bottom * scale)
                );
            } else {
                // At a ratio of exactly 1, destination itself is passed on, not a copy.
                srcArea = destination;
            }

            try {
                final PdfDocument pdfDoc = pdfDecoder.openDocument(pdf);
                if (bitmap.getWidth() == area.width() &&
                        bitmap.getHeight() == area.height()) {
                    // No need to use a temporary bitmap
                    pdfDoc.render(bitmap, srcArea);
                } else {
                    // Render into a temporary bitmap of the area's size, then copy it over
                    final Bitmap temp = Bitmap.createBitmap(
                            area.width(), area.height(),
                            Bitmap.Config.ARGB_8888
                    );
                    pdfDoc.render(temp, srcArea);
                    new Canvas(bitmap).drawBitmap(temp, 0, 0, new Paint());
                }
                // Returning here keeps a successful PDF render from reaching the 1010 failure at
                // the end.
                return;
            } catch (BrokenDocumentException | BrokenPageException e) {
                // Library errors map to codes: 5002 for a broken document or page, 5004 for a
                // wrong password, 5001 for read failures and 1 for out of memory, each reported
                // against the PDF name rather than the whole key.
                throw new BitmapLoadException(5002, pdf, e);
            } catch (InvalidPasswordException e) {
                throw new BitmapLoadException(5004, pdf, e);
            } catch (IOException e) {
                throw new BitmapLoadException(5001, pdf, e);
            } catch (OutOfMemoryError e) {
                throw new BitmapLoadException(1, pdf, e);
            }
        } else {
            // The image branch is tried only when the key has no //PDF: segment.
            final String image = StringExtractor.extractBetween(key, "//IMAGE:");
            if (image != null) {
                {
                    final float scale;
                    final Rect srcArea;
                    // Same width-based mapping as the PDF branch, using the image's own width
                    // against the cached page size.
                    scale = imageDecoder.getImageSize(image).width / (float) pageSize.width;
                    if (scale != 1.0f) {
                        srcArea = new Rect(
                                (int) (destination.left * scale),
                                (int) (destination.top * scale),
                                (int) (destination.right * scale),
                                (int) (destination.bottom * scale)
                        );
                    } else {
                        srcArea = destination;
                    }
                    imageDecoder.drawRegion(
                            image, srcArea, area, bitmap
                    );
                    return;
                }
            }
        }

        // Reached only when the key has neither a //PDF: nor an //IMAGE: segment.
        throw new BitmapLoadException(1010, key, null);
    }

    /**
     * A budget of 1000 units is shared by PDF documents and every other cached object, with sizeOf
     * deciding how much of it each entry takes.
     */
    public static final class DocumentCache extends LruCache<String, Object> {
        public DocumentCache() {
            super(1000);
        }

        @Override
        public final int sizeOf(String key, Object value) {
            int denominator;
            if (value instanceof PdfDocument) {
                // Documents with more pages weigh less: a 4-page PDF costs 1000 / 4 = 250, so four
                // of them fill the cache, while a 1-page PDF takes all 1000.
                denominator = ((PdfDocument) value).pageCount;
                // Larger than the whole cache, so such a document is never kept
                if (denominator == 0)
                    return 1001;
                // Capping the divisor at 15 means no PDF costs less than 1000 / 15 = 66 units, so
                // at most 15 large documents fit at once.
                if (denominator > 15) {
                    denominator = 15;
                }
            } else {
                // Any other value costs a flat 100, so at most ten of them fit.
                denominator = 10;
            }
            return 1000 / denominator;
        }
    }
}
