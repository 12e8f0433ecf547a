/*
 * Checked exception with the message "ErrorType = " plus the name ErrorTypes gives for the int
 * error type, wrapping an optional cause.
 */
package app.bookreader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.errors.ErrorTypes;

public final class ViewerException extends Exception {

    public ViewerException(@NonNull int errorType, @Nullable Throwable cause) {
        super(new StringBuilder("ErrorType = ").append(ErrorTypes.nameOf(errorType)).toString(), cause);
    }
}
