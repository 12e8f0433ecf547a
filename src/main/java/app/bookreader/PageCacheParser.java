/*
 * Turns the "pagecache" array of a JSON object into PageCacheEntry objects. parsePageCaches walks
 * the array and keeps every result of parsePageCache that is not null. parsePageCache reads each
 * key with a default and maps string codes to ints or to Orientation. It rejects the entry when a
 * code is unknown or when width, height or fs is not positive. PageCacheWriter writes the same
 * keys back, so the key names, codes and CSS prefixes here have to match it.
 */
package app.bookreader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import jp.welvimex.android.mars.core.PageCacheEntry;
import jp.welvimex.android.mars.core.Orientation;

/**
 * <p>Reads page caches from the given JSON object.</p>
 */
public final class PageCacheParser {

    /**
     * Parses the given JSON object and returns the page caches it contains.
     *
     * @param obj The JSON object to parse.
     * @return The valid page caches or {@code null} when the object has no page cache array.
     */
    @Nullable
    public static PageCacheEntry[] parsePageCaches(@NonNull JSONObject obj) {
        // A missing or non-array "pagecache" gives null, whereas an empty array gives an empty
        // result array.
        JSONArray pageCacheArray = obj.optJSONArray("pagecache");
        if (pageCacheArray == null) {
            return null;
        }

        // The length is only a capacity hint; rejected entries are skipped, so three elements with
        // one bad "nlm" code yield an array of two.
        List<PageCacheEntry> pageCaches = new ArrayList<>(pageCacheArray.length());
        for (int i = 0, size = pageCacheArray.length(); i < size; i++) {
            // optJSONObject returns null for an element that is not an object, and parsePageCache
            // turns that into a skipped entry.
            JSONObject cacheObj = pageCacheArray.optJSONObject(i);
            PageCacheEntry cache = parsePageCache(cacheObj);
            if (cache != null) {
                pageCaches.add(cache);
            }
        }

        return pageCaches.toArray(new PageCacheEntry[0]);
    }

    /**
     * Parses the given JSON object and returns the page cache.
     *
     * @param item The JSON object to parse.
     * @return The page cache or {@code null} when the item is missing or holds an invalid value.
     */
    @Nullable
    private static PageCacheEntry parsePageCache(@Nullable JSONObject item) {
        if (item == null) {
            return null;
        }

        PageCacheEntry pageCache = null;
        // A missing "rfi" becomes page index 0.
        int pageIndex = item.optInt("rfi", 0);
        int nlm;
        // A missing "nlm" counts as "s" (stored as 2); "h" is stored as 1, and any other string
        // rejects the whole entry.
        switch (item.optString("nlm", "s")) {
            case "s":
                nlm = 2;
                break;
            case "h":
                nlm = 1;
                break;
            default:
                return null;
        }
        // Both sizes default to 0, so an entry without width or height fails the check below and
        // comes back null.
        int width = item.optInt("width", 0);
        int height = item.optInt("height", 0);
        if (width > 0 && height > 0) {
            // Stored as offset; defaults to 10.
            int is = item.optInt("is", 10);
            Orientation orientation;
            // A missing "do" means portrait; any string other than the two below rejects the
            // entry.
            switch (item.optString("do", "portrait")) {
                case "portrait":
                    orientation = Orientation.PORTRAIT;
                    break;
                case "landscape":
                    orientation = Orientation.LANDSCAPE;
                    break;
                default:
                    return null;
            }
            boolean tps = item.optBoolean("tps", false);
            int direction;
            // Maps to direction 1 to 3, defaulting to 2 for equal_scale; unknown values reject the
            // entry.
            switch (item.optString("st", "equal_scale")) {
                case "fill_each_half":
                    direction = 1;
                    break;
                case "equal_scale":
                    direction = 2;
                    break;
                case "join_center":
                    direction = 3;
                    break;
                default:
                    return null;
            }
            // Stored as spreadIndex; defaults to 16, and zero or a negative value leaves pageCache
            // null.
            int fs = item.optInt("fs", 16);
            if (fs > 0) {
                int ff;
                // Maps to layoutType 1 to 3, defaulting to 1 for author; unknown values reject the
                // entry.
                switch (item.optString("ff", "author")) {
                    case "author":
                        ff = 1;
                        break;
                    case "serif":
                        ff = 2;
                        break;
                    case "sans":
                        ff = 3;
                        break;
                    default:
                        return null;
                }
                // Stored as scale; -1 when the key is absent.
                float lh = (float) item.optDouble("lh", -1f);
                boolean ruby = item.optBoolean("ruby", false);
                // Defaults are 24, 24, 10 and 10. Below, mt goes to left, mb to top, ml to right
                // and mr to bottom, and the writer reads them back in the same pairing, so each
                // value returns under its own key.
                int mt = item.optInt("mt", 24);
                int mb = item.optInt("mb", 24);
                int ml = item.optInt("ml", 10);
                int mr = item.optInt("mr", 10);

                // pageCache.title is built from this CSS and uss.
                String css = "div, p, span, img, svg { max-width: 100%; max-height: 100%; }" +
                             "img, svg { max-height: 95% !important; }" +
                             "body { margin: 0; width: auto !important; height: auto !important; }" +
                             "html { word-wrap: break-word; line-break: strict; line-height: 1.6; orphans: 1; widows: 1; }" +
                             "pre { white-space: pre-wrap; word-break: break-all; }" +
                             "rt { user-select:none; }" +
                             "* { border-width: initial; outline-width: initial; }" +
                             "fieldset, input, iframe { border-width: 2px; }" +
                             "textarea, input[type=\"color\" i], select, hr { border-width: 1px; }" +
                             "input[type=\"range\" i] { border-width: initial; }";

                // Appended after a fixed CSS prefix to build both title and summary; with the
                // empty default both hold only that prefix.
                String uss = item.optString("uss", "");

                // A missing "pn" array gives an empty links array.
                JSONArray links = item.optJSONArray("pn");
                if (links == null) {
                    links = new JSONArray();
                }
                int[] pages = new int[links.length()];
                for (int j = 0; j < links.length(); j++) {
                    // optInt gives 0 for an element that is not a number.
                    pages[j] = links.optInt(j);
                }

                // The entry is created only after every check above has passed.
                pageCache = new PageCacheEntry();
                pageCache.pageIndex = pageIndex;
                pageCache.sourceType = nlm;
                pageCache.width = width;
                pageCache.height = height;
                pageCache.offset = is;
                pageCache.orientation = orientation;
                pageCache.isSpread = tps;
                pageCache.direction = direction;
                pageCache.spreadIndex = fs;
                pageCache.layoutType = ff;
                pageCache.scale = lh;
                pageCache.isVisible = ruby;
                pageCache.left = mt;
                pageCache.top = mb;
                pageCache.right = ml;
                pageCache.bottom = mr;
                pageCache.title = css + uss;
                // PageCacheWriter strips exactly this prefix from summary to recover uss, so the
                // two strings must stay identical character for character.
                pageCache.summary = "body { margin: 0; }" +
                        "html { word-wrap: break-word; line-break: strict; line-height: 1.6; orphans: 1; widows: 1; }" +
                        "* { border-width: initial; outline-width: initial; }" + uss;
                pageCache.links = Arrays.copyOf(pages, pages.length);
            }
        }

        // Null unless width, height and fs were all positive.
        return pageCache;
    }
}
