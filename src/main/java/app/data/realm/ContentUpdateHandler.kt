/*
 * Implements several unrelated callback interfaces in one class, and each method casts obj to the
 * type it needs, so the caller must pair obj with the method that will be used; a mismatch fails
 * with ClassCastException. execute branches on kind: 2 returns the result of
 * MetricsStore.loadMetrics, and any other kind schedules every loaded context with 1 and returns
 * null. d hands each list element to h.V, pipe starts a content deletion for the context of a
 * SyncScheduler.ContextHolder, and onEvent passes bundles to an EventForwarder's receiver.
 */
package app.data.realm

import analytics.EventBundleReceiver
import android.os.Bundle
import com.talbeza.android.ebook.bookshelf.api.BookshelfApiConfiguration
import com.talbeza.android.ebook.bookshelf.api.OriginalContentApiRepository
import callbacks.ResultPipe
import app.sync.SyncScheduler
import deferred.DeferredResult
import app.bookshelf.content.ContentDeleter
import app.bookshelf.content.IdsErrorLambda
import app.bookshelf.content.IdsSuccessLambda
import events.EventForwarder
import io.realm.h0_2
import io.realm.internal.Util
import io.realm.u0_2
import io.realm.u_2
import metrics.MetricsStore
import app.bookshelf.BookshelfFactory
import proxy.ProxyObject
import app.error.ApiResult
import app.error.SessionInitializer
import scheduling.ContextScheduleInitializer
import sync.SyncGuard
import java.util.ArrayList
import java.util.HashMap

class ContentUpdateHandler(val obj: Any, val kind: Int) : h0_2.a_2, ResultPipe<Unit, List<Long>, ApiResult, Unit>,
		SyncGuard.GuardedTask<Any?>, EventBundleReceiver {

	override fun execute(): Any? {
		return when (kind) {
			2 -> {
				val d = obj as MetricsStore
				d.loadMetrics()
			}
			else -> {
				val initializer = obj as ContextScheduleInitializer
				for (i in initializer.eventStore.loadContexts()) {
					initializer.scheduler.schedule(i, 1)
				}
				null
			}
		}
	}

	@Suppress("UNCHECKED_CAST")
	override fun d(h: h0_2) {
		// Elements are processed in order, so a null stops the loop with IllegalArgumentException
		// after the earlier elements have already gone to h.V.
		val contentsToUpdateRealm = obj as List<u0_2?>
		val importFlags = emptyArray<u_2>()
		// 各オブジェクトを更新ありでRealmにコピーする
		val copied = ArrayList<Any?>(contentsToUpdateRealm.size)
		val cache = HashMap<u0_2, ProxyObject>()
		val flagSet = Util.b(*importFlags)
		for (content in contentsToUpdateRealm) {
			if (content == null) {
				throw IllegalArgumentException("Null objects cannot be copied into Realm.")
			}
			h.V(content)
			copied.add(content)
		}
	}

	override fun pipe(o: Unit?): DeferredResult<List<Long>, ApiResult, Unit> {
		val d = obj as SyncScheduler.ContextHolder
		val params = SyncScheduler.limit
		val context = d.context
		val store = SessionInitializer.createStore(context)
		val api = OriginalContentApiRepository(BookshelfApiConfiguration.getInstance(), store)
		val repository = ContentRepository(BookshelfFactory.createRealmConfiguration(context))
		val told = ContentDeleter(params, api, repository)
		// The returned deferred is settled only by IdsSuccessLambda or IdsErrorLambda, both of
		// which deleteContents receives.
		val deferred = DeferredResult<List<Long>, ApiResult, Unit>()
		told.deleteContents(
			0L,
			emptySet(),
			emptyList(),
			null,
			IdsSuccessLambda(deferred),
			IdsErrorLambda(deferred),
		)
		return deferred
	}

	override fun onEvent(b: Bundle) {
		(obj as EventForwarder).receiver.onEvent(b)
	}
}
