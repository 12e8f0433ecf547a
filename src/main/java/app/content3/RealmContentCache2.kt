/*
 * Saves and looks up per-content cache strings through a single Realm instance opened at
 * construction, and reports each outcome on a promise it returns. The save is handed to realm.X
 * with TaskCallback and BackendTask objects, while findCache settles its promise before returning.
 */
package app.content3

import androidx.annotation.VisibleForTesting
import app.content.repository.ContentCache
import app.data.realm.BackendTask
import app.data.realm.TaskCallback
import app.error.ErrorResult
import io.realm.Realm
import io.realm.RealmConfiguration
import promise.Promise

@VisibleForTesting
class RealmContentCache2(realmConfiguration: RealmConfiguration) : ContentCache {

    /**
     * Both methods share this instance, and nothing in this class closes it.
     */
    var realm: Realm = Realm.getInstance(realmConfiguration)

    /**
     * Saves a cache string for the content to realm.
     * Returns a Promise for the result.
     */
    override fun saveCache(
        contentId: Long,
        cacheData: String
    ): j6.d<Any?, Any?, Any?> {

        val promise = Promise<Any?, Any?, Any?>()

        val rc = RealmContentCache(
            contentId,
            cacheData
        )

        try {

            realm.X(
                TaskCallback(
                    2,
                    rc,
                    promise
                ), null,
                BackendTask(
                    promise,
                    1
                )
            )
        } catch (e: Throwable) {
            // Only exceptions thrown while handing off the save reach here, and they are wrapped
            // in ErrorResult.
            promise.m(
                ErrorResult(e)
            )
        }

        return promise
    }

    override fun findCache(contentId: Long): j6.d<String?, Any?, Any?> {

        val promise = j6.d<String?, Any?, Any?>()

        try {
            val rq = realm.c0(RealmContentCache::class.java).apply {
                d(contentId, "contentId")
            }
            // With a zero count the promise receives null without g() being called; otherwise the
            // cast result of g() supplies its z() value.
            val count = rq.b()
            promise.n(
                if (count > 0) {
                    rq
                        .g()
                        ?.let { (it as RealmContentCache) }
                        ?.z()
                } else null
            )
        } catch (e: Throwable) {
            promise.m(ErrorResult(e))
        }
        return promise
    }

}
