package app.velririo

import io.realm.Realm

/**
 * Returns the stored row's status for executeInRealm; the realm goes unused.
 */
internal object DrmStatusFunction : (Realm, RealmDRM) -> Any? {

  override fun invoke(realm: Realm,
      realmDRM: RealmDRM): Any? {
    return realmDRM.status()
  }
}
