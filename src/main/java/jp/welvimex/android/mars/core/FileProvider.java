package jp.welvimex.android.mars.core;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Supplies content by resource path. Callers must handle a null stream, an IOException, and a size
 * of -1 meaning the size is unknown.
 */
@ContentBodyCallback
public interface FileProvider {
    /**
     * Returns an input stream for the specified URL.
     *
     * @param url resource path
     * @return An input stream for reading the contents of a URL.
     * @throws IOException if there is any failure.
     */
    @Nullable
    InputStream getInputStream(@NonNull String url) throws IOException;

    /**
     * Returns content size for the specified URL.
     *
     * @param url resource path
     * @return Content size in bytes; or -1 if the size is unknown.
     * @throws IOException if there is any failure.
     */
    @IntRange(from = -1)
    long getContentSize(@NonNull String url) throws IOException;

    /**
     * Checks if the contents of the specified URL are scrambled.
     *
     * @param url resource path
     * @return true if the contents are scrambled.
     */
    boolean isScrambled(@NonNull String url);
}
