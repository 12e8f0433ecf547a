/*
 * Mutable record for one page cache entry, filled field by field by PageCacheReader; defaults are
 * type codes of 1, portrait, empty strings and an empty link array.
 */
package jp.welvimex.android.mars.core;

public final class PageCacheEntry {
    public int pageIndex;
    public int sourceType = 1;
    public Orientation orientation = Orientation.PORTRAIT;
    public boolean isSpread;
    public int direction = 1;
    public int spreadIndex;
    public int layoutType = 1;
    public float scale;
    public boolean isVisible;
    public int width;
    public int height;
    public int offset;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public String title = "";
    public String summary = "";
    public int[] links = new int[0];
}
