/*
 * Runs book-view load tasks through one `QueueWorker` that is fed from a shared blocking queue.
 * Callers create a `LoadTask`, put it on `queue`, and may set `cancelled` from any thread. The
 * worker skips tasks that are already cancelled and logs anything `loadInBackground` throws.
 * `ResultDelivery` carries a result to the callback and checks `cancelled` once more when it runs.
 */
package jp.welvimex.android.chogazo.core;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.LinkedBlockingQueue;

import app.texture.QueueWorker;
import util.ErrorLogger;

/**
 * Background loads of the book view (page sizes, PageLoader.BitmapLoadTask): tasks added to queue
 * run on the worker thread; a cancelled task is skipped.
 */
public final class LoadExecutor {
    public final LinkedBlockingQueue<LoadTask<?>> queue = new LinkedBlockingQueue<>();
    /**
     * An array of length one; the constructor stores the only worker at index 0.
     */
    public final QueueWorker<?>[] workers = new QueueWorker<?>[1];

    public LoadExecutor() {
        // The worker is created and started here, so it is running before the executor is
        // returned.
        QueueWorker<LoadTask<?>> worker = new QueueWorker<LoadTask<?>>(queue) {
            @Override
            public void process(@NonNull LoadTask<?> task) {
                // This check happens only before the load starts and does not interrupt one
                // already running; `ResultDelivery` checks again later.
                if (task.cancelled) {
                    return;
                }
                // Catches `Throwable`, errors included, and logs it, so nothing a task throws
                // escapes `process`.
                try {
                    task.loadInBackground();
                } catch (Throwable e) {
                    ErrorLogger.log(e);
                }
            }
        };
        workers[0] = worker;
        worker.start();
    }

    public interface LoadCallback<T> {
        void onLoaded(@Nullable T result);
    }

    /** A load; results go to callback, through handler when there is one. */
    public abstract static class LoadTask<T> {
        @Nullable
        public final Handler handler;
        public final LoadCallback<T> callback;
        /**
         * Declared volatile so that a cancel set on one thread is seen by the worker thread and by
         * the thread that runs `ResultDelivery`.
         */
        public volatile boolean cancelled;

        public LoadTask(@Nullable Handler handler, @NonNull LoadCallback<T> callback) {
            this.handler = handler;
            this.callback = callback;
        }

        public abstract void loadInBackground() throws Throwable;

        /** Posted to the handler: hands the result on unless the task was cancelled meanwhile. */
        public static final class ResultDelivery<T> implements Runnable {
            public final LoadTask<T> task;
            @Nullable
            public final T result;

            public ResultDelivery(@NonNull LoadTask<T> task, @Nullable T result) {
                this.task = task;
                this.result = result;
            }

            @Override
            public void run() {
                // A cancel that arrives after the load but before this runs still suppresses the
                // callback; the result passed on may be null.
                if (!task.cancelled) {
                    task.callback.onLoaded(result);
                }
            }
        }
    }
}
