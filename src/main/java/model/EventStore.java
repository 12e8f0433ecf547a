/*
 * Maps a one-based progression code to its name string and rejects unknown codes. The class is
 * static-only, with a private constructor.
 */
package model;

/**
 * Names of the spine's page-progression-direction values by their one-based codes: 1 "rtl",
 * 2 "ltr", 3 "default" (app.epub.EpubBook counts 1 and 3 as reversed).
 */
public final class EventStore {

    private EventStore() {
    }

    public static String nameOf(int progression) {
        switch (progression) {
            case 1:
                return "rtl";
            case 2:
                return "ltr";
            case 3:
                return "default";
            default:
                // Codes outside 1..3, 0 included, throw `IllegalArgumentException`; for example,
                // `nameOf(4)` fails with "progression 4".
                throw new IllegalArgumentException("progression " + progression);
        }
    }
}
