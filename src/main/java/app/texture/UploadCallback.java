/*
 * A GlCallback run when a new page is loaded: it releases the document's textures on the GL
 * thread, then queues the page's size lookup unless it was cancelled.
 */
package app.texture;

import androidx.annotation.NonNull;

import javax.microedition.khronos.opengles.GL10;

/** On the GL thread: drops the old textures and queues the size lookup of a newly loaded page. */
public final class UploadCallback implements GlCallback {
    public final TileManager2 document;
    public final DecodeTask task;

    public UploadCallback(@NonNull TileManager2 document, @NonNull DecodeTask task) {
        this.document = document;
        this.task = task;
    }

    @Override
    public void draw(@NonNull GL10 gl) {
        TileManager2.releaseTextures(document, gl, true);
        // A task cancelled meanwhile leaves the document with its textures released and its state
        // unchanged.
        if (!task.cancelled) {
            document.state = 2;
            // State 2 is set before the task is queued, and the task enters the same loadQueue
            // that LoadWorker serves.
            document.renderQueue.loadQueue.add(task);
        }
    }
}
