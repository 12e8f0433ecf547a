/*
 * Immutable description of one tile load, passed through the decode queue and on to the owner's
 * drawTile.
 */
package app.texture;

import android.graphics.Rect;

import androidx.annotation.NonNull;

/**
 * One tile to load: the image key, the tile size limit, the source region in the image and the
 * region it is scaled to, and the same two regions with their inner edges pulled in by a pixel
 * (TileGrid.getInnerRect). Cacheable keys are whole-image tiles. Used by identity as a map key.
 */
public final class RequestKey {
    public final String name;
    public final int size;
    /**
     * DecodeWorker sizes its bitmap from dst's width and height, and the owner draws src into it.
     */
    public final Rect src;
    public final Rect dst;
    public final Rect sourceRect;
    public final Rect targetRect;
    public final boolean cacheable;

    /**
     * The rectangles are stored as given, not copied, so callers must not change them after
     * building the key, since workers and identity-keyed maps share them.
     */
    public RequestKey(@NonNull String name, int size, @NonNull Rect src, @NonNull Rect dst,
                      @NonNull Rect sourceRect, @NonNull Rect targetRect, boolean cacheable) {
        this.name = name;
        this.size = size;
        this.src = src;
        this.dst = dst;
        this.sourceRect = sourceRect;
        this.targetRect = targetRect;
        this.cacheable = cacheable;
    }
}
