/*
 * Plain mutable counts that stay zero until set; nothing here checks them.
 */
package texture;

/** Worker thread counts of a TileManager (SheetLayout sets 2 load, 2 decode, 3 draw). */
public final class TileConfig {
    public int loadThreads;
    public int decodeThreads;
    public int drawThreads;
}
