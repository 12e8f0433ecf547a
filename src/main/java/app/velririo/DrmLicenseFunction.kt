package app.velririo

import io.realm.Realm

/**
 * Returns the stored row's license for executeInRealm; the realm goes unused.
 */
internal object DrmLicenseFunction : (Realm, RealmDRM) -> Any? {

  override fun invoke(realm: Realm,
      realmDRM: RealmDRM): Any? {
    return realmDRM.license()
  }
}
