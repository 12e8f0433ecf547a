/*
 * GL-thread step of a successful decode, skipped entirely when the task was cancelled. With a
 * nonzero full size it builds the request key for one downscaled whole-image tile and starts
 * loading it; otherwise it sets state 6. With a nonzero grid size it also rebuilds every grid
 * level, where level i samples by 2^i. Finally it posts a DecodeApplyRunnable to the main thread.
 */
package app.texture;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import javax.microedition.khronos.opengles.GL10;

public final class DecodeSuccessTask implements GlCallback {

    public final DecodeTask task;
    public final Size size;

    public DecodeSuccessTask(DecodeTask task, Size size) {
        this.task = task;
        this.size = size;
    }

    @Override
    public final void draw(@NonNull GL10 gl) {
        final DecodeTask v = this.task;

        if (v.cancelled) {
            return;
        }

        if (v.fullSize != 0) {
            final int tileSize = CacheUtils.tileSizeFor(v.fullSize);

            final Rect bounds = new Rect(0, 0, size.width, size.height);
            final Rect sourceRect;
            final Rect destinationRect;
            // An image that already fits the tile size keeps its own size, so source and
            // destination share one rectangle.
            if (size.width <= tileSize && size.height <= tileSize) {
                sourceRect = new Rect(0, 0, size.width, size.height);
                destinationRect = sourceRect;

            } else {
                // The larger ratio is used so that both sides fit: a 3000x1500 image with tileSize
                // 1024 gives 2.93, hence 1024x512.
                final double downscale = Math.max(size.width / (double) tileSize, size.height / (double) tileSize);
                final int w = (int) (size.width / downscale), h = (int) (size.height / downscale);
                // A side truncated to 0 by an extreme aspect ratio is raised to 1, so the
                // rectangle never collapses.
                destinationRect = new Rect(0, 0,
                                           w != 0 ? w : w + 1,
                                           h != 0 ? h : h + 1);
                sourceRect = destinationRect;
            }

            final RequestKey tileKey =
                new RequestKey(
                    v.tileKey,
                    tileSize,
                    bounds,
                    destinationRect,
                    bounds,
                    sourceRect,
                    true
                );
            // Stored before startLoad, because startLoad reads currentTile to build its texture
            // task.
            v.owner.currentTile = tileKey;
            TileManager2.startLoad(v.owner);

        } else {
            v.owner.state = 6;// 画像表示完了
        }

        if (v.gridSize != 0) {
            final TileGrid[] grids = v.owner.grids;
            // Fills each slot of the manager's grids array; with its 8 slots the sample sizes run
            // 1, 2, 4 up to 128.
            for (int i = 0; i < grids.length; i++) {
                final TileGrid grid =
                    new TileGrid(
                        v.tileKey,
                        size,
                        CacheUtils.tileSizeFor(v.gridSize),
                        (int) Math.pow(2, i)
                    );
                grids[i] = grid;
            }
        }

        // Posted in both branches, so the layout learns the image size whether or not a
        // whole-image tile was requested.
        v.owner.mainHandler.post(new DecodeApplyRunnable(this));
    }
}
