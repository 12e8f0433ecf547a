package app.error

/**
 * The content's viewing period is over.
 */
class ExpiredResult(message: String?) : ApiResult(message)

/**
 * The viewer's font files are missing.
 */
class FontNotFoundResult(message: String?) : ApiResult(message)

/**
 * A failure that is shown to nobody.
 */
class SilentResult(message: String?) : ApiResult(message)
