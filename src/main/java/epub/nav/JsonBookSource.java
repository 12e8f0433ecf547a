/*
 * Serves a book's table of contents, reading order and resources from a JSON package document,
 * found at a relative root path through a StreamOpener. The constructor validates that path, and
 * ensureLoaded parses the document once into jsonDoc. getPageItems, getMetadata, getDirection and
 * each JsonContentItem all share that parsed document. getItems instead rereads the stream, hands
 * its configuration's nav-lists array to JsonNavParser and returns the entries of the first list
 * typed toc. Content items resolve lazily: getResource walks a manifest fallback chain and turns
 * each entry into a JsonNavLink.
 */
package epub.nav;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import epub.nav.PageLayoutParser.ManifestItem;
import epub.nav.PageLayoutParser.SpineItem;
import epub.nav.XmlBookSource.NavGroup;

/**
 * Book source backed by a JSON package document.
 */

public final class JsonBookSource implements Manifest {

    /**
     * Set by the first ensureLoaded call whether or not parsing worked, so a failed load is never
     * retried.
     */
    public boolean loaded = false;
    
    /**
     * Relative URI of the package document; the base that manifest hrefs are resolved against.
     */
    public final URI rootUri;

    public StreamOpener loader;
    public PageLayoutParser jsonDoc;

    @NonNull
    @Override
    public NavLink2[] getItems() {

        InputStream navStream = null;
        List<NavList> navList = null;
        try {
            // Reads the package document on its own rather than through ensureLoaded, so this does
            // not depend on jsonDoc.
            navStream = loader.openStream( rootUri.getPath());
            byte[] data = StreamUtils.readAll(navStream);
            
            String str = new String(data, "UTF-8");
            JSONObject jo = new JSONObject(str);
            
            JSONObject json = jo.getJSONObject("configuration");
            JSONArray jArray = json.getJSONArray("nav-lists");
            JsonNavParser jnp = new JsonNavParser();

            navList = jnp.parseNavLists(jArray);


        } catch (IOException e) {
            // Fine, ignore
        } catch (JSONException e) {
            // Fine, ignore
        } finally {
            if (navStream != null) { try { navStream.close(); } catch (IOException e) {} }
        }


        // Any read or JSON failure above leaves navList null, which falls through to an empty
        // result.
        if (navList == null)
            navList = new ArrayList<>();

        NavList[] navLists = new NavList[navList.size()];
        navList.toArray(navLists);

        NavGroup toc = null;
        // Picks the first list whose types include exactly "toc"; the casts hold because
        // JsonNavParser builds every list with NavListBuilder.build, which returns a NavGroup.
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

        // No list typed toc, including when parsing failed, gives an empty array rather than null.
        return new Indexed[0];
    }

