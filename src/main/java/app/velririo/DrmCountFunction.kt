package app.velririo

import io.realm.Realm

/**
 * Returns the stored row's count for executeInRealm; the realm goes unused.
 */
internal object DrmCountFunction : (Realm, RealmDRM) -> Any? {

  override fun invoke(realm: Realm,
      realmDRM: RealmDRM): Any? {
    return realmDRM.count()
  }
}
