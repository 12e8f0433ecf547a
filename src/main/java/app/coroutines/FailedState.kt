package app.coroutines

/**
 * The state a coroutine ends in when it failed; [cause] is the exception it failed with.
 */
class FailedState(@JvmField val cause: Throwable)
