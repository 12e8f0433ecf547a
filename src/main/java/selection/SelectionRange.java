/*
 * Bundles both ends and the writing direction in final fields, holding the ends by reference
 * rather than copying them.
 */
package selection;

/**
 * The two ends of a text selection; vertical is set for vertical writing.
 */
public final class SelectionRange {
    public final SelectionRect start;
    public final SelectionRect end;
    public final boolean vertical;

    public SelectionRange(SelectionRect start, SelectionRect end, boolean vertical) {
        this.start = start;
        this.end = end;
        this.vertical = vertical;
    }
}
