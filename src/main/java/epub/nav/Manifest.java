/*
 * Package metadata, ordered page items and an optional reading direction.
 */
package epub.nav;

import androidx.annotation.Nullable;

public interface Manifest extends ItemProvider {

  PageSource getMetadata();

  PageItem[] getPageItems();

  @Nullable
  ProgressionDirection getDirection();

}
