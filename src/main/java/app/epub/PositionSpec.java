/*
 * Parses a comma-separated position whose first field is an integer index.
 */
package app.epub;

import androidx.annotation.NonNull;

public final class PositionSpec {
    public final int index;

    public PositionSpec(@NonNull String url) {
        // Needs at least three fields, and the limit keeps any later commas inside the third.
        String[] params = url.split(",", 3);
        index = Integer.parseInt(params[0]);
        String filter = params[2];
        String type = params[1];
    }
}
