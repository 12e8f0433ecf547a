/*
 * Describes one manifest entry of a publication and derives from it a cache key naming the XHTML
 * page, image or PDF to render, plus an optional viewport size. The constructor resolves the
 * entry's href against the OPF location. buildKey calls resolveImage on this item and then on each
 * ancestor reached through parent, and findViewport reads a viewport meta tag from this item or an
 * XHTML ancestor. All document reads go through openReader on the shared container. A built key,
 * or an error whose code is neither 1501 nor 5001, is stored on the item so later calls return it
 * directly.
 */
package app.epub;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.texture.Size;
import epub.nav.ContentCache;
import errors.ContentException;
import jp.welvimex.android.chogazo.core.ImageMap;
import reader.ContentReader;
import epub.nav.StreamUtils;
import util.UrlUtils;
import util.XmlUtils;

public final class ContentItem {
    static final String MEDIA_TYPE_XHTML = "application/xhtml+xml";
    static final String MEDIA_TYPE_SVG = "image/svg+xml";
    /**
     * A prefix matched with startsWith; each check on it also excludes media types containing
     * "svg", so only raster images match.
     */
    static final String MEDIA_TYPE_IMAGE = "image/";

    public final PdfRenderer container;
    public final String location;
    public final String name;
    public final String mediaType;
    public final String[] properties;
    /**
     * Enclosing item; every walk up this chain stops at null or on coming back to this item.
     */
    public ContentItem parent;
    /**
     * Filled lazily by ImageMapResource.getImage and reused by later calls for this item.
     */
    public ImageMap imageMap;
    public String cachedKey;

    /**
     * Once set, buildKey rethrows this error without reading any document again.
     */
    public ContentException error;

    public ContentItem(@NonNull ContentCache pageCache, @NonNull String opfLocation, @NonNull String name, @NonNull String href, @Nullable String mediaType, @Nullable String properties) {
        this.container = pageCache;
        this.location = UrlUtils.resolve(opfLocation, href);
        this.name = name;
        this.mediaType = mediaType;
        // Split on single spaces, so doubled spaces yield empty tokens; null when the attribute is
        // absent.
        this.properties = properties != null ? properties.split(" ") : null;
    }

    /**
     * Turns a string such as "width=600, height=800" into Size(600, 800) by reading the integer
     * after the first '=' of each comma-separated token that starts with width or height. A value
     * such as device-width, or a token with no '=', throws inside the loop, and parsing stops with
     * what was read so far. A missing or non-positive dimension returns null.
     */
    @Nullable
    public static Size parseViewport(@NonNull String value) {
        // width=device-width, height=device-height
        int width = 0;
        int height = 0;
        try {
            for (String token : value.split(",")) {
                token = token.trim();
                if (token.startsWith("width")) {
                    width = Integer.parseInt(token.split("=", 2)[1].trim());
                } else if (token.startsWith("height")) {
                    height = Integer.parseInt(token.split("=", 2)[1].trim());
                }
            }
        } catch (RuntimeException e) {
        }

        if (width <= 0 || height <= 0) {
            return null;
        }
        return new Size(width, height);
    }

