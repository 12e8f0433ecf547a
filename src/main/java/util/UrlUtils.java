/*
 * Joins the directory of the base path with an href, then collapses '.' and '..' segments, keeping
 * any trailing '/' the href's path implies.
 */
package util;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 * Resolves hrefs of a book's documents against the path of the document they appear in. Paths
 * are those of the book's container (no leading slash); the result is decoded so that it can be
 * opened as a container entry, with any "?query" or "#fragment" kept as written.
 */
public final class UrlUtils {

    private UrlUtils() {
    }

    /**
     * For example, ("OEBPS/content.opf", "text/p%201.xhtml") gives "OEBPS/text/p 1.xhtml" and
     * ("OEBPS/text/a.xhtml", "../img/b.jpg#x") gives "OEBPS/img/b.jpg#x". An href starting with
     * "/" is taken from the container root.
     */
    @NonNull
    public static String resolve(@NonNull String base, @NonNull String href) {
        // Splits at the first '#' or '?', whichever comes first; with neither, the whole href is
        // the path.
        int end = href.length();
        for (int i = 0; i < href.length(); i++) {
            char c = href.charAt(i);
            if (c == '#' || c == '?') {
                end = i;
                break;
            }
        }
        // Only the path part is decoded, after the split, so an encoded %23 becomes a literal '#'
        // in the name instead of starting a fragment.
        String path = Uri.decode(href.substring(0, end));
        String rest = href.substring(end);
        if (path.startsWith("/")) {
            path = path.substring(1);
        } else {
            // Keeps base up to and including its last '/'; a base with no '/' gives an empty
            // prefix, so the href resolves from the root.
            path = base.substring(0, base.lastIndexOf('/') + 1) + path;
        }
        ArrayList<String> segments = new ArrayList<>();
        // The limit -1 keeps trailing empty strings, so a trailing '/' arrives as an empty last
        // segment and is kept.
        String[] parts = path.split("/", -1);
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            boolean last = i == parts.length - 1;
            // A '..' at the root is dropped; as the last segment it leaves an empty one, so
            // "a/b/.." gives "a/".
            if (part.equals("..")) {
                if (!segments.isEmpty()) {
                    segments.remove(segments.size() - 1);
                }
                if (last) {
                    segments.add("");
                }
            } else if (part.equals(".") || (part.isEmpty() && !last)) {
                if (last) {
                    segments.add("");
                }
            } else {
                segments.add(part);
            }
        }
        return String.join("/", segments) + rest;
    }

    /**
     * The href without its "#fragment" (a link into a document names the document); null stays
     * null.
     */
    @Nullable
    public static String cleanHref(@Nullable String href) {
        if (href == null) {
            return null;
        }
        // Only '#' is cut, and a "?query" stays, e.g. "a.xhtml?x#y" gives "a.xhtml?x".
        int hash = href.indexOf('#');
        return hash < 0 ? href : href.substring(0, hash);
    }
}
