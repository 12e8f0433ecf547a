/*
 * Upgrades the schema one version per step by advancing a local counter from oldVersion. Version 0
 * needs no schema work, and version 1 adjusts RealmContentBody and RealmFile fields by name. Any
 * gap still left below newVersion aborts with an exception.
 */
package app.content3

import io.realm.DynamicRealm
import io.realm.RealmMigration

class ContentDatabaseMigration : RealmMigration {

    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        var version = oldVersion

        if(version == 0L) {
            version ++
        }

        if (version == 1L) {
            val rcbSchema = realm.k?.f("RealmContentBody")
            rcbSchema?.let {
                // Each of the three fields goes to k() only when i() reports false, so rerunning
                // this step on an already changed schema calls k() for none of them.
                if (!it.i("contentFileFormat")) {
                    it.k("contentFileFormat", true)
                }
                if (!it.i("signedUrlParams")) {
                    it.k("signedUrlParams", true)
                }
                if (!it.i("expirationDate")) {
                    it.k("expirationDate", true)
                }
            }

            val rfSchema = realm.k?.f("RealmFile")
            rfSchema?.let {
                if(it.h("uuid")){
                    if (!it.i("uuid")) {
                        it.j()
                        it.k("uuid", true)
                        it.b("uuid")
                        it.c("uuid")
                    }
                }
            }
            version ++
        }

        // always check for version of new incoming db new version
        if (version < newVersion) {
            throw IllegalStateException(
                String.format("Migration missing from v%d to v%d", version, newVersion)
            )
        }
    }

    /**
     * Any two instances of this migration compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is ContentDatabaseMigration
    }

    override fun hashCode(): Int {
        return super.hashCode()
    }
}
