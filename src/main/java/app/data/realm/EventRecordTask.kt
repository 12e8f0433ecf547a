/*
 * Serves several callbacks whose owner and input fields change meaning from one callback to the
 * next. For event storage, apply reads one batch of events for a context from SQLite, loads their
 * metadata through a BackendTask grouping callback, and rebuilds each event that has metadata.
 * Other callbacks clear diagnostics entries for the contents of deleted series, remove URL cache
 * entries by date inside a Realm transaction, and on error close a Realm before rejecting a
 * promise.
 */
package app.data.realm

import android.database.sqlite.SQLiteDatabase
import com.talbeza.android.ebook.bookshelf.ContentSortKey
import app.bookshelf.series.SeriesBookshelfFragment2
import app.search.FindContentCondition
import event.ContentItem
import eventstore.EventRowReader
import eventstore.EventStore
import eventstore.PersistedEvent
import eventstore.StoredEvent
import app.bookshelf.BookshelfFactory
import io.realm.Realm
import io.realm.i0_2
import io.realm.j0_2
import io.realm.internal.TableQuery
import app.content.Series
import promise.Promise
import reactive.Stream
import app.error.ErrorResult
import app.rental.expiry.Diagnostics
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

class EventRecordTask : Realm.a_2, Realm.a_2.a_3, Stream.Source, EventStore.Transform {
    override fun apply(o: Any?): Any? {
        val store = owner as EventStore
        val context = input as ContentItem
        val database = o as SQLiteDatabase
        val list = ArrayList<Any?>()
        // With no context id no events are queried, and the list stays empty.
        val contextId = EventStore.getContextId(database, context)
        if (contextId != null) {
            // The config's batch size is passed as the query limit, so at most that many rows are
            // read; EventRowReader appends each row to the list.
            EventStore.tryWithCursor(
                    database.query(
                            "events",
                            arrayOf<String?>(
                                    "_id",
                                    "transport_name",
                                    "timestamp_ms",
                                    "uptime_ms",
                                    "payload_encoding",
                                    "payload",
                                    "code",
                                    "inline"),
                            "context_id = ?",
                            arrayOf<String?>(contextId.toString()),
                            null,
                            null,
                            null,
                            store.config.loadBatchSize().toString()
                    ),
                    EventRowReader(store, list, context)
            )
        }
        val map = HashMap<Long, MutableSet<EventStore.Metadata>>()
        val builder = StringBuilder("event_id IN (")
        // For ids 4 and 7 this builds event_id IN (4,7); an empty list yields event_id IN ().
        for (i in list.indices) {
            builder.append((list[i] as PersistedEvent).id())
            if (i < list.size - 1) {
                builder.append(',')
            }
        }
        val builder1 = builder.append(')')
        // BackendTask with kind 3 takes its grouping branch and fills map with metadata sets keyed
        // by event id.
        EventStore.tryWithCursor(
                database.query(
                        "event_metadata",
                        arrayOf<String?>(
                                "event_id",
                                "name",
                                "value"),
                        builder1.toString(),
                        null,
                        null,
                        null,
                        null
                ),
                BackendTask(map, 3)
        )
        val listIterator = list.listIterator()
        while (listIterator.hasNext()) {
            val event = listIterator.next() as PersistedEvent
            // Events with no metadata rows are left exactly as read.
            if (!map.containsKey(event.id())) {
                continue
            }
            val eventBuilder = event.event().toBuilder()
            for (metadata in map[event.id()]!!) {
                eventBuilder.addMetadata(metadata.key, metadata.value)
            }
            val id = event.id()
            val eventContext = event.context()
            val record = eventBuilder.build()
            // set replaces the element in place, so query order is kept and the returned list
            // mixes unchanged and rebuilt events.
            listIterator.set(StoredEvent(id, eventContext, record))
        }
        return list
    }

    override fun call(o: Any?) {
        val fragment = owner as SeriesBookshelfFragment2
        val deletionList = input as List<Series>
        // The fragment must be attached, since context!! throws otherwise.
        val context = fragment.context!!
        val repository = BookshelfFactory.createRealmContentRepository(context)
        // For each series in the deletion list, every content found under that series id has its
        // Diagnostics entry removed; the argument o is not used.
        for (series in deletionList) {
            for (item in repository.findContents(
                    FindContentCondition(ContentSortKey.BY_LAST_READ_AT, series.id), false
            ).entities) {
                Diagnostics.removeEntry(item.id)
            }
        }
    }

    override fun d(transactionRealm: Realm) {
        val realm = owner as Realm
        val date = input as Date
        // deletes thumbnails last updated at or before the given date
        val query = realm.where(UrlCacheEntry::class.java)
        query.a.l()
        val tableQuery = query.b
        val keyPathMapping = query.a.k.e
        val value = i0_2.b(date)
        // The $0 placeholder refers to the first element of the argument array passed next, which
        // holds the converted date.
        val predicate = TableQuery.d("updatedAt") + " <= \$0"
        j0_2.a(tableQuery, keyPathMapping, predicate, arrayOf(value))
        tableQuery.d = false
        query.f().a()
    }

    val owner: Any?
    val input: Any?

    constructor(owner: Any?, input: Any?) {
        // owner and input hold different types per callback, such as store and context in apply or
        // realm and date in d.
        this.owner = owner
        this.input = input
    }

    override fun onError(error: Throwable) {
        val realm = owner as Realm
        val deferred = input as Promise<Any?, Any?, Any?>
        // The Realm is closed first, then the promise is rejected with the error wrapped in
        // ErrorResult.
        realm.close()
        deferred.reject(ErrorResult(error))
    }
}
