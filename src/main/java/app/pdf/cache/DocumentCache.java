/*
 * Loads PDF documents by name: readBytes drains the stream into memory, openDocument builds a
 * PdfDocument over those bytes through ByteArrayDocumentLoader, and getPageSize maps the library's
 * checked exceptions to DocumentException codes. Each name is handled under its LockPool lock, and
 * one instance-wide lock guards the shared read buffer. A document found in the optional cache is
 * returned instead of being read again.
 */
package app.pdf.cache;

import app.texture.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import jp.welvimex.android.pdfium.BrokenDocumentException;
import jp.welvimex.android.pdfium.BrokenPageException;
import jp.welvimex.android.pdfium.DocumentLoader;
import jp.welvimex.android.pdfium.InvalidPasswordException;

import error.BitmapLoadException;
import error.DocumentException;

import jp.welvimex.android.pdfium.PdfDocument;

import epub.nav.StreamUtils;

public abstract class DocumentCache {
    /**
     * Serves the whole file from an in-memory array, so close has no resource to release.
     */
    public static final class ByteArrayDocumentLoader implements DocumentLoader {
        @NonNull
        public final byte[] data;

        public ByteArrayDocumentLoader(@NonNull byte[] data) {
            this.data = data;
        }

        @Override
        public void close() { }

        @Override
        public int getBlock(byte[] buffer, long position, int size) {
            // position + size must stay within data.length, or arraycopy throws
            // IndexOutOfBoundsException. A full size is always reported.
            System.arraycopy(data, (int) position, buffer, 0, size);
            return size;
        }

        @Override
        public long getFileLength() {
            return data.length;
        }
    }

    public final TypedCache<PdfDocument> documentCache;
    public final Object lock = new Object();
    /**
     * Reused by every readBytes call; it starts at 512 KiB and grows as needed.
     */
    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream(512 * 1024);
    public final byte[] bs = new byte[4 * 1024];

    public DocumentCache(@NonNull DocumentCacheConfig config) {
        documentCache = config.documentCache;
    }

    @Nullable
    protected abstract InputStream openStream(@NonNull String name) throws IOException;

    @NonNull
    public final Size getPageSize(@NonNull String name) throws BitmapLoadException {
        try {
            final Size size = openDocument(name).getPageSize();
            if (size == null) {
                throw new DocumentException(1010, name);
            } else {
                return size;
            }
        } catch (IOException e) {
            throw new DocumentException(5001, name, e);
        } catch (BrokenDocumentException | BrokenPageException e) {
            throw new DocumentException(5002, name, e);
        } catch (InvalidPasswordException e) {
            throw new DocumentException(5004, name, e);
        }
    }

    @NonNull
    public final PdfDocument openDocument(@NonNull String name)
            throws IOException, BrokenDocumentException, InvalidPasswordException,
            BrokenPageException {
        synchronized (LockPool.getLock(name)) {
            PdfDocument document = null;
            if (documentCache != null) {
                Object cached = documentCache.cache.get(name);
                document = documentCache.type.isInstance(cached) ? documentCache.type.cast(cached) : null;
            }
            if (document == null) {
                // The whole file is held in memory for the document's lifetime.
                document = new PdfDocument(new ByteArrayDocumentLoader(readBytes(name)));
                document.nativeDocument.y();
                if (documentCache != null) {
                    documentCache.cache.put(name, document);
                }
            }
            return document;
        }
    }

    @NonNull
    public final byte[] readBytes(@NonNull String name) throws IOException {
        final InputStream is = openStream(name);
        if (is == null) {
            // Being an IOException, this reaches getPageSize as code 5001.
            throw new FileNotFoundException();
        }
        try {
            // Serializes all reads on this instance, even for different names, because buffer and
            // bs are shared. toByteArray returns a new array, so the next caller's reset cannot
            // alter it.
            synchronized (lock) {
                buffer.reset();
                if (bs.length == 0) {
                    throw new IllegalArgumentException("buffer size is 0.");
                }
                int read;
                while ((read = is.read(bs)) != -1) {
                    buffer.write(bs, 0, read);
                }
                return buffer.toByteArray();
            }
        } finally {
            StreamUtils.closeQuietly(is);
        }
    }
}
