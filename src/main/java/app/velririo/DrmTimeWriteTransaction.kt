/*
 * Realm transaction that replaces the stored RealmDRM row with a copy that carries the new time
 * plus the device time from the owner's Clock.
 */
package app.velririo

import io.realm.Realm
import java.util.Date

internal class DrmTimeWriteTransaction(
    private val realmDRM: RealmDRM, private val time: Date,
    private val owner: DeviceTimeSyncer) : Realm.Transaction {

  override fun execute(realm: Realm) {

    // The copy is taken before the delete because realmDRM may be one of the rows deleted below,
    // and a deleted managed object can no longer be read.
    val updatedRealm = realmDRM.copy(time,
        deviceTime = owner.deviceTime.currentDate())

    // Only one RealmDRM row is kept: replace the stored one
    val allElements = realm.where(RealmDRM::class.java).findAll()
    allElements.deleteAllFromRealm()
    realm.b0(updatedRealm)
  }
}
