/*
 * Serves one publication page as a page source: its page filter, the content item's location, a
 * key from ContentItem.buildKey, and a clickable image map. getImage uses the item itself if it is
 * XHTML or SVG, otherwise the nearest such ancestor. It parses that document for svg a elements
 * carrying xlink:href and turns rect, circle and polygon children of each link into areas. The
 * finished map is stored on the content item, so later calls for that item return the same object.
 */
package app.epub;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

import errors.ContentException;
import jp.welvimex.android.chogazo.core.ImageMap;
import pagerender.PageFilter;
import pagerender.PageSource;
import reader.ContentReader;
import epub.nav.StreamUtils;
import util.UrlUtils;
import util.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ImageMapResource implements PageSource {

    public final CfiPageMatcher filter;
    public final PackageMetadata metadata;
    public final ContentItem contentItem;
    /**
     * Split on single spaces; null when the attribute is absent.
     */
    public final String[] tokens;
    public final boolean allowExternal;

    public ImageMapResource(int page, @NonNull PackageMetadata metadata, @NonNull ContentItem item, @Nullable String tokens, @Nullable String allowExternal) {
        this.filter = new CfiPageMatcher(page);
        this.metadata = metadata;
        this.contentItem = item;
        this.tokens = tokens != null ? tokens.split(" ") : null;
        // True when the attribute is absent or equals "yes" in any case; any other value gives
        // false.
        this.allowExternal = allowExternal == null || "yes".equalsIgnoreCase(allowExternal);
    }

    @Override
    @NonNull
    public final PageFilter getFilter() {
        return this.filter;
    }

    @Override
    @NonNull
    public final String getLocation() {
        return this.contentItem.location;
    }

    /**
     * Returns the cached map if present. Otherwise it parses the chosen document and caches the
     * result, even when parsing stopped early. An IOException returns null and caches nothing.
     */
    @Override
    @Nullable
    public final ImageMap getImage() {
        ContentItem current;
        try {
            if (this.contentItem.imageMap != null) {
                return this.contentItem.imageMap;
            }

            ContentReader reader = null;
            boolean isSvgImage;

            current = this.contentItem;
            isSvgImage = false;
            // A non-XHTML, non-SVG item is replaced by its nearest XHTML or SVG ancestor, or by
            // null when the walk reaches null or loops back to the start.
            if (!current.isXhtml()) {
                if (current.mediaType != null && current.mediaType.equals(ContentItem.MEDIA_TYPE_SVG)) {
                    isSvgImage = true;
                }
                if (!isSvgImage) {
                    ContentItem start = current;
                    current = null;
                    for (ContentItem parent = start.parent; parent != null && parent != start; parent = parent.parent) {
                        if (!parent.isXhtml() && (parent.mediaType == null || !parent.mediaType.equals(ContentItem.MEDIA_TYPE_SVG))) {
                            continue;
                        }
                        current = parent;
                        break;
                    }
                }
            }

            // Nothing is cached here, so a later call repeats the ancestor search.
            if (current == null) {
                return null;
            }

            ImageMap imageMap = new ImageMap();
            try {
                // The ancestor's document is read through this item's container.
                reader = this.contentItem.openReader(current.location);
                XmlPullParser parser = XmlUtils.createParser(reader);
                ImageMap.Link currentLink = null;
                boolean inLink = false;
                boolean inSvg = false;

                for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                    String name;
                    switch (e) {
                        case XmlPullParser.START_TAG:
                            name = parser.getName();
                            // Inside a link, shapes are handed over as raw attribute strings with
                            // a scale of 32 for PDF items and 1 otherwise.
                            if (inLink) {
                                try {
                                    if (name.equalsIgnoreCase("rect")) {
                                        String x = parser.getAttributeValue(null, "x");
                                        String y = parser.getAttributeValue(null, "y");
                                        String w = parser.getAttributeValue(null, "width");
                                        String h = parser.getAttributeValue(null, "height");
                                        float scale = (contentItem.mediaType != null && contentItem.mediaType.equals("application/pdf")) ? 32.0f : 1.0f;
                                        currentLink.addRect(x, y, w, h, scale);
                                        break;
                                    } else if (name.equalsIgnoreCase("circle")) {
                                        String x = parser.getAttributeValue(null, "cx");
                                        String y = parser.getAttributeValue(null, "cy");
                                        String r = parser.getAttributeValue(null, "r");
                                        float scale = (contentItem.mediaType != null && contentItem.mediaType.equals("application/pdf")) ? 32.0f : 1.0f;
                                        currentLink.addCircle(x, y, r, scale);
                                    } else if (name.equalsIgnoreCase("polygon")) {
                                        String values = parser.getAttributeValue(null, "points");
                                        float scale = (contentItem.mediaType != null && contentItem.mediaType.equals("application/pdf")) ? 32.0f : 1.0f;
                                        currentLink.addPolygon(values, scale);
                                    }
                                    break;
                                } catch (IllegalArgumentException e1) {
                                    break;
                                }
                            } else {
                                // Outside a link, only an a element inside svg starts one. A
                                // relative href is resolved against the document's location, and
                                // an absolute one is kept as a Uri. An a without an href leaves
                                // inLink false.
                                if (inSvg) {
                                    if (name.equalsIgnoreCase("a")) {
                                        String href = parser.getAttributeValue("http://www.w3.org/1999/xlink", "href");
                                        if (href != null && href.length() > 0) {
                                            Uri uri = Uri.parse(href);
                                            if (uri.isRelative()) {
                                                currentLink = new ImageMap.Link(UrlUtils.resolve(current.location, href), null);
                                            } else {
                                                currentLink = new ImageMap.Link(null, uri);
                                            }
                                            inLink = true;
                                        }
                                        break;
                                    }
                                } else {
                                    if (name.equalsIgnoreCase("svg")) {
                                        inSvg = true;
                                        break;
                                    }
                                    break;
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            name = parser.getName();
                            if (!name.equalsIgnoreCase("svg")) {
                                if (name.equalsIgnoreCase("a")) {
                                    // A link is added only if it gained at least one area; a
                                    // closing a always ends link mode.
                                    if (currentLink != null && currentLink.areas.size() > 0) {
                                        imageMap.links.add(currentLink);
                                        currentLink = null;
                                    }
                                    inLink = false;
                                    break;
                                } else {
                                    break;
                                }
                            } else {
                                // A closing svg stops a elements from starting links until the
                                // next svg opens.
                                inSvg = false;
                                break;
                            }
                    }
                }
            } catch (RuntimeException | XmlPullParserException | ContentException e) {
                // Keep the links read before the failure.
            } finally {
                StreamUtils.closeQuietly(reader);
            }
            this.contentItem.imageMap = imageMap;
            return this.contentItem.imageMap;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    @NonNull
    public final String getKey() {
        // A failed key becomes "//ERROR:" plus code, cfi and location joined by commas, such as
        // //ERROR:1010,<cfi>,<location>, so the page still gets a distinct string.
        try {
            return this.contentItem.buildKey();
        } catch (ContentException e) {
            return "//ERROR:" + (e.code + "," + this.filter.cfi + "," + this.contentItem.location);
        }
    }
}
