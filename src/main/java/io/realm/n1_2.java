// Stand-in for the proxy Realm's annotation processor generates for ResourceUpdateRequest (stored as "RealmResourceUpdateRequest"), under
// the name n1_2. It carries the class's schema info (primary key, query field names) that the in-memory
// store reads through the mediator; its column info and row helpers belong to the native core.
package io.realm;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

public class n1_2 extends app.velririo.ResourceUpdateRequest implements RealmObjectProxy {
    /**
     * Stored as "RealmResourceUpdateRequest" with "uuid" after the class name, the same name that
     * RealmFile's proxy passes.
     */
    public static final OsObjectSchemaInfo f = new OsObjectSchemaInfo("RealmResourceUpdateRequest", "uuid");

    /**
     * Captured once per instance and returned unchanged by `realmGet$proxyState`.
     */
    private final ProxyState proxyState = ProxyState.fromContext();

    @Override
    public ProxyState realmGet$proxyState() {
        return proxyState;
    }

    /**
     * Three long fields, e, f and g, left at 0 because the constructor only passes `schemaInfo` to
     * `ColumnInfo`.
     */
    public static final class a_2 extends ColumnInfo {
        public long e;
        public long f;
        public long g;

        public a_2(OsSchemaInfo schemaInfo) {
            super(schemaInfo);
        }
    }
}
