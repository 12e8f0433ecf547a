/*
 * Maps orientation attribute text to its numeric code.
 */
package orientations;

/**
 * Codes of the rendition:orientation values (EPUB 3 fixed layout), as PackageParser and
 * PageLayoutParser use them: 1 "landscape", 2 "portrait", 3 "auto", 4 unspecified.
 */
public final class DirectionNames {
    private DirectionNames() {
    }

    /**
     * Null and any unrecognised text both give 4; matching is exact and case-sensitive, so
     * "Portrait" or " portrait" also gives 4.
     */
    public static int parse(String text) {
        if (text == null)
            return 4;
        switch (text) {
            case "landscape":
                return 1;
            case "portrait":
                return 2;
            case "auto":
                return 3;
            default:
                return 4;
        }
    }
}
