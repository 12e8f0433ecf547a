/*
 * Ignores the value it receives and computes a cutoff 365 days (31,536,000,000 ms) before now,
 * never earlier than epoch 0, then passes that cutoff with the realm to EventRecordTask via
 * realm.W.
 */
package app.data.realm

import app.async.Consumer
import io.realm.h0_2
import java.util.Date
import kotlin.math.max

class ThumbnailCleanup(val thumbnailRepository: ThumbnailCleaner, val realm: h0_2) : Consumer<Boolean> {

	override fun onResult(o: Boolean?) {
		val current = Date()
		val retentionPeriodDays = 365
		val retentionPeriodMilliseconds = retentionPeriodDays * 24 * 60 * 60 * 1000L
		val limit = Date(max(0L, current.time - retentionPeriodMilliseconds))
		realm.W(EventRecordTask(realm, limit))
	}
}
