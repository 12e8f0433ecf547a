/*
 * Runnable that starts decoding a page into tiles. It acts only while path still equals the
 * state's loadedPath, so a task queued for an earlier path does nothing.
 */
package pagerender;

import app.texture.DecodeTask;
import app.texture.TileManager2;
import app.texture.UploadCallback;


public final class LoadPageTask implements Runnable {
    public final PageState state;
    public final String path;

    public LoadPageTask(PageState state, String path) {
        this.state = state;
        this.path = path;
    }

    @Override
    public void run() {
        if (path.equals(state.loadedPath)) {
            // State 4 is what PageState.isLoading tests for.
            state.loadState = 4;
            TileManager2 document = state.document;
            int cellCols = state.cellCols;
            int cellRows = state.cellRows;
            if (path == null || cellCols == 0 && cellRows == 0) {
                throw new IllegalArgumentException();
            }
            // The manager is reset before the new DecodeTask is stored as pendingTask and handed
            // to the GL runner inside an UploadCallback.
            document.reset();
            DecodeTask decodeTask = document.pendingTask = new DecodeTask(document, path, cellRows, path, cellCols);
            document.glRunner.execute(new UploadCallback(document, decodeTask));
        }
    }
}
