package jp.welvimex.android.mars.core;

import java.io.DataInputStream;

/**
 * Holds no state, so one instance can serve any number of streams.
 */
public final class NullMessageHandler implements ViewerCore.StreamHandler {

    @Override
    public boolean handle(DataInputStream dataInput) {
        // Leaves the stream untouched and reports the message as not handled.
        return false;
    }
}
