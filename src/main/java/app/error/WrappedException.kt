package app.error

/**
 * Carries the exception that stopped a background task out of it.
 */
class WrappedException(cause: Throwable) : Exception(cause)
