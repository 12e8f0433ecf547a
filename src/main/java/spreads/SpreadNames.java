/*
 * Maps spread attribute text to its numeric code.
 */
package spreads;

/**
 * Codes of the rendition:spread values (EPUB 3 fixed layout), as PackageParser and
 * PageLayoutParser use them: 1 unspecified, 2 "none", 3 "landscape", 4 "portrait", 5 "both",
 * 6 "auto".
 */
public final class SpreadNames {
    private SpreadNames() {
    }

    /**
     * Null and any unrecognised text both give 1, the unspecified code; matching is exact and
     * case-sensitive, so "Both" or " both" also gives 1.
     */
    public static int parse(String text) {
        if (text == null)
            return 1;
        switch (text) {
            case "none":
                return 2;
            case "landscape":
                return 3;
            case "portrait":
                return 4;
            case "both":
                return 5;
            case "auto":
                return 6;
            default:
                return 1;
        }
    }
}
