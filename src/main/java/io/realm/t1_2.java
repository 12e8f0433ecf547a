// Stand-in for the proxy Realm's annotation processor generates for RealmFile (stored as "RealmFile"), under
// the name t1_2. It carries the class's schema info (primary key, query field names) that the in-memory
// store reads through the mediator; its column info and row helpers belong to the native core.
package io.realm;

import app.content3.RealmFile;
import io.realm.internal.Native;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;

public class t1_2 extends app.content3.RealmFile implements e5.k_2 {
    /**
     * Stored as "RealmFile" with "uuid" after the class name.
     */
    public static final OsObjectSchemaInfo h = new OsObjectSchemaInfo("RealmFile", "uuid");

    /**
     * Captured once per instance; `T()` returns it.
     */
    private final ProxyState proxyState = ProxyState.fromContext();

    @Override
    public ProxyState T() {
        return proxyState;
    }

    /** copyOrUpdate of one RealmFile into the native core. */
    public static RealmFile i0(Realm realm, a_2 columnInfo, RealmFile object, boolean update, java.util.Map cache, java.util.Set flags) {
        // This never returns a `RealmFile`: any call ends by throwing what `Native.unavailable()`
        // gives, whatever update, cache or flags hold.
        throw Native.unavailable();
    }

    /** insert of one RealmFile into the native core. */
    public static long j0(Realm realm, RealmFile object, java.util.Map cache) {
        // This never returns an index; every call ends in the exception from
        // `Native.unavailable()`.
        throw Native.unavailable();
    }

    /**
     * It has no index fields; construction only passes `schemaInfo` to its superclass.
     */
    public static final class a_2 extends e5.c {

        public a_2(OsSchemaInfo schemaInfo) {
            super(schemaInfo);
        }
    }
}
