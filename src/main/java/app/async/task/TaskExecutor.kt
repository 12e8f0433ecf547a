/*
 * Starts a task on the executor and returns that task's own promise at once, before the task
 * finishes, for callers to chain on. Without an argument, the thread pool executor is used.
 */
package app.async.task

import android.os.AsyncTask
import app.deferred.Deferred
import java.util.concurrent.Executor

/**
 * Runs [DeferredAsyncTask]s on [executor] and hands back each task's promise.
 */
class TaskExecutor @JvmOverloads constructor(val executor: Executor = AsyncTask.THREAD_POOL_EXECUTOR) {
    /** Tasks run side by side unless the executor is the serial one. */
    val isParallel: Boolean
        get() = executor !== AsyncTask.SERIAL_EXECUTOR

    fun <Progress, Result> execute(task: DeferredAsyncTask<Void?, Progress, Result>): Deferred<Result, Throwable, Progress> {
        task.executeOnExecutor(executor)
        return task.promise()
    }
}
