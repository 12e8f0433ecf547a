/*
 * A jdeferred fail callback that writes the failure value to the log as a warning and does nothing
 * else.
 */
package app.tasks

import app.log.LogUtils
import org.jdeferred.FailCallback

/**
 * Logs a failed step of the store's background sync; the next bookshelf sync tries again.
 */
class SyncFailureHandler : FailCallback<Any?> {
    override fun onFail(result: Any?) {
        LogUtils.logWarn("sync step failed: $result")
    }
}
