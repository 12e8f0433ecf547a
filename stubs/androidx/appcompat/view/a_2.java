// Stand-in for a compiler-outlined helper (R8 outlining) that callers name as androidx.appcompat.view.a_2.
package androidx.appcompat.view;

public final class a_2 {
    private a_2() {
    }

    /** {@code a} followed by {@code b}. */
    public static String d(String a, String b) {
        return a + b;
    }
}
