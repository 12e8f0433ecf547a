/*
 * Bridges jdeferred's always-callback to onCompleted, converting the promise state by constant
 * name. TaskState must therefore keep the same names as Promise.State, or valueOf throws.
 */
package app.async.task

import org.jdeferred.AlwaysCallback
import org.jdeferred.Promise

/**
 * Called once a task's promise is settled, with its state and its result or failure.
 */
fun interface TaskCallback : AlwaysCallback<Any?, Any?> {
    fun onCompleted(state: ActivityTaskRunner.TaskState, result: Any?, error: Any?)

    override fun onAlways(state: Promise.State, resolved: Any?, rejected: Any?) {
        onCompleted(ActivityTaskRunner.TaskState.valueOf(state.name), resolved, rejected)
    }
}
