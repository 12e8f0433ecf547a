// Stand-in for a datatransport scheduling callback (a task run under a latch) merged into
// app/data/realm/BackendTask.
package tasks

class PendingTask

fun interface TaskHandler {
    fun onTask(task: PendingTask): Any?
}

/** A settable task (TaskCompletionSource-like): exactly one outcome. */
class TaskSource {
    var result: Any? = null
        private set
    var error: Exception? = null
        private set

    /**
     * Overwrites any earlier outcome, whereas TaskCompletionSource throws once its task is
     * complete.
     */
    fun setResult(value: Any?) {
        result = value
    }

    fun setError(e: Exception) {
        error = e
    }
}
