/*
 * Checked exception that carries a numeric error code and an optional key as public final fields,
 * so handlers can branch on them without parsing the message.
 */
package error;

import androidx.annotation.Nullable;

/**
 * A page image that could not be loaded: the error code (app.core.ErrorCodes numbers such as
 * 1010 not found, 1500/1501 decode failures, 5001-5004 PDF errors) and the page or image key.
 */
public class BitmapLoadException extends Exception {
    public final int code;
    @Nullable
    public final String key;

    public BitmapLoadException(int code, @Nullable String key, @Nullable Throwable cause) {
        // With no key, the message reads like "errorCode = 1010, key = null", because string
        // concatenation prints null.
        super("errorCode = " + code + ", key = " + key, cause);
        this.code = code;
        this.key = key;
    }
}
