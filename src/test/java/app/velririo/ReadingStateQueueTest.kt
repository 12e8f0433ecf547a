package app.velririo

import io.realm.Realm
import io.realm.RealmConfiguration
import com.talbeza.android.ebook.common.realm.CommonRealmModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The reading-state queue in common.realm, through the transactions the reader and the sync run. */
@RunWith(RobolectricTestRunner::class)
class ReadingStateQueueTest {
    private val config = RealmConfiguration.Builder()
        .name("queue-test.realm")
        .schemaVersion(2)
        .modules(CommonRealmModule())
        .migration(UuidMigration())
        .build()

    @After
    fun tearDown() {
        Realm.deleteRealm(config)
    }

    private fun queued(): List<Pair<String, Long>> = Realm.getInstance(config).use { realm ->
        realm.where(ResourceUpdateRequest::class.java).equalTo("type", "Content").findAll()
            .map { it.getUuid() to it.getTime() }
    }

    @Test
    fun anEntryIsKeptOncePerUuid() {
        Realm.getInstance(config).use { realm ->
            realm.executeTransaction(ContentInsertTransaction(10L, "u1"))
            realm.executeTransaction(ContentInsertTransaction(11L, "u1"))
            realm.executeTransaction(ContentInsertTransaction(10L, "u2"))
        }
        assertEquals(listOf("u1" to 11L, "u2" to 10L), queued())
    }

    @Test
    fun markingDoneRemovesOnlyThatUuid() {
        Realm.getInstance(config).use { realm ->
            realm.executeTransaction(ContentInsertTransaction(10L, "u1"))
            realm.executeTransaction(ContentInsertTransaction(12L, "u2"))
            realm.executeTransaction(UuidQueryTransaction("u1"))
        }
        assertEquals(listOf("u2" to 12L), queued())
    }
}
