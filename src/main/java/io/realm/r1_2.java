// Stand-in for the proxy Realm's annotation processor generates for RealmContentCache (stored as "RealmContentCache"), under
// the name r1_2. It carries the class's schema info (primary key, query field names) that the in-memory
// store reads through the mediator; its column info and row helpers belong to the native core.
package io.realm;

import app.content3.RealmFile;
import io.realm.internal.Native;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;

public class r1_2 extends app.content3.RealmContentCache implements e5.k_2 {
    /**
     * Stored as "RealmContentCache", keyed by the name "contentId" like RealmContentBody.
     */
    public static final OsObjectSchemaInfo e = new OsObjectSchemaInfo("RealmContentCache", "contentId");

    /**
     * Captured once per instance from `ProxyState.fromContext()`.
     */
    private final ProxyState proxyState = ProxyState.fromContext();

    @Override
    public ProxyState T() {
        return proxyState;
    }

    /**
     * Two long fields, e and f, that stay 0 because the constructor only forwards `schemaInfo`.
     */
    public static final class a_2 extends e5.c {
        public long e;
        public long f;

        public a_2(OsSchemaInfo schemaInfo) {
            super(schemaInfo);
        }
    }
}
