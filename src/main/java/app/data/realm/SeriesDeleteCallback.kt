/*
 * Serves three callback roles, with target and items cast differently in each method. call submits
 * a SeriesContentsTask for the fragment's series to the SeriesDeletion executor and relays the
 * promise's result or failure to the stream subscriber. d calls results.a, then for each candidate
 * counts the BookRecord rows matched against it on series.id and calls a0 only when the count is
 * zero. onSuccess closes the h0_2 and resolves the deferred with true.
 */
package app.data.realm

import app.bookshelf.series.AppFiles
import app.bookshelf.series.SeriesBookshelfFragment2
import deferred.DeferredResult
import io.realm.a1_2
import io.realm.h0_2
import provider.ErrorRelay
import app.bookshelf.BookshelfFactory
import app.async.promise.Promise
import app.content.Series
import provider.ResultRelay
import app.content.store.SeriesContentsTask
import seriesdeletion.SeriesDeletion
import stream.Source
import stream.StreamSubscriber

class SeriesDeleteCallback(val target: Any, val items: Any) : h0_2.a_2, h0_2.a_2.b_2, Source.SubscribeAction<Any?> {

	@Suppress("UNCHECKED_CAST")
	override fun call(o: Any?) {
		val fragment = target as SeriesBookshelfFragment2
		val deletionList = items as List<Series>
		val subscriber = o as StreamSubscriber
		val context = fragment.context!!
		val db = AppFiles.getStorageRoot(fragment.context!!)
		val storage = BookshelfFactory.createRealmContentRepository(fragment.context!!)
		val deferred = Promise<Any?>()
		val task = SeriesContentsTask(context, deletionList, deferred, storage, db)
		SeriesDeletion.executor.submit(task)
		deferred.done(ResultRelay(subscriber, 3))
		deferred.fail(ErrorRelay(subscriber, 2))
	}

	@Suppress("UNCHECKED_CAST")
	override fun d(h: h0_2) {
		val results = target as a1_2<*>
		val seriesDeleteCandidates = items as List<SeriesEntity>
		results.a()
		for (series in seriesDeleteCandidates) {
			val query = h.c0(BookRecord::class.java)
			query.d(series.a(), "series.id")
			// どのコンテンツからも参照されていないシリーズを削除する
			if (query.b() == 0L) {
				series.a0()
			}
		}
	}

	@Suppress("UNCHECKED_CAST")
	override fun onSuccess() {
		val a = target as h0_2
		val d1 = items as DeferredResult<Any, Any, Any>
		// The realm is closed before resolving, so code reacting to the deferred finds it already
		// closed.
		a.close()
		d1.resolve(true)
	}
}
