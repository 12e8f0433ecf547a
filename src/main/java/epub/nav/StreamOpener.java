/*
 * Opens a named resource of a book as a stream.
 */
package epub.nav;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

public interface StreamOpener {

  InputStream openStream(@NonNull String path) throws IOException;

}
