/*
 * Success callback for the async delete in markDone: it closes the Realm that markDone opened,
 * then resolves the promise with true.
 */
package app.velririo

import app.deferred.Promise
import io.realm.Realm

class DeleteSuccess(private val realm: Realm,
    private val deferred: Promise<Boolean>) : Realm.Transaction.OnSuccess {

  override fun onSuccess() {
    realm.close()
    deferred.resolve(true)
  }
}
