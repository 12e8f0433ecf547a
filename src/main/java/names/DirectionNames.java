/*
 * Turns a scroller direction code into its upper-case name for log and error text.
 */
package names;

/**
 * Names of the page-turn directions of the reflowable viewer's scroller, for messages: 1 and 2 are
 * the vertical directions, 3 a turn with the finger moving right (fling velocity x > 0), 4 left.
 */
public final class DirectionNames {
    private DirectionNames() {
    }

    /**
     * Codes outside 1 to 4, including 0, give the four-letter text "null" rather than a null
     * reference.
     */
    public static String nameOf(int direction) {
        switch (direction) {
            case 1:
                return "UP";
            case 2:
                return "DOWN";
            case 3:
                return "RIGHT";
            case 4:
                return "LEFT";
            default:
                return "null";
        }
    }
}
