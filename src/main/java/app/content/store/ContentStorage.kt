/*
 * Builds the encrypted Realm content database and license fetcher from a device-bound key, and
 * starts deletion jobs on a shared pool. Every database access builds a fresh
 * RealmContentRepository from a newly computed configuration. Deletions go through withFileSystem,
 * which wraps the repository in a CachingRepository rooted at the storage directory. The async
 * deletes return a Promise at once and settle it from a pool thread.
 */
package app.content.store

import android.content.Context
import android.os.Environment
import app.async.promise.Promise
import app.async.task.TaskExecutor
import app.bookshelf.SwitchCallback
import app.content.Content
import app.content.model.ContentBody
import app.content.repository.ContentBodyRepository
import app.content3.ContentDatabaseMigration
import app.content3.RealmContentRepository
import app.device.DeviceInfo
import app.download.LicenseFetcher
import app.error.ApiResult
import app.error.SessionInitializer
import app.storage.CachingRepository
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.content.api.ContentApiConfiguration
import com.talbeza.android.ebook.content.api.LicenseApiRepository
import com.talbeza.android.ebook.content.api.LicenseDecrypter
import com.talbeza.android.ebook.content.realm.ContentRealmModule
import io.realm.RealmConfiguration
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.Executors

object ContentStorage {
/**
 * Three worker threads are shared by deleteSampleAsync and deleteContentsAsync, so at most three
 * of these jobs run at once.
 */
private val executor = Executors.newFixedThreadPool(3)

fun getRealmConfiguration(context: Context): RealmConfiguration {
    // SHA-512 always yields 64 bytes, the key length Realm requires for encryption, whatever the
    // lengths of the device id and common key.
    val key = MessageDigest.getInstance("SHA-512").digest(DeviceInfo.getDeviceId(context).toByteArray() + SessionInitializer.getCommonKey())
    return with(RealmConfiguration.Builder()) {
        name("content.realm")
        encryptionKey(key)
        schemaVersion(2)
        modules(ContentRealmModule())
        migration(ContentDatabaseMigration())
        allowWritesOnUiThread(true)
    }.build()
}

internal fun createLicenseRepository(context: Context): LicenseFetcher {
    // The license decrypter gets the raw concatenation of device id bytes and common key, not the
    // hashed database key.
    val key = DeviceInfo.getDeviceId(context).toByteArray() + SessionInitializer.getCommonKey()
    return LicenseFetcher(
            LicenseApiRepository(
                    ContentApiConfiguration.getInstance(),
                    LicenseDecrypter(key),
                    SessionInitializer.createStore(context)
            ),
            getContentDatabase(context),
            SessionInitializer.logger
    )
}

fun getContentDir(rootDir: File): File {
    return File(rootDir, ContentDirectory.ContentDirectoryNames.getDirectoryName(ContentType.FULL))
}

internal fun zipWithLicenses(context: Context, contents: List<Content>): List<Pair<Content, ContentBody?>> {
    val licenses = getContentDatabase(context).findContentBodies(contents.map(Content::id))
    // Pairs by position, so the result is only as long as the shorter list and relies on the
    // bodies coming back in the order of the ids.
    return contents zip licenses
}

internal fun getSdCardDir(context: Context): File? {
    // Takes the first removable external files directory; the result is null when no such storage
    // is mounted.
    return context.getExternalFilesDirs(null)
            .filterNotNull()
            .filter(Environment::isExternalStorageRemovable)
            .firstOrNull()
}

internal fun withFileSystem(repository: ContentBodyRepository, root: File, block: (ContentBodyRepository) -> Unit) {
    block(CachingRepository(repository, root))
}

fun deleteSampleAsync(rootDir: File): Promise<Any?> {
    val deferred = Promise<Any?>()
    val task = ClearSampleContentsTask(rootDir)
    TaskExecutor(executor).execute(task).apply {
        // Success and failure settle the same promise; a failure is wrapped into an ApiResult by
        // DeferredResultCallback kind 0.
        onSuccess(SwitchCallback(deferred, 1))
        onFailure(DeferredResultCallback(deferred, 0))
    }
    return deferred
}

internal fun getContentDatabase(context: Context) = RealmContentRepository(getRealmConfiguration(context))

fun getContentBody(context: Context, contentId: Long): ContentBody? {
    return try {
        getContentDatabase(context).findBodyById(contentId)
    } catch (e: ApiResult) {
        null
    }
}

fun deleteContentsAsync(context: Context, rootDir: File, contentIds: List<Long>): Promise<Any?> {
    val deferred = Promise<Any?>()
    // Kind 0 makes BackgroundTask delete these ids and settle the returned promise.
    executor.submit(BackgroundTask(0, context, rootDir, deferred, contentIds))
    return deferred
}
}
