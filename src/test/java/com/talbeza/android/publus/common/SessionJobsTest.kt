/*
 * End-to-end tests of how the app reacts to server answers, system events and backups, run through
 * a Device against one ApiServer for the whole class. Each test changes the server's status or
 * latest version, or triggers a sync, push, unmount or backup, then checks the top activity, the
 * texts, stored data or notifications. The After method closes every activity and restores the
 * server defaults, so later tests start from a normal server.
 */
package com.talbeza.android.publus.common

import android.app.backup.BackupAgent
import android.app.backup.BackupManager
import android.os.ParcelFileDescriptor
import apiserver.ApiServer
import app.bookshelf.series.AppFiles
import app.content.model.ContentBody
import app.content.store.ContentStorage
import app.device.HashedDeviceId
import app.error.EbookCookieManager
import app.error.SessionInitializer
import com.talbeza.android.ebook.common.ContentFileFormat
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.content.ContentDownloadStatus
import com.talbeza.android.publus.bookshelf.activity.BookshelvesActivity
import com.talbeza.android.publus.login.LoginWebViewActivity
import device.Device
import device.ShadowFileBackupHelperBase
import com.talbeza.android.publus.store.activity.StoreWebViewActivity
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.BackupAgentController
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.BackupDataEntity
import org.robolectric.shadows.BackupDataInputBuilder
import org.robolectric.shadows.BackupDataOutputFactory
import org.robolectric.shadows.ShadowBackupDataOutput
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.util.Date

