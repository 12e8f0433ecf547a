/*
 * Supplies one page: a key, a location, a filter for its keys, and an image map that may be null,
 * as StaticPageSource's is.
 */
package pagerender;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.welvimex.android.chogazo.core.ImageMap;

public interface PageSource {
    @NonNull
    String getKey();

    @NonNull
    String getLocation();

    @NonNull
    PageFilter getFilter();

    @Nullable
    ImageMap getImage();
}
