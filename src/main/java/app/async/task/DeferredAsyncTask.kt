/*
 * Bridges AsyncTask's lifecycle into a Deferred promise. Subclasses supply runTask, and
 * doInBackground runs it, storing any Throwable in failure. The UI-thread callbacks then settle
 * promise: onPostExecute rejects with the stored failure or resolves with the result, both
 * cancellation callbacks reject with CancellationException, and progress values are forwarded as
 * notifications. Callers obtain promise() and attach handlers before or while the task runs.
 */
package app.async.task

import android.os.AsyncTask
import app.deferred.Deferred
import app.logging.LoggerFactory
import app.scheduler.Scheduler
import app.scheduler.SchedulerHolder
import java.util.concurrent.CancellationException

/**
 * 非同期処理を実現する抽象基底クラス。
 * 実装時は必ず [runTask]を継承する事
 */
abstract class DeferredAsyncTask<Params, Progress, Result> : AsyncTask<Params, Progress, Result>() {
    @JvmField
    var failure: Throwable? = null

    init {
        LoggerFactory.getLogger(AsyncTaskSupport::class.java)
    }

    @JvmField
    val scheduler: Scheduler = SchedulerHolder
    @JvmField
    val promise = Deferred<Result, Throwable, Progress>()
    @JvmField
    val priority = 1

    /**
     * バックグラウンドで実行する処理。
     *
     * @param params 非同期処理に与えられる不定個数の引数
     *
     * @return 非同期処理の結果物
     */
    @Throws(Exception::class)
    abstract fun runTask(vararg params: Params): Result

    fun promise(): Deferred<Result, Throwable, Progress> {
        return promise
    }

    /**
     * A thrown Throwable becomes a null result. onPostExecute must therefore test failure rather
     * than the result to tell a failure from a legitimately null Result.
     */
    public final override fun doInBackground(vararg params: Params): Result? {
        return try {
            runTask(*params)
        } catch (t: Throwable) {
            failure = t
            null
        }
    }

    public override fun onCancelled() {
        promise.reject(CancellationException())
    }

    /**
     * Both cancellation overloads reject with a fresh CancellationException and ignore any stored
     * failure or partial result.
     */
    public override fun onCancelled(result: Result?) {
        promise.reject(CancellationException())
    }

    public override fun onPostExecute(result: Result?) {
        if (failure != null) {
            promise.reject(failure!!)
        } else {
            promise.resolve(result)
        }
    }

    @Deprecated("override不可。Kotlin1.0.3で、このメソッドをoverrideした場合、[Progress]に応じた型をバインドしたはずの引数から型情報が抜け落ちてしまい、[ClassCastException]が発生するバグが存在する。 https://youtrack.jetbrains.com/oauth?state=%2Fissue%2FKT-13712", ReplaceWith("receiver.notify(progress)"))
    public final override fun onProgressUpdate(vararg values: Progress) {
        // A publish with no values still sends a null progress notification. Otherwise only
        // values[0] is forwarded and any further values are dropped.
        if (values.isEmpty()) {
            promise.notifyProgress(null)
        } else if (values.isNotEmpty()) {
            promise.notifyProgress(values[0])
        }
    }
}
