package app.bookshelf

import app.error.EbookException

/**
 * deferredを完了させる.
 */
class DeferredCompleter(val deferred: j6.d<Unit, EbookException, Unit>) : () -> Unit{
    /**
     * Adapts completion to a Function0 for SwitchCallback tag 0.
     */
    override operator fun invoke() {
        deferred.n(Unit)
    }
}
