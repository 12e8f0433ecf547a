// Stand-in for io.realm.ProxyState (Realm Java 10): the realm and row behind a generated proxy, under its
// plain and renamed field names, taken from the object context while the proxy is constructed.
package io.realm;

import io.realm.internal.Row;

public final class ProxyState {
    public final BaseRealm realm;
    public final Row row;
    /** Renamed realm. */
    public final BaseRealm d;
    /** Renamed row. */
    public final e5.m_2 c;

    private ProxyState(BaseRealm realm, Row row) {
        this.realm = realm;
        this.row = row;
        this.d = realm;
        this.c = row instanceof e5.m_2 ? (e5.m_2) row : null;
    }

    public static ProxyState fromContext() {
        BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        return new ProxyState(context.realm, context.row);
    }

    public BaseRealm getRealm$realm() {
        return realm;
    }

    public Row getRow$realm() {
        return row;
    }
}
