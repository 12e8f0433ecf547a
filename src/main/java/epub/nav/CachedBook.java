/*
 * Exposes a subclass's openStream as a book. contentSource reads the manifest from the container
 * file through it, and openBook builds a CachedReader over the shared ContentCache, passing the
 * current mode as spine mode. close evicts the document, bitmap and memory caches; the constructor
 * also resets the memory cache.
 */
package epub.nav;

import android.util.LruCache;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

import cache.Cache;
import error.BookException;
import pagerender.PageLayout;
import app.epub.ParserOptions;

public abstract class CachedBook extends AbstractBookSource implements StreamOpener {

  public final EpubBook contentSource = new EpubBook() {
    @Override
    public final void close() {
      // prevent closing
    }

    @Override
    public final InputStream openStream(@NonNull String path) throws IOException {
      return CachedBook.this.openStream(path);
    }

    // Content sizes are not available through this wrapper; the call always throws.
    @Override
    public final long getContentSize(@NonNull String path) {
      throw new UnsupportedOperationException();
    }
  };

  public int mode = 2;

  public final ContentCache cache = new ContentCache(this);

  public CachedBook() {
    LruCache memoryCache = cache.cache;
    if (memoryCache != null) {
      memoryCache.evictAll();
    }
    cache.cache = new Cache<>(20480);
  }

  @Override
  @CallSuper
  public final void close() throws IOException {
    cache.documentCache.evictAll();
    cache.bitmapCache.evictAll();
    LruCache memoryCache = cache.cache;
    if (memoryCache != null) {
      memoryCache.evictAll();
    }
  }

  @Override
  @NonNull
  public final PageLayout openBook() throws BookException {
    // A mode of 0 is rejected before any parsing; the options select root file index 0.
    if (mode == 0) {
      throw new IllegalArgumentException("mode is null");
    }
    ParserOptions options = new ParserOptions();
    options.rootfileIndex = 0;
    options.spineMode = mode;
    return new CachedReader(cache, options);
  }

  @Override
  @Nullable
  public final Manifest getManifest() {
    return contentSource.loadManifest();
  }

}
