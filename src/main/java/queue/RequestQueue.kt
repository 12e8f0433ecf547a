/*
 * Runs every command later on the main looper, even when execute is called from the main thread;
 * commands run one at a time, in posting order.
 */
package queue

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

/**
 * The queue of reading states waiting to be sent to the server; work on it is posted to the main
 * thread, from where the sync runs in the background.
 */
class RequestQueue(val context: Context) : Executor {
    override fun execute(command: Runnable) {
        Handler(Looper.getMainLooper()).post(command)
    }
}
