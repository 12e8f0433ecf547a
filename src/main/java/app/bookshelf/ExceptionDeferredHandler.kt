package app.bookshelf

import app.error.EbookException

/**
 * 受け取った例外でdeferredを失敗させる.
 */
class ExceptionDeferredHandler(val deferred: j6.d<Unit, EbookException, Unit>) : (EbookException) -> Unit {
    /**
     * Called from ResultCallback tag 0 with an already-wrapped exception.
     */
    override operator fun invoke(ebookException: EbookException) {
        deferred.m(ebookException)
    }
}
