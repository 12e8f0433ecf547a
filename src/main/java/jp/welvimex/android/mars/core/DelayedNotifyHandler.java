/*
 * Reads an int and a boolean from the stream, then schedules a DelayedNotifier to report the
 * boolean as a loading change 5 ms later.
 */
package jp.welvimex.android.mars.core;

import android.os.Handler;

import java.io.DataInputStream;
import java.io.IOException;

public final class DelayedNotifyHandler implements ViewerCore.StreamHandler {

    public final ViewerCore viewer;

    public DelayedNotifyHandler(ViewerCore viewer) {
        this.viewer = viewer;
    }

    @Override
    public boolean handle(DataInputStream in) throws IOException {
        final int value = in.readInt();
        final boolean flag = in.readBoolean();
        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // thread that has one.
        new Handler().postDelayed(new DelayedNotifier(this, value, flag), 5);
        return true;
    }
}
