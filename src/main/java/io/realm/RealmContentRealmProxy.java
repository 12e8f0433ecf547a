// Stand-in for the proxy Realm's annotation processor generates for BookRecord (stored as "RealmContent"), under
// the name RealmContentRealmProxy. It carries the class's schema info (primary key, query field names) that the in-memory
// store reads through the mediator; its column info and row helpers belong to the native core.
package io.realm;

import app.data.realm.SeriesEntity;
import io.realm.internal.Native;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import proxy.ProxyObject;
import proxy.SchemaInfo;

public class RealmContentRealmProxy extends app.data.realm.BookRecord implements ProxyObject, RealmContentRealmProxyInterface {
    /**
     * Built once when the class loads and read without any instance. The class name "RealmContent"
     * comes first, followed by the names listed after it.
     */
    public static final OsObjectSchemaInfo expectedObjectSchema = new OsObjectSchemaInfo("RealmContent", "bookId", "id", "bookId", "creator_kana", "creatorKana", "lastReadAt", "readDate", "boughtAt", "expiryDate", "expirationDate", "purchaseDate", "orderInSeries", "itemCount", "seriesKana", "seriesName", "seriesId", "sortKey", "hasExpired", "isDownloaded");

    /**
     * Each proxy captures its `ProxyState` from `ProxyState.fromContext()` when constructed, and
     * `proxyState()` returns that same object for the instance's lifetime because the field is
     * final.
     */
    private final ProxyState proxyState = ProxyState.fromContext();

    @Override
    public ProxyState proxyState() {
        return proxyState;
    }

    @Override
    public SeriesEntity getFileInfo() {
        // Satisfies the interface's `getFileInfo` by delegating to `l()`; no value is cached in
        // this class.
        return l();
    }

    public void setFileInfo(SeriesEntity series) {
        // Forwards the argument to `setSeries` unchanged, null included; this class adds no checks
        // of its own.
        setSeries(series);
    }

    /**
     * Holds one long per field, each named with an Index suffix. The constructor only passes
     * `schemaInfo` to `SchemaInfo` and assigns none of them, so every index stays 0 until
     * something sets it.
     */
    public static final class RealmContentColumnInfo extends SchemaInfo {
        public long bookIdIndex;
        public long fileInfoIndex;
        public long titleIndex;
        public long titleKanaIndex;
        public long creatorIndex;
        public long creatorKanaIndex;
        public long positionIndex;
        public long addedDateIndex;
        public long thumbnailPathIndex;
        public long downloadDateIndex;
        public long itemCountIndex;
        public long seriesIdIndex;
        public long formatRawValueIndex;
        public long statusRawValueIndex;
        public long searchKeyIndex;
        public long readDateIndex;
        public long expiryDateIndex;
        public long purchaseDateIndex;
        public long seriesNameIndex;
        public long sortKeyIndex;
        public long downloadedIndex;
        public long lastReadPositionIndex;
        public long memoIndex;
        public long ratingIndex;
        public long pageCountIndex;
        public long favoriteIndex;

        public RealmContentColumnInfo(OsSchemaInfo schemaInfo) {
            super(schemaInfo);
        }
    }
}
