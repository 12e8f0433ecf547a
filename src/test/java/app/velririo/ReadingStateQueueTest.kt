/*
 * Entries are written straight through ContentInsertTransaction, and the queue is read through
 * ResourceUpdateRepository as pairs of uuid and resource id.
 */
package app.velririo

import android.os.Looper
import com.talbeza.android.ebook.common.realm.CommonRealmModule
import io.realm.Realm
import io.realm.RealmConfiguration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The reading-state queue in common.realm: what the reader enqueues and the sync reads and marks done. */
@RunWith(RobolectricTestRunner::class)
class ReadingStateQueueTest {
    private val config = RealmConfiguration.Builder()
        .name("queue-test.realm")
        .schemaVersion(2)
        .modules(CommonRealmModule())
        .migration(UuidMigration())
        .build()
    private val queue = ResourceUpdateRepository(config)

    @After
    fun tearDown() {
        Realm.deleteRealm(config)
    }

    private fun enqueue(contentId: Long, uuid: String) {
        // Each call opens, commits and closes its own Realm instance, so every entry is stored
        // before getAll reads it.
        Realm.getInstance(config).use { it.executeTransaction(ContentInsertTransaction(contentId, uuid)) }
    }

    private fun queued() = queue.getAll().map { it.uuid to it.resourceId }

    @Test
    fun anEntryIsKeptOncePerUuid() {
        enqueue(10L, "u1")
        enqueue(11L, "u1")
        enqueue(10L, "u2")

        // Enqueuing u1 again with content 11 replaces its 10 instead of adding a row, and u2 stays
        // a row of its own.
        assertEquals(listOf("u1" to 11L, "u2" to 10L), queued())
    }

    @Test
    fun markDoneRemovesOnlyThatEntry() {
        enqueue(10L, "u1")
        enqueue(12L, "u2")

        queue.markDone("u1")
        // The test waits 300 ms and then runs the paused main looper's pending tasks, so the queue
        // is read only after the work markDone started has run.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("u2" to 12L), queued())
    }
}
