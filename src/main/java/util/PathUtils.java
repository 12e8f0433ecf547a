/*
 * Normalises slash-separated paths with a stack of segments.
 */
package util;

import androidx.annotation.NonNull;

import java.util.ArrayDeque;
import java.util.Deque;

/** Book-internal paths, as page locations are stored. */
public final class PathUtils {
    private PathUtils() {
    }

    /** Drops "." segments, empty segments and each ".." with the segment before it. */
    @NonNull
    public static String normalize(@NonNull String path) {
        // A leading or trailing '/' is dropped and a '..' at the top is ignored: "a/./b//../c"
        // gives "a/c", "../x" gives "x", and an empty path gives "".
        Deque<String> parts = new ArrayDeque<>();
        for (String part : path.split("/")) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                if (!parts.isEmpty()) {
                    parts.removeLast();
                }
            } else {
                parts.addLast(part);
            }
        }
        return String.join("/", parts);
    }
}
