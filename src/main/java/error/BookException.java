/*
 * Checked exception whose only data is a public error code, which is also written into its message
 * as "errorCode = <code>".
 */
package error;

import androidx.annotation.Nullable;

/**
 * A book that could not be opened (3001 container, 3002 package document, 1007, 1010 ...).
 */
public class BookException extends Exception {
    public final int code;

    public BookException(int code, @Nullable Throwable cause) {
        super("errorCode = " + code, cause);
        this.code = code;
    }
}
