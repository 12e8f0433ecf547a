/*
 * GL-thread step of a successful tile load. For a cancelled task it only adds the callback's
 * payload back to its pool. Otherwise it uploads the bitmap into the task's texture slot and
 * returns the payload to the pool. It then drops the task from the manager's map, sets state 6 for
 * the cacheable whole-image tile, and posts a render request to the main thread.
 */
package app.texture;

import android.graphics.Bitmap;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import javax.microedition.khronos.opengles.GL10;

import jp.welvimex.android.chogazo.core.SheetLayout.TileCallback;

public final class TextureUploadTask implements GlCallback {

    public final TileTextureTask task;
    public final BitmapTask.BitmapHolder callback;
    public final Bitmap bitmap;

    /**
     * The callback is held as BitmapHolder and is cast back to BitmapCallback wherever its pool is
     * needed.
     */
    public TextureUploadTask(TileTextureTask task, BitmapCallback callback, Bitmap bitmap) {
        this.task = task;
        this.callback = callback;
        this.bitmap = bitmap;
    }

    @Override
    public final void draw(@NonNull final GL10 gl) {
        final TileTextureTask v = this.task;

        if (v.cancelled) {
            // 読み込みがキャンセルされた場合も、割り当て用の bitmap はプールへ返却する
            final BitmapCallback pooled = (BitmapCallback) callback;
            pooled.pool.add(pooled.payload);

            return;
        }

        // Fills textureIds[textureIndex]; the draw pass treats a nonzero id there as already
        // loaded.
        GlTextures.loadTexture(gl, v.textureIds, v.textureIndex, bitmap);

        final BitmapCallback pooled = (BitmapCallback) callback;
        pooled.pool.add(pooled.payload);

        // Removed only after the upload, so the tile counts as pending or loaded at every moment
        // and is not requested twice.
        v.owner.tasks.remove(v.tile);

        if (v.tile.cacheable) {
            v.owner.state = 6;
        }

        // The render is requested from the main thread, through the book view of the listener's
        // layout.
        v.owner.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                final TileTextureTask v = task;
                final TileCallback callback = (TileCallback) v.owner.listener;
                final RequestKey tile = v.tile;
                final String name = tile.name;
                final Rect region = tile.sourceRect;
                final boolean cacheable = tile.cacheable;

                callback.layout.bookView.requestRenderIfIdle();
            }
        });
    }
}
