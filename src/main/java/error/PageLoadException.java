/*
 * Another `BitmapLoadException` subtype that differs only by type; the constructor forwards code,
 * key and cause unchanged.
 */
package error;

import androidx.annotation.Nullable;

/**
 * A page that could not be loaded into the page view.
 */
public class PageLoadException extends BitmapLoadException {

    public PageLoadException(int code, @Nullable String key, @Nullable Throwable cause) {
        super(code, key, cause);
    }
}
