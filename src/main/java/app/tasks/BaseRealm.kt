/*
 * A jdeferred done callback that only writes the result to the debug log.
 */
package app.tasks

import app.log.LogUtils
import org.jdeferred.DoneCallback

/**
 * Notes that one step of the store's background sync (adding a content, clearing samples) finished.
 */
class BaseRealm : DoneCallback<Any?> {
    override fun onDone(result: Any?) {
        LogUtils.logDebug("sync step finished: $result")
    }
}
