/*
 * Serializes a PageCacheEntry into a JSONObject using the keys and codes PageCacheParser reads.
 * Int codes for source type, direction and layout type are switched on the value
 * ArrayUtils.decrement returns; orientation is switched on its ordinal. Any value outside the
 * handled cases throws AssertionError instead of writing a default. uss is recovered by removing
 * the fixed CSS prefix from summary.
 */
package app.bookreader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.welvimex.android.mars.core.PageCacheEntry;
import app.epub.toc.ArrayUtils;

public final class PageCacheWriter {

    @Nullable
    public static JSONObject toJson(@NonNull PageCacheEntry pageCache) {
        JSONObject obj = new JSONObject();
        JSONArray pns = new JSONArray();
        try {
            obj.put("rfi", pageCache.pageIndex);
            String nlm = "s";
            // Case 0 writes "h" and case 1 writes "s"; any other decremented sourceType throws
            // AssertionError.
            switch (ArrayUtils.decrement(pageCache.sourceType)) {
                case 0:
                    nlm = "h";
                    break;
                case 1:
                    nlm = "s";
                    break;
                default:
                    throw new AssertionError();
            }
            obj.put("nlm", nlm);
            obj.put("width", pageCache.width);
            obj.put("height", pageCache.height);
            obj.put("is", pageCache.offset);
            String orientation = "portrait";
            // Uses Orientation's ordinal, so the order of its constants decides the string written.
            switch (pageCache.orientation.ordinal()) {
                case 0:
                    orientation = "portrait";
                    break;
                case 1:
                    orientation = "landscape";
                    break;
                default:
                    throw new AssertionError();
            }
            obj.put("do", orientation);
            obj.put("tps", pageCache.isSpread);
            String st = "";
            // Decremented values 0 to 2 map to the three names the parser accepts; anything else
            // throws AssertionError.
            switch (ArrayUtils.decrement(pageCache.direction)) {
                case 0:
                    st = "fill_each_half";
                    break;
                case 1:
                    st = "equal_scale";
                    break;
                case 2:
                    st = "join_center";
                    break;
                default:
                    throw new AssertionError();
            }
            obj.put("st", st);
            obj.put("fs", pageCache.spreadIndex);
            String ff = "";
            // Same scheme as direction: decremented values 0 to 2 become author, serif and sans.
            switch (ArrayUtils.decrement(pageCache.layoutType)) {
                case 0:
                    ff = "author";
                    break;
                case 1:
                    ff = "serif";
                    break;
                case 2:
                    ff = "sans";
                    break;
                default:
                    throw new AssertionError();
            }
            obj.put("ff", ff);
            // The float widens to double; a NaN or infinite scale makes put throw JSONException,
            // which then surfaces as AssertionError.
            obj.put("lh", pageCache.scale);
            obj.put("ruby", pageCache.isVisible);
            obj.put("mt", pageCache.left);
            obj.put("mb", pageCache.top);
            obj.put("ml", pageCache.right);
            obj.put("mr", pageCache.bottom);
            // replace removes every occurrence of the prefix, so the written uss is summary with
            // all copies of that text taken out.
            String uss = pageCache.summary.replace("body { margin: 0; }" +
                    "html { word-wrap: break-word; line-break: strict; line-height: 1.6; orphans: 1; widows: 1; }" +
                    "* { border-width: initial; outline-width: initial; }", "");
            obj.put("uss", uss);
            // Links are written by index in order; a null links array throws NullPointerException
            // here.
            for (int i = 0, j = pageCache.links.length; i < j; i++) {
                pns.put(i, pageCache.links[i]);
            }
            obj.put("pn", pns);
        }
        catch (JSONException ex) {
            // Every JSONException from the puts above is rethrown as AssertionError, so callers
            // never see a checked exception.
            throw new AssertionError(ex);
        }
        return obj;
    }
}
