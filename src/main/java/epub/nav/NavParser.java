/*
 * Parses XHTML navigation documents with one reused SAX parser, turning each tracked nav element
 * into a group that is appended to the caller's result list. NavHandler receives the SAX events
 * and keeps counters for nav, heading, ol, ruby rp/rt and anchor nesting. Heading text goes into
 * the per-nav builder, and anchor text goes into the per-item builder. Each outermost a or span
 * that closes becomes one item of the current nav, and each closing nav builds one group. Every
 * start and end event is first passed to HiddenSectionHandler, which tracks whether parsing is
 * inside an element carrying a hidden attribute.
 */
package epub.nav;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class NavParser {
    public final SAXParser parser;

    public NavParser() throws SAXException {
        final SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness lets the handlers filter on the XHTML namespace URI and use
        // localName, and lets epub:type be looked up by the OPS namespace.
        factory.setNamespaceAware(true);
        try {
            // Turns off loading of external general and parameter entities; if the parser rejects
            // either feature, the catch below keeps its defaults.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (final ParserConfigurationException | SAXException ex) {
            // The parser does not support these features; keep its defaults.
        }
        // The factory settings are fixed, so a configuration failure is treated as impossible and
        // rethrown unchecked.
        try { parser = factory.newSAXParser(); } catch (final ParserConfigurationException ex) { throw new AssertionError(ex); }
    }

    /**
     * Each call uses a fresh handler and list, so no state carries over between documents; groups
     * appear in the order their nav elements close, and the returned view cannot be modified.
     */
    public final List parse(
            XmlBookSource.UriLoadable context,
            InputSource inputSource
    ) throws IOException, SAXException {
        final var items = new ArrayList();
        parser.parse(inputSource, new NavHandler(context, items));
        return Collections.unmodifiableList(items);
    }

    /**
     * Fallback returned by resolveHref when an href is not valid URI syntax.
     */
    public static final URI EMPTY = URI.create("");

    /**
     * Callers trim before splitting because a leading match would give an empty first token: " toc
     * landmarks" becomes ["toc", "landmarks"] only after trim.
     */
    public static final Pattern WHITESPACE = Pattern.compile("\\s+");

    /**
     * Matches exactly two characters, 'h' then '1' through '6', so "h3" is accepted while "hr",
     * "h7" and "head" are not.
     */
    public static boolean isHeadingTag(String name) {
        final var len = name.length();
        if (len != 2 || name.charAt(0) != 'h') { return false; }
        final var c = name.charAt(1);
        return '1' <= c && c <= '6';
    }

    public static final class NavHandler extends DefaultHandler {
        /**
         * Builder for the current nav's heading text and items; it is cleared at each nav start
         * rather than replaced.
         */
        public final NavListBuilder sections;
        /**
         * Builder for the item under the current outermost anchor, reset each time a new outermost
         * anchor opens.
         */
        public final ItemBuilder entry;

        public final ParseContext context;
        public final List<? super NavList> result;

        public NavHandler(XmlBookSource.UriLoadable context, ArrayList result) {
            sections = new NavListBuilder();
            entry = new ItemBuilder();
            hiddenHandler = new NavParser.HiddenSectionHandler();
            inNav = false;
            inHeading = false;
            olDepth = 0;
            rpDepth = 0;
            rtDepth = 0;
            anchorDepth = 0;
            this.context = context;
            this.result = result;
        }

        /**
         * A null href stays null and an unparseable one becomes EMPTY. A reference with every
         * component empty maps straight to the document's own URI instead of going through
         * URI.resolve. Anything else resolves against it, e.g. "ch2.xhtml#p3" against
         * "OEBPS/nav.xhtml" gives "OEBPS/ch2.xhtml#p3".
         */
        public final URI resolveHref(String str) {
            if (str == null) { return null; }
            XmlBookSource.UriLoadable loadable = (XmlBookSource.UriLoadable)context;
            URI resolved;
            resolve: {
                URI uri;
                try { uri = new URI(str); } catch (URISyntaxException ex) { resolved = null; break resolve; }
                String path = uri.getRawPath();
                if (path != null && path.length() == 0 && uri.getScheme() == null && uri.getRawAuthority() == null && uri.getRawQuery() == null && uri.getRawFragment() == null) {
                    resolved = loadable.uri;
                } else {
                    resolved = loadable.uri.resolve(uri);
                }
            }

            return resolved != null ? resolved : EMPTY;
        }

        @Override
        public final void characters(char[] ch, int start, int length) {
            // Ruby parenthesis and annotation text is dropped so it does not enter titles.
            if (rpDepth > 0 || rtDepth > 0) { return; }
            // Inside a heading, text goes to the section even if an anchor is also open.
            if (inHeading) {
                sections.text.append(ch, start, length);
            } else if (anchorDepth > 0) {
              entry.text.append(ch, start, length);
          }
        }

        @Override
        public final void endElement(String uri, String localName, String qName) throws SAXException {
            // The hidden tracker sees every end event before the namespace filter, so its depth
            // matches the start events it counted.
            hiddenHandler.endElement(uri, localName, qName);
            if (!uri.contentEquals("http://www.w3.org/1999/xhtml")) { return; }
            if (isHeadingTag(localName)) {
                inHeading = false;
                return;
            }

            if (localName.contentEquals("a") || localName.contentEquals("span")) {
                closeAnchor();
            } else if (localName.contentEquals("nav")) {
                // When a nested nav has already closed and cleared inNav, the outer nav's end tag
                // is ignored and produces no second group.
                if (!inNav) { return; }
                inNav = false;
                XmlBookSource.NavGroup group = sections.build();
                result.add(group);
            } else if (localName.contentEquals("ol")) {
                olDepth--;
            } else if (localName.contentEquals("rp")) {
                // rp and rt starts are only counted inside a nav, so these guards stop ends
                // outside a nav from driving the counts negative.
                if (rpDepth > 0) { rpDepth--; }
            } else if (localName.contentEquals("rt")) {
                if (rtDepth > 0) { rtDepth--; }
            }
        }

        public final HiddenSectionHandler hiddenHandler;
        public boolean inNav;
        public boolean inHeading;
        public int olDepth;
        public int rpDepth;
        public int rtDepth;
        public int anchorDepth;

        @Override
        public final void startElement(
                String uri,
                String localName,
                String qName,
                Attributes attributes
        ) throws SAXException {
            // Forwarded before the namespace check, matching endElement.
            hiddenHandler.startElement(uri, localName, qName, attributes);
            if (!uri.contentEquals("http://www.w3.org/1999/xhtml")) { return; }
            if (isHeadingTag(localName)) {
                if (!inNav) {
                    return;
                }
                inHeading = true;
                // The newline keeps the text of successive headings in one nav apart.
                sections.text.append((CharSequence)"\n");
            } else {
                if (localName.contentEquals("a") || localName.contentEquals("span")) {
                    openAnchor(attributes);
                } else if (localName.contentEquals("img")) {
                    // An image's alt text counts as character data under the same rules: skipped
                    // in rp/rt, and sent to the heading first, otherwise to the open anchor.
                    String alt = attributes.getValue("alt");
                    if (alt == null) { return; }
                    if (rpDepth > 0 || rtDepth > 0) { return; }
                    if (inHeading) {
                        sections.text.append((CharSequence)alt);
                        return;
                    }

                    if (anchorDepth > 0) { entry.text.append((CharSequence)alt); }
                } else {
                    // A nav start resets the nav, heading, ol and anchor state and empties the
                    // section builder, then records its space-separated epub:type values, or null
                    // when the attribute is absent.
                    if (localName.contentEquals("nav")) {
                        inNav = true;
                        inHeading = false;
                        olDepth = 0;
                        anchorDepth = 0;
                        NavListBuilder builder = this.sections;
                        builder.text.setLength(0);
                        builder.items.clear();
                        builder.types = null;
                        String value = attributes.getValue("http://www.idpf.org/2007/ops", "type");
                        String[] types;
                        if (value == null) {
                            types = null;
                        } else {
                            types = NavParser.WHITESPACE.split(value.trim());
                        }

                        this.sections.types = types != null ? Arrays.asList(types) : null;
                        return;
                    }

                    if (localName.contentEquals("ol")) {
                        if (!inNav) { return; }
                        olDepth = olDepth + 1;
                    } else if (localName.contentEquals("rp")) {
                        if (!inNav) { return; }
                        rpDepth = rpDepth + 1;
                    } else if (localName.contentEquals("rt")) {
                        if (!inNav) return;
                        rtDepth = rtDepth + 1;
                    }
                }
            }
        }

        /**
         * Outside a nav this does nothing and leaves anchorDepth unchanged, so the matching
         * closeAnchor also does nothing. An inner anchor only fills in an href the outer one
         * lacks, e.g. <span><a href="x">…</a></span> takes "x" from the a. Text from every level
         * keeps collecting until the outermost element closes.
         */
        public final void openAnchor(Attributes attributes) {
            if (!inNav) { return; }
            anchorDepth += 1;
            if (anchorDepth > 1) {
                // Nested anchors only supply a link the outer one lacks
                if (entry.href != null) { return; }
                ItemBuilder builder = entry;
                String value = attributes.getValue("href");
                builder.href = resolveHref(value);
                return;
            }

            ItemBuilder item = entry;
            item.text.setLength(0);
            item.href = null;
            item.nest = 0;
            item.types = null;

            String type = attributes.getValue("http://www.idpf.org/2007/ops", "type");
            String[] types;
            if (type == null) {
                types = null;
            } else {
                types = WHITESPACE.split(type.trim());
            }

            entry.types = types != null ? Arrays.asList(types) : null;
            ItemBuilder hrefBuilder = entry;
            String value = attributes.getValue("href");
            hrefBuilder.href = resolveHref(value);
            ItemBuilder nestBuilder = entry;
            // An anchor inside a top-level ol gets 0, one inside an ol nested in it gets 1; being
            // outside any ol also gives 0.
            int nest = Math.max(olDepth - 1, 0);
            if (nest < 0) {
                throw new IllegalArgumentException();
            } else {
                nestBuilder.nest = nest;
                boolean hidden = hiddenHandler.hidden;
            }
        }

        /**
         * Only the close that brings the depth back to zero builds the item, so nested a/span
         * pairs yield one entry.
         */
        public final void closeAnchor() {
            if (anchorDepth <= 0) { return; }
            anchorDepth -= 1;
            if (anchorDepth != 0) { return; }
            final var info = entry.build();
            sections.items.add(info);
        }
    }

    /**
     * Counts open elements from the first element with a hidden attribute down. For <ol
     * hidden><li><a/></li></ol>, depth goes 1, 2, 3 and back to 0 at the ol end, which clears
     * hidden. Hidden attributes on elements already inside are counted but do not restart
     * tracking.
     */
    public static final class HiddenSectionHandler extends DefaultHandler {
        public boolean hidden;
        public int depth;

        public HiddenSectionHandler() {
            hidden = false;
        }

        @Override
        public final void endElement(String uri, String localName, String qName) {
            if (!hidden) { return; }
            depth--;
            if (depth == 0) { hidden = false; }
        }

        @Override
        public final void startElement(
                String uri,
                String localName,
                String qName,
                Attributes attributes
        ) {
            if (hidden) {
                depth++;
                return;
            }
            if (attributes.getValue("hidden") != null) {
                hidden = true;
                depth = 1;
            }
        }
    }
}