    @Override
    public PageItem[] getPageItems() {
        if (!ensureLoaded()) return new PageItem[0];

        ArrayList<SpineItem> supportedItems
                = new ArrayList<>();

        // First pass keeps only spine items whose manifest entry resolveSupportedItem accepts, so
        // the result array can be sized exactly.
        for (SpineItem itemRef : (ArrayList<SpineItem>) jsonDoc.spineItems) {
            final ManifestItem item = jsonDoc.resolveSupportedItem(((SpineItem) itemRef));
            if (item != null) supportedItems.add((SpineItem) itemRef);
        }

        final PageItem[] contentItems = new PageItem[ supportedItems.size()];
        int index = 0;
        for (SpineItem supportedItem : supportedItems) {
            final ManifestItem item =
                    jsonDoc.resolveSupportedItem(((SpineItem) supportedItem));
            final String id = ((SpineItem) supportedItem).spineId;
            final String mediaType = ((SpineItem) supportedItem).manifestId;
            URI location = null;
            try {
                // A malformed href leaves location null, which isRelativePath rejects.
                location = rootUri.resolve(new URI(item.href));
            } catch (URISyntaxException e) {
                // Do nothing
            }
            final String locationPath = isRelativePath(location) ? location.getPath() : null;
            final String supportedMediaType = item.mediaType;
            // The spine item's manifestId goes in as the content item's href, which getResource
            // uses as the manifest key, and linear becomes the value isSpread reports.
            contentItems[index] =
                   new JsonBookSource.JsonContentItem(id, ((SpineItem) supportedItem).renditionSpec, mediaType, ((SpineItem) supportedItem).linear);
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
        boolean notAuthority = uri != null && !uri.isAbsolute() && uri.getRawAuthority() == null;
        boolean oldEpub = notAuthority && (uri.getRawPath() != null && !uri.getRawPath().startsWith("/"));
        boolean noSpecial = oldEpub && (uri.getRawQuery() == null && uri.getRawFragment() == null);
        return notAuthority && (oldEpub && noSpecial);
    }

    /**
     * Wraps any URI syntax error, including a root path that is not relative, in
     * FileNotFoundException with the original as cause; rootUri is assigned only on success.
     */
    public JsonBookSource( StreamOpener loader,
            String rootFilePath) throws IOException {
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

    @Override
    public PageSource getMetadata() {
        // Returns the parsed document itself as the metadata source, or null when loading failed.
        if (!ensureLoaded()) return null;
        return jsonDoc;
    }

    @Nullable
    @Override
    public ProgressionDirection getDirection() {
        if (!ensureLoaded()) return null;
        return jsonDoc.progressionDirection;
    }

    /**
     * Ensures the document is loaded
     * @return Whether the document is currently parsed and ready to use
     */
    public boolean ensureLoaded() {
        // After the first call this only reports the cached outcome; an IOException or a null
        // stream leaves jsonDoc null for good.
        if (loaded) return jsonDoc != null;
        loaded = true;

        try {
            final InputStream reader = loader.openStream( rootUri.getPath());
            if (reader != null)
                jsonDoc = new PageLayoutParser(reader);
        } catch (IOException e) {
            // It's fine to leave jsonDoc null
        }

        return jsonDoc != null;
    }

    /**
     * A spine entry whose href field holds a manifest key; it reads jsonDoc through the enclosing
     * source, so resolution happens on demand.
     */
    public final class JsonContentItem implements PageItem {
        public final String id;
        public final PageStyle mediaType;
        public final String href;
        public final boolean hidden;
        

        public JsonContentItem(String id, PageStyle mediaType, String href, boolean hidden) {
            this.id = id;
            this.mediaType = mediaType;
            this.href = href;
            this.hidden = hidden;
            
        }

        @Override
        public NavLink getResource() {
            final String reference = href;
            final NavLink[] links;
            if (!ensureLoaded()) {
                links = new NavLink[0];
            } else {
                // ids records every manifest key already visited, starting with the first, so a
                // fallback cycle ends the walk: for A falling back to B and B back to A, links for
                // A and B are collected and the walk stops.
                final HashSet<String> ids = new HashSet<>();
                ids.add(reference);

                ManifestItem item = (ManifestItem) jsonDoc.manifestItems.get(reference);

                // Follow the fallback chain, visiting each item only once
                final ArrayList<JsonNavLink> found = new ArrayList<>();
                while (item != null) {
                    ManifestItem fallback = null;
                    if (item != null) {
                        final String fallbackId = item.fallbackType;
                        if (fallbackId != null && ids.contains(fallbackId)) fallback = null;
                        if (fallbackId != null && !ids.contains(fallbackId)) {
                            fallback = (ManifestItem) jsonDoc.manifestItems.get(fallbackId);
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

                    // Each link gets the item's path resolved against rootUri, or null when that
                    // is not a relative path, plus the item's file info as its extra.
                    found.add(new JsonNavLink(itemId, isRelativePath(resolve) ? resolve.getPath() : null, item.fileInfo));
                    item = fallback;
                }

                links = new NavLink[found.size()];
                found.toArray(links);
            }
            // Prefers the link whose id equals this item's id, else the chain's first entry; when
            // nothing was collected, links[0] throws ArrayIndexOutOfBoundsException.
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
            return null;
        }

        @Override
        public boolean isSpread() {
            return hidden;
        }
    }

    /**
     * Holds one resolved manifest entry; getExtra exposes the entry's file info.
     */
    public static final class JsonNavLink implements NavLink {

        public final String id;
        public final String path;
        public final PageLayoutParser.FileLinkInfo properties;
        public JsonNavLink(String id, String path, PageLayoutParser.FileLinkInfo properties) {
            this.id = id;
            this.path = path;
            this.properties = properties;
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
            return properties;
        }
    }
}
