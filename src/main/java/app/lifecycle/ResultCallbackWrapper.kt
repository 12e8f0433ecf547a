/*
 * Handles a finished task. It empties the image loader's memory cache, stores the login id on the
 * owner's activity, marks the shared session state active, starts sync and then invokes the
 * optional callback. The task's state, outcome and result are ignored.
 */
package app.lifecycle

import app.device.DeviceInfo
import image.ImageLoader
import app.rental.expiry.SessionState
import app.sync.SyncScheduler
import app.async.task.ActivityTaskRunner
import app.async.task.TaskCallback

class ResultCallbackWrapper(val owner: ActivityWrapper, val callback: (() -> Unit)?) :
    TaskCallback {

    override fun onCompleted(taskState: ActivityTaskRunner.TaskState, outcome: Any?, result: Any?) {

        val loader = ImageLoader.getInstance()
        loader.memoryCache.evictAll()

        this.owner.activity.currentLoginIndividuationId = DeviceInfo.getLoginLocalId(owner.activity)

        val state = SessionState.getInstance()
        synchronized(state) {
            state.active = true
        }

        SyncScheduler.start(owner.activity)
        // The callback runs last, after sync has started; a null callback is skipped.
        this.callback?.invoke()
    }
}
