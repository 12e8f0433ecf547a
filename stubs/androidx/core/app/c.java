// Stand-in for a compiler-outlined helper (R8 outlining) that callers name as androidx.core.app.c.
package androidx.core.app;

public final class c {
    private c() {
    }

    /** A new builder holding {@code a}, then {@code i}, then {@code b}. */
    public static StringBuilder d(String a, int i, String b) {
        return new StringBuilder(a).append(i).append(b);
    }
}
