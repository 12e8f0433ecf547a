/*
 * Realm transaction that hands realm.V a ResourceUpdateRequest with the given time and uuid and
 * the type "Content", the type that ResourceUpdateRepository.getAll filters on.
 */
package app.velririo

import io.realm.Realm

class ContentInsertTransaction(private val timestamp: Long,
    private val uuidString: String) : Realm.Transaction {

  override fun execute(realm: Realm) {
    realm.V(ResourceUpdateRequest(timestamp, uuidString, "Content"))
  }
}
