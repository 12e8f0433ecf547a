/*
 * Reads an EPUB package document in one streaming SAX pass and keeps its metadata, manifest and
 * spine in public fields. The constructor registers small handlers in a HandlerChain, which
 * forwards every SAX event to each of them in turn. One handler records prefix declarations, text
 * handlers gather dc elements and rendition or access meta values into package-wide fields, and
 * the item, itemref and spine handlers fill manifestItems, itemRefs and pageProgression. Prefixed
 * names are resolved through the namespaces map by resolveQualifiedName, getNamespaceUri,
 * hasProperty and getMetaValue. Each itemref is resolved when its start tag is read, so its page
 * style reflects only metadata and manifest entries that appear earlier in the document.
 */
package epub.nav;

import java.text.DateFormat;
import java.text.ParseException;

import app.content.HashUtil;
import app.epub.toc.ArrayUtils;
import orientations.DirectionNames;
import spreads.SpreadNames;

/** Parses an EPUB package document. */
public final class PackageParser implements PageSource {

    /**
     * Parses the whole stream before returning and closes it whether or not parsing succeeds, so
     * the caller must not reuse the stream. Malformed XML surfaces as an IOException, and I/O
     * errors from reading or closing propagate unchanged.
     */
    public PackageParser(final java.io.InputStream inputStream) throws java.io.IOException {
        // Defaults are installed before parsing so names such as "rendition:layout" resolve even
        // when the package declares no prefix attribute; declarations read from the package
        // element later replace these entries.
        namespaces.put("dcterms"  , "http://purl.org/dc/terms/"                                );
        namespaces.put("epubsc"   , "http://idpf.org/epub/vocab/sc/#"                          );
        namespaces.put("marc"     , "http://id.loc.gov/vocabulary/"                            );
        namespaces.put("media"    , "http://www.idpf.org/epub/vocab/overlays/#"                );
        namespaces.put("onix"     , "http://www.editeur.org/ONIX/book/codelists/current.html#" );
        namespaces.put("rendition", "http://www.idpf.org/vocab/rendition/#"                    );
        namespaces.put("schema"   , "http://schema.org/"                                       );
        namespaces.put("xsd"      , "http://www.w3.org/2001/XMLSchema#"                        );
        namespaces.put("access"   , "http://www.access-company.com/2012/layout#"               );
        try {
            final javax.xml.parsers.SAXParserFactory parserFactory =
                javax.xml.parsers.SAXParserFactory.newInstance();
            // Namespace awareness makes localName carry the unprefixed element name every handler
            // compares against, e.g. "title" for dc:title; without it SAX may report an empty
            // localName.
            parserFactory.setNamespaceAware(true);
            parserFactory.setXIncludeAware(false);
            // These settings stop the parser from reading external general or parameter entities
            // and from loading an external DTD. If the factory does not recognise a feature name,
            // setFeature throws a SAXException subclass, which is reported as an IOException
            // below.
            parserFactory.setFeature(
                "http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature(
                "http://xml.org/sax/features/external-parameter-entities", false);
            parserFactory.setFeature(
                "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            final javax.xml.parsers.SAXParser parser = parserFactory.newSAXParser();
            // The chain calls handlers in the order they are added here. The package handler comes
            // first, so prefix definitions from the root element are stored before any later
            // handler resolves a prefixed name.
            final HandlerChain chain = new HandlerChain();
            final org.xml.sax.helpers.DefaultHandler packageHandler =
                new org.xml.sax.helpers.DefaultHandler() {
                @Override public final void startElement(final String uri, final String localName,
                                                         final String qName,
                                                         final org.xml.sax.Attributes attrs) {
                    if (localName.equals("package")) {
                        // Extract prefix definitions from the package element and store them in
                        // the namespaces map.
                        final String prefixValue = attrs.getValue("prefix");
                        if (prefixValue != null) {
                            final java.util.regex.Matcher matcher = java.util.regex.Pattern
                                .compile("(\\S+): +(\\S+)").matcher(prefixValue);
                            // Each find resumes after the previous match, so pairs are stored in
                            // attribute order and a later pair for the same prefix overwrites an
                            // earlier one.
                            while (matcher.find()) {
                                final String prefix = matcher.group(1),
                                    ns = matcher.group(2);
                                // A rendition prefix mapped to the URI without '#' is ignored.
                                final boolean isRenditionPrefixDef =
                                    prefix         .contentEquals("rendition") &&
                                    ns.contentEquals("http://www.idpf.org/vocab/rendition/")
                                ;
                                // Skipping this pair keeps the default rendition URI ending in
                                // '#', so rendition names still resolve to the exact strings the
                                // rendition meta handlers compare against. Any other declaration,
                                // including one that redefines a default prefix, overwrites the
                                // entry.
                                if (!isRenditionPrefixDef)
                                    namespaces.put(prefix, ns);
                            }
                        }
                    }
                }
            };
            chain.handlers.add(packageHandler);
            // Handler for dc:title
            final TextElementHandler titleHandler = new TextElementHandler("title") {
                // One entry per dc:title element in document order, including an empty string for
                // an empty element.
                java.util.ArrayList<String> values = new java.util.ArrayList<String>();
                @Override public final void onText(final String text) {
                    values.add(text);
                }
                @Override public final void endDocument() {
                    // The empty array only supplies the element type; toArray returns a new array
                    // sized to the values when any were found, so titles stays empty until the
                    // document ends.
                    titles = values.toArray(titles);
                }
            };
            chain.handlers.add(titleHandler);
            // Handler for dc:creator
            final TextElementHandler creatorHandler = new TextElementHandler("creator") {
                java.util.ArrayList<String> values = new java.util.ArrayList<String>();
                @Override public final void onText(final String text) {
                    values.add(text);
                }
                @Override public final void endDocument() {
                    creators = values.toArray(creators);
                }
            };
            chain.handlers.add(creatorHandler);
            // Handler for dc:date
            final TextElementHandler dateHandler = new TextElementHandler("date") {
                @Override public final void onText(final String text) {
                    for (final DateFormat format : DATE_FORMATS) {
                        try {
                            format.parse(text);
                            break;
                        } catch (final ParseException ignored) {}
                    }
                    // Clearing collecting stops the base startElement from opening another buffer,
                    // so only the first dc:date element reaches onText and later ones are ignored.
                    collecting = false;
                }
            };
            chain.handlers.add(dateHandler);
            // Handler for dc:language
            final TextElementHandler languageHandler = new TextElementHandler("language") {
                java.util.ArrayList<String> values = new java.util.ArrayList<String>();
                @Override public final void onText(final String text) {
                    values.add(text);
                }
                @Override public final void endDocument() {
                    languages = values.toArray(languages);
                }
            };
            chain.handlers.add(languageHandler);
            // Handler for dc:description
            final TextElementHandler descriptionHandler = new TextElementHandler("description") {
                @Override public final void onText(final String text) {}
                // This override gates the base class: a description opens a buffer only when its
                // id attribute is exactly "ebpaj-guide". Descriptions with no id or another id are
                // never captured.
                @Override
                public final void startElement(final String uri, final String localName,
                                               final String qName, final org.xml.sax.Attributes attrs)
                    throws org.xml.sax.SAXException {
                    // Only the description carrying the guide ID in its id attribute is collected
                    final String id = attrs.getValue("id");
                    if (id == null)
                        return;
                    if (id.equals("ebpaj-guide"))
                        super.startElement(uri, localName, qName, attrs);
                }
            };
            chain.handlers.add(descriptionHandler);
            // Handler for rendition:layout
            final LayoutHandler layoutHandler = new LayoutHandler();
            chain.handlers.add(layoutHandler);
            // Handler for rendition:spread
            final SpreadHandler spreadHandler = new SpreadHandler();
            chain.handlers.add(spreadHandler);
            // Handler for the ebpaj guide-version meta
            final GuideVersionHandler guideVersionHandler = new GuideVersionHandler();
            chain.handlers.add(guideVersionHandler);
            // Handler for access:scroll
            final ScrollHandler scrollHandler = new ScrollHandler();
            chain.handlers.add(scrollHandler);
            // Handler for access:orientation
            final OrientationHandler orientationHandler = new OrientationHandler();
            chain.handlers.add(orientationHandler);
            // Handler for rendition:orientation
            final RenditionOrientationHandler renditionOrientationHandler =
                new RenditionOrientationHandler();
            chain.handlers.add(renditionOrientationHandler);
            // Handler for meta properties
            final RefinesHandler refinesHandler = new RefinesHandler();
            chain.handlers.add(refinesHandler);
            // Handler for item
            final org.xml.sax.helpers.DefaultHandler itemHandler =
                new org.xml.sax.helpers.DefaultHandler() {
                @Override public final void startElement(final String uri, final String localName,
                                                         final String qName,
                                                         final org.xml.sax.Attributes attrs) {
                    // A manifest item is stored only when id, media-type and href are all present;
                    // fallback may be null. A later item with the same id replaces the earlier map
                    // entry.
                    if (localName.equals("item")) {
                        final String id        = attrs.getValue("id"),
                                     mediaType = attrs.getValue("media-type"),
                                     href      = attrs.getValue("href"),
                                     fallback  = attrs.getValue("fallback");
                        if (id != null && mediaType != null & href != null) {
                            final ManifestItem item = new ManifestItem(id, mediaType, href,
                                                                       fallback);
                            manifestItems.put(id, item);
                            final String properties = attrs.getValue("properties");
                            // Properties resolve through the prefix map, so an unprefixed "nav"
                            // resolves into the package vocabulary and matches; if several items
                            // carry it, navItem ends up as the last one read.
                            if        (hasProperty("http://idpf.org/epub/vocab/package/#nav", properties)) {
                                navItem = item;
                            } else if (hasProperty("http://www.access-company.com/2012/layout#metadata", properties)) {
                            }
                            if (hasProperty("http://idpf.org/epub/vocab/package/#cover-image", properties)) {
                            }
                        }
                    }
                }
            };
            chain.handlers.add(itemHandler);
            // Handler for itemref
            final org.xml.sax.helpers.DefaultHandler itemrefHandler =
                new org.xml.sax.helpers.DefaultHandler() {
                @Override public final void startElement(final String uri, final String localName,
                                                         final String qName,
                                                         final org.xml.sax.Attributes attrs) {
                    if (localName.equals("itemref")) {
                        final String id = attrs.getValue("id"),
                                  idref = attrs.getValue("idref");
                        boolean linear = true;
                        final String linearValue = attrs.getValue("linear");
                        // linear is true when the attribute is absent; any value other than
                        // exactly "yes", such as "no" or "YES", makes it false.
                        if (linearValue != null && !linearValue.contentEquals("yes"))
                            linear = false;
                        final String properties = attrs.getValue("properties");
                        // An itemref without idref produces nothing; id may be null and is stored
                        // as is.
                        if (
                            idref != null
                        ) {
                            Language insertItem = null;
                            // This name has no default prefix, so it matches only when the package
                            // prefix attribute declares a prefix resolving to it; otherwise
                            // insertItem stays null.
                            if (hasProperty("https://mw-pf.jp/insert-item", properties))
                                insertItem = new Language(idref);
                            // The media-type default comes from the first supported item in the
                            // fallback chain, not necessarily the item named by idref. When idref
                            // is unknown or no supported item exists, layout stays 2.
                            final ManifestItem item = findSupportedItem(idref);
                            // Images default to layout 3, everything else to layout 2
                            int layout = 2;
                            if (item != null) {
                                final String mediaType = item.mediaType;
                                // Only the four image types give 3; XHTML, PDF and the other
                                // supported types keep 2.
                                if          (isImageType(mediaType)) {
                                    layout = 3;
                                }
                            }
                            // The spread default is derived from defaultRendition: a decremented
                            // result of 1 gives 2, 2 gives 5, anything else 6. It is replaced
                            // below when an item-level or package-level spread is given.
                            final int renditionIndex =
                                ArrayUtils.decrement(PackageParser.this.defaultRendition);
                            int spread = renditionIndex == 1 ? 2 : renditionIndex == 2 ? 5 : 6;
                            int pageSpread;
                            // Checks run in this order, so an itemref with both page-spread-left
                            // and page-spread-right gets 2. Left and right are unprefixed package
                            // names, while center needs the rendition prefix; with none of them
                            // pageSpread is 1.
                            if          (hasProperty("http://idpf.org/epub/vocab/package/#page-spread-left"  , properties)) {
                                pageSpread = 2;
                            } else if (hasProperty("http://idpf.org/epub/vocab/package/#page-spread-right" , properties)) {
                                pageSpread = 3;
                            } else if (hasProperty("http://www.idpf.org/vocab/rendition/#page-spread-center", properties)) {
                                pageSpread = 4;
                            } else {
                                pageSpread = 1;
                            }
                            // Orientation falls back in four steps, treating 4 as unspecified each
                            // time: the itemref's own rendition orientation property, then the
                            // package rendition orientation meta, then defaultOrientation, and
                            // finally 3.
                            int orientation = DirectionNames.parse(getMetaValue(
                                "http://www.idpf.org/vocab/rendition/#orientation", properties));
                            if (orientation == 4) {
                                orientation = renditionOrientation;
                                if (orientation == 4) {
                                    orientation = defaultOrientation;
                                    if (orientation == 4) {
                                        orientation = 3;
                                    }
                                }
                            }
                            // An item property such as "rendition:layout-pre-paginated" is reduced
                            // by getMetaValue to "pre-paginated", which gives 3; "reflowable"
                            // gives 2 and anything else leaves 1.
                            final String layoutValue =
                                getMetaValue("http://www.idpf.org/vocab/rendition/#layout", properties);
                            int layoutOverride = 1;
                            if (layoutValue != null) {
                                if          ("pre-paginated".contentEquals(layoutValue)) {
                                    layoutOverride = 3;
                                } else if ("reflowable"    .contentEquals(layoutValue)) {
                                    layoutOverride = 2;
                                }
                            }
                            // 1 means unspecified: the itemref value wins, then the package
                            // layout, and only if both are 1 does the media-type default stay. An
                            // image item (default 3) in a package whose layout meta is
                            // "reflowable", with no item property, ends with layout 2.
                            if (layoutOverride == 1)
                                layoutOverride = PackageParser.this.layout;
                            if (layoutOverride != 1)
                                layout = layoutOverride;
                            // Spread follows the same order: item property, then package spread,
                            // otherwise the value derived from defaultRendition.
                            int spreadOverride = SpreadNames.parse(
                                getMetaValue("http://www.idpf.org/vocab/rendition/#spread", properties));
                            if (spreadOverride == 1)
                                spreadOverride = PackageParser.this.spread;
                            if (spreadOverride != 1)
                                spread = spreadOverride;
                            // Scroll uses the item's access scroll property, then the package
                            // scrollability, and 2 when both are 1.
                            int scroll = androidx.appcompat.widget.a_2.a(getMetaValue(
                                "http://www.access-company.com/2012/layout#scroll", properties));
                            if (scroll == 1)
                                scroll = scrollability;
                            if (scroll == 1)
                                scroll = 2;
                            // This access orientation is resolved separately from the rendition
                            // orientation above: item property, then the package orientation
                            // field, then 2. Both values go into the PageStyle.
                            int orientationOverride = HashUtil.parse(getMetaValue(
                                "http://www.access-company.com/2012/layout#orientation", properties));
                            if (orientationOverride == 1)
                                orientationOverride = PackageParser.this.orientation;
                            if (orientationOverride == 1)
                                orientationOverride = 2;
                            final PageStyle spec = new PageStyle(defaultRendition, pageSpread,
                                orientation, layout, spread, scroll,
                                orientationOverride);
                            final ItemRef itemRef =
                                new ItemRef(id, idref, insertItem, linear, spec);
                            // itemRefs keeps spine order because each itemref is appended as it is
                            // read.
                            itemRefs.add(itemRef);
                        }
                    }
                }
            };
            chain.handlers.add(itemrefHandler);
            // Handler for spine
            final org.xml.sax.helpers.DefaultHandler spineHandler =
                new org.xml.sax.helpers.DefaultHandler() {
                @Override public final void startElement(final String uri, final String localName,
                                                         final String qName,
                                                         final org.xml.sax.Attributes attrs) {
                    // "ltr" and "rtl" map to the two directions; any other value, such as
                    // "default", sets pageProgression to null, and an absent attribute leaves the
                    // field unchanged.
                    if (localName.equals("spine")) {
                        if (attrs.getValue("toc") != null) {
                        }
                        final String pageProgressionDirection =
                            attrs.getValue("page-progression-direction");
                        if (pageProgressionDirection != null) {
                            pageProgression =
                                pageProgressionDirection.equals("ltr") ?
                                    ProgressionDirection.LEFT_TO_RIGHT :
                                pageProgressionDirection.equals("rtl") ?
                                    ProgressionDirection.RIGHT_TO_LEFT :
                                null;
                        }
                    }
                }
            };
            chain.handlers.add(spineHandler);
            // A SAXException aborts parsing and is reported to the caller as an IOException.
            parser.parse(inputStream, chain);
        } catch (final javax.xml.parsers.ParserConfigurationException e) {
            // Should never be thrown unless the parser has been configured incorrectly
            throw new Error(e);
        } catch (final org.xml.sax.SAXException e) {
            throw new java.io.IOException(e);
        } finally {
            inputStream.close();
        }
    }

    /** Resolves a prefixed name to an absolute name using the package prefix definitions. */
    public final String resolveQualifiedName(final String prefixedName) {
        final String ns = getNamespaceUri(prefixedName);
        if (ns == null)
            return null;
        final int nsEnd = prefixedName.indexOf(':');
        final String localName = nsEnd >= 0 ? prefixedName.substring(nsEnd + 1) : prefixedName;
        return ns + localName;
    }

    /** Follows the fallback chain of the manifest item with the given id and returns the first
      * item of a supported media type, or null if there is none. */
    public final ManifestItem findSupportedItem(final String id) {
        // The visited set stops fallback cycles: with a falling back to b and b back to a, neither
        // supported, the walk checks a, then b, finds a already visited and returns null.
        java.util.HashSet<String> fallbackIds = new java.util.HashSet<String>();
        fallbackIds.add(id);
        ManifestItem item = manifestItems.get(id);
        while (
            item != null
        ) {
            ManifestItem fallbackItem = null;
            if (
                item != null
            ) {
                // The next candidate is looked up before the media-type test but used only if the
                // current item is unsupported; a fallback id missing from the manifest ends the
                // chain.
                final String fallback = item.fallback;
                final boolean fallbackVisited = fallbackIds.contains(fallback);
                if (fallback != null && !fallbackVisited) {
                    fallbackItem = manifestItems.get(fallback);
                    fallbackIds.add(fallback);
                }
            }if (
                item.mediaType.equals("application/xhtml+xml") ||
                item.mediaType.equals("application/x-dtbook+xml") ||
                item.mediaType.equals("text/x-oeb1-document") ||
                item.mediaType.equals("application/pdf") ||
                    isImageType(item.mediaType)
            )
            return item;
            item = fallbackItem;
        }
        // Also reached when id is not in the manifest at all.
        return null;
    }

    /** PageSource interface implementation -------------------------------------------------- */

    @Override public final int getSpread() {
        // Returns the package spread set by the rendition spread meta handler; it holds 1 until
        // such a meta element has been read.
        return spread;
    }

    /** Dispatches every SAX event to all registered handlers. */
    public static final class HandlerChain extends org.xml.sax.helpers.DefaultHandler {
        /**
         * Events go to handlers in list order; a SAXException from one handler stops the rest for
         * that event and aborts the parse.
         */
        public java.util.ArrayList<org.xml.sax.helpers.DefaultHandler> handlers =
            new java.util.ArrayList<org.xml.sax.helpers.DefaultHandler>();
        @Override public final void startDocument() throws org.xml.sax.SAXException {
            for (final org.xml.sax.helpers.DefaultHandler handler : handlers)
                handler.startDocument();
        }
        @Override
        public final void startElement(final String uri, final String localName,
                                       final String qName, final org.xml.sax.Attributes attrs)
            throws org.xml.sax.SAXException {
            // Every handler sees every element, so each filters on localName itself.
            for (final org.xml.sax.helpers.DefaultHandler handler : handlers)
                handler.startElement(uri, localName, qName, attrs);
        }
        @Override
        public final void characters(final char[] ch, final int start, final int length)
            throws org.xml.sax.SAXException {
            for (final org.xml.sax.helpers.DefaultHandler handler : handlers)
                handler.characters(ch, start, length);
        }
        @Override public final void endElement(final String uri, final String localName,
                                               final String qName) throws org.xml.sax.SAXException {
            for (final org.xml.sax.helpers.DefaultHandler handler : handlers)
                handler.endElement(uri, localName, qName);
        }
        @Override public final void endDocument() throws org.xml.sax.SAXException {
            for (final org.xml.sax.helpers.DefaultHandler handler : handlers)
                handler.endDocument();
        }
    }

    /** Collects the trimmed text of elements with the given local name and passes it to
      * onText. */
    public static abstract class TextElementHandler
        extends org.xml.sax.helpers.DefaultHandler {

        /**
         * collecting starts true; a subclass may clear it to stop further elements from being
         * captured, as the date handler does after its first value.
         */
        public TextElementHandler(final String elementName) {
            this.elementName = elementName;
            this.collecting = true;
        }

        public abstract void onText(final String text);

        /**
         * Text is kept only while a buffer is open, between a matching start tag and the next end
         * tag of that name; text of nested child elements in that span is appended too.
         */
        @Override public final void characters(final char[] ch, final int start, final int length) {
            if (buffer != null)
                buffer.append(ch, start, length);
        }

        @Override public void startElement(final String uri, final String localName,
                                           final String qName, final org.xml.sax.Attributes attrs)
            throws org.xml.sax.SAXException {
            // The buffer == null test keeps a nested element of the same name from discarding text
            // already gathered.
            if (
                this.collecting && localName.equals(elementName) &&
                buffer == null
            ) {
                buffer = new StringBuffer();
            }
        }

        @Override public final void endElement(final String uri, final String localName,
                                               final String qName) {
            // Matching is on local name only, so an element of that name in any namespace closes
            // the buffer; clearing it afterwards lets the next matching element start fresh.
            if (localName.equals(elementName) && buffer != null) {
                // Only space, newline, carriage return and tab are stripped, and only at the ends:
                // "  Title \n" becomes "Title" while inner whitespace stays.
                String text = buffer.toString()
                    // Strip leading/trailing XML whitespace characters
                    .replaceAll("^[ \\n\\r\\t]+|[ \\n\\r\\t]+$", "");
                onText(text);
                buffer = null;
            }
        }

        public boolean collecting;
        public final String elementName;
        public StringBuffer buffer;  // = null
    }

    /** Collects the text of meta elements whose property resolves to the given absolute name. */
    public abstract class MetaPropertyHandler extends TextElementHandler {
        /**
         * Absolute name compared exactly against each meta element's resolved property attribute.
         */
        public final String propertyName;
        public MetaPropertyHandler(final String propertyName) {
            super("meta");
            this.propertyName = propertyName;
        }
        @Override
        public final void startElement(final String uri, final String localName,
                                       final String qName, final org.xml.sax.Attributes attrs)
            throws org.xml.sax.SAXException {
            // Any element with a property attribute is checked, but the base startElement opens a
            // buffer only for meta elements; an undeclared prefix skips the element.
            final String propertyName = attrs.getValue("property");
            if (propertyName == null)
                return;
            final String absName = resolveQualifiedName(propertyName);
            if (absName == null)
                return;
            if (absName.contentEquals(this.propertyName))
                super.startElement(uri, localName, qName, attrs);
        }
    }

    /** Handler for rendition:layout */
    public final class LayoutHandler
        extends MetaPropertyHandler {
        public LayoutHandler() {
            super("http://www.idpf.org/vocab/rendition/#layout");
        }
        @Override public final void onText(final String text) {
            // "pre-paginated" gives 3, "reflowable" gives 2 and any other text 1; with several
            // layout metas the last one read wins.
            layout = text != null ?
                     "pre-paginated"  .contentEquals(text) ? 3 :
                     "reflowable"     .contentEquals(text) ? 2 :
                     1                                          :
                     1;
        }
    }

    /** Handler for rendition:spread */
    public final class SpreadHandler
        extends MetaPropertyHandler {
        public SpreadHandler() {
            super("http://www.idpf.org/vocab/rendition/#spread");
        }
        @Override public final void onText(final String text) {
            // The last matching meta wins; getSpread and the itemref handler read this field.
            spread = SpreadNames.parse(text);
        }
    }

    /** Handler for the ebpaj guide-version meta; its value is not used */
    public final class GuideVersionHandler
        extends MetaPropertyHandler {
        public GuideVersionHandler() {
            super("http://www.ebpaj.jp/guide-version");
        }
        @Override public final void onText(final String text) {
        }
    }

    /** Collects the values of meta elements in the Access layout or media vocabulary into
      * metaProperties, keyed by the property name without its prefix. */
    public abstract class PropertyMetaHandler extends TextElementHandler {
        public PropertyMetaHandler() {
            super("meta");
        }
        @Override
        public final void startElement(final String uri, final String localName,
                                       final String qName, final org.xml.sax.Attributes attrs)
            throws org.xml.sax.SAXException {
            // Unlike MetaPropertyHandler, this matches by namespace, so every property in either
            // accepted namespace is collected.
            final String propertyName = attrs.getValue("property");
            if (propertyName == null)
                return;
            final int nsEnd = propertyName.indexOf(':');
            // The key drops the prefix, so "access:scroll" is stored under "scroll". property is
            // assigned even when the namespace does not match; a matching element assigns it again
            // before opening its buffer.
            property = nsEnd < 0 ? propertyName : propertyName.substring(nsEnd + 1);
            // An unprefixed property resolves into the package vocabulary and so is not collected
            // here.
            final String ns = getNamespaceUri(propertyName);
            if (ns == null)
                return;
            if (
                ns.contentEquals("http://www.access-company.com/2012/layout#") ||
                ns.contentEquals("http://www.access-company.com/2014/media#")
            )
                super.startElement(uri, localName, qName, attrs);
        }
        @Override public final void onText(final String text) {
            if (property != null) {
                // Repeated properties append to one list in document order; two "access:scroll"
                // metas give a two-element list under "scroll".
                java.util.List<String> values = metaProperties.containsKey(property) ?
                    metaProperties.get(property) : new java.util.ArrayList<String>();
                values.add(text);
                metaProperties.put(property, values);
                // Clearing property means a further onText without a new matching start tag adds
                // nothing.
                property = null;
            }
        }
        public String property = null;
    }

    /** Handler that stores Access meta properties in metaProperties */
    public final class RefinesHandler extends PropertyMetaHandler {
        public RefinesHandler() {
            super();
        }
    }

    /** Handler for rendition:orientation */
    public final class RenditionOrientationHandler
        extends MetaPropertyHandler {
        public RenditionOrientationHandler() {
            super("http://www.idpf.org/vocab/rendition/#orientation");
        }
        @Override public final void onText(final String text) {
            // Sets the package rendition orientation, the second fallback in the itemref
            // orientation cascade; the last matching meta wins.
            renditionOrientation = DirectionNames.parse(text);
        }
    }

    /** Handler for access:orientation */
    public final class OrientationHandler
        extends MetaPropertyHandler {
        public OrientationHandler() {
            super("http://www.access-company.com/2012/layout#orientation");
        }
        @Override public final void onText(final String text) {
            // Sets the package access orientation, used for each itemref that has no access
            // orientation property of its own.
            orientation = HashUtil.parse(text);
        }
    }

    /** Handler for access:scroll */
    public final class ScrollHandler
        extends MetaPropertyHandler {
        public ScrollHandler() {
            super("http://www.access-company.com/2012/layout#scroll");
        }
        @Override public final void onText(final String text) {
            // Sets scrollability, consulted by each later itemref that has no scroll property of
            // its own.
            scrollability = androidx.appcompat.widget.a_2.a(text);
        }
    }

    public final static class ManifestItem {
        /**
         * For items built by the manifest handler, id, mediaType and href are non-null, while
         * fallback may be null.
         */
        public final String id, mediaType, href, fallback;
        public ManifestItem(final String id, final String mediaType, final String href,
                            final String fallback) {
            this.id = id; this.mediaType = mediaType; this.href = href; this.fallback = fallback;
        }
    }

    /** A spine itemref with its resolved page style */
    public static final class ItemRef {
        /**
         * id may be null when the itemref has none; the parser builds an ItemRef only when idref
         * is present.
         */
        final public String id, idref;
        /**
         * Non-null only when the itemref carries the insert-item property.
         */
        final public Language insertItem;
        final public boolean linear;
        final public PageStyle spec;
        public ItemRef(final String id, final String idref, final Language insertItem,
                       final boolean linear, final PageStyle spec) {
            this.id = id; this.idref = idref; this.insertItem = insertItem; this.linear = linear;
            this.spec = spec;
        }
    }

    /**
     * Prefix to URI map, seeded in the constructor and updated from the package prefix attribute;
     * every name resolution reads it.
     */
    public final java.util.HashMap<String, String> namespaces =
        new java.util.HashMap<String, String>();
    public final java.util.HashMap<String, ManifestItem> manifestItems =
        new java.util.HashMap<String, ManifestItem>();
    public final java.util.ArrayList<ItemRef> itemRefs =
        new java.util.ArrayList<ItemRef>();
    /**
     * Keyed by property name without prefix; each list holds values in document order.
     */
    public final java.util.HashMap<String, java.util.List<String>> metaProperties =
        new java.util.HashMap<String, java.util.List<String>>();
    /**
     * Filled only at the end of the document; empty before parsing completes or when no such
     * element exists.
     */
    public String[] titles    = new String[0],
                    creators  = new String[0],
                    languages = new String[0];

    /**
     * null when no manifest item carries the nav property.
     */
    public ManifestItem navItem = null;

    /** Accepted dc:date forms (W3CDTF), tried in order. */
    public static final DateFormat[] DATE_FORMATS = {
        new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", java.util.Locale.US),
        new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mmXXX", java.util.Locale.US),
        new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US),
        new java.text.SimpleDateFormat("yyyy-MM", java.util.Locale.US),
        new java.text.SimpleDateFormat("yyyy", java.util.Locale.US)
    };

