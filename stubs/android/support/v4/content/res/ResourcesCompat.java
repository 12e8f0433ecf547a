// Stand-in for the support library's ResourcesCompat (android.support.v4, the pre-androidx name that
// the served showcaseview 5.4.3 AAR calls): hands on to androidx.core's ResourcesCompat.
package android.support.v4.content.res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class ResourcesCompat {
    private ResourcesCompat() {}

    public static Drawable getDrawable(Resources res, int id, Resources.Theme theme) {
        return androidx.core.content.res.ResourcesCompat.getDrawable(res, id, theme);
    }
}
