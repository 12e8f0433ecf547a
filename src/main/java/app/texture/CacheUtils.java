/*
 * Converts size codes into tile edge lengths for the texture cache.
 */
package app.texture;

/** Tile sizes of the texture cache. */
public final class CacheUtils {
    private CacheUtils() {
    }

    /**
     * Tile edge in pixels for a size code: 128 doubled code times, so PageState's code 3 gives
     * 1024 (the tile size TileGrid's comments work with).
     */
    public static int tileSizeFor(int code) {
        // Code 0 gives 128 and code 2 gives 512; the code is not range-checked, and 24 or more
        // overflows int.
        return 128 << code;
    }
}
