// Stand-in for datatransport's SQLite event store (SQLiteEventStore and its row types) merged into
// app/data/realm EventRecordTask, BackendTask and TaskCallback: only the members they use.
package eventstore

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import com.google.android.datatransport.Encoding
import com.google.android.datatransport.runtime.EncodedPayload
import com.google.android.datatransport.runtime.EventInternal
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.util.PriorityMapping

class EventStore(private val db: SQLiteDatabase, val config: Config) {
    fun interface Transform {
        fun apply(o: Any?): Any?
    }

    class Config(private val batchSize: Int) {
        fun loadBatchSize(): Int = batchSize
    }

    data class Metadata(val key: String, val value: String)

    fun getDb(): SQLiteDatabase = db

    companion object {
        fun getContextId(db: SQLiteDatabase, context: TransportContext): Long? {
            val selection = StringBuilder("backend_name = ? and priority = ?")
            val args = arrayListOf(context.backendName, PriorityMapping.toInt(context.priority).toString())
            if (context.extras != null) {
                selection.append(" and extras = ?")
                args.add(Base64.encodeToString(context.extras, Base64.DEFAULT))
            } else {
                selection.append(" and extras is null")
            }
            return db.query("transport_contexts", arrayOf("_id"), selection.toString(), args.toTypedArray(), null, null, null)
                .use { if (it.moveToNext()) it.getLong(0) else null }
        }

        fun tryWithCursor(cursor: Cursor, transform: Transform): Any? = cursor.use { transform.apply(it) }
    }
}

/** Reads event rows (columns as EventRecordTask selects them) into PersistedEvents. */
class EventRowReader(val store: EventStore, val list: MutableList<Any?>, val context: TransportContext) : EventStore.Transform {
    override fun apply(o: Any?): Any? {
        val cursor = o as Cursor
        while (cursor.moveToNext()) {
            val event = EventInternal.builder()
                .setTransportName(cursor.getString(1))
                .setEventMillis(cursor.getLong(2))
                .setUptimeMillis(cursor.getLong(3))
                .setEncodedPayload(EncodedPayload(Encoding.of(cursor.getString(4) ?: "proto"), cursor.getBlob(5)))
            if (!cursor.isNull(6)) {
                event.setCode(cursor.getInt(6))
            }
            list.add(StoredEvent(cursor.getLong(0), context, event.build()))
        }
        return null
    }
}

abstract class PersistedEvent {
    abstract fun id(): Long
    abstract fun context(): TransportContext
    abstract fun event(): EventInternal
}

class StoredEvent(private val id: Long, private val context: TransportContext, private val event: EventInternal) : PersistedEvent() {
    override fun id() = id
    override fun context() = context
    override fun event() = event
}
