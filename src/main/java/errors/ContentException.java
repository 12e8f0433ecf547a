/*
 * Checked exception in the `errors` package holding a public error code, which its message repeats
 * as "errorCode = <code>".
 */
package errors;

import androidx.annotation.Nullable;

/**
 * A content document of a book (XHTML page, viewport, image map) that could not be read.
 */
public class ContentException extends Exception {
    public final int code;

    public ContentException(int code, @Nullable Throwable cause) {
        super("errorCode = " + code, cause);
        this.code = code;
    }
}
