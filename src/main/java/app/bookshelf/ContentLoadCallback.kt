/*
 * Handles a successful load in one of two ways chosen by tag. With tag 0, target is the
 * ContentSyncManager and extra is the request/content pair from ContentSyncTask, and the callback
 * marks that request's uuid done in the queue. Any other tag drives an EpubViewerActivity: p0 must
 * be a ContentBody/Content pair and extra the ContentType. In that case the callback stores the
 * content, checks availability once, and then loads it.
 */
package app.bookshelf

import android.view.View
import android.widget.ImageButton
import app.bookshelf.series.ViewerUtils
import app.content.Content
import app.content.model.ContentBody
import app.paging.ResourceUpdateRequest
import access.Availability
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.publus.epub.EpubViewerActivity
import java.io.Serializable

/**
 * tagの値で処理を切り替えるコンテンツ読み込み完了時コールバック.
 */
class ContentLoadCallback(val target: Any, val extra: Serializable, val tag: Int) : h6.c<Any?> {
    override fun a(p0: Any?) {
        when(tag) {
            0 -> {
                val manager = target as ContentSyncManager
                val item = (extra as Pair<*, *>).first as ResourceUpdateRequest
                manager.queue.markDone(item.uuid)
            }
            else -> {
                val activity = target as EpubViewerActivity
                val contentType = extra as ContentType
                val pair = p0 as Pair<*, *>
                val contentBody = pair.first as ContentBody?
                val content = pair.second as Content?
                val isFirstContentItem = activity.contentItem == null

                activity.updateContent(content)
                if(content == null) {
                    activity.showInvalidContentError()
                } else {
                    if(ViewerUtils.isContentLoaded(content) && !activity.isRentalContentExpirationChecked) {
                        // The flag is set before the check runs. So availability is checked at
                        // most once per activity, even when the result blocks and the method
                        // returns early; that early return leaves the toolbar button and
                        // contentItem untouched.
                        activity.isRentalContentExpirationChecked = true
                        val availabilityResult = activity.checkAvailability(content)
                        if(Availability.isBlocked(availabilityResult)) {
                            activity.showAvailabilityError(availabilityResult)
                            return
                        }
                    }
                    (activity.navigationBar.lazyToolBarHost.value as ImageButton).visibility = View.VISIBLE
                    activity.contentItem = contentBody
                    activity.loadContent(content, contentType)
                    // isFirstContentItem was read before contentItem was assigned above, so only
                    // the first item loaded into this activity is marked as reading.
                    if(isFirstContentItem) {
                        activity.markAsReading(content)
                    }
                }
            }
        }
    }
}
