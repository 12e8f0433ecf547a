/*
 * Builds the pieces used for bookshelf content sync: an encrypted Realm configuration, a content
 * repository over that configuration, and a sync promise. createContentPromise wires a
 * ResourceUpdateRepository queue, an API repository and the Realm repository into a
 * ContentSyncManager. It then hands a ContentSyncTask to the manager's helper and attaches
 * SwitchCallback and ResultCallback with tag 0 to the promise that helper returns. It returns a
 * separate j6.d object, which those callbacks feed.
 */
package app.bookshelf

import android.content.Context
import app.data.realm.ContentRealmMigration
import app.data.realm.ContentRepository
import app.device.DeviceInfo
import app.error.ApiResult
import app.error.SessionInitializer
import app.velririo.ResourceUpdateRepository
import com.talbeza.android.ebook.bookshelf.api.BookshelfApiConfiguration
import com.talbeza.android.ebook.bookshelf.api.OriginalContentApiRepository
import com.talbeza.android.ebook.bookshelf.realm.BookshelfRealmModule
import io.realm.RealmConfiguration
import java.security.MessageDigest

object BookshelfFactory {
    /**
     * RealmConfiguration を構築する。
     *
     * @param context Context
     * @return RealmConfiguration
     */
    @JvmStatic
    fun createRealmConfiguration(context: Context): RealmConfiguration {
        // The key is tied to the device: the UTF-8 bytes of the device id, followed by the common
        // key, are hashed with SHA-512. That gives 64 bytes, the length Realm requires for an
        // encryption key. A different device id or common key yields a different key, so an
        // existing bookshelf.realm file will not open with it.
        val deviceId: String = DeviceInfo.getDeviceId(context)
        val deviceIdBytes: ByteArray = deviceId.toByteArray(Charsets.UTF_8)
        val keyMaterial = deviceIdBytes + SessionInitializer.getCommonKey()
        val messageDigest = MessageDigest.getInstance("SHA-512")
        val encryptedKey: ByteArray = messageDigest.digest(keyMaterial)
        return RealmConfiguration.Builder().apply {
            name("bookshelf.realm")
            encryptionKey(encryptedKey)
            // When this number is higher than the version stored in an existing file, Realm runs
            // ContentRealmMigration on that file.
            schemaVersion(4L)
            modules(BookshelfRealmModule())
            migration(ContentRealmMigration())
            allowWritesOnUiThread(true)
        }.build()
    }

    /**
     * コンテンツを同期するPromiseを作る。
     *
     * @param context Context
     * @return Promise
     */
    @JvmStatic
    fun createContentPromise(context: Context): j6.d<Unit, ApiResult, Unit> {
        // The queue uses SessionInitializer's Realm configuration, while the content repository a
        // few lines below uses the encrypted bookshelf configuration built by
        // createRealmConfiguration.
        val realmConfiguration = SessionInitializer.buildRealmConfiguration(context)
        val queue = ResourceUpdateRepository(realmConfiguration)
        val store = SessionInitializer.createStore(context)
        val apiRepository = OriginalContentApiRepository(BookshelfApiConfiguration.getInstance(), store)
        val realmRepository = createRealmContentRepository(context)
        val manager = ContentSyncManager(queue, apiRepository, realmRepository)
        // The returned deferred is settled through tag-0 callbacks. Success calls
        // DeferredCompleter. Failure goes through ResultCallback, which first wraps any
        // non-ApiResult in an ApiResult.
        val deferred = j6.d<Unit, ApiResult, Unit>()
        val success = DeferredCompleter(deferred)
        val failure = ExceptionDeferredHandler(deferred)
        val task = ContentSyncTask(manager)
        val promise = manager.helper.d(task)
        promise.b(SwitchCallback(success, 0))
        promise.c(ResultCallback(failure, 0))
        return deferred
    }

    /**
     * ContentRepository を作る。
     *
     * @param context Context
     * @return ContentRepository
     */
    @JvmStatic
    fun createRealmContentRepository(context: Context): ContentRepository = ContentRepository(createRealmConfiguration(context))

}
