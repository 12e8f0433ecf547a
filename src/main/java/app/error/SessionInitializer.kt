/*
 * Holds the server and key settings that the session code shares, and resets local data.
 * initialize marks a reset as pending, saves and then resets the login local id, and runs
 * CacheCleanupTask. The task's outcome resolves or rejects the returned promise, and the reset is
 * marked done in either case. buildRealmConfiguration derives the common database's encryption key
 * from commonKey. commonKey must therefore be set before that call, and so before initialize's
 * cleanup, which opens that database.
 */
package app.error

import android.content.Context
import app.async.promise.Promise
import app.async.task.TaskExecutor
import app.callback.RejectCallback
import app.device.DeviceInfo
import app.velririo.UuidMigration
import app.velririo.DeviceTimeSyncer
import com.talbeza.android.ebook.common.realm.CommonRealmModule
import com.talbeza.android.ebook.common.webview.EbookWebViewURLParser
import io.realm.RealmConfiguration
import sdk.util.SdkHelper
import java.io.File
import java.net.URL
import java.security.MessageDigest

object SessionInitializer {
    var serverUrl: URL? = null

    @Volatile var serverName: String? = null

    @Volatile var deviceId: String? = null

    var isConfigured = false

    @JvmField
    @Volatile var commonKey: ByteArray? = null

    var logger = SdkHelper

    fun initialize(context: Context, rootDir: File): Promise<Unit> {
        // Marks the reset as pending until the cleanup task has finished.
        val editor = DeviceInfo.getPrefs(context).edit()
        editor.putBoolean("has_resetting_done", false)
        // commit writes synchronously, so the pending flag is stored before the cleanup task
        // starts.
        editor.commit()
        // The old login local id is kept in deviceId before it is reset.
        deviceId = DeviceInfo.getLoginLocalId(context)
        DeviceInfo.resetLoginLocalId(context)

        val promise = Promise<Unit>()

        val task = CacheCleanupTask(context, rootDir)
        TaskExecutor().execute(task).apply {
            done(ResolveCallback(promise, 0))
            fail(RejectCallback(promise, 1))
            always(StartupCallback(context, 0))
        }

        return promise
    }

    internal fun createStore(context: Context): DeviceTimeSyncer =
            DeviceTimeSyncer(buildRealmConfiguration(context), logger)

    fun buildRealmConfiguration(context: Context): RealmConfiguration {
        // The encryption key is the SHA-512 digest of the device id followed by the common key.
        val db = DeviceInfo.getDeviceId(context)
        val pass = db.toByteArray(Charsets.UTF_8) + getCommonKey()

        val messageDigest = MessageDigest.getInstance("SHA-512")
        // SHA-512 yields 64 bytes, the key length Realm requires.
        val key = messageDigest.digest(pass)

        return RealmConfiguration.Builder()
            .name("common.realm")
            .encryptionKey(key)
            .schemaVersion(2)
            .modules(CommonRealmModule())
            .migration(UuidMigration())
            .allowWritesOnUiThread(true)
            .build()
    }

    /**
     * A new parser is built from serverUrl on each call.
     */
    fun getWebViewUrlParser(): EbookWebViewURLParser = serverUrl?.let(::EbookWebViewURLParser)
        ?: throw IllegalStateException("setupApiConfiguration() before getServerURL()")

    fun getCommonKey(): ByteArray = commonKey ?: throw RuntimeException("You should set commonKey via setCommonKey() method.")

}
