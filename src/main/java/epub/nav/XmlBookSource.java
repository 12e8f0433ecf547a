/*
 * Serves a book's table of contents, reading order and resources from an XML package document,
 * found at a relative root path through a StreamOpener. ensureLoaded parses the package once into
 * xmlDoc, which every other method relies on. getItems follows the package's nav item to a
 * separate navigation document, parses it with NavParser and returns the entries of its first list
 * typed toc. getPageItems keeps spine references with a supported manifest item, and each
 * XmlContentItem later walks that item's fallback chain to produce XmlNavLink resources. NavEntry
 * and NavGroup are the immutable records the parsers produce.
 */
package epub.nav;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import epub.nav.PackageParser.ItemRef;
import epub.nav.PackageParser.ManifestItem;

/**
 * Book source backed by an XML package document.
 */
public final class XmlBookSource implements Manifest {

    /**
     * Flipped by the first ensureLoaded call whether or not parsing succeeds, so loading is
     * attempted once per instance.
     */
    public boolean loaded = false;

    /**
     * Relative URI of the package document and the base for resolving manifest and nav hrefs.
     */
    public final URI rootUri;

    public StreamOpener loader;
    public PackageParser xmlDoc;

    @NonNull
    @Override
    public NavLink2[] getItems() {

        URI navUri = null;
        // Without a parsed package or a nav item, navUri stays null and the method returns an
        // empty array.
        if (ensureLoaded()) {
            final PackageParser.ManifestItem navItem = xmlDoc.navItem;
            if (navItem != null) {
                try {
                    navUri = rootUri.resolve(new URI(navItem.href));
                } catch (URISyntaxException e) {
                    // Fine, null
                }
            }
        }

        List<NavList> navList = null;
        InputStream navStream = null;
        try {
            // A null, absolute or otherwise non-relative navUri gives no href and no stream, so
            // navUri is non-null whenever UriLoadable is built, as its constructor requires.
            final String navHref = isRelativePath(navUri) ? navUri.getPath() : null;
            if (navHref != null)
                navStream = loader.openStream( navHref);

            if (navStream != null) {
                final NavParser parser = new NavParser();
                navList = parser.parse(new UriLoadable(navUri),
                        new InputSource( navStream));
            }

        } catch (IOException e) {
            // Fine, ignore
        } catch (SAXException e) {
            // Fine, ignore
        } finally {
            if (navStream != null) { try { navStream.close(); } catch (IOException e) {} }
        }


        // I/O and SAX failures, or a missing stream, leave navList null and yield an empty list.
        if (navList == null)
            navList = new ArrayList<>();

        NavList[] navLists = new NavList[navList.size()];
        navList.toArray(navLists);

        NavGroup toc = null;
        // Takes the first list with a type exactly equal to "toc" and ignores the rest.
        for (NavList list : navLists) {
            final NavGroup scan = (NavGroup) list;
            final String[] types = new String[scan.types.size()];
            scan.types.toArray(types);
            for (String type : types) {
                if (type.contentEquals("toc")) {
                    toc = scan;
                    break;
                }
            }
            if (toc != null) break;
        }

        if (toc != null) {
            Indexed[] tocResult = new Indexed[toc.entries.size()];
            toc.entries.toArray(tocResult);
            return tocResult;
        }

        return new Indexed[0];
    }

    @Override
    public PageItem[] getPageItems() {
        if (!ensureLoaded()) return new PageItem[0];

        ArrayList<ItemRef> supportedItems
                =new ArrayList<>();

        // First pass keeps spine references whose idref maps to a supported manifest item, so the
        // array is sized exactly; unsupported ones are dropped from the reading order.
        for (ItemRef itemRef : (ArrayList<ItemRef>) xmlDoc.itemRefs) {
            final ManifestItem item = xmlDoc.findSupportedItem(((ItemRef) itemRef).idref);
            if (item != null) supportedItems.add((ItemRef) itemRef);
        }

        final PageItem[] contentItems = new PageItem[ supportedItems.size()];
        int index = 0;
        for (ItemRef supportedItem : supportedItems) {
            final ManifestItem item =
                    xmlDoc.findSupportedItem(((ItemRef) supportedItem).idref);
            final String id = ((ItemRef) supportedItem).id;
            final String mediaType = ((ItemRef) supportedItem).idref;
            URI location = null;
            try {
                location = rootUri.resolve(new URI(item.href));
            } catch (URISyntaxException e) {
                // Do nothing
            }
            final String locationPath = isRelativePath(location) ? location.getPath() : null;
            final String supportedMediaType = item.mediaType;
            // The reference's idref is passed as the href argument and later used by getResource
            // as the manifest key; linear becomes isSpread's value and insertItem the locale.
            contentItems[index] =
                   new XmlContentItem(id, ((ItemRef) supportedItem).spec, mediaType, ((ItemRef) supportedItem).linear, ((ItemRef) supportedItem).insertItem);
            index++;
        }

        return contentItems;
    }

