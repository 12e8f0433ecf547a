/*
 * Decode request owned by a TileManager2, carrying the tile key and the size limits for the
 * whole-image tile and for the grids; a zero limit skips that part. Results passed to deliver or
 * onError are handed to the manager's GL executor as a DecodeSuccessTask or a DecodeFailureTask.
 */
package app.texture;

import androidx.annotation.NonNull;


public final class DecodeTask extends LoadRequest {

    public final TileManager2 owner;

    public final int fullSize;
    public final String tileKey;

    public final int gridSize;

    public DecodeTask(TileManager2 v, String name, int fullSize, String fullKey, int gridSize) {
        super(name);
        this.owner = v;
        this.fullSize = fullSize;
        this.tileKey = fullKey;
        this.gridSize = gridSize;
    }

    @Override
    public final void onError(@NonNull Throwable e) {
        owner.glRunner.execute(new DecodeFailureTask(this, e));
    }

    @Override
    public final void deliver(@NonNull Size size) {
        owner.glRunner.execute(new DecodeSuccessTask(this, size));
    }

}
