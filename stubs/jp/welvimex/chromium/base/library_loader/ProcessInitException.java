// Stand-in for Chromium base's ProcessInitException (renamed jp.welvimex.chromium.base.library_loader,
// part of the Chromium-based renderer, not served): the native library failed to load.
package jp.welvimex.chromium.base.library_loader;

public class ProcessInitException extends Exception {
    public final int errorCode;

    public ProcessInitException(int errorCode, Throwable cause) {
        super("errorCode=" + errorCode, cause);
        this.errorCode = errorCode;
    }
}
