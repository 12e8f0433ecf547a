// Stand-in for Chromium base's org.chromium.base.Log (renamed jp.welvimex.chromium.base, part of the
// Chromium-based renderer, not served): the called members, handing on to android.util.Log.
package jp.welvimex.chromium.base;

public final class Log {
    private Log() {}

    /** Debug line; the message is a String.format template when arguments are given. */
    public static void d(String tag, String messageTemplate, Object... args) {
        android.util.Log.d(tag, args.length == 0 ? messageTemplate : String.format(messageTemplate, args));
    }
}
