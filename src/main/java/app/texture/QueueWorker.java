/*
 * A base thread for the texture workers: it blocks on its queue and hands each item to process.
 */
package app.texture;

import androidx.annotation.NonNull;

import java.util.concurrent.BlockingQueue;

/**
 * A thread that takes items from its queue one by one until it is cancelled and interrupted.
 */
public abstract class QueueWorker<T> extends Thread {
    public final BlockingQueue<T> queue;
    public volatile boolean cancelled;

    public QueueWorker(@NonNull BlockingQueue<T> queue) {
        this.queue = queue;
        // A daemon thread, so a worker blocked in take never keeps the process alive.
        setDaemon(true);
    }

    public abstract void process(@NonNull T item);

    @Override
    public void run() {
        while (!cancelled) {
            T item;
            try {
                item = queue.take();
            } catch (InterruptedException e) {
                // An interrupt only wakes take, and the loop then rechecks cancelled, so stopping
                // needs the flag set before the interrupt.
                continue;
            }
            // Rechecked after the wait, so an item taken after a cancel is dropped unprocessed.
            if (!cancelled) {
                process(item);
            }
        }
    }
}
