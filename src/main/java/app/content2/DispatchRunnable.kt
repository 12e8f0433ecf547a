/*
 * Lets other code post one of three pieces of work as a single Runnable, where kind chooses what
 * target and argument are cast to; a mismatched cast throws ClassCastException when run.
 */
package app.content2

import android.app.job.JobParameters
import app.bookshelf.series.AppFiles
import app.error.SessionInitializer
import app.lifecycle.ActivityWrapper
import app.lifecycle.ResultCallbackWrapper
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService

// Runs one of several tasks, selected by kind.
class DispatchRunnable(private val kind:Int, private val target:Any, private val argument:Any) : Runnable {
    override fun run() {
        // Every kind other than 0 or 1 ends a scheduler job, passing false so it is not
        // rescheduled.
        when (kind) {
            0 -> {
                (target as EncryptedContentSource).run {
                    val l = pathCallback
                    if (l != null)
                        l(argument as String)
                }
            }

            1 -> {
                (target as ActivityWrapper).run {
                    // When session setup completes, ResultCallbackWrapper receives this wrapper
                    // and the argument cast to a no-argument function.
                    SessionInitializer.initialize(activity, AppFiles.getStorageRoot(activity))
                            .addOnCompleteListener(ResultCallbackWrapper(this, argument as () -> Unit))
                }
            }

            else -> {
                (target as JobInfoSchedulerService).jobFinished(argument as JobParameters, false)
            }
        }
    }

}
