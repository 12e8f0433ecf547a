// Stand-in for kotlinx.coroutines' EventLoop (its unconfined queue) under the renamed name
// app.dispatch.EventLoop (kotlinx-coroutines is not on the class path).
package app.dispatch;

import java.util.ArrayDeque;

public abstract class EventLoop {
    /** The upper 32 bits count the unconfined runs active on this loop's thread. */
    public long useCount;

    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();

    public final void enqueue(Runnable task) {
        queue.addLast(task);
    }

    /** Runs the next queued task; false when the queue was empty. */
    public final boolean processNext() {
        Runnable task = queue.pollFirst();
        if (task == null) {
            return false;
        }
        task.run();
        return true;
    }

    public final void decrementUseCount() {
        // Unlike kotlinx.coroutines, takes no unconfined flag and never shuts the loop down.
        useCount -= 1L << 32;
    }
}
