/*
 * Shifts kind numbers down by one.
 */
package util;

/**
 * Turns the one-based kind numbers that the viewer code passes around (1 = first constant) into
 * zero-based ordinals for its switch statements.
 */
public final class Enums {

    private Enums() {
    }

    public static int ordinal(int kind) {
        // Kind 1 gives 0 and kind 0 gives -1; nothing is checked.
        return kind - 1;
    }
}
