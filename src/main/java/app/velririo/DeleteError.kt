/*
 * Error callback for the async delete in ResourceUpdateRepository.markDone: it closes the Realm
 * that markDone opened, then rejects the promise with the error wrapped in ErrorResult.
 */
package app.velririo

import app.deferred.Promise
import app.error.ErrorResult
import io.realm.Realm

class DeleteError(private val realm: Realm,
    private val deferred: Promise<Boolean>) : Realm.Transaction.OnError {

  override fun onError(error: Throwable) {
    realm.close()
    deferred.reject(ErrorResult(error))
  }
}
