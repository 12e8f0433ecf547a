/*
 * Download failures form their own branch under ApiResult. Catching DownloadException covers the
 * four file errors, each built around the failure that caused it, and any DownloadException made
 * directly.
 */
package app.error

/**
 * A content body that can't be downloaded or opened: a bad licence answer, or a failed file.
 */
open class DownloadException : ApiResult {
    constructor(message: String?) : super(message)
    constructor(cause: Throwable) : super(cause)
}

/**
 * The file server refused the file (403).
 */
class ForbiddenDownloadError(cause: Throwable) : DownloadException(cause)

/**
 * The file server doesn't have the file (404).
 */
class NotFoundDownloadError(cause: Throwable) : DownloadException(cause)

/**
 * The storage that receives the download is full.
 */
class InsufficientStorageDownloadError(cause: Throwable) : DownloadException(cause)

/**
 * Any other failure while fetching or writing a file to the save location.
 */
class AvailableStorageDownloadError(cause: Throwable) : DownloadException(cause)
