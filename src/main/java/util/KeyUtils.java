/*
 * Extracts the key part of page request ids.
 */
package util;

import androidx.annotation.NonNull;

/** Page request ids of the image viewer have the form "<index>_<key>" (SheetLayout.loadPageInto). */
public final class KeyUtils {
    private KeyUtils() {
    }

    /** The key part of an id: everything after the first '_'; an id without '_' is its own key. */
    @NonNull
    public static String keyOf(@NonNull String id) {
        // Without a '_', indexOf gives -1, so the substring starts at 0; e.g. "12_ab_c" gives
        // "ab_c".
        return id.substring(id.indexOf('_') + 1);
    }
}
