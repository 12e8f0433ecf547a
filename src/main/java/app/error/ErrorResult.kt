package app.error

/**
 * A failure of a local step (database, files), wrapping its cause. It shows no alert.
 */
class ErrorResult(cause: Throwable) : ApiResult(cause)
