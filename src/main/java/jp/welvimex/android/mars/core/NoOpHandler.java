/*
 * Stream handler that reads nothing from the input and reports the record as handled by returning
 * true.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInputStream;
import java.io.IOException;

import jp.welvimex.android.mars.core.ViewerCore.StreamHandler;

public final class NoOpHandler implements StreamHandler {

    @Override
    public final boolean handle(DataInputStream input) throws IOException {
        return true;
    }

}
