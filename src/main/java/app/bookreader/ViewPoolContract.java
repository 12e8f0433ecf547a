/*
 * A pool of link-area views: PageViewManager obtains one per page slot, which may come back null,
 * and hands arrays back through recycle or release.
 */
package app.bookreader;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Supplies the views that PageViewManager lays over the link areas of the current pages (the
 * viewer's link-area highlight view provider), and takes them back.
 */
public interface ViewPoolContract {

    void recycle(@NonNull View[] views);

    @Nullable
    View obtain(@NonNull PageSlot key);

    void release(@NonNull View[] views);
}
