/*
 * Runnable that resets the state's TileManager2 and then queues a SetupCallback on its GL runner,
 * the same steps PageState.reset posts to the main thread.
 */
package pagerender;

import app.texture.SetupCallback;
import app.texture.TileManager2;


public final class InvalidateTask implements Runnable {
    public final PageState state;

    public InvalidateTask(PageState state) {
        this.state = state;
    }

    @Override
    public void run() {
        TileManager2 document = state.document;
        document.reset();
        document.glRunner.execute(new SetupCallback(document));
    }
}
