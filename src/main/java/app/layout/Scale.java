/*
 * Immutable holder for one int value set at construction.
 */
package app.layout;

public final class Scale {

    public final int value;

    public Scale(int value) {
        this.value = value;
    }
}
