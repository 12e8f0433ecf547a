/*
 * GL-thread step of a failed tile load. For a task that was not cancelled, it removes the tile
 * from the manager's task map so a later draw pass may request it again. It also sets state 5 when
 * the key is the cacheable whole-image one. It then posts a LoadErrorRunnable.
 */
package app.texture;

import androidx.annotation.NonNull;

import javax.microedition.khronos.opengles.GL10;

public final class LoadErrorTask implements GlCallback {

    public final TileTextureTask task;
    public final Throwable error;

    public LoadErrorTask(TileTextureTask task, Throwable error) {
        this.task = task;
        this.error = error;
    }

    @Override
    public final void draw(@NonNull GL10 gl) {
        final TileTextureTask v = this.task;
        if (!v.cancelled) {
            v.owner.tasks.remove(v.tile);

            if (v.tile.cacheable) {
                v.owner.state = 5;
            }
        }

        v.owner.mainHandler.post(new LoadErrorRunnable(this));
    }
}
