/*
 * Function for DeviceTimeSyncer.get that returns the nullable Date from realmDRM.license().
 */
package app.velririo

import io.realm.Realm
import java.util.Date

internal object DrmLicenseFunction : (Realm, RealmDRM) -> Date? {

  override fun invoke(realm: Realm,
      realmDRM: RealmDRM): Date? {
    return realmDRM.license()
  }
}
