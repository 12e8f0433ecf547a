// Stand-in for compiler-outlined enum helpers (R8 enum unboxing) that callers name as
// androidx.appcompat.widget.a_2: enums are passed as ints, 0 for null and ordinal + 1 for a constant.
package androidx.appcompat.widget;

public final class a_2 {
    private a_2() {
    }

    /**
     * The text of a page display mode for messages (PageDisplayController): "null" for 0; the names of
     * the constants 1–4 are not known from the code, so their number stands for them.
     */
    public static String d(int mode) {
        return mode == 0 ? "null" : String.valueOf(mode);
    }

    /**
     * The access:scroll value of {@code text} (PackageParser): 1 unspecified (null or unknown),
     * 2 "none", 3 "horizontal", 4 "vertical", 5 "both" (the order EpubBook uses for scroll).
     */
    public static int a(String text) {
        if (text == null)
            return 1;
        switch (text) {
            case "none":
                return 2;
            case "horizontal":
                return 3;
            case "vertical":
                return 4;
            case "both":
                return 5;
            default:
                return 1;
        }
    }
}
