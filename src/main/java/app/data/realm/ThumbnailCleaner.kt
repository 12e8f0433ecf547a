/*
 * Deletes URL cache entries by URL through a fresh Realm per call and reports the outcome in a
 * promise that is already settled when returned.
 */
package app.data.realm

import androidx.annotation.VisibleForTesting
import io.realm.Realm
import io.realm.RealmConfiguration
import promise.Promise
import app.error.ErrorResult
import java.util.ArrayList

@VisibleForTesting
class ThumbnailCleaner(realmConfiguration: RealmConfiguration) {
    val realmConfig: RealmConfiguration = realmConfiguration
    var realm: Realm

    fun deleteThumbnails(thumbnailUrls: ArrayList<String>): Promise<Boolean, Any?, Any?> {
        val deferred = Promise<Boolean, Any?, Any?>()
        try {
            // use closes the instance after the loop; any Throwable, including one from
            // getInstance, rejects the promise, and an empty list resolves true.
            Realm.getInstance(realmConfig).use { instance ->
                for (url in thumbnailUrls) {
                    val query = instance.where(UrlCacheEntry::class.java)
                    query.e("url", url)
                    query.f().a()
                }
                deferred.resolve(true)
            }
        } catch (th: Throwable) {
            deferred.reject(ErrorResult(th))
        }

        return deferred
    }

    init {
        realm = Realm.getInstance(realmConfiguration)
    }

}
