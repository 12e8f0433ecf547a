package epub.nav;

import androidx.annotation.Nullable;

/**
 * Package view with a document, ordered items and an optional direction.
 */
public interface Manifest extends Publication {

  Document getDocument();

  PageItem[] getItems();

  @Nullable
  ProgressionDirection getDirection();

}
