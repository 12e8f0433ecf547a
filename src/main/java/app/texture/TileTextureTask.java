/*
 * Load request for one tile texture. It keeps the manager, the texture id array and the slot the
 * upload fills, and the tile's request key. A delivered bitmap becomes a TextureUploadTask and an
 * error becomes a LoadErrorTask, both run on the manager's GL executor.
 */
package app.texture;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;


public final class TileTextureTask extends BitmapTask {

    public final TileManager2 owner;
    public final int[] textureIds;
    public final int textureIndex;
    public final RequestKey tile;

    /**
     * Both call sites in TileManager2 pass the same key as the base-class key and as tile.
     */
    public TileTextureTask(TileManager2 v, int methodId, long sequenceNumber, RequestKey jpg, int[] textureIds, int textureIndex, RequestKey tile) {
        super(methodId, sequenceNumber, jpg);
        this.owner = v;
        this.textureIds = textureIds;
        this.textureIndex = textureIndex;
        this.tile = tile;
    }

    @Override
    public final void onError(@NonNull Throwable e) {
        owner.glRunner.execute(new LoadErrorTask(this, e));
    }

    @Override
    public final void deliver(@NonNull Bitmap bitmap, @NonNull BitmapCallback callback) {
        owner.glRunner.execute(new TextureUploadTask(this, callback, bitmap));
    }

}
