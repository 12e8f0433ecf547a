package app.storage

import app.content.model.ContentBody
import app.rental.expiry.Diagnostics

internal class CallbackHandler(
    private val target: Any,
    private val kind: Int
) : h6.c<Any?> {

    override fun a(result: Any?) {
        // Kind 0 resolves a j6.d<Unit, Any?, Any?> with Unit and ignores result; any other kind needs a
        // Diagnostics.DownloadEntry target and a ContentBody result, or the cast throws.
        when (kind) {
            0 -> {
                val promise = target as j6.d<Unit, Any?, Any?>
                promise.n( Unit )
            }

            else -> {
                val entry = target as Diagnostics.DownloadEntry
                entry.promise.n(result as ContentBody)
                entry.onComplete()
            }
        }
    }
}
