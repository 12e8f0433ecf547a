/*
 * Static helpers for link targets: they parse a numeric index or a packed page and character
 * position out of link strings, and they normalise URIs.
 */
package app.bookreader;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URI;
import java.net.URISyntaxException;

import jp.welvimex.android.mars.core.MarsView;

public final class PageLinkUtils {

    /**
     * Parses the text after the first twelve characters; a tail that is not a number gives 1,
     * while a string shorter than twelve characters throws because only NumberFormatException is
     * caught.
     */
    public static int parseIndex(@NonNull String linkTarget) {
        try {
            return Integer.parseInt(linkTarget.substring(12));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    @Nullable
    public static MarsView.Position parseCharIndex(@NonNull String linkTarget) {
        if (!isCharIndex(linkTarget)) return null;
        // Strips the prefix and the closing parenthesis, e.g. char-index(8589934597) leaves
        // 8589934597.
        String value = linkTarget.substring("char-index(".length(), linkTarget.length() - ")".length());
        try {
            // High 32 bits and low 32 bits are packed into one long.
            long raw = Long.parseLong(value);
            // Upper 32 bits give the page and lower 32 bits the character: 8589934597 is 2 ×
            // 4294967296 + 5, so page 2, character 5.
            int pageIndex = (int) (raw >> 32);
            int charIndex = (int) (raw & 0xFFFFFFFF);
            // A negative half, e.g. from a negative number or a low word with its top bit set,
            // gives null.
            if (pageIndex < 0 || charIndex < 0) return null;
            return new MarsView.Position(pageIndex, charIndex);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean isCharIndex(@NonNull String linkTarget) {
        return linkTarget.startsWith("char-index(") && linkTarget.endsWith(")");
    }

    @Nullable
    public static Uri normalizeUri(@Nullable Uri uri) {
        if (uri == null) return null;
        try {
            // java.net.URI.normalize removes . and .. path segments, and toASCIIString escapes
            // non-ASCII characters; text that URI cannot parse gives null.
            URI normalized = new URI(uri.toString()).normalize();
            return Uri.parse(normalized.toASCIIString());
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
