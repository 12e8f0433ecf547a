/*
 * Turns a UTF-8 JSON page-layout description, read whole from a stream, into per-file page data, a
 * manifest table and an ordered spine. The constructor first stores a SpineInfo in pageInfos for
 * each top-level object other than the configuration, keyed by file path and holding page sizes,
 * resolved link rectangles, a fixed-layout spec and a linear flag. parseSpine then walks
 * configuration.contents, adding a ManifestItem and a SpineItem per entry and joining each to
 * pageInfos by its "file" value, so the per-file pass has to finish first. JSON and I/O errors are
 * caught rather than propagated, and the stream is closed before the constructor returns.
 */
package epub.nav;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PageLayoutParser implements PageSource {
    /**
     * Maps each top-level JSON key, a file path, to its SpineInfo; filled by the constructor loop
     * and read by parseSpine through each contents entry's "file" value.
     */
    public final HashMap pageInfos;
    public final ArrayList spineItems;
    /**
     * Maps the decimal index string of each contents entry to its ManifestItem; a repeated index
     * replaces the earlier item, while spineItems keeps both.
     */
    public final HashMap manifestItems;
    /**
     * Stays null unless the configuration's page-progression-direction is exactly "ltr" or "rtl".
     */
    public ProgressionDirection progressionDirection = null;
    public int firstPageIndex = 1;
    /**
     * Passed as the first PageStyle argument by buildRenditionSpec, which does not advance it, so
     * every spec built while the constructor runs gets 1.
     */
    public int nextIdCounter = 1;

    public final class SpineInfo {
        public FileLinkInfo fileInfo;
        public FixedLayoutSpec layoutSpec;
        public boolean linear;

        public SpineInfo(FileLinkInfo fileInfo, FixedLayoutSpec layoutSpec, boolean linear) {
            this.fileInfo = fileInfo;
            this.layoutSpec = layoutSpec;
            this.linear = linear;
        }
    }

    /**
     * parseSpine gives spineId and manifestId the same index string; renditionSpec is null when
     * the file has no SpineInfo or no layout spec.
     */
    public static final class SpineItem {
        public final String manifestId;
        public final boolean linear;
        public final PageStyle renditionSpec;
        public final String spineId;

        public SpineItem(String spineId2, String manifestId2, boolean linear2, PageStyle renditionSpec2) {
            this.spineId = spineId2;
            this.manifestId = manifestId2;
            this.linear = linear2;
            this.renditionSpec = renditionSpec2;
        }
    }

    public static final class BookmarkList {
        public final ArrayList<Bookmark2> bookmarks = new ArrayList<>();
    }

    public static final class PageLinkList {
        public final ArrayList<PageInfo> pages = new ArrayList<>();
    }

    /**
     * size comes from Width and Height only and is null when Size is absent; links may hold null
     * entries for unreadable links.
     */
    public static final class PageInfo {
        public final LinkInfo[] links;
        public final Rect2 size;

        public PageInfo(LinkInfo[] links, Rect2 size) {
            this.links = links;
            this.size = size;
        }
    }

    public static final class LinkInfo {
        public final URI uri;
        public final Rect2 rect;

        public LinkInfo(URI uri, Rect2 rect) {
            this.uri = uri;
            this.rect = rect;
        }
    }

    public static final class BookmarkPositionList {
        public final ArrayList<BookmarkPosition> positions = new ArrayList<>();
    }

    /**
     * Raw integer codes from the JSON, each 0 when its key is missing or unreadable;
     * buildRenditionSpec translates them into PageStyle codes.
     */
    public static final class FixedLayoutSpec {
        public final int accessOrientation;
        public final int accessScroll;
        public final int orientation;
        public final int pageSide;
        public final int renditionLayout;
        public final int spread;

        public FixedLayoutSpec(int pageSide, int renditionLayout, int orientation, int spread, int accessOrientation, int accessScroll) {
            this.pageSide = pageSide;
            this.renditionLayout = renditionLayout;
            this.orientation = orientation;
            this.spread = spread;
            this.accessOrientation = accessOrientation;
            this.accessScroll = accessScroll;
        }
    }

    public static final class FileLinkInfo {
        public final PageLinkList pageList;

        public FileLinkInfo(PageLinkList pageList) {
            this.pageList = pageList;
        }
    }

    public static final class Bookmark2 {
    }

    public static final class BookmarkPosition {
    }

    public static final class ManifestItem {
        public final String fallbackType;
        public FileLinkInfo fileInfo;
        public final String href;
        public final String id;
        public final String mediaType;

        public ManifestItem(String id2, String mediaType2, String href2, FileLinkInfo fileInfo2, String fallbackType2) {
            this.id = id2;
            this.mediaType = mediaType2;
            this.href = href2;
            // The given fallback type is not used as a fallback item id.
            this.fallbackType = "";
            this.fileInfo = fileInfo2;
        }
    }

    /**
     * Yields 0 both for a missing key and for a value org.json cannot read as an int, so callers
     * cannot tell absent from an explicit 0.
     */
    public static int getIntOrZero(JSONObject json, String name) {
        try {
            return json.getInt(name);
        } catch (JSONException e) {
            return 0;
        }
    }

    public PageLayoutParser(InputStream input) {
        new HashMap();
        HashMap hashMap = new HashMap();
        this.manifestItems = hashMap;
        HashMap hashMap2 = new HashMap();
        this.pageInfos = hashMap2;
        this.spineItems = new ArrayList();
        new HashMap();
        try {
            // The whole stream is decoded as UTF-8 and must be a JSON object; otherwise the
            // JSONException skips everything below, leaving all tables empty.
            JSONObject topJson = new JSONObject(new String(StreamUtils.readAll(input), "UTF-8"));
            JSONArray keys = topJson.names();
            int count = keys.length();
            for (int i = 0; i < count; i++) {
                String key = keys.getString(i);
                // The configuration is read later by parseSpine and parseProgressionDirection;
                // this comparison ignores case, so a key such as "Configuration" is skipped here
                // too.
                if ("configuration".compareToIgnoreCase(key) != 0) {
                    JSONObject entry;
                    try {
                        entry = topJson.getJSONObject(key);
                    } catch (JSONException e) {
                        continue;
                    }
                    parseBookmarkPositions(entry);
                    FileLinkInfo fileInfo = parseFileLinkInfo(entry, key);
                    try {
                        entry.getJSONObject("IdToPage");
                    } catch (JSONException e2) {
                    }
                    parseBookmarks(entry);
                    FixedLayoutSpec layoutSpec = parseFixedLayoutSpec(entry);

                    int linearInt;
                    try {
                        // A missing or unreadable Linear counts as linear; any nonzero value, e.g.
                        // 2, is also true, and only 0 marks the file non-linear.
                        linearInt = entry.getInt("Linear");
                    } catch (JSONException e4) {
                        linearInt = 1;
                    }
                    hashMap2.put(key, new SpineInfo(fileInfo, layoutSpec, linearInt != 0));
                }
            }
            // Must follow the loop, because parseSpine copies fileInfo, layout and linear data out
            // of pageInfos as it creates each entry.
            parseSpine(topJson);
            parseProgressionDirection(topJson);
        } catch (IOException | JSONException e7) {
        } finally {
            try {
                input.close();
            } catch (IOException e8) {
            }
        }
    }

    /**
     * Null when the entry has no FileLinkInfo object; a missing PageLinkInfoList gives an empty
     * list, and a failure partway keeps the pages read before it, since the catch sits outside the
     * loop.
     */
    public static FileLinkInfo parseFileLinkInfo(JSONObject entry, String href) {
        try {
            JSONObject root = entry.getJSONObject("FileLinkInfo");
            getIntOrZero(root, "PageCount");
            PageLinkList linkList = new PageLinkList();
            try {
                JSONArray pageList = root.getJSONArray("PageLinkInfoList");
                int pageCount = pageList.length();
                for (int i = 0; i < pageCount; i++) {
                    // May add null when an element has no Page object, keeping list positions
                    // aligned with the JSON.
                    PageInfo pageInfo = parsePageInfo(pageList.getJSONObject(i), href);
                    linkList.pages.add(pageInfo);
                }
            } catch (JSONException e) {
            }
            return  new FileLinkInfo(linkList);
        } catch (JSONException e2) {
            return null;
        }
    }

    /**
     * One slot per LinkList element: a link lacking Link or Href, or with a bad URI, becomes null,
     * while a non-object element ends the loop and keeps earlier links.
     */
    public static LinkInfo[] parseLinks(JSONObject pageCollection, String href) {
        ArrayList arrayList = new ArrayList();
        try {
            JSONArray links2 = pageCollection.getJSONArray("LinkList");
            int count = links2.length();
            for (int i = 0; i < count; i++) {
                JSONObject linkWrap = links2.getJSONObject(i);
                LinkInfo link = null;
                try {
                    JSONObject info = linkWrap.getJSONObject("Link");
                    String uriStr = info.getString("Href");
                    Rect2 rect = parseRect(info, "Rect");
                    // A path-only relative URI for the page's file; resolving against it, e.g.
                    // href "text/ch1.xhtml" with Href "../img/a.png", yields "img/a.png", and
                    // "ch2.xhtml#p3" yields "text/ch2.xhtml#p3".
                    URI baseURI = new URI((String) null, (String) null, href, (String) null, (String) null);
                    URI fragment = baseURI.resolve(new URI(uriStr)).normalize();
                    link = new LinkInfo(fragment, rect);
                } catch (JSONException | URISyntaxException e2) {
                }
                arrayList.add(link);
            }
        } catch (JSONException e3) {
        }
        return (LinkInfo[]) arrayList.toArray(new LinkInfo[0]);
    }

    /**
     * Null when root has no Page object; of the values read here only the links and Size feed the
     * result.
     */
    public static PageInfo parsePageInfo(JSONObject root, String href) {
        try {
            JSONObject inner = root.getJSONObject("Page");
            parseRect(inner, "ContentArea");
            LinkInfo[] links = parseLinks(inner, href);
            int pageNo = getIntOrZero(inner, "No");
            parseRect(inner, "Rect");
            try {
                inner.getDouble("Shrink");
            } catch (JSONException e2) {
            }
            Rect2 pageSize = null;
            try {
                JSONObject size = inner.getJSONObject("Size");
                int height = getIntOrZero(size, "Height");
                int width = getIntOrZero(size, "Width");
                pageSize = new Rect2(width, height);
            } catch (JSONException e4) {
            }
            return new PageInfo(links, pageSize);
        } catch (JSONException e5) {
            return null;
        }
    }

    /**
     * Each row must be an array whose first three elements read as ints; the first row that fails
     * ends the list, keeping the rows before it.
     */
    public static BookmarkPositionList parseBookmarkPositions(JSONObject entry) {
        BookmarkPositionList positionList = new BookmarkPositionList();
        try {
            JSONArray bookmarkPositionToPage = entry.getJSONArray("BookmarkPositionToPage");
            int count = bookmarkPositionToPage.length();
            for (int i = 0; i < count; i++) {
                JSONArray tuple = bookmarkPositionToPage.getJSONArray(i);
                tuple.getInt(0);
                tuple.getInt(1);
                tuple.getInt(2);
                positionList.positions.add(new BookmarkPosition());
            }
        } catch (JSONException e) {
        }
        return positionList;
    }

    /**
     * A row whose ints or string cannot be read adds null, but a row that is not an array ends the
     * list.
     */
    public static BookmarkList parseBookmarks(JSONObject entry) {
        BookmarkList bookmarkList = new BookmarkList();
        try {
            JSONArray bookmarkPositionToPage = entry.getJSONArray("PageToBookmark");
            int count = bookmarkPositionToPage.length();
            for (int i = 0; i < count; i++) {
                JSONArray tuple = bookmarkPositionToPage.getJSONArray(i);
                Bookmark2 bookmark = null;
                try {
                    tuple.getInt(0);
                    tuple.getInt(1);
                    tuple.getString(2);
                    bookmark= new Bookmark2();
                } catch (JSONException e) {
                }
                bookmarkList.bookmarks.add(bookmark);
            }
        } catch (JSONException e3) {
        }
        return bookmarkList;
    }

    /**
     * Null when FixedLayoutSpec is absent; each missing member inside it becomes 0.
     */
    public static FixedLayoutSpec parseFixedLayoutSpec(JSONObject entry) {
        FixedLayoutSpec layoutSpec = null;
        try {
            JSONObject fixedLayoutSpec = entry.getJSONObject("FixedLayoutSpec");
            int pageSide = getIntOrZero(fixedLayoutSpec, "PageSide");
            int renditionLayout = getIntOrZero(fixedLayoutSpec, "RenditionLayout");
            int orientation = getIntOrZero(fixedLayoutSpec, "DeviceOrientation");
            int spread = getIntOrZero(fixedLayoutSpec, "RenditionSpread");
            int accessOrientation = getIntOrZero(fixedLayoutSpec, "AccessOrientation");
            int accessScroll = getIntOrZero(fixedLayoutSpec, "AccessScroll");
            layoutSpec = new FixedLayoutSpec(pageSide, renditionLayout, orientation, spread, accessOrientation, accessScroll);
        } catch (JSONException e) {
        }
        return layoutSpec;
    }

    public static Rect2 parseRect(JSONObject pageInfo, String name) {
        Rect2 rect2 = null;
        try {
            JSONObject rectObj = pageInfo.getJSONObject(name);
            int height = getIntOrZero(rectObj, "Height");
            int width = getIntOrZero(rectObj, "Width");
            int x = getIntOrZero(rectObj, "X");
            int y = getIntOrZero(rectObj, "Y");
            int left = x;
            // Converts position and size to corner form: X 10, Y 20, Width 100, Height 50 passes
            // 10, 20, 110, 70; a missing object gives null.
            rect2 = new Rect2(left, y, width + left, height + y);
        }
        catch (JSONException e) {
        }
        return rect2;
    }

    /**
     * The caller must pass a SpineInfo with a non-null layoutSpec, as parseSpine checks; each raw
     * code is remapped, and the PageStyle arguments follow a different order than
     * FixedLayoutSpec's fields.
     */
    public final PageStyle buildRenditionSpec(SpineInfo info) {
        FixedLayoutSpec layoutSpec = info.layoutSpec;
        // pageSide 0, 1, 2, 3 map to 1, 2, 3, 4; any other value, e.g. 7, maps to 1 like 0.
        int pageSide = layoutSpec.pageSide != 0 ? layoutSpec.pageSide != 1 ? layoutSpec.pageSide != 2 ? layoutSpec.pageSide != 3 ? 1 : 4 : 3 : 2 : 1;
        FixedLayoutSpec layoutSpec2 = info.layoutSpec;
        // orientation 0, 1, 2 map to 1, 2, 3; everything else maps to 4.
        int orientation = layoutSpec2.orientation != 0 ? layoutSpec2.orientation != 1 ? layoutSpec2.orientation != 2 ? 4 : 3 : 2 : 1;
        FixedLayoutSpec layoutSpec3 = info.layoutSpec;
        // renditionLayout 0 maps to 1, 1 to 2, anything else to 3.
        int renditionLayout = layoutSpec3.renditionLayout != 0 ? layoutSpec3.renditionLayout != 1 ? 3 : 2 : 1;
        FixedLayoutSpec layoutSpec4 = info.layoutSpec;
        // spread 1 to 4 map to 2 to 5; anything else, including the default 0, maps to 6.
        int spread = layoutSpec4.spread != 1 ? layoutSpec4.spread != 2 ? layoutSpec4.spread != 3 ? layoutSpec4.spread != 4 ? 6 : 5 : 4 : 3 : 2;
        FixedLayoutSpec layoutSpec5 = info.layoutSpec;
        // accessScroll 1 to 4 map to 2 to 5; anything else, including 0, also maps to 2, so 0 and
        // 1 look the same afterwards.
        int accessScroll = layoutSpec5.accessScroll != 1 ? layoutSpec5.accessScroll != 2 ? layoutSpec5.accessScroll != 3 ? layoutSpec5.accessScroll != 4 ? 2 : 5 : 4 : 3 : 2;
        FixedLayoutSpec layoutSpec6 = info.layoutSpec;
        // accessOrientation 2 maps to 3 and 3 to 4; every other value maps to 2.
        int accessOrientation = layoutSpec6.accessOrientation != 2 ? layoutSpec6.accessOrientation != 3 ? 2 : 4 : 3;
        return new PageStyle(this.nextIdCounter, pageSide, orientation, renditionLayout, spread, accessScroll, accessOrientation);
    }

    // Follows the fallback chain to the first manifest item with a supported media type.
    public final ManifestItem resolveSupportedItem(SpineItem item) {
        ManifestItem result;
        String id = item.manifestId;
        HashSet history = new HashSet();
        history.add(id);
        // An id missing from manifestItems skips the loop and returns null.
        ManifestItem fallback = (ManifestItem) this.manifestItems.get(id);
        // Each pass tests the current item's media type and returns it if supported, otherwise
        // moves to the item its fallbackType names; history stops revisits, so A to B back to A
        // ends with null.
        while (true) {
            boolean supported = true;
            result = null;
            if (fallback != null) {
                if (fallback == null) {
                    result = fallback;
                    fallback = null;
                }
                else {
                    String fallback2 = fallback.fallbackType;
                    boolean notExist = history.contains(fallback2);
                    if (fallback2 != null && !notExist) {
                        result = (ManifestItem) this.manifestItems.get(fallback2);
                        history.add(fallback2);
                    }
                }
                String type = fallback.mediaType;
                // Anything outside this fixed list is unsupported, including the empty type
                // parseSpine gives entries whose type is not jpeg, bmp or pdf.
                if (!type.equals("application/xhtml+xml") && !type.equals("application/x-dtbook+xml") && !type.equals("text/x-oeb1-document") && !type.equals("application/comic") && !type.equals("x-application/x-packedjson+pdf") && !type.equals("application/advertisement") && (!type.equals("image/jpeg") && !type.equals("image/png") && !type.equals("image/gif") && !type.equals("image/svg+xml"))) {
                    supported = false;
                }
                if (supported) {
                    return fallback;
                }
                fallback = result;
            } else {
                break;
            }
        }
        // Reached only once no item is left to try, so the result here is null.
        return result;
    }

    public final void parseSpine(JSONObject cfg) {
        try {
            JSONObject configuration = cfg.getJSONObject("configuration");
            try {
                configuration.getString("rich-navigation-path");
            } catch (JSONException e) {
            }
            // Missing contents adds nothing; an element that is not an object stops the loop,
            // keeping entries already added.
            JSONArray contents = configuration.getJSONArray("contents");
            int l = contents.length();
            int j2 = 0;
            while (j2 < l) {
                JSONObject spine = contents.getJSONObject(j2);
                PageStyle renditionSpec = null;
                String file = null;
                try {
                    file = spine.getString("file");
                } catch (JSONException e) {
                }
                // A missing index becomes 0, so such entries share id "0" and overwrite each other
                // in manifestItems.
                int index = getIntOrZero(spine, "index");
                String file2 = null;
                try {
                    file2 = spine.getString("original-file-path");
                } catch (JSONException e2) {
                }
                String textItem = null;
                try {
                    textItem = spine.getString("type");
                } catch (JSONException e3) {
                }
                String fallbackType = null;
                try {
                    fallbackType = spine.getString("fallback-type");
                } catch (JSONException e4) {
                }
                String manifestID = Integer.toString(index);
                // original-file-path wins for href, but file stays the pageInfos key, e.g. file
                // "p1" with original-file-path "orig/p1.xhtml" gives href "orig/p1.xhtml" and
                // looks up "p1".
                String href = file2 == null ? file : file2;
                String mediaType = "";
                // type is matched ignoring case: jpeg and bmp become application/comic, pdf
                // becomes x-application/x-packedjson+pdf, and any other or missing type leaves the
                // media type empty.
                if (!"jpeg".equalsIgnoreCase(textItem) && !"bmp".equalsIgnoreCase(textItem)) {
                    if ("pdf".equalsIgnoreCase(textItem)) {
                        mediaType = "x-application/x-packedjson+pdf";
                    }
                } else {
                    mediaType = "application/comic";
                }
                SpineInfo spineInfo3 = (SpineInfo) this.pageInfos.get(file);
                FileLinkInfo fileLinkInfo = spineInfo3 != null ? spineInfo3.fileInfo : null;
                ManifestItem mi = new ManifestItem(manifestID, mediaType, href, fileLinkInfo, fallbackType);
                this.manifestItems.put(manifestID, mi);
                boolean linear;
                // Without per-file data the entry is linear, with no PageStyle and no
                // FileLinkInfo.
                if (spineInfo3 != null) {
                    if (spineInfo3.layoutSpec != null) {
                        renditionSpec = buildRenditionSpec(spineInfo3);
                    }
                    linear = spineInfo3.linear;
                } else {
                    linear = true;
                }
                SpineItem spineItem2 = new SpineItem(manifestID, manifestID, linear, renditionSpec);
                this.spineItems.add(spineItem2);
                j2++;
            }
        } catch (JSONException e5) {
        }
    }

    public final void parseProgressionDirection(JSONObject cfg) {
        try {
            JSONObject configuration = cfg.getJSONObject("configuration");
            // Matching is exact and case-sensitive; "LTR" or any other string leaves
            // progressionDirection unchanged.
            String directionStr = configuration.getString("page-progression-direction");
            if (directionStr.equals("ltr")) {
                this.progressionDirection = ProgressionDirection.LEFT_TO_RIGHT;
            } else if (directionStr.equals("rtl")) {
                this.progressionDirection = ProgressionDirection.RIGHT_TO_LEFT;
            }
        } catch (JSONException e) {
        }
    }

    /**
     * PageSource's spread is answered with firstPageIndex, which starts at 1.
     */
    @Override
    public final int getSpread() {
        return this.firstPageIndex;
    }
}