    /**
     *
     * @param uri A URI that should, if a path, be a relative path
     * @return Whether the URI represents a relative path
     */
    public static boolean isRelativePath(URI uri) {
        // Accepts only a non-null URI with no scheme, no authority, a path that does not start
        // with "/", and no query or fragment; "xhtml/c1.xhtml" passes, "/c1.xhtml" and
        // "c1.xhtml?x" do not.
        boolean notAuthority = uri != null && !uri.isAbsolute() && uri.getRawAuthority() == null;
        boolean oldEpub = notAuthority && (uri.getRawPath() != null && !uri.getRawPath().startsWith("/"));
        boolean noSpecial = oldEpub && (uri.getRawQuery() == null && uri.getRawFragment() == null);
        return notAuthority && (oldEpub && noSpecial);
    }

    /**
     * Creates a new book source with the given resource loader and selected root file
     * @param loader The resource opener to use
     *
     * @param rootFilePath The root file path, relative to loader
     * @throws IOException If the rootFilePath is not a valid relative path
     */
    public XmlBookSource( StreamOpener loader,
            String rootFilePath) throws IOException {
        // A root path that fails to parse or is not relative becomes FileNotFoundException
        // carrying the URISyntaxException as its cause, leaving no instance.
        this.loader = loader;
        try {
            final URI uri = new URI(rootFilePath);
            if (!isRelativePath(uri))
                throw new URISyntaxException(rootFilePath, "Root file path must be a relative path");
            rootUri = uri;

        } catch (URISyntaxException e) {
            final FileNotFoundException exception = new FileNotFoundException();
            exception.initCause(e);
            throw exception;
        }

    }

    /**
     * Null or empty input gives the shared immutable empty list; anything else is copied first, so
     * later changes to the source list never show through.
     */
    public static <T> List<T> unmodifiableCopy(List<T> list) {
        if (list == null || list.isEmpty())
            return Collections.emptyList();
        return Collections.unmodifiableList(new ArrayList<>(list));
    }

    @Override
    public PageSource getMetadata() {
        if (!ensureLoaded()) return null;
        return xmlDoc;
    }

    /**
     * Returns whatever the package's meta properties hold under "mediaplayer", or a fresh empty
     * list when the package could not be loaded.
     */
    public List getMediaPlayerEntries() {
        if (!ensureLoaded()) return new ArrayList();
        return (List) xmlDoc.metaProperties.get("mediaplayer");
    }

    @Nullable
    @Override
    public ProgressionDirection getDirection() {
        if (!ensureLoaded()) return null;
        return xmlDoc.pageProgression;
    }

    /**
     * Ensures the document is loaded
     * @return Whether the document is currently parsed and ready to use
     */
    public boolean ensureLoaded() {
        // Only the first call opens and parses the stream; later calls report the cached result,
        // so an IOException or null stream is final.
        if (loaded) return xmlDoc != null;
        loaded = true;

        try {
            final InputStream reader = loader.openStream( rootUri.getPath());
            if (reader != null)
                xmlDoc = new PackageParser(reader);
        } catch (IOException e) {
            // It's fine to leave xmlDoc null
        }

        return xmlDoc != null;
    }

    /**
     * Immutable navigation entry whose level is its nesting depth, reported by getIndex.
     */
    public static final class NavEntry implements Indexed {

        public final String title;
        public final Uri uri;
        public final int level;
        public final List<String> types;

