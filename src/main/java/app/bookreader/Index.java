/*
 * Immutable holder for a single int index value.
 */
package app.bookreader;

public final class Index {
    public final int index;
    public Index(int index){
        this.index = index;
    }
}
