/*
 * A closeable book source that may supply a manifest, or null.
 */
package epub.nav;

import androidx.annotation.Nullable;

import java.io.Closeable;

public interface BookSource extends Closeable {

    @Nullable
    Manifest getManifest();

}
