// Stand-in for Chromium base's PathUtils (renamed jp.welvimex.chromium.base, part of the
// Chromium-based renderer, not served): the suffix of the renderer's private data directory.
package jp.welvimex.chromium.base;

public final class PathUtils {
    private static String dataDirectorySuffix;

    private PathUtils() {}

    public static void setPrivateDataDirectorySuffix(String suffix) {
        dataDirectorySuffix = suffix;
    }

    public static String getDataDirectorySuffix() {
        return dataDirectorySuffix;
    }
}
