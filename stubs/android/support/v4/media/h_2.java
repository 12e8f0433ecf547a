// Stand-in for a compiler-outlined helper (R8 outlining) that callers name as android.support.v4.media.h_2.
package android.support.v4.media;

public final class h_2 {
    private h_2() {
    }

    /** A new builder that starts with {@code s}. */
    public static StringBuilder d(String s) {
        return new StringBuilder(s);
    }
}
