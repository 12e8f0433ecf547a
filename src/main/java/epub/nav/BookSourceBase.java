/*
 * Turns the manifest read from configuration_pack.json into a page layout. openBook wraps each
 * page item in a PageEntry keyed by its image name, and getPages groups the kept entries into
 * one-page and two-page placements. The shared pageProvider decoder opens images through this
 * source's openStream. On a size query it opens the book into the book field if needed and reads
 * the size from it. The manifest is read once and kept in config.
 */
package epub.nav;

import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cache.Cache;
import epub.nav.PageLayoutParser.FileLinkInfo;
import epub.nav.PageLayoutParser.PageInfo;
import error.BookException;
import error.DocumentException;
import pagerender.PageLayout;
import pagerender.PagePlacement;
import pagerender.PageRegionDecoder;
import pagerender.PageSource;
import app.texture.Size;
import app.epub.toc.ArrayUtils;

public abstract class BookSourceBase extends AbstractBookSource implements
    StreamOpener {

  /**
   * Mode 1 keeps only items whose isSpread is true; any other value keeps all items.
   */
  @NonNull
  public int mode = 2;

  @Nullable
  public JsonBookSource config;

  @NonNull
  public final PageRegionDecoder pageProvider = new PageRegionDecoder() {
    @Override
    public final InputStream openInputStream(@NonNull String key) throws IOException {
      return BookSourceBase.this.openStream(key);
    }

    @NonNull
    @Override
    public final Size getInfo(@NonNull String key) throws DocumentException {
      // Opens and stores the book on first use; a BookException becomes a DocumentException with
      // the same code and this key.
      try {
        BookSourceBase source = BookSourceBase.this;
        if (source.book == null) {
          source.book = source.openBook();
        }
        return ((PageSizes) source.book).sizeOf(key);
      } catch (DocumentException e) {
        throw e;
      } catch (BookException e) {
        throw new DocumentException(e.code, key, e);
      }
    }

    @Override
    public final void close() {
      // prevent closing
    }
  };

  public BookSourceBase() {
    // Drops anything the decoder's cache held, then installs a new Cache built with 20480.
    LruCache memoryCache = pageProvider.cache;
    if (memoryCache != null) {
      memoryCache.evictAll();
    }
    pageProvider.cache = new Cache<>(20480);
  }

  @Override
  @NonNull
  public final PageLayout openBook() throws BookException {
    // Codes: 1010 when no manifest loads, 1007 when it has no page items, and 3002 when mode 1
    // leaves none.
    final Manifest book = loadConfiguration();
    if (book == null) {
      throw new BookException(1010, null);
    }
    PageItem[] pageItems = book.getPageItems();
    if (pageItems.length == 0) {
      throw new BookException(1007, null);
    }
    return new PageSizes() {

      // entryByKey holds every item, even those mode 1 drops, and a repeated key keeps the last
      // entry; entries is the kept reading order.
      public final HashMap<String, ItemEntry> entryByKey = new HashMap<>();
      public final ArrayList<ItemEntry> entries = new ArrayList<>();

      {
        for (int index = 0; index < pageItems.length; index++) {
          PageItem item = pageItems[index];
          NavLink linkResource = item.getResource();
          PageEntry entry = new PageEntry(this, index, item, linkResource);
          entryByKey.put(entry.getKey(), entry);
          if (item.isSpread() || BookSourceBase.this.mode != 1) {
            entries.add(entry);
          }
        }
        if (entries.isEmpty()) {
          throw new BookException(3002, null);
        }
      }

      @NonNull
      @Override
      public final Size sizeOf(@NonNull String key) throws DocumentException {
        ItemEntry entry = entryByKey.get(key);
        if (entry == null) {
          throw new DocumentException(1010, key);
        }
        // The size comes from the first page of the FileLinkInfo; any other extra, or an empty
        // page list, gives code 1010. Example: Rect2(10, 20, 810, 1220) gives 800 by 1200.
        Object extra = entry.getItem().getResource().getExtra();
        if (!(extra instanceof FileLinkInfo)) {
          throw new DocumentException(1010, key);
        }
        ArrayList<PageInfo> pageList = ((FileLinkInfo) extra).pageList.pages;
        if (pageList.isEmpty()) {
          throw new DocumentException(1010, key);
        }
        Rect2 size = pageList.get(0).size;
        return new Size(size.right - size.left, size.bottom - size.top);
      }

      @Override
      public final boolean isReversed() {
        return book.getDirection() == ProgressionDirection.RIGHT_TO_LEFT;
      }

      @Override
      public final int getPageCount() {
        return entries.size();
      }

      // Walks entries keeping at most one pending left page and one pending right page; pending
      // pages go to addPages, whose result is the next index. Styles 1 to 4 are handled, decrement
      // throws NullPointerException on 0, and any other value drops the page.
      @NonNull
      @Override
      public final List<PagePlacement> getPages() {
        epub.nav.PageSource resource = book.getMetadata();
        int firstPage = (resource != null ? resource.getSpread() : 1);
        ArrayList<PagePlacement> spreads = new ArrayList<>();
        ItemEntry left = null;
        ItemEntry right = null;
        int globalIndex = 0;
        for (ItemEntry current : entries) {
          PageItem item = current.getItem();

          int style = item.getStyle().portraitSpread;
          int layout = item.getStyle().layout;
          // Layout 6 follows the start page of the document.
          if (layout == 6 ? firstPage == 2 || firstPage == 3
              : layout == 2 || layout == 3) {
            style = 4;
          }
          int fallback = spreadCount;
          // A nonzero spreadCount overrides style 1: a count of 1 gives 4, 2 gives 2, 3 gives 3,
          // and higher counts keep 1.
          if (style == 1 && fallback != 0) {
            switch (ArrayUtils.decrement(fallback)) {
              case 0:
                style = 4;
                break;
              case 1:
                style = 2;
                break;
              case 2:
                style = 3;
                break;
              default:
                break;
            }
          }

          switch (ArrayUtils.decrement(style)) {
            // Style 1 fills left then right, or right then left when reversed; a page that arrives
            // with the pair full flushes it and starts the next pair.
            case 0:
              if (isReversed()) {
                if (left != null) {
                  globalIndex = addPages(spreads, left, right, globalIndex);
                  left = null;
                  right = current;
                } else if (right == null) {
                  right = current;
                } else {
                  left = current;
                }
              } else {
                if (right != null) {
                  globalIndex = addPages(spreads, left, right, globalIndex);
                  right = null;
                  left = current;
                } else if (left != null) {
                  right = current;
                } else {
                  left = current;
                }
              }
              break;
            // Style 2 in reading order flushes whatever is pending and waits as the left page;
            // reversed, it flushes a full pair and is emitted at once as the left page beside any
            // pending right.
            case 1:
              if (isReversed()) {
                if (left != null) {
                  globalIndex = addPages(spreads, left, right, globalIndex);
                  left = null;
                  right = null;
                }
                globalIndex = addPages(spreads, current, right, globalIndex);
                right = null;
              } else {
                globalIndex = addPages(spreads, left, right, globalIndex);
                left = current;
                right = null;
              }
              break;
            // Style 3 reversed flushes and waits as the right page; in reading order it first
            // flushes a pending pair that has a right page, then is emitted at once as the right
            // page beside any pending left.
            case 2:
              if (isReversed()) {
                globalIndex = addPages(spreads, left, right, globalIndex);
                right = current;
                left = null;
              } else {
                if (right != null) {
                  globalIndex = addPages(spreads, left, right, globalIndex);
                  left = null;
                  right = null;
                }
                globalIndex = addPages(spreads, left, current, globalIndex);
                left = null;
              }
              break;
            // Style 4 flushes, then stands alone at the index addPages returned, and the next
            // index is one past it.
            case 3:
              int pageIndex = addPages(spreads, left, right, globalIndex);
              int orientation;
              // Orientation 3, 4 and 5 map to 2, 3 and 4, and other nonzero values to 1; spread
              // below likewise maps 3 and 4 to 2 and 3.
              switch (ArrayUtils.decrement(item.getStyle().orientation)) {
                case 2:
                  orientation = 2;
                  break;
                case 3:
                  orientation = 3;
                  break;
                case 4:
                  orientation = 4;
                  break;
                default:
                  orientation = 1;
              }
              int spread;
              switch (ArrayUtils.decrement(item.getStyle().spread)) {
                case 2:
                  spread = 2;
                  break;
                case 3:
                  spread = 3;
                  break;
                default:
                  spread = 1;
              }
              spreads.add(new PagePlacement(current, 1,
                  pageIndex, orientation, spread));
              globalIndex = pageIndex + 1;
              left = null;
              right = null;
              break;
            default:
              break;
          }

        }
        addPages(spreads, left, right, globalIndex);
        // leftPage and rightPage trim the result unless they are -1; the list returned is a
        // subList view of spreads.
        int firstIndex = (leftPage != -1 ? leftPage : 0);
        int lastIndex = (rightPage != -1 ? rightPage : spreads.size());
        return spreads.subList(firstIndex, lastIndex);
      }

      @NonNull
      @Override
      public final PageRegionDecoder getDecoder() {
        return pageProvider;
      }

    };
  }

  @Nullable
  @Override
  public final Manifest getManifest() {
    return loadConfiguration();
  }

  @Nullable
  public final Manifest loadConfiguration() {
    // After an IOException nothing is cached, so the next call reads configuration_pack.json
    // again.
    JsonBookSource book = config;
    if (book == null) {
      book = null;
      try {
        book = new JsonBookSource(this, "configuration_pack.json");
      } catch (IOException e) {
        return book;
      }
      config = book;
    }
    return book;
  }

  public interface ItemEntry extends PageSource {

    @NonNull
    PageItem getItem();

  }

  /**
   * Layout that reports page image sizes by key; as an inner class it reaches this source's
   * decoder.
   */
  public abstract class PageSizes extends PageLayout {

    @NonNull
    public abstract Size sizeOf(@NonNull String key)
        throws DocumentException;

    // Decoder of the enclosing book source.
    @NonNull
    final PageRegionDecoder getPageProvider() {
      return BookSourceBase.this.pageProvider;
    }

  }

}
