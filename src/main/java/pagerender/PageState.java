/*
 * Holds the single-page view's state: the loaded path and source, page size, zoom and offsets, and
 * a TileManager2 that decodes the page as a 3x3 tile grid. loadState is 1 when idle and 4 once
 * LoadPageTask has started a load. While a load runs, getPageSize and isSpreadMode read the
 * manager. reset clears the fields under the object's lock and posts a manager reset and GL setup
 * to the main thread.
 */
package pagerender;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.epub.toc.ArrayUtils;
import app.texture.SetupCallback;
import app.texture.Size;
import app.texture.TileManager2;


public final class PageState {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final int cellCols;
    public final int cellRows;
    public SinglePageTexture texture;
    public final TileManager2 document;
    public int requestId = -1;
    public String loadedPath;
    public PageSource source;
    public Size pageSize;
    public Rect visibleRect;
    public int pageIndex;
    public float zoom = 1;
    public float fitScale = 1;
    public float offsetX = 0;
    public float offsetY = 0;
    public int loadState = 1;

    public PageState(@NonNull TileManager2 document) {
        this.document = document;
        cellCols = 3;
        cellRows = 3;
        // The manager's padding is set here, once, at construction.
        document.padding = 1500;
    }

    /**
     * fitScale is left as it is. Only the field writes hold the lock; the posted runnable runs
     * later on the main looper.
     */
    public synchronized void reset() {
        loadState = 1;
        loadedPath = null;
        requestId = -1;
        source = null;
        pageSize = null;
        visibleRect = null;
        pageIndex = 0;
        zoom = 1;
        offsetX = 0;
        offsetY = 0;
        texture = null;
        handler.post(() -> {
            TileManager2 r = document;
            r.reset();
            r.glRunner.execute(new SetupCallback(r));
        });
    }

    public boolean matchesRequest(int requestId) {
        // -1 means no request, so it never matches, even when the argument is -1.
        return this.requestId != -1 && requestId == this.requestId;
    }

    public boolean isLoading() {
        return loadState == 4;
    }

    @Nullable
    public SinglePageTexture getTexture() {
        // Returns the texture only when ArrayUtils.decrement of the manager state gives 1 to 4,
        // otherwise null.
        switch (ArrayUtils.decrement(document.state)) {
            default:
                return null;
            case 1:
            case 3:
            case 4:
            case 2:
                break;
        }
        return this.texture;
    }

    public boolean isIdle() {
        return loadState == 1;
    }

    @Nullable
    public Size getPageSize() {
        // While loading, the manager's current size is used if known; otherwise this falls back to
        // pageSize, which may be null.
        return isLoading() && document.currentSize != null ? document.currentSize : pageSize;
    }

    public float getScale(boolean isCropRegion) {
        // For a crop region the manager's scaleY is divided by zoom, e.g. scaleY 2 and zoom 4 give
        // 0.5; otherwise the stored fitScale is used.
        return isCropRegion ? document.scaleY / zoom : fitScale;
    }

    public float getScaledWidth(boolean isCropRegion) {
        Size size = getPageSize();
        // Returns 0 when no page size is known. The crop flag picks scaleY over scaleX, the same
        // way for width and height.
        return size != null ? size.width * (isCropRegion ? document.scaleY : document.scaleX) : 0;
    }

    public float getScaledHeight(boolean isCropRegion) {
        Size size = getPageSize();
        return size != null ? size.height * (isCropRegion ? document.scaleY : document.scaleX) : 0;
    }

    public float getDocWidth() {
        // Width comes from scratchB.x and height from scratchA.x.
        return document.scratchB.x;
    }

    public float getDocHeight() {
        return document.scratchA.x;
    }

    public boolean isSpreadMode() {
        return isLoading() && (document.state == 3 || document.state == 5);
    }
}
