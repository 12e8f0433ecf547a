/*
 * Ignores the event value and submits a ViewerOpenTask for the activity to the shared background
 * executor, so the open work runs off the calling thread.
 */
package app.epub.viewer

import app.async.task.Consumer
import app.tasks.BackgroundExecutor
import com.talbeza.android.publus.epub.EpubViewerActivity

internal class LoadOnEventConsumer(private val activity: EpubViewerActivity)
    : Consumer {
    override fun accept(t: Any?) {
        BackgroundExecutor.executor
            .submit(BackgroundExecutor.ViewerOpenTask(activity))
    }
}
