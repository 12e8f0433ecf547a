// Stand-in for Chromium base's LibraryLoader (renamed jp.welvimex.chromium.base.library_loader, part
// of the Chromium-based renderer, not served): there is no native renderer library here, so
// initialisation only records the process type.
package jp.welvimex.chromium.base.library_loader;

public final class LibraryLoader {
    private static final LibraryLoader INSTANCE = new LibraryLoader();
    private int processType;

    private LibraryLoader() {}

    public static LibraryLoader getInstance() {
        return INSTANCE;
    }

    public void ensureInitialized(int processType) throws ProcessInitException {
        // Never throws; Chromium's throws this when the native library fails to load.
        this.processType = processType;
    }
}
