/*
 * Builds namespace-aware pull parsers.
 */
package util;

import android.util.Xml;

import androidx.annotation.NonNull;

import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull parsers over a book's XML documents.
 */
public final class XmlUtils {

    private XmlUtils() {
    }

    /**
     * A namespace-aware parser (so xlink:href can be read by namespace) positioned at the start of
     * the document read from reader. The caller keeps ownership of reader.
     */
    @NonNull
    public static XmlPullParser createParser(@NonNull Reader reader) throws XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // Features have to be set before the first call to next, so this comes before any reading.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A Reader supplies characters, so an encoding named in the XML declaration plays no part
        // in decoding; the parser starts at START_DOCUMENT.
        parser.setInput(reader);
        return parser;
    }
}
