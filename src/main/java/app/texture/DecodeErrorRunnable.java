/*
 * Main-thread step of a failed decode: it passes the task's tile key and the caught error to the
 * manager's listener, cast to TileCallback, and it runs even when the task was cancelled.
 */
package app.texture;

import jp.welvimex.android.chogazo.core.SheetLayout.TileCallback;

public final class DecodeErrorRunnable implements Runnable {

    public final DecodeFailureTask failure;

    public DecodeErrorRunnable(DecodeFailureTask failure) {
        this.failure = failure;
    }

    @Override
    public final void run() {
        final DecodeFailureTask f = failure;
        final DecodeTask v = f.task;
        final TileCallback callback = (TileCallback) v.owner.listener;
        callback.onError(v.tileKey, f.error);
    }
}
