/*
 * Reads publication metadata from a pull parser positioned in a package document, consuming events
 * until the closing metadata tag or end of document. It takes version, unique identifier and
 * prefix from the package element. It keeps the first non-empty title, creator, publisher, subject
 * and language, reads rendition and layout values from meta elements, and maps each identifier's
 * id to its text. The caller's parser is advanced in place.
 */
package app.epub;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class PackageMetadata {
    public PackageMetadata(@NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
        items = new HashMap<>();
        int type = parser.getEventType();

        while (type != XmlPullParser.END_DOCUMENT) {
            // Null for text events, but only used under START_TAG and compared with the literal on
            // the left.
            final String name = parser.getName();
            if (type == XmlPullParser.END_TAG && "metadata".equals(name)) {
                break;
            }

            if (type == XmlPullParser.START_TAG) {
                switch (name) {
                    case "package": {
                        version = parser.getAttributeValue(null, "version");
                        uniqueId = parser.getAttributeValue(null, "unique-identifier");
                        String prefix = parser.getAttributeValue(null, "prefix");
                        boolean enabled = false;
                        if (prefix != null) {
                            String access = "http://www.access-company.com/2012/layout#";
                            // Accepts "access:" followed by one or more spaces and the URI, at the
                            // start of the attribute or after whitespace, with optional trailing
                            // whitespace.
                            String prefixPattern = "(\\A|[ \\t\\n\\r]+)" + Pattern.quote("access") + ": +" + Pattern.quote(access) + "[ \\t\\n\\r]" + "*";
                            enabled = Pattern.compile(prefixPattern).matcher(prefix).find();
                        }
                        // Meta elements see only the value set here so far; access:scroll and
                        // access:orientation count only after a package element enabling the
                        // prefix.
                        accessEnabled = enabled;
                        break;
                    }

                    case "meta": {
                        String property = parser.getAttributeValue(null, "property");
                        // The element's text is consumed even for properties that are then
                        // ignored.
                        String value = parser.nextText();
                        if ("publication-type".equals(property) || "omf:version".equals(property)) {
                            break;
                        }
                        if ("rendition:spread".equals(property)) {
                            spread = value;
                            break;
                        }
                        if (accessEnabled && "access:scroll".equals(property)) {
                            scroll = value;
                            break;
                        }
                        if (accessEnabled && "access:orientation".equals(property)) {
                            orientation = value;
                        }
                        break;
                    }

                    case "title": {
                        // Later elements of the same name are skipped once a non-empty value is
                        // held; their text is passed over by next().
                        if (TextUtils.isEmpty(title)) {
                            title = parser.nextText();
                        }
                        break;
                    }

                    case "creator": {
                        if (TextUtils.isEmpty(creator)) {
                            creator = parser.nextText();
                        }
                        break;
                    }

                    case "publisher": {
                        if (TextUtils.isEmpty(publisher)) {
                            publisher = parser.nextText();
                        }
                        break;
                    }

                    case "subject": {
                        if (TextUtils.isEmpty(subject)) {
                            subject = parser.nextText();
                        }
                        break;
                    }

                    case "language": {
                        if (TextUtils.isEmpty(language)) {
                            language = parser.nextText();
                        }
                        break;
                    }

                    case "identifier": {
                        String id = parser.getAttributeValue(null, "id");
                        String value = parser.nextText();
                        // A repeated id overwrites the earlier value, and an identifier without an
                        // id is stored under a null key.
                        items.put(id, value);
                        break;
                    }
                }
            }
            type = parser.next();
        }
    }

    @NonNull
    public static PackageMetadata parse(@NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
        PackageMetadata metadata = new PackageMetadata(parser);
        if (metadata.version != null) {
            if (metadata.uniqueId != null) {
                if (metadata.items != null) {
                    // The lookup result is not used.
                    metadata.items.containsKey(metadata.uniqueId);
                }
            }
        }
        return metadata;
    }

    /**
     * Identifier texts keyed by their id attribute; never null after construction.
     */
    public HashMap<String, String> items;
    public String title;
    public String creator;
    public String publisher;
    public String subject;
    public String language;
    public String version;
    public String uniqueId;
    public String spread;
    public String orientation;
    public String scroll;
    /**
     * Set from the package element's prefix attribute; false when the attribute is absent or no
     * package element was read.
     */
    public boolean accessEnabled;
}
