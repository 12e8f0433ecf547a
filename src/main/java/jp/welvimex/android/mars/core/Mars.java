/*
 * Sets up the native engine once per process by starting its context, loading its library and
 * calling native init. A static flag makes repeated calls do nothing. A startup hook registers
 * font files from the app's fonts directory with the native side.
 */
package jp.welvimex.android.mars.core;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.Objects;

import jp.welvimex.chromium.base.ContextUtils;
import jp.welvimex.chromium.base.PathUtils;
import jp.welvimex.chromium.base.library_loader.LibraryLoader;
import jp.welvimex.chromium.base.library_loader.ProcessInitException;
import jp.welvimex.chromium.content.app.ContentMain;
import logging.Log;

public class Mars {
    public static boolean initialized = false;

    /**
     * マルスの初期化を行う
     *
     * @param context Application Context
     */
    public static void initialize(@NonNull Context context) {
        // Null is rejected before the flag check, so even a repeated call with null throws.
        Objects.requireNonNull(context);

        if (initialized) {
            return;
        }

        ContextUtils.initApplicationContext(context);
        ContextUtils.getProcessName();
        PathUtils.setPrivateDataDirectorySuffix("mars");
        try {
            // If library loading fails, the error is logged and rethrown, and initialized stays
            // false, so a later call tries again.
            LibraryLoader.getInstance().ensureInitialized(1);
        } catch (ProcessInitException e) {
            Log.error(e, "");
            throw new RuntimeException(e);
        }
        ContentMain.start(false);

        nativeInit();
        // The flag is set only after every step has succeeded.
        initialized = true;
    }

    private static native void nativeInit();

    /**
     * Registers the font files found in the app's "fonts" directory.
     */
    @ContentBodyCallback
    private static void onRendererProcessStartup() {
        File fontsDir = new File(
                ContextUtils.getApplicationContext().getFilesDir().getAbsolutePath() + "/fonts");

        // listFiles returns null when the directory is missing, so no fonts are registered.
        File[] fontFiles = fontsDir.listFiles(new FontFileFilter());
        if (fontFiles != null && fontFiles.length >= 1) {
            for (File fontFile : fontFiles) {
                fontFile.getAbsolutePath();
                // A name ending in .enc, in any letter case, is registered with decryption turned
                // on.
                boolean encrypted = fontFile.getName().toLowerCase().endsWith(".enc");
                nativeRegisterCustomFont(fontFile.getAbsolutePath(), encrypted);
            }
            // The typeface provider is installed only when at least one font was registered.
            nativeSetExternalTypefaceProvider();
        }
    }

    private static native void nativeRegisterCustomFont(
            String fileName, boolean needDecrypt);

    private static native void nativeSetExternalTypefaceProvider();
}