    /**
     * null when the spine attribute is absent or is neither "ltr" nor "rtl".
     */
    public ProgressionDirection pageProgression = null;

    /**
     * 4 marks it unspecified until a rendition orientation meta is read.
     */
    public int renditionOrientation = 4;

    /** Package-wide settings; 1 means unspecified (4 for defaultOrientation) */
    public int layout   = 1,
                spread   = 1,
                scrollability = 1,
                orientation = 1,
                defaultOrientation = 4,
                defaultRendition = 1;

    /**
     * True when any whitespace-separated token resolves to exactly absoluteName; null properties
     * give false. "page-spread-left" resolves into the package vocabulary and matches the left
     * page-spread name used by the itemref handler.
     */
    public final boolean hasProperty(final String absoluteName, final String properties) {
        if (properties != null) {
            for (final String property : properties.split("\\s+")) {
                final String p = resolveQualifiedName(property);
                if (p != null && p.contentEquals(absoluteName))
                    return true;
            }
        }
        return false;
    }

    public final String getNamespaceUri(final String prefixedName) {
        final int nsEnd = prefixedName.indexOf(':');
        if (nsEnd < 0) {
            return "http://idpf.org/epub/vocab/package/#";
        }
        final String prefix = prefixedName.substring(0, nsEnd);
        final String ns = namespaces.get(prefix);
        // An undeclared prefix yields null.
        return ns != null ? ns : null;
    }

    /**
     * namespace is a full property name such as the rendition orientation URI; a token whose
     * resolved name extends it by "-" returns the rest, so "rendition:orientation-landscape"
     * returns "landscape". The first matching token wins; null means none matched.
     */
    public final String getMetaValue(final String namespace, final String properties) {
        final String expectedPrefix = namespace + "-";
        if (properties == null) {
            return null;
        } else {
            // Leading whitespace leaves an empty first token, which resolves to the bare package
            // vocabulary URI and does not match the rendition or layout names passed in this file.
            for (final String property : properties.split("\\s+")) {
                final String absName = resolveQualifiedName(property);
                if (absName != null && absName.startsWith(expectedPrefix))
                    return absName.substring(expectedPrefix.length());
            }
        }
        return null;
    }

    /** Returns whether or not the given type is an image type */
    public final boolean isImageType(final String type) {
        // Exact, case-sensitive comparison: "image/jpg" or "IMAGE/PNG" are not images here. A null
        // type throws NullPointerException, though items built by the manifest handler have a
        // non-null media type.
        return
            type.equals("image/jpeg"   ) ||
            type.equals("image/png"    ) ||
            type.equals("image/gif"    ) ||
            type.equals("image/svg+xml")
        ;
    }
}
