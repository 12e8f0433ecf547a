/*
 * Pairs a type code with an optional range.
 */
package selection;

/**
 * A selection change: type 1 ends the selection (NONE, no range), type 2 carries a range.
 */
public final class SelectionEvent {
    /**
     * One shared instance stands for every end of selection; constructor arguments are stored
     * without checks.
     */
    public static final SelectionEvent NONE = new SelectionEvent(1, null);

    public final int type;
    public final SelectionRange range;

    public SelectionEvent(int type, SelectionRange range) {
        this.type = type;
        this.range = range;
    }
}
