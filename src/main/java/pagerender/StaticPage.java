/*
 * A side-1 page placement whose source is known only by a path. The path serves as both key and
 * location, there is no image map, and the filter accepts exactly that path.
 */
package pagerender;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.welvimex.android.chogazo.core.ImageMap;

public final class StaticPage extends PagePlacement {
    public StaticPage(@NonNull String path, int index) {
        // Side 1 is the only side for which PagePlacement keeps a span other than 1, though this
        // constructor passes span 1.
        super(new StaticPageSource(path), 1, index);
    }

    public static final class StaticPageSource implements PageSource {
        public final String path;
        public final PathFilter filter;

        public StaticPageSource(@NonNull String path) {
            this.path = path;
            // The filter keeps this source so BasePageFilter.accept can read its path; one filter
            // is built per source.
            this.filter = new PathFilter(this);
        }

        @Nullable
        @Override
        public ImageMap getImage() {
            // Has no ImageMap; the page is known only by its path.
            return null;
        }

        @NonNull
        @Override
        public String getLocation() {
            return path;
        }

        @NonNull
        @Override
        public String getKey() {
            return path;
        }

        @NonNull
        @Override
        public PageFilter getFilter() {
            return filter;
        }

        /**
         * Adds only the owner field. BasePageFilter casts itself to this class to reach owner, so
         * this is the only subclass accept works for.
         */
        static final class PathFilter extends BasePageFilter {
            final StaticPageSource owner;

            private PathFilter(StaticPageSource path) {
                this.owner = path;
            }
        }
    }
}
