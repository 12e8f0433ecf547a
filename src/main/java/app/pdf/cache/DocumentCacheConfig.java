/*
 * Holds the optional document cache for DocumentCache; null disables caching.
 */
package app.pdf.cache;

import androidx.annotation.Nullable;

import jp.welvimex.android.pdfium.PdfDocument;

public final class DocumentCacheConfig {
    @Nullable
    public TypedCache<PdfDocument> documentCache;
}
