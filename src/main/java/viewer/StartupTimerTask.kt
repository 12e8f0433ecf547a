/*
 * Runs once on the Timer's own thread, so the bar change is posted to the activity's UI thread
 * rather than done here.
 */
package viewer

import com.talbeza.android.publus.epub.EpubViewerActivity
import java.util.TimerTask

/**
 * Scheduled once by the viewer, 1.5 s after creation: the bars shown while the book opens are
 * hidden, on the main thread, so that the page is read full screen.
 */
class StartupTimerTask(private val activity: EpubViewerActivity) : TimerTask() {
    override fun run() {
        activity.runOnUiThread { activity.navigationBar.hideBars() }
    }
}
