/*
 * Failures carried as exceptions. Every subclass extends ApiResult and marks one HTTP status or
 * condition, so a handler can branch on the type while the message or cause keeps the detail.
 */
package app.error

/**
 * A failed result, thrown and passed to promises as a Throwable: built from the server's error
 * message, or from the cause that ended the request or the local step.
 */
open class ApiResult : Exception {
    constructor(message: String?) : super(message)
    /**
     * Exception(Throwable) takes the cause's toString as its message, so getMessage is never null
     * for a non-null cause.
     */
    constructor(cause: Throwable) : super(cause)
}

/**
 * 401 or 403: the session is no longer valid, so the app logs out.
 */
class ApiAuthResult(message: String?) : ApiResult(message)

/**
 * 503: the server is under maintenance; the message is the maintenance text of the page, if any.
 */
class ApiErrorResult(message: String?) : ApiResult(message)

/**
 * 426: this app version is no longer accepted.
 */
class ApiUpgradeRequiredResult(message: String?) : ApiResult(message)

/**
 * 422: the request was understood but refused.
 */
class ApiUnprocessableResult(message: String?) : ApiResult(message)

/**
 * Any other 4xx, or a response that could not be read.
 */
class ApiUnexpectedErrorResult : ApiResult {
    constructor(message: String?) : super(message)
    constructor(cause: Throwable) : super(cause)
}

/**
 * No usable response: the transport failed, or the server answered with another error status.
 */
class ApiNetworkErrorResult : ApiResult {
    constructor(message: String?) : super(message)
    constructor(cause: Throwable) : super(cause)
}
