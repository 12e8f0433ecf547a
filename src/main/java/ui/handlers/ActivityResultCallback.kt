/*
 * Handles async results for two activities, with kind choosing both the branch and what the
 * payload is. For kind 0, the payload is a content id and the result a list of Content. For any
 * other kind, the payload is a no-argument function run after the progress indicator is hidden.
 */
package ui.handlers

import app.content.Content
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.publus.bookshelf.activity.BookshelvesActivity
import com.talbeza.android.publus.common.GenericPublusApplicationActivity
import com.talbeza.android.publus.epub.EpubViewerActivity
import app.async.callback.Consumer
import jp.omni7.sevennet_br.R
import java.io.Serializable

class ActivityResultCallback(
    val activity: GenericPublusApplicationActivity,
    val payload: Serializable,
    val kind: Int
) : Consumer<Any?> {
    override fun accept(result: Any?) {
        when (kind) {
            0 -> {
                val self = activity as BookshelvesActivity
                val contentId = payload as Long
                // A null result or one that is not a List fails this cast.
                result as List<*>
                if (result.isNotEmpty()) {
                    // Only the first element's format and title are used; an empty list means the
                    // content is not purchased.
                    val format = result.first() as Content
                    self.openContent(contentId, format.format, ContentType.FULL, format.title)
                } else {
                    val message = self.getString(R.string.direct_open_content_error_not_purchased)
                    self.showErrorMessage(message)
                }
            }
            else -> {
                val self = activity as EpubViewerActivity
                val onDismiss = payload as (() -> Unit)
                // The progress indicator is hidden before onDismiss runs, so the callback already
                // sees it gone.
                self.showProgress(false)
                onDismiss()
            }
        }
    }
}
