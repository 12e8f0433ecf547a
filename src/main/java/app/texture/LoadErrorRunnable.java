/*
 * Main-thread step of a failed tile load: it gives the listener, cast to TileCallback, the failed
 * tile's name and the error, and it runs for cancelled tasks too.
 */
package app.texture;

import jp.welvimex.android.chogazo.core.SheetLayout.TileCallback;

public final class LoadErrorRunnable implements Runnable {

    public final LoadErrorTask errorTask;

    public LoadErrorRunnable(LoadErrorTask errorTask) {
        this.errorTask = errorTask;
    }

    @Override
    public final void run() {
        final LoadErrorTask e = errorTask;
        final TileTextureTask v = e.task;
        final TileCallback callback = (TileCallback) v.owner.listener;
        callback.onError(v.tile.name, e.error);
    }
}