/** The session jobs: forced logout on an auth error, the update prompt, push notifications, SD-card removal, the prefs backup. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class SessionJobsTest {
    companion object {
        private val server = ApiServer()

        @JvmStatic
        @BeforeClass
        fun startServer() = Device.startServer(server)

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()
    }

    /** The device of the test; its activities are closed afterwards, so that none of them still hears the app's broadcasts in the next test. */
    private var device: Device? = null

    @After
    fun forget() {
        // Finishes the top activity and waits 50 ms for the next one to surface, until none is
        // left.
        device?.run { while (top != null) { top!!.finish(); step("wait 50") } }
        // Undoes the status and version that tests set on the server, since the server is shared
        // by the whole class.
        server.clearStatus("api/v1/me/contents")
        server.setLatestVersion(1, "https://store.example.invalid/app/install")
        Device.forget()
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The device is recorded before it starts, so After can still close its activities if a later
     * step fails.
     */
    private fun start(): Device = Device().also { device = it }.start()

    private fun loggedIn(): Device = start().apply {
        step("wait 1500")
        step("open https://127.0.0.1/app?assertion_code=ok")
        step("wait 2000")
    }

    @Test
    fun authErrorOnSyncLogsOutAndShowsTheLoginPage() {
        val device = loggedIn()
        // Only the contents endpoint answers 401, so the sync below fails with an auth error.
        server.setStatus("api/v1/me/contents", 401)
        device.step("tap bookshelves_sync_button")
        device.step("wait 1500")
        // Counting to exactly 1 makes sure the logout message appears once and is not stacked.
        assertEquals(1, device.texts().count { it == "Your session has ended. Please log in again." })
        device.step("wait 1500") // the app wipes the session behind the dialog
        device.step("tap OK")
        assertTrue(device.top is LoginWebViewActivity)
    }

    @Test
    fun newerVersionOnTheServerRecommendsAnUpdate() {
        val device = loggedIn()
        // A higher latest version while answers stay normal gives a prompt that can be dismissed;
        // Later goes back to the shelf.
        server.setLatestVersion(2, "https://store.example.invalid/app/install")
        device.step("tap bookshelves_sync_button")
        device.step("wait 1500")
        assertTrue(device.top is VersionUpAlertActivity)
        assertTrue("A new version is available. Update now?" in device.texts())
        device.step("tap Later")
        assertTrue(device.top is BookshelvesActivity)
    }

    @Test
    fun answer426ForcesAnUpdate() {
        val device = loggedIn()
        server.setLatestVersion(2, "https://store.example.invalid/app/install")
        // With 426 on contents the update is compulsory: after back the alert is still on top.
        server.setStatus("api/v1/me/contents", 426)
        device.step("tap bookshelves_sync_button")
        device.step("wait 1500")
        device.step("back")
        assertTrue(device.top is VersionUpAlertActivity)
        assertTrue(device.texts().toString(), device.texts().containsAll(listOf("Please update the app to continue.", "Update")))
        device.step("tap Update")
        // The last item sent must carry the install URL given to setLatestVersion.
        assertTrue(device.sent.last(), device.sent.last().contains("https://store.example.invalid/app/install"))
    }

    @Test
    fun pushMessageShowsANotificationThatOpensTheStore() {
        // No login is needed: the push step alone must post exactly one notification.
        start().step("push title=Sale body=Half-price")
        val notification = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.single()
        // android.title and android.text are the standard notification extras keys for the title
        // and body.
        assertEquals("Sale", notification.extras.getCharSequence("android.title").toString())
        assertEquals("Half-price", notification.extras.getCharSequence("android.text").toString())
        assertEquals(StoreWebViewActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun sdCardRemovalMovesTheSaveLocationToTheDeviceAndForgetsItsBooks() {
        val device = loggedIn()
        val bodies = ContentStorage.getContentDatabase(app)
        // Saved with insert true after login, so they exist when the card is removed.
        for (id in 1L..150L) bodies.saveBody(ContentBody(id, "key", 1, "http://files/$id/", ContentDownloadStatus.FINISHED, ContentType.FULL,
            emptyList(), ContentFileFormat.EPUB, "", Date()), true) // 150 books downloaded to the card
        // The app's external files directory is marked removable and the save location is set to
        // external, so the unmount applies to it.
        ShadowEnvironment.setExternalStorageRemovable(app.getExternalFilesDir(null), true)
        AppFiles.setSaveLocationType(app, SaveLocationType.EXTERNAL_STORAGE) // as the settings screen leaves it
        device.step("unmount")
        assertTrue("The SD card was removed. The save location is now the device storage." in device.texts())
        // The 2.5 s wait lets the move and the removal of all 150 bodies finish.
        device.step("wait 2500")
        assertEquals(SaveLocationType.INTERNAL_STORAGE, AppFiles.getSaveLocationType(app))
        assertEquals(0, bodies.countBodies())
        // No dialog is left open once the move is done.
        assertTrue(device.dialogs().isEmpty())
    }

    @Test
    @Config(shadows = [ShadowFileBackupHelperBase::class])
    fun backupAgentKeepsTheDeviceInfoPrefsAcrossARestore() {
        start()
        val deviceId = HashedDeviceId(app).getDeviceId() // the device id kept in device_info_prefs; it asks for a backup
        // Reading the id must already have marked the backup data as changed.
        assertTrue(shadowOf(BackupManager(app)).isDataChanged)
        // The system backs up with the agent named in the manifest, then restores on a new install.
        val agentName = app.packageManager.getApplicationInfo(app.packageName, 0).backupAgentName
        // The agent is built by reflection from the manifest name, so an agent that is renamed or
        // not listed fails here.
        val agent = Class.forName(agentName).getDeclaredConstructor().newInstance() as BackupAgent
        BackupAgentController.of(agent).create()
        // One empty state file serves as the backup state for both onBackup and onRestore.
        val state = File(app.cacheDir, "backup.state").apply { createNewFile() }
        val output = BackupDataOutputFactory.newInstance()
        agent.onBackup(null, output, ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_WRITE))
        // single() demands exactly one backup entity, and its data must contain the device id.
        val entity = Shadow.extract<ShadowBackupDataOutput>(output).entities.single()
        assertTrue(String(entity.data()).contains(deviceId))

        val prefs = File(app.dataDir, "shared_prefs/device_info_prefs.xml")
        // The prefs file is deleted first, so only the restore can bring the id back; delete
        // returning true also shows the file existed.
        assertTrue(prefs.delete())
        val input = BackupDataInputBuilder.newBuilder().addEntity(BackupDataEntity.create(entity.key(), entity.data())).build()
        // The 1 is the app version code argument of onRestore.
        agent.onRestore(input, 1, ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_WRITE))
        assertTrue(prefs.readText().contains(deviceId))
    }
}
