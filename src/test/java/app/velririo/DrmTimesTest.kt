/*
 * Drives DeviceTimeSyncer with a fake clock whose time the test moves by assigning deviceNow, then
 * reads the stored times back through its index operator, keyed by function objects.
 */
package app.velririo

import app.error.Clock
import com.talbeza.android.ebook.common.realm.CommonRealmModule
import io.realm.Realm
import io.realm.RealmConfiguration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

/** The DRM times in common.realm that the rental checks read. */
@RunWith(RobolectricTestRunner::class)
class DrmTimesTest {
    private val config = RealmConfiguration.Builder()
        .name("drm-test.realm")
        .schemaVersion(2)
        .modules(CommonRealmModule())
        .migration(UuidMigration())
        .build()
    /**
     * Read on every currentDate call, so reassigning it between calls changes the device time the
     * syncer records.
     */
    private var deviceNow = Date(5_000L)
    private val drm = DeviceTimeSyncer(config, object : Clock {
        override fun currentDate() = deviceNow
    })

    @After
    fun tearDown() {
        Realm.deleteRealm(config)
    }

    @Test
    fun aServerTimeIsStoredWithTheDeviceTimeOfItsRequest() {
        drm.setServerTime(Date(1_000L))
        deviceNow = Date(9_000L)
        // The second call replaces the first: the server time becomes 2000 and the device time
        // 9000, while the count entry, never set, reads null.
        drm.setServerTime(Date(2_000L))

        assertEquals(Date(2_000L), drm[DrmLicenseFunction])
        assertEquals(Date(9_000L), drm[DrmStatusFunction])
        assertNull(drm[DrmCountFunction])
    }
}
