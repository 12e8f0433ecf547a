/*
 * TaskCallback converts jdeferred states by name, so these constants must match Promise.State's.
 */
package app.async.task

/**
 * Holds the states a task's promise passes through, as [TaskCallback] receives them.
 */
object ActivityTaskRunner {
    enum class TaskState { PENDING, REJECTED, RESOLVED }
}
