// Stand-in for Chromium content's ContentMain (renamed jp.welvimex.chromium.content.app, part of the
// Chromium-based renderer, not served): there is no native content layer to start here.
package jp.welvimex.chromium.content.app;

public final class ContentMain {
    private ContentMain() {}

    /** Starts the content layer (browser process when true); 0 means success. */
    public static int start(boolean startServiceManagerOnly) {
        return 0;
    }
}
