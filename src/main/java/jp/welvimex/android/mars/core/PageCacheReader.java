/*
 * Stream handler that decodes a counted list of page cache entries and stores them as JSON text on
 * the book page view reached through the viewer's page count cache listener. When no listener is
 * set, it returns true without reading anything. Each entry is read in a fixed field order and
 * copied into a PageCacheEntry. PageCacheWriter.toJson then converts it into a "pagecache" array
 * that sits beside a version number.
 */
package jp.welvimex.android.mars.core;

import app.bookreader.PageCacheWriter;
import com.talbeza.bookreader.BookPageView;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.epub.toc.ArrayUtils;

public final class PageCacheReader implements ViewerCore.StreamHandler {
    public final ViewerCore viewer;

    public PageCacheReader(ViewerCore viewer) {
        this.viewer = viewer;
    }

    @Override
    public boolean handle(DataInputStream in) throws IOException {
        if (viewer.pageCountsCacheListener == null) {
            return true;
        }

        // A negative count makes the array allocation throw NegativeArraySizeException; a count of
        // zero yields an empty pagecache array.
        int numEntries = in.readInt();
        PageCacheEntry[] entries = new PageCacheEntry[numEntries];
        for (int i = 0; i < numEntries; i++) {
            int pageIndex = in.readInt();
            // readByte is signed and these codes become array indexes below, so a negative byte
            // throws ArrayIndexOutOfBoundsException.
            int sourceType = in.readByte();
            int width = in.readInt();
            int height = in.readInt();
            int offset = in.readInt();
            int orientation = in.readByte();
            // Boolean fields arrive as single bytes; only the value 1 counts as true, and any
            // other byte counts as false.
            boolean isSpread = in.readByte() == 1;
            int direction = in.readByte();
            int spreadIndex = in.readInt();
            int layoutType = in.readByte();
            float scale = in.readFloat();
            boolean isVisible = in.readByte() == 1;
            int left = in.readInt();
            int top = in.readInt();
            int right = in.readInt();
            int bottom = in.readInt();
            // Title and summary follow the fixed-width fields and come before the link list.
            String title = ViewerCore.readText(viewer, in);
            String summary = ViewerCore.readText(viewer, in);

            // The links are length-prefixed: a count, then that many ints.
            int numLinks = in.readInt();
            int[] linkArray = new int[numLinks];
            for (int j = 0; j < numLinks; j++) {
                linkArray[j] = in.readInt();
            }

            PageCacheEntry pageCacheEntry = new PageCacheEntry();
            pageCacheEntry.pageIndex = pageIndex;
            // Byte codes go through lookup tables: sourceType indexes the copyPrefix(2) table,
            // while direction and layoutType index the copyPrefix(3) table.
            pageCacheEntry.sourceType = ArrayUtils.copyPrefix(2)[sourceType];
            pageCacheEntry.width = width;
            pageCacheEntry.height = height;
            pageCacheEntry.offset = offset;
            // The byte is used as an enum ordinal: 0 gives PORTRAIT, 1 gives LANDSCAPE, and any
            // other value throws ArrayIndexOutOfBoundsException.
            pageCacheEntry.orientation = Orientation.values()[orientation];
            pageCacheEntry.isSpread = isSpread;
            pageCacheEntry.direction = ArrayUtils.copyPrefix(3)[direction];
            pageCacheEntry.spreadIndex = spreadIndex;
            pageCacheEntry.layoutType = ArrayUtils.copyPrefix(3)[layoutType];
            pageCacheEntry.scale = scale;
            pageCacheEntry.isVisible = isVisible;
            pageCacheEntry.left = left;
            pageCacheEntry.top = top;
            pageCacheEntry.right = right;
            pageCacheEntry.bottom = bottom;
            pageCacheEntry.title = title;
            pageCacheEntry.summary = summary;
            // Copying with the same length gives the entry its own array, separate from the loop's
            // buffer.
            pageCacheEntry.links = Arrays.copyOf(linkArray, numLinks);
            entries[i] = pageCacheEntry;
        }

        ((BookPageView.NoopListener) viewer.pageCountsCacheListener)
                .bookPageView.cacheData = androidPageCacheEntriesToJSON(entries);
        return true;
    }

    /**
     * Builds {"version":105,"pagecache":[...]} with one element per entry, in stream order, and
     * returns it as text.
     */
    private static String androidPageCacheEntriesToJSON(PageCacheEntry[] entries) {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            jsonObject.put("version", 105);
            for (PageCacheEntry entry : entries) {
                jsonArray.put(PageCacheWriter.toJson(entry));
            }
            jsonObject.put("pagecache", jsonArray);
            return jsonObject.toString();
        } catch (JSONException e) {
            // A JSONException surfaces as AssertionError, so callers never handle a checked
            // exception.
            throw new AssertionError(e);
        }
    }
}
