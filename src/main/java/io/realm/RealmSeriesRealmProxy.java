// Stand-in for the proxy Realm's annotation processor generates for SeriesEntity (stored as "RealmSeries"), under
// the name RealmSeriesRealmProxy. It carries the class's schema info (primary key, query field names) that the in-memory
// store reads through the mediator; its column info and row helpers belong to the native core.
package io.realm;

import app.data.realm.SeriesEntity;
import io.realm.internal.Native;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import proxy.ProxyObject;
import proxy.SchemaInfo;

public class RealmSeriesRealmProxy extends app.data.realm.SeriesEntity implements ProxyObject {
    /**
     * Stored class "RealmSeries", with the single name "id" after it, compared with the long list
     * that RealmContent passes.
     */
    public static final OsObjectSchemaInfo expectedObjectSchema = new OsObjectSchemaInfo("RealmSeries", "id");

    /**
     * Same pattern as the other proxies: the state is fixed at construction and returned unchanged
     * by `proxyState()`.
     */
    private final ProxyState proxyState = ProxyState.fromContext();

    @Override
    public ProxyState proxyState() {
        return proxyState;
    }

    /** copyOrUpdate of one SeriesEntity into the native core. */
    public static SeriesEntity copyOrUpdate(Realm realm, RealmSeriesColumnInfo columnInfo, SeriesEntity object, boolean update, java.util.Map cache, java.util.Set flags) {
        // This never returns a copy: every call ends by throwing what `Native.unavailable()`
        // gives, whatever the update flag, cache or flags hold.
        throw Native.unavailable();
    }

    /** insert of one SeriesEntity into the native core. */
    public static long insert(Realm realm, SeriesEntity object, java.util.Map cache) {
        // Likewise this never yields a row index; the call always ends in the exception from
        // `Native.unavailable()`.
        throw Native.unavailable();
    }

    /**
     * It has no index fields, unlike `RealmContentColumnInfo`; construction only hands
     * `schemaInfo` to `SchemaInfo`.
     */
    public static final class RealmSeriesColumnInfo extends SchemaInfo {

        public RealmSeriesColumnInfo(OsSchemaInfo schemaInfo) {
            super(schemaInfo);
        }
    }
}
