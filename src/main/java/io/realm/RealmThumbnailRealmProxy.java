// Stand-in for the proxy Realm's annotation processor generates for UrlCacheEntry (stored as "RealmThumbnail"), under
// the name RealmThumbnailRealmProxy. It carries the class's schema info (primary key, query field names) that the in-memory
// store reads through the mediator; its column info and row helpers belong to the native core.
package io.realm;

import app.data.realm.SeriesEntity;
import io.realm.internal.Native;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import proxy.ProxyObject;
import proxy.SchemaInfo;

public class RealmThumbnailRealmProxy extends app.data.realm.UrlCacheEntry implements ProxyObject {
    /**
     * Stored as "RealmThumbnail", with "url" as the one name after the class name.
     */
    public static final OsObjectSchemaInfo expectedObjectSchema = new OsObjectSchemaInfo("RealmThumbnail", "url");

    /**
     * The `ProxyState` is captured once per instance and returned by `proxyState()`.
     */
    private final ProxyState proxyState = ProxyState.fromContext();

    @Override
    public ProxyState proxyState() {
        return proxyState;
    }

    public static final class RealmThumbnailColumnInfo extends SchemaInfo {
        /**
         * `url` and `updatedAt` hold column indexes and stay 0 after construction, because the
         * constructor only forwards `schemaInfo`.
         */
        public long url;
        public long updatedAt;

        public RealmThumbnailColumnInfo(OsSchemaInfo schemaInfo) {
            super(schemaInfo);
        }
    }
}
