/*
 * Places one page source on a side within spread number index, with a span and flags.
 */
package pagerender;

import androidx.annotation.NonNull;

public class PagePlacement {
    public final PageSource source;
    public final int side;
    public final int index;
    public final int span;
    public final int flags;

    public PagePlacement(@NonNull PageSource source, @NonNull int side, int index) {
        this(source, side, index, 1, 1);
    }

    public PagePlacement(@NonNull PageSource source, @NonNull int side, int index, @NonNull int span, @NonNull int flags) {
        // A span other than 1 is kept only for side 1; e.g. side 2 with span 2 is stored as span
        // 1.
        if (side != 1 && span != 1) {
            span = 1;
        }
        this.source = source;
        this.side = side;
        this.index = index;
        this.span = span;
        this.flags = flags;
    }
}
