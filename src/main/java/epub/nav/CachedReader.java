/*
 * Builds an app.epub.EpubBook over a ContentCache and parser options, adding no behavior of its
 * own.
 */
package epub.nav;

import error.BookException;
import app.epub.ParserOptions;

public final class CachedReader extends app.epub.EpubBook {

  public CachedReader(ContentCache source, ParserOptions options) throws BookException {
    super(source, options);
  }

}
