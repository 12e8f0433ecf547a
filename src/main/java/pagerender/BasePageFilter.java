/*
 * Page filter that accepts a key only when it equals the path of its owning StaticPageSource.
 */
package pagerender;

import androidx.annotation.NonNull;

public abstract class BasePageFilter implements PageFilter {
    @Override
    public final boolean accept(@NonNull String key) {
        return ((StaticPage.StaticPageSource.PathFilter) this).owner.path.equals(key);
    }
}
