/*
 * Realm schema migration that steps oldVersion forward one version at a time and throws if it
 * cannot reach newVersion.
 */
package app.velririo

import io.realm.DynamicRealm
import io.realm.RealmMigration

internal class UuidMigration : RealmMigration {

  override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {

    var oldMigration = oldVersion

    // Version 0 needs no schema change and just moves on to 1.
    if (oldMigration == 0L) {
      oldMigration++
    }

    if (oldMigration == 1L) {
      val schema = realm.schema
      val resourceSchema = schema?.get("RealmResourceUpdateRequest")
      // The step runs only if the class exists and both checks on "uuid" pass. Otherwise the
      // version stays at 1.
      if (resourceSchema != null && resourceSchema.h("uuid") && !resourceSchema.i(
          "uuid")) {
        resourceSchema.j()
        resourceSchema.k("uuid", true)
        resourceSchema.b("uuid")
        resourceSchema.c("uuid")
        ++oldMigration
      }
    }
    // For example, with oldVersion 0 and newVersion 2 the version goes 0 to 1 to 2 and nothing is
    // thrown, but if the uuid step is skipped it throws "Migration missing from v1 to v2".
    if (oldMigration < newVersion) {
      throw IllegalStateException(
          String.format("Migration missing from v%d to v%d", oldMigration, newVersion))
    }
  }

  override fun equals(other: Any?): Boolean {
    return other is UuidMigration
  }

  override fun hashCode(): Int {
    return super.hashCode()
  }
}
