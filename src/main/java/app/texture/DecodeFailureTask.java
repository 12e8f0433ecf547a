/*
 * GL-thread step of a failed decode: it sets the owning manager's state to 3 unless the task was
 * cancelled, then posts a DecodeErrorRunnable to the main thread in every case, so the error still
 * reaches the listener.
 */
package app.texture;

import androidx.annotation.NonNull;

import javax.microedition.khronos.opengles.GL10;

public final class DecodeFailureTask implements GlCallback {

    public final DecodeTask task;
    public final Throwable error;

    public DecodeFailureTask(DecodeTask task, Throwable error) {
        this.task = task;
        this.error = error;
    }

    @Override
    public final void draw(@NonNull GL10 gl) {
        final DecodeTask v = task;

        if (!v.cancelled) {
            v.owner.state = 3;
        }

        v.owner.mainHandler.post(new DecodeErrorRunnable(this));
    }
}
