/*
 * Realm-backed UpdateQueue for resource updates. getAll reads every row of type "Content"
 * synchronously and copies it out. markDone deletes a row by uuid asynchronously and reports the
 * outcome through a Promise.
 */
package app.velririo

import androidx.annotation.VisibleForTesting
import app.deferred.Promise
import app.error.ErrorResult
import app.paging.ResourceUpdateRequest as ResourceUpdate
import app.queue.UpdateQueue
import io.realm.RealmAsyncTask
import io.realm.RealmConfiguration
import io.realm.Realm

@VisibleForTesting
class ResourceUpdateRepository(private val realmConfiguration: RealmConfiguration) :
    UpdateQueue {

  @Throws(ErrorResult::class)
  override fun getAll(): ArrayList<ResourceUpdate> {
    try {
      Realm.getInstance(realmConfiguration).use { realm ->
        val dbList = realm.where(ResourceUpdateRequest::class.java)
            .equalTo("type", "Content")
            .findAll()

        // Each row is copied into an app.paging ResourceUpdateRequest made from plain values, so
        // the list stays usable after use closes the Realm.
        return ArrayList(
            dbList.map { ResourceUpdate(it.getUuid(), it.getTime(), it.getType()) })
      }
    } catch (e: Throwable) {
      throw ErrorResult(e)
    }
  }

  override fun markDone(uuidString: String): Promise<Boolean> {

    val deferred = Promise<Boolean>()
    // This one-slot holder lets the always callback reach the async task. It stays null if opening
    // the Realm fails, and then the cancel below is skipped.
    val transactionAsyncTask = arrayOfNulls<RealmAsyncTask>(1)

    try {
      // This Realm is not closed here. DeleteSuccess or DeleteError closes it when the async
      // transaction finishes.
      val realm = Realm.getInstance(realmConfiguration)

      transactionAsyncTask[0] = realm.executeTransactionAsync(UuidQueryTransaction(uuidString),
          DeleteSuccess(realm, deferred), DeleteError(realm, deferred))
    } catch (throws: Throwable) {
      deferred.reject(ErrorResult(throws))
    }

    // This runs whether the promise is resolved or rejected, and cancels the async task if one was
    // started.
    deferred.always { _, _, _ ->
      transactionAsyncTask[0]?.cancel()
    }

    return deferred
  }

}
