package epub.nav;

import error.BookException;
import app.epub.ParserOptions;
import render.RenderedLayout;

/**
 * Rendered layout built from a content cache and parser options.
 */
public final class CachedReader extends RenderedLayout {

  public CachedReader(ContentCache source, ParserOptions options) throws BookException {
    super(source, options);
  }

}
