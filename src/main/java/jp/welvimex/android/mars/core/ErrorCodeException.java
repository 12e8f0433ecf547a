/*
 * Checked exception carrying a numeric error code, with a message built from that code's name in
 * ErrorCodes.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

import app.core.ErrorCodes;

public final class ErrorCodeException extends Exception {
    public final int errorCode;

    public ErrorCodeException(final @NonNull int errorCode) {
        super("errorCodeType = " + ErrorCodes.errorName(errorCode), null);
        this.errorCode = errorCode;
    }
}
