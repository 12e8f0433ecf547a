/*
 * Subtype of `BitmapLoadException`, so catch blocks for the parent also catch it. Its constructors
 * only forward the code, key and cause.
 */
package error;

import androidx.annotation.Nullable;

/**
 * A page document (image, PDF or XHTML page of a book) that could not be opened or decoded.
 */
public class DocumentException extends BitmapLoadException {

    public DocumentException(int code, @Nullable String key, @Nullable Throwable cause) {
        super(code, key, cause);
    }

    public DocumentException(int code, @Nullable String key) {
        this(code, key, null);
    }

    /** The same failure, keeping its code, key and cause. */
    public DocumentException(BitmapLoadException e) {
        // This passes on e's cause rather than e itself, so e does not appear in the new
        // exception's cause chain.
        this(e.code, e.key, e.getCause());
    }
}