        public NavEntry( String title, URI location, int level, List<String> types) {
            // Rejects a null title with NullPointerException and a negative level with
            // IllegalArgumentException.
            title.getClass();
            if (level < 0) throw new IllegalArgumentException();

            this.title = title;
            // The java.net URI is converted to an Android Uri through its ASCII form, so non-ASCII
            // characters arrive percent-encoded.
            this.uri = location == null ? null : Uri.parse( location.toASCIIString());
            this.level = level;
            this.types = unmodifiableCopy(types);
        }

        @Override
        public int getIndex() {
            return level;
        }

        @Override
        public Uri href() {
            return uri;
        }

        @Override
        public String title() {
            return title;
        }
    }

    /**
     * An immutable navigation list; both lists are snapshots, so clearing the builder that
     * supplied them afterwards changes nothing.
     */
    public static final class NavGroup implements NavList {

        public final List<? extends Indexed> entries;
        public final List<String> types;

        public NavGroup(ArrayList<? extends Indexed> entries, List<String> types) {
            this.entries = unmodifiableCopy(entries);
            this.types = unmodifiableCopy(types);
        }
    }

    public static final class UriLoadable implements ParseContext
    {
        public final URI uri;

        public UriLoadable( URI uri) {
            super();
            if (uri == null) throw new NullPointerException();
            this.uri = uri;
        }
    }

    /**
     * Spine entry whose href holds a manifest key; it resolves through the enclosing source's
     * xmlDoc only when getResource is called.
     */
    public final class XmlContentItem implements PageItem {
        public final String id;
        public final PageStyle mediaType;
        public final String href;
        public final boolean hidden;
        public final Language properties;

        public XmlContentItem(String id, PageStyle mediaType, String href, boolean hidden, Language properties) {
            this.id = id;
            this.mediaType = mediaType;
            this.href = href;
            this.hidden = hidden;
            this.properties = properties;
        }

        @Override
        public NavLink getResource() {
            final String reference = href;
            final NavLink[] links;
            if (!ensureLoaded()) {
                links = new NavLink[0];
            } else {
                // ids starts with the first key, and each fallback id is added when followed, so a
                // chain such as A to B to A yields links for A and B and then stops.
                final HashSet<String> ids = new HashSet<>();
                ids.add(reference);

                ManifestItem item = (ManifestItem) xmlDoc.manifestItems.get(reference);

                // Follow the fallback chain, visiting each item only once
                final ArrayList<XmlNavLink> found = new ArrayList<>();
                while (item != null) {
                    ManifestItem fallback = null;
                    if (item != null) {
                        final String fallbackId = item.fallback;
                        if (fallbackId != null && ids.contains(fallbackId)) fallback = null;
                        if (fallbackId != null && !ids.contains(fallbackId)) {
                            fallback = (ManifestItem) xmlDoc.manifestItems.get(fallbackId);
                            ids.add(fallbackId);
                        }
                    }

                    final String itemId = item.id;
                    URI resolve = null;
                    try {
                        resolve = rootUri.resolve(new URI(item.href));
                    } catch (URISyntaxException e) {
                        // Fall through, leave null
                    }

                    // The resolved path is kept only when it is relative to the package; otherwise
                    // the link's path is null.
                    found.add(new XmlNavLink(itemId, isRelativePath(resolve) ? resolve.getPath() : null));
                    item = fallback;
                }

                links = new NavLink[found.size()];
                found.toArray(links);
            }
            // Returns the link whose id matches this item's id, else the first in the chain; an
            // empty chain, as when loading failed, makes links[0] throw
            // ArrayIndexOutOfBoundsException.
            for (NavLink link : links) {
                if (link.getId().equals(id)) return link;
            }
            // If not found, return first item
            return links[0];

        }

        @Override
        public PageStyle getStyle() {
            return mediaType;
        }

        @Override
        public Language getLocale() {
            return properties;
        }

        @Override
        public boolean isSpread() {
            return hidden;
        }
    }


    /**
     * A resource link with no extra data.
     */
    public static final class XmlNavLink implements NavLink {

        public final String id;
        public final String path;

        public XmlNavLink(String id, String path) {
            this.id = id;
            this.path = path;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public Object getExtra() {
            return null;
        }
    }
}
