/*
 * Builds a book from an EPUB container: the constructor reads META-INF/container.xml to choose a
 * package document, parses its metadata, manifest and spine, and then reads one navigation
 * document, all through the ContentCache it was given. parseManifest runs on the same pull parser
 * that PackageMetadata.parse used, so it picks up wherever that call stopped. The resulting
 * linearItems list drives the layout side: getPageCount counts it, and getPages walks it to group
 * items into single pages or two-page spreads, using pageProgression for direction. Container and
 * package failures surface as BookException codes 3001 and 3002, while navigation failures are
 * ignored.
 */
package app.epub;

import model.EventStore;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import epub.nav.ContentCache;

import pagerender.BaseRegionDecoder;
import pagerender.PageLayout;
import pagerender.PagePlacement;

import app.epub.toc.ArrayUtils;

import error.BookException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nav.NavEntry;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import epub.nav.StreamUtils;
import util.UrlUtils;
import util.XmlUtils;

import reader.ContentReader;

public class EpubBook extends PageLayout {

    /**
     * Manifest items keyed by ContentItem.name, where a later item with the same name replaces an
     * earlier one. Both the spine pass and parseNav look items up here.
     */
    public final HashMap<String, ContentItem> manifestById = new HashMap<>();

    public final PdfRenderer loader;

    @NonNull
    public final ParserOptions options;

    /**
     * Every itemref whose idref resolved, in spine order. linearItems is the subset kept under
     * options.spineMode, and it is the only list that paging and navigation use.
     */
    public final ArrayList<ImageMapResource> spineItems = new ArrayList<>();

    public final ArrayList<ImageMapResource> linearItems = new ArrayList<>();

    /**
     * Filled by parseNav with one entry per accepted link of the chosen nav element, and cleared
     * whenever a higher-ranked nav element starts.
     */
    public final ArrayList<Object> navEntries = new ArrayList<>();

    @NonNull
    public String opfPath;

    @NonNull
    public PackageMetadata metadata;

    /**
     * Reading direction code. It stays 3 unless the spine's page-progression-direction matches
     * another candidate, and isReversed treats both 1 and 3 as reversed.
     */
    public int pageProgression = 3;

    public EpubBook(@NonNull ContentCache loader, @NonNull ParserOptions options) throws BookException {
        if (loader == null) throw new IllegalArgumentException("loader is null");

        this.loader = loader;
        this.options = options;
        ContentReader containerReader = null;
        try {
            // A missing container.xml is reported with the same code, 3001, as a malformed one.
            InputStream container = loader.openStream("META-INF/container.xml");
            if (container == null) throw new BookException(3001, null);

            containerReader = new ContentReader(new InputStreamReader(container));
            // opfPath must be set before parseManifest runs, because every ContentItem is built
            // relative to it.
            opfPath = findRootfilePath(containerReader, options.rootfileIndex);
        } catch (XmlPullParserException | IOException e) {
            throw new BookException(3001, e);
        } finally {
            // Runs on every path, including the BookException above. The reader is still null
            // there when the stream could not be opened.
            StreamUtils.closeQuietly(containerReader);
        }

        ContentReader opfReader = null;
        try {
            // Package document failures use code 3002, which keeps them apart from the container's
            // 3001.
            InputStream opf = loader.openStream(opfPath);
            if (opf == null) throw new BookException(3002, null);

            opfReader = new ContentReader(new InputStreamReader(opf));
            XmlPullParser parser = XmlUtils.createParser(opfReader);
            metadata = PackageMetadata.parse(parser);
            // The order matters: metadata must exist before spine items are built from it, and
            // parseManifest continues from the parser's current position instead of rewinding.
            parseManifest(loader, parser);
        } catch (XmlPullParserException | IOException e) {
            throw new BookException(3002, e);
        } finally {
            StreamUtils.closeQuietly(opfReader);
        }
    }