    /**
     * Builds //XHTML:, //IMAGE:, //PDF: and //VIEWPORT_SIZE: segments in that order. For example,
     * a raster image under an XHTML page with a 600x800 viewport gives
     * //XHTML:<page>//IMAGE:<image>//VIEWPORT_SIZE:600,800.
     */
    @NonNull
    public final String buildKey() throws ContentException {
        if (error != null) {
            throw error;
        }
        if (cachedKey != null) {
            return cachedKey;
        }
        int errorCode = 0;
        String svgLocation = null;
        String imageLocation = null;
        String pdfLocation = null;
        // A PDF item is its own PDF segment, whatever resolveImage finds.
        boolean isPdf = mediaType != null && mediaType.equals("application/pdf");
        if (isPdf) {
            pdfLocation = location;
        }
        Size viewportSize = null;

        try {
            imageLocation = resolveImage(this);
            if (imageLocation == null) {
                // When this item yields no image, each ancestor is tried in turn, nearest first.
                for (ContentItem current = parent; current != null && current != this; current = current.parent) {
                    imageLocation = resolveImage(current);
                    if (imageLocation != null) {
                        break;
                    }
                }
            }
        } catch (IOException e) {
            // Read failures become codes instead of propagating, so a PDF item can still produce a
            // key.
            errorCode = 1501;
        } catch (XmlPullParserException e) {
            errorCode = 3100;
        } catch (ContentException e) {
            errorCode = e.code;
        }

        try {
            boolean isImage = mediaType != null && mediaType.startsWith(ContentItem.MEDIA_TYPE_IMAGE) && !mediaType.contains("svg");
            // A viewport is looked up only for PDF or raster items whose direct parent is XHTML.
            if (isPdf || isImage) {
                if (parent != null && parent.isXhtml()) {
                    viewportSize = findViewport();
                }
            }
        } catch (IOException e) {
            // An I/O failure here clears both locations, so the check below always throws with
            // 1501.
            errorCode = 1501;
            imageLocation = null;
            pdfLocation = null;
        } catch (XmlPullParserException e) {
            if (errorCode == 0) {
                errorCode = 3100;
            }
        } catch (ContentException e) {
            // A later ContentException replaces an earlier code only when none was set or its own
            // code is 1501 or 5001.
            if (errorCode == 0 || e.code == 1501 || e.code == 5001) {
                errorCode = e.code;
            }
        }

        // With nothing to display the call throws, defaulting to 1010 when no failure was
        // recorded. Codes 1501 and 5001 are not stored in error, so the next call reads the
        // documents again.
        if (pdfLocation == null && imageLocation == null) {
            if (errorCode == 0) {
                errorCode = 1010;
            }
            ContentException exception = new ContentException(errorCode, null);
            if (exception.code != 1501 && exception.code != 5001) {
                error = exception;
            }
            throw exception;
        }

        // The XHTML segment comes from this item or the nearest XHTML ancestor, and is left out
        // when neither exists.
        if (isXhtml()) {
            svgLocation = location;
        } else {
            for (ContentItem current = parent; current != null && current != this; current = current.parent) {
                if (current.isXhtml()) {
                    svgLocation = current.location;
                    break;
                }
            }
        }

        if (imageLocation == null && pdfLocation == null) {
            throw new IllegalStateException();
        }
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(svgLocation)) {
            sb.append("//XHTML:").append(svgLocation);
        }
        if (!TextUtils.isEmpty(imageLocation)) {
            sb.append("//IMAGE:").append(imageLocation);
        }
        if (!TextUtils.isEmpty(pdfLocation)) {
            sb.append("//PDF:").append(pdfLocation);
        }
        if (viewportSize != null) {
            sb.append("//VIEWPORT_SIZE:").append(viewportSize.width).append(',').append(viewportSize.height);
        }
        String key = sb.toString();
        // A key built after a 1501 or 5001 failure is returned but not cached, so it is rebuilt on
        // the next call.
        if (errorCode != 1501 && errorCode != 5001) {
            cachedKey = key;
        }
        return key;
    }

    @NonNull
    public final ContentReader openReader(@NonNull String href) throws IOException, ContentException {
        // A missing stream is reported as 1010; the returned reader owns the stream, and each
        // caller here closes it with closeQuietly.
        InputStream stream = this.container.openStream(href);
        if (stream == null) {
            throw new ContentException(1010, null);
        }
        return new ContentReader(new InputStreamReader(stream));
    }

    /**
     * Checks this item first if it is XHTML, then each XHTML ancestor, returning the first
     * viewport found, or null.
     */
    @Nullable
    public final Size findViewport() throws XmlPullParserException, IOException, ContentException {
        if (isXhtml()) {
            Size viewport = readViewport(this.location);
            if (viewport != null) {
                return viewport;
            }
        }

        for (ContentItem current = parent; current != null && current != this; current = current.parent) {
            if (current.isXhtml()) {
                Size viewport = readViewport(current.location);
                if (viewport != null) {
                    return viewport;
                }
            }
        }
        return null;
    }

    /**
     * Only the first meta tag named viewport is used, even when its content does not parse. The
     * reader is closed on every path.
     */
    @Nullable
    public final Size readViewport(@NonNull String href) throws XmlPullParserException, IOException, ContentException {
        ContentReader reader = null;
        try {
            reader = this.openReader(href);
            XmlPullParser parser = XmlUtils.createParser(reader);
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if (tag.equals("meta")) {
                        if ("viewport".equals(parser.getAttributeValue(null, "name"))) {
                            String content = parser.getAttributeValue(null, "content");
                            return parseViewport(content);
                        }
                    }
                }
            }
        } finally {
            StreamUtils.closeQuietly(reader);
        }
        return null;
    }

    /**
     * Returns the xlink:href of the first image element inside an svg element, resolved against
     * href. Runtime errors while parsing end the search with null.
     */
    @Nullable
    public final String findSvgImage(@NonNull String href) throws XmlPullParserException, IOException, ContentException {
        ContentReader reader = null;
        try {
            reader = this.openReader(href);
            XmlPullParser parser = XmlUtils.createParser(reader);
            boolean inSvg = false;
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                switch (e) {
                    case XmlPullParser.START_TAG:
                        if (inSvg && parser.getName().equalsIgnoreCase("image")) {
                            String xn = parser.getAttributeValue("http://www.w3.org/1999/xlink", "href");
                            if (xn != null && xn.length() > 0) {
                                return UrlUtils.resolve(href, xn);
                            }
                        } else if (parser.getName().equalsIgnoreCase("svg")) {
                            inSvg = true;
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        if (parser.getName().equalsIgnoreCase("svg")) {
                            inSvg = false;
                        }
                        break;
                }
            }
        } catch (RuntimeException e) {
        } finally {
            StreamUtils.closeQuietly(reader);
        }
        return null;
    }

    @Nullable
    public final String resolveImage(@NonNull ContentItem item) throws XmlPullParserException, IOException, ContentException {
        boolean isSvgImage = item.mediaType != null && item.mediaType.equals(ContentItem.MEDIA_TYPE_SVG);
        if (item.isXhtml()) {
            String svgLocation = this.findSvgImage(item.location);
            if (svgLocation != null) {
                return svgLocation;
            }

            String href = null;
            ContentReader reader = null;
            try {
                reader = this.openReader(item.location);
                XmlPullParser parser = XmlUtils.createParser(reader);
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                    // Matching is case-insensitive, and an img with an empty or absent src is
                    // skipped so the scan continues.
                    if (e == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("img")) {
                        String value = parser.getAttributeValue(null, "src");
                        if (value != null && value.length() > 0) {
                            href = UrlUtils.resolve(item.location, value);
                            break;
                        }
                    }
                }
            } finally {
                StreamUtils.closeQuietly(reader);
            }
            if (href != null) {
                return href;
            }
        } else if (isSvgImage) {
            String svgLocation = this.findSvgImage(item.location);
            if (svgLocation != null) {
                return svgLocation;
            }
        } else if (item.mediaType != null && item.mediaType.startsWith(ContentItem.MEDIA_TYPE_IMAGE) && !item.mediaType.contains("svg")) {
            return item.location;
        }
        return null;
    }

    public final boolean isXhtml() {
        return this.mediaType != null && this.mediaType.equals(ContentItem.MEDIA_TYPE_XHTML);
    }
}
