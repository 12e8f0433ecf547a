/*
 * A PdfRenderer that takes its streams from its owning CachedBook; close does nothing, since
 * CachedBook clears these caches itself.
 */
package epub.nav;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

import app.epub.PdfRenderer;

public final class ContentCache extends PdfRenderer {

  public final CachedBook outer;

  public ContentCache(CachedBook outer) {
    this.outer = outer;
  }

  @Override
  @Nullable
  public final InputStream openStream(@NonNull String path) throws IOException {
    return outer.openStream(path);
  }

  @Override
  public final void close() {
  }

}
