// Stand-in for io.realm.DynamicRealm (Realm Java 10): the schema handed to a migration.
package io.realm;

/**
 * Unlike Realm's DynamicRealm, this is no BaseRealm and carries only a schema.
 */
public class DynamicRealm {
    /** Renamed schema field. */
    public final RealmSchema k;

    DynamicRealm(RealmSchema schema) {
        this.k = schema;
    }

    public RealmSchema getSchema() {
        return k;
    }
}