    /**
     * Scans the whole container document, collecting every rootfile full-path attribute in
     * document order, then returns the one at index. A rootfile without full-path, or no rootfile
     * at all, throws BookException 3001, and an index past the end throws
     * IllegalArgumentException. Example: with two rootfiles, index 1 returns the second path and
     * index 2 throws.
     */
    @NonNull
    public static String findRootfilePath(@NonNull ContentReader reader, @IntRange(from = 0) int index) throws XmlPullParserException, IOException, BookException {
        ArrayList<String> fullPaths = new ArrayList<>();
        for (XmlPullParser parser = XmlUtils.createParser(reader); parser.getEventType() != XmlPullParser.END_DOCUMENT; parser.next()) {
            if (parser.getEventType() == XmlPullParser.START_TAG && "rootfile".equals(parser.getName())) {
                String value = parser.getAttributeValue(null, "full-path");
                if (value == null) {
                    throw new BookException(3001, null);
                }
                fullPaths.add(value);
            }
        }
        if (fullPaths.isEmpty()) {
            throw new BookException(3001, null);
        }
        if (fullPaths.size() <= index) {
            throw new IllegalArgumentException();
        }
        return fullPaths.get(index);
    }

    /**
     * Keeps the links of one nav element, chosen by its type rank: toc 3, landmarks 2, page-list
     * 1, any other type 0. A nav of strictly higher rank clears earlier entries and becomes
     * active, while equal or lower rank is ignored, and reading stops as soon as a toc nav closes.
     * Example: landmarks followed by toc keeps only the toc links, and toc followed by landmarks
     * stops at the end of toc.
     */
    public final void parseNav(@NonNull ContentReader reader, @NonNull ContentItem navItem) throws XmlPullParserException, IOException {
        XmlPullParser parser = XmlUtils.createParser(reader);
        boolean navActive = false;
        int navPriority = -1;
        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
            if (eventType == XmlPullParser.START_TAG && "nav".equals(parser.getName())) {
                // Only the first attribute named type is considered.
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    if ("type".equals(parser.getAttributeName(i))) {
                        String value = parser.getAttributeValue(i);
                        int priority;
                        if ("page-list".equals(value)) {
                            priority = 1;
                        } else if ("landmarks".equals(value)) {
                            priority = 2;
                        } else if ("toc".equals(value)) {
                            priority = 3;
                        } else {
                            priority = 0;
                        }
                        // Only reachable for a nav nested inside an open toc, since a closed toc
                        // has already returned.
                        if (navPriority == 3) {
                            return;
                        }
                        if (navPriority < priority) {
                            navEntries.clear();
                            navPriority = priority;
                            navActive = true;
                        }
                        break;
                    }
                }
                // A nav with no type attribute becomes active only when no nav has been seen
                // before, and it then ranks as 0.
                if (navPriority == -1) {
                    navPriority = 0;
                    navActive = true;
                }
            } else if (eventType == XmlPullParser.END_TAG && "nav".equals(parser.getName())) {
                if (navPriority == 3) {
                    return;
                }
                // Closing a lower-ranked nav stops link collection but keeps its entries until a
                // higher rank replaces them.
                navActive = false;
            }
            if (navActive && eventType == XmlPullParser.START_TAG && "a".equals(parser.getName())) {
                ContentItem target = null;
                // Links without href are skipped. The href is resolved against the navigation
                // document's own location so that it compares with manifest locations, which are
                // scanned one by one in HashMap order.
                String href = UrlUtils.cleanHref(parser.getAttributeValue(null, "href"));
                if (href != null) {
                    href = UrlUtils.resolve(navItem.location, href);
                    for (String id : manifestById.keySet()) {
                        ContentItem item = manifestById.get(id);
                        if (href.equals(item.location)) {
                            target = item;
                            break;
                        }
                    }
                }
                if (target != null) {
                    int tableIndex = -1;
                    String tableName = target.name;
                    // A link counts only if its manifest item is also in linearItems. Otherwise
                    // the anchor is not consumed, and scanning continues inside it.
                    for (int j = 0; j < linearItems.size(); j++) {
                        String name = linearItems.get(j).contentItem.name;
                        if (name != null && name.equals(tableName)) {
                            tableIndex = j;
                            break;
                        }
                    }
                    if (tableIndex != -1) {
                        // Skip to the closing tag of this link.
                        int navDepth = parser.getDepth();
                        // An end tag has the same depth as its start tag, so this stops at the
                        // matching closing a rather than at a nested one, and the outer loop
                        // resumes after it. The text read on the way is discarded.
                        while (parser.next() != XmlPullParser.END_TAG || navDepth != parser.getDepth() || !"a".equals(parser.getName())) {
                            if (parser.getEventType() == XmlPullParser.TEXT) {
                                parser.getText();
                            }
                        }
                        // One entry per accepted link, added only after its contents were skipped.
                        navEntries.add(new NavEntry());
                    }
                }
            }
        }
    }

    /**
     * Runs two passes over the same parser: manifest items up to the manifest end tag, then spine
     * itemrefs up to the spine end tag, so a spine placed before the manifest yields no items and
     * ends in 1007. Fallback references are linked only after both passes, which lets an item name
     * one declared after it. Finally the first nav-marked item is parsed.
     */
    public final void parseManifest(@NonNull ContentCache loader, @NonNull XmlPullParser parser) throws XmlPullParserException, IOException, BookException {
        HashMap<ContentItem, String> fallbacks = new HashMap<>();

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            if (eventType == XmlPullParser.END_TAG && "manifest".equals(name)) {
                break;
            }
            if (eventType == XmlPullParser.START_TAG && "item".equals(name)) {
                String id = parser.getAttributeValue(null, "id");
                String href = parser.getAttributeValue(null, "href");
                // Both id and href are required, and one missing attribute fails the whole package
                // with 3002.
                if (id == null || href == null) {
                    throw new BookException(3002, null);
                }
                ContentItem item = new ContentItem(loader, opfPath, id, href,
                        parser.getAttributeValue(null, "media-type"),
                        parser.getAttributeValue(null, "properties"));

                if (item.properties != null) {
                    for (String property : item.properties) {
                        if ("cover-image".equals(property)) {
                            break;
                        }
                    }
                }
                // A duplicate name overwrites the earlier item.
                manifestById.put(item.name, item);
                String fallback = parser.getAttributeValue(null, "fallback");
                // An empty fallback attribute is treated as absent.
                if (fallback != null && fallback.length() > 0) {
                    fallbacks.put(item, fallback);
                }
            }
            eventType = parser.next();
        }

        int index = 0;
        // Resumes at the event where the manifest loop stopped, normally the manifest end tag,
        // instead of rescanning from the start.
        eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            if (eventType == XmlPullParser.END_TAG && "spine".equals(name)) {
                break;
            }
            if (eventType == XmlPullParser.START_TAG) {
                switch (name) {
                    case "spine":
                        // pageProgression is reset to 3 and then set to the first candidate from
                        // ArrayUtils.copyPrefix(3) whose EventStore name equals the attribute.
                        // With no match it stays 3.
                        String direction = parser.getAttributeValue(null, "page-progression-direction");
                        pageProgression = 3;
                        for (int progression : ArrayUtils.copyPrefix(3)) {
                            if (EventStore.nameOf(progression).equals(direction)) {
                                pageProgression = progression;
                                break;
                            }
                        }
                        break;
                    case "itemref":
                        // Itemrefs that name no manifest entry are skipped and do not advance
                        // index, so refs a, missing, b get indices 0 and 1.
                        ContentItem item = manifestById.get(parser.getAttributeValue(null, "idref"));
                        if (item != null) {
                            ImageMapResource spineItem = new ImageMapResource(
                                    index, metadata, item,
                                    parser.getAttributeValue(null, "properties"),
                                    parser.getAttributeValue(null, "linear")
                            );
                            spineItems.add(spineItem);
                            // With spineMode 1 only items whose allowExternal flag is set are
                            // kept, and any other mode keeps every resolved item.
                            if (1 != options.spineMode || spineItem.allowExternal) {
                                linearItems.add(spineItem);
                            }
                            index++;
                        }
                        break;
                }
            }
            eventType = parser.next();
        }

        for (ContentItem item : fallbacks.keySet()) {
            // A fallback id that is not in the manifest leaves parent null.
            item.parent = manifestById.get(fallbacks.get(item));
        }

        // Checked after the spine pass, so a spine that resolves to nothing, or is filtered out
        // entirely by spineMode, fails before any navigation is read.
        if (linearItems.isEmpty()) {
            throw new BookException(1007, null);
        }

        // Only the first manifest item marked as navigation document is read.
        for (String id : manifestById.keySet()) {
            ContentItem item = manifestById.get(id);
            if (item == null) continue;
            boolean hasNav = false;
            if (item.properties != null) {
                for (String property : item.properties) {
                    if ("nav".equals(property)) {
                        hasNav = true;
                        break;
                    }
                }
            }
            if (!hasNav) continue;

            ContentReader reader = null;
            try {
                InputStream stream = loader.openStream(item.location);
                // A null stream becomes an exception so that it shares the ignored-failure path
                // below. A nav that fails part way keeps the entries it had already added.
                if (stream == null) throw new FileNotFoundException();
                reader = new ContentReader(new InputStreamReader(stream));
                parseNav(reader, item);
            } catch (IOException | XmlPullParserException ignored) {
            } finally {
                StreamUtils.closeQuietly(reader);
            }
            // Returns after the first nav-marked item whether or not it parsed, so no other
            // candidate is tried. Which item is first follows HashMap iteration order, not
            // manifest order.
            return;
        }
    }

    @NonNull
    @Override
    public final BaseRegionDecoder getDecoder() {
        // Returns the same loader object the book was read through.
        return loader;
    }

    @NonNull
    @Override
    public final List<PagePlacement> getPages() {
        ArrayList<PagePlacement> pages = new ArrayList<>();
        ImageMapResource left = null;
        ImageMapResource right = null;
        int placementIndex = 0;
        for (ImageMapResource item : linearItems) {
            int spread = -1;
            // The first page-spread token in the item's list decides the spread. With none, 4
            // marks it unspecified.
            if (item.tokens != null) {
                for (String token : item.tokens) {
                    if (token.equals("page-spread-left")) {
                        spread = 1;
                        break;
                    } else if (token.equals("page-spread-right")) {
                        spread = 2;
                        break;
                    } else if (token.equals("rendition:page-spread-center")) {
                        spread = 3;
                        break;
                    }
                }
            }
            if (spread == -1) {
                spread = 4;
            }

            // The spread hint comes from the item's rendition:spread tokens, else from the book
            // metadata's spread value, else 5.
            int hint = -1;
            if (item.tokens != null) {
                for (String token : item.tokens) {
                    if (token.equals("rendition:spread-none")) {
                        hint = 1;
                        break;
                    } else if (token.equals("rendition:spread-landscape")) {
                        hint = 2;
                        break;
                    } else if (token.equals("rendition:spread-portrait")) {
                        hint = 3;
                        break;
                    } else if (token.equals("rendition:spread-both")) {
                        hint = 4;
                        break;
                    }
                }
            }
            if (hint == -1) {
                hint = 5;
                if (item.metadata.spread != null) {
                    switch (item.metadata.spread) {
                        default:
                            break;
                        case "both":
                            hint = 4;
                            break;
                        case "portrait":
                            hint = 3;
                            break;
                        case "landscape":
                            hint = 2;
                            break;
                        case "none":
                            hint = 1;
                            break;
                    }
                }
            }
            // Hints 1 and 3 override any spread with 3, so an item marked page-spread-left under a
            // spread-none hint still ends up as 3.
            if (hint == 1 || hint == 3) {
                spread = 3;
            }

            // An unspecified spread falls back to the layout's default spread.
            if (spread == 4 && spreadCount != 0) {
                // Result 0 selects spread 3, 1 selects spread 1 and 2 selects spread 2. Any other
                // result leaves the spread at 4.
                switch (ArrayUtils.decrement(spreadCount)) {
                    case 0:
                        spread = 3;
                        break;
                    case 1:
                        spread = 1;
                        break;
                    case 2:
                        spread = 2;
                        break;
                }
            }

            switch (ArrayUtils.decrement(spread)) {
                case 0:
                    // Reversed: a pending left page is flushed with its partner first, then the
                    // item is placed at once beside any pending right page. Forward: the pending
                    // pair is flushed, and the item waits as the next left page.
                    if (isReversed()) {
                        if (left != null) {
                            placementIndex = addPages(pages, left, right, placementIndex);
                            left = null;
                            right = null;
                        }
                        placementIndex = addPages(pages, item, right, placementIndex);
                        right = null;
                    } else {
                        placementIndex = addPages(pages, left, right, placementIndex);
                        left = item;
                        right = null;
                    }
                    break;
                case 1:
                    // Mirror of the previous case. Reversed flushes and holds the item as the next
                    // right page, while forward flushes a full pair and places the item at once
                    // beside a pending left page.
                    if (isReversed()) {
                        placementIndex = addPages(pages, left, right, placementIndex);
                        right = item;
                        left = null;
                    } else {
                        if (right != null) {
                            placementIndex = addPages(pages, left, right, placementIndex);
                            left = null;
                            right = null;
                        }
                        placementIndex = addPages(pages, left, item, placementIndex);
                        left = null;
                    }
                    break;
                case 2:
                    int trimConfig = -1;
                    // The pending pair is always flushed first, then this item is placed alone
                    // with its own scroll and orientation settings.
                    placementIndex = addPages(pages, left, right, placementIndex);
                    left = null;
                    right = null;
                    // access: tokens are honoured only when metadata.accessEnabled is set, and the
                    // first matching token wins. Otherwise metadata.scroll decides, with 1 as the
                    // default.
                    if (item.metadata.accessEnabled && item.tokens != null) {
                        done:
                        for (String token : item.tokens) {
                            switch (token) {
                                case "access:scroll-horizontal":
                                    trimConfig = 2;
                                    break done;
                                case "access:scroll-both":
                                    trimConfig = 4;
                                    break done;
                                case "access:scroll-none":
                                    trimConfig = 1;
                                    break done;
                                case "access:scroll-vertical":
                                    trimConfig = 3;
                                    break done;
                            }
                        }
                    }
                    if (trimConfig == -1) {
                        trimConfig = 1;
                        if (item.metadata.scroll != null) {
                            switch (item.metadata.scroll) {
                                default:
                                    break;
                                case "horizontal":
                                    trimConfig = 2;
                                    break;
                                case "vertical":
                                    trimConfig = 3;
                                    break;
                                case "both":
                                    trimConfig = 4;
                                    break;
                            }
                        }
                    }

                    int orientation = -1;
                    // Follows the same rule: an access:orientation token if enabled, else
                    // metadata.orientation, else 1. Code 1 covers both an explicit both and no
                    // preference.
                    if (item.metadata.accessEnabled && item.tokens != null) {
                        done:
                        for (String token : item.tokens) {
                            switch (token) {
                                case "access:orientation-both":
                                    orientation = 1;
                                    break done;
                                case "access:orientation-portrait":
                                    orientation = 3;
                                    break done;
                                case "access:orientation-landscape":
                                    orientation = 2;
                                    break done;
                            }
                        }
                    }
                    if (orientation == -1) {
                        orientation = 1;
                        if (item.metadata.orientation != null) {
                            switch (item.metadata.orientation) {
                                default:
                                    break;
                                case "portrait":
                                    orientation = 3;
                                    break;
                                case "landscape":
                                    orientation = 2;
                                    break;
                            }
                        }
                    }
                    // This placement bypasses addPages, so placementIndex has to be advanced here.
                    pages.add(new PagePlacement(item, 1, placementIndex, trimConfig, orientation));
                    placementIndex++;
                    break;
                case 3:
                    // No explicit spread: pair the item with the pending pages.
                    if (isReversed()) {
                        if (left != null) {
                            placementIndex = addPages(pages, left, right, placementIndex);
                            right = item;
                            left = null;
                        } else if (right == null) {
                            right = item;
                        } else {
                            left = item;
                        }
                    } else if (right == null) {
                        if (left != null) {
                            right = item;
                        } else {
                            left = item;
                        }
                    } else {
                        placementIndex = addPages(pages, left, right, placementIndex);
                        left = item;
                        right = null;
                    }
                    break;
            }
        }
        // Flushes whatever pair is still pending; the returned index is not needed after the last
        // item.
        addPages(pages, left, right, placementIndex);
        // leftPage or rightPage of -1 means no bound on that side, so the default range runs from
        // 0 to getPageCount().
        int start = leftPage == -1 ? 0 : leftPage;
        int end = rightPage == -1 ? getPageCount() : rightPage;
        return pages.subList(start, end);
    }

    @Override
    public final int getPageCount() {
        // Counts linear spine items, not placements, so a two-page spread counts as two.
        return linearItems.size();
    }

    @Override
    public final boolean isReversed() {
        // Code 3, the default when the spine gives no recognised direction, counts as reversed, as
        // does 1.
        return pageProgression == 1
                || pageProgression == 3;
    }
}
