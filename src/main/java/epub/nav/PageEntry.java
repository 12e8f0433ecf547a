/*
 * One page of a BookSourceBase layout, pairing a manifest item with its resource. Its key names
 * the page image that PageSizes.sizeOf and the shared decoder look up. getImage scales the
 * resource's link rectangles by the decoded width over the declared width.
 */
package epub.nav;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URI;

import epub.nav.BookSourceBase.ItemEntry;
import epub.nav.BookSourceBase.PageSizes;
import epub.nav.PageLayoutParser.FileLinkInfo;
import epub.nav.PageLayoutParser.LinkInfo;
import epub.nav.PageLayoutParser.PageInfo;
import error.DocumentException;
import jp.welvimex.android.chogazo.core.ImageMap;
import pagerender.PageFilter;
import app.epub.CfiPageMatcher;
import app.texture.Size;

public final class PageEntry implements ItemEntry {

  public final CfiPageMatcher loader;

  public final NavLink resource;

  public final PageItem item;

  public final PageSizes source;

  public ImageMap result;

  public PageEntry(@NonNull PageSizes source, int globalIndex,
      @NonNull PageItem event, @NonNull NavLink linkResource) {
    this.source = source;
    resource = linkResource;
    // The matcher receives the item's position in the full manifest page list.
    loader = new CfiPageMatcher(globalIndex);
    item = event;
  }

  @NonNull
  @Override
  public PageItem getItem() {
    return item;
  }

  @NonNull
  @Override
  public PageFilter getFilter() {
    return loader;
  }

  @NonNull
  @Override
  public String getKey() {
    // Example: a resource path of img/p1 gives the key img/p1/0.jpeg.
    return resource.getPath() + '/' + 0 + ".jpeg";
  }

  @NonNull
  @Override
  public String getLocation() {
    return resource.getPath();
  }

  @Override
  @Nullable
  public ImageMap getImage() {
    // A built map is kept; while none can be built, for example when the decoder has no cached
    // size yet, each call tries again.
    if (result == null) {
      Object data = resource.getExtra();
      ImageMap info = null;
      if (data instanceof FileLinkInfo) {
        try {
          Size info1 = source.sizeOf(getKey());
          Size info2 = source.getPageProvider().getCachedInfo(getKey(), null);
          if (info2 != null) {
            // The cast makes this a float division: a declared width of 800 and a decoded width of
            // 400 give 0.5.
            float scale = (float) info2.width / info1.width;
            info = new ImageMap();
            for (PageInfo pageInfo : ((FileLinkInfo) data).pageList.pages) {
              for (LinkInfo link : pageInfo.links) {
                try {
                  URI uri = link.uri;
                  String spec = uri.toASCIIString();
                  ImageMap.Link clickBox;
                  // Absolute URIs become external Uri targets; relative ones are kept as string
                  // references.
                  if (uri.isAbsolute()) {
                    clickBox = new ImageMap.Link(null, Uri.parse(spec));
                  } else {
                    clickBox = new ImageMap.Link(spec, null);
                  }
                  // Rectangles are passed as left, top, width and height strings, so (10, 20, 110,
                  // 70) becomes 10, 20, 100, 50.
                  clickBox.addRect(String.valueOf(link.rect.left), String.valueOf(link.rect.top),
                      String.valueOf(link.rect.right - link.rect.left),
                      String.valueOf(link.rect.bottom - link.rect.top), scale);
                  info.links.add(clickBox);
                } catch (IllegalArgumentException e) {
                  // Ignore
                  continue;
                }
              }
            }
          }
        } catch (DocumentException e) {
        }
      }
      result = info;
    }
    return result;
  }
}
