/*
 * Function for DeviceTimeSyncer.get that writes the current moment, from Date(), into the RealmDRM
 * row inside a synchronous transaction.
 */
package app.velririo

import io.realm.Realm
import java.util.Date

internal class DrmTimeUpdateFunction(
    private val syncer: DeviceTimeSyncer) : (Realm, RealmDRM) -> Unit {

  override fun invoke(realm: Realm, realmDRM: RealmDRM) {
    realm.executeTransaction(
        DrmTimeWriteTransaction(realmDRM, Date(), syncer))
  }
}
