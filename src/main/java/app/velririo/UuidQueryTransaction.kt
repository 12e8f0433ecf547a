/*
 * Realm transaction that deletes the ResourceUpdateRequest whose uuid matches the given string. If
 * no row matches, nothing is deleted and no error is raised.
 */
package app.velririo

import io.realm.Realm

class UuidQueryTransaction(private val uuidString: String) : Realm.Transaction {
  override fun execute(realm: Realm) {

    val firstQuery = realm.where(ResourceUpdateRequest::class.java)
    firstQuery.equalTo("uuid", uuidString)

    firstQuery.findAll().deleteAllFromRealm()
  }

}
