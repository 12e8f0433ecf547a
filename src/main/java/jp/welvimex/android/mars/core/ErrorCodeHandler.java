/*
 * Reads one error code from the stream and reports it, mapped to a known ErrorCodes entry, as an
 * ErrorCodeException to every attached ErrorListener.
 */
package jp.welvimex.android.mars.core;

import app.core.ErrorCodes;

import java.io.DataInputStream;
import java.io.IOException;

public final class ErrorCodeHandler implements ViewerCore.StreamHandler {
    public final ViewerCore viewer;

    public ErrorCodeHandler(ViewerCore viewer) {
        this.viewer = viewer;
    }

    @Override
    public boolean handle(DataInputStream in) throws IOException {
        int errorCode = in.readInt();
        // The mapping is redone for each listener; with no listeners the code is read, but nothing
        // is thrown or reported.
        for (ErrorListener listener : viewer.attachCallbacks) {
            switch (errorCode) {
                case 0:
                    // A zero code throws IllegalArgumentException, but only when at least one
                    // listener is attached.
                    throw new IllegalArgumentException();

                default:
                        // Falls back to 16 when no known code matches.
                        int type = 16;
                        // Takes the first code in the default sequence whose number equals the
                        // value read from the stream.
                        for (int code : ErrorCodes.defaultSequence()) {
                            if (ErrorCodes.codeToNumber(code) == errorCode) {
                                type = code;
                                break;
                            }
                        }
                        listener.onError(new ErrorCodeException(type));
            }
        }

        return true;
    }
}
