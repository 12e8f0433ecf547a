/*
 * Connects the model classes UrlCacheEntry, SeriesEntity and BookRecord to their Realm proxy
 * classes, and answers the schema, naming, instantiation, copy and insert requests declared by
 * ProxyMediator. Most requests first resolve the model class, taking the superclass when handed a
 * proxy, then branch on that class with equals and throw the base's unknown-class exception for
 * anything else. copyOrUpdate turns a model object into a managed proxy, either by reusing a row
 * found by primary key or by building a new row. insert writes a row directly through native Table
 * calls and returns its key. SeriesEntity work is delegated to RealmSeriesRealmProxy, which
 * BookRecord also calls for its fileInfo link, and one caller-supplied HashMap is threaded through
 * these nested calls.
 */
package io.realm;

import app.data.realm.BookRecord;
import app.data.realm.SeriesEntity;
import app.data.realm.UrlCacheEntry;
import io.realm.annotations.RealmModule;
import io.realm.internal.OsObject;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.Table;
import io.realm.internal.UncheckedRow;
import io.realm.internal.objectstore.OsObjectBuilder;
import proxy.ProxyMediator;
import proxy.ProxyObject;
import proxy.ReadContext;
import proxy.SchemaInfo;
import app.velririo.RealmDRM;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Mediator for one module of three model classes; the class lists in MODEL_CLASSES, getModelClass,
 * getModelName, hasPrimaryKey and newInstance must stay in step when a model is added or removed.
 */
@RealmModule
class BookshelfRealmModuleMediator extends ProxyMediator {
    /**
     * Fixed set of the three model classes, wrapped unmodifiable so callers of getModelClasses
     * cannot add or remove entries.
     */
    public static final Set<Class<? extends RealmModel>> MODEL_CLASSES;

    static {
        // Capacity 3 matches the three classes added below.
        final HashSet<Class<? extends RealmModel>> s = new HashSet<>(3);
        s.add(UrlCacheEntry.class);
        s.add(SeriesEntity.class);
        s.add(BookRecord.class);
        MODEL_CLASSES = Collections.unmodifiableSet(s);
    }

    /**
     * Returns a managed counterpart of obj. An object already managed by a realm matching this one
     * on c_3.c_3 comes back unchanged. An object already in cache returns its cached proxy. With
     * update true and a primary-key match, the existing row is overwritten. Otherwise a new row is
     * built. The cache maps source objects to proxies and is shared with nested calls for linked
     * objects.
     */
    @Override
    public final RealmModel copyOrUpdate(final Realm realm, final RealmModel obj, boolean update,
                                         final HashMap cache, final Set flags) {
        // A proxy extends its model class, so the model class is the proxy's superclass
        Class clazz = (obj instanceof ProxyObject)
              ? obj.getClass().getSuperclass()
              : obj.getClass();
        // Declared as Object so every branch can store its clazz.cast result here before the
        // single cast to RealmModel at the end.
        Object result;
        if (clazz.equals(UrlCacheEntry.class)) {
            // Column info for UrlCacheEntry, cast from what realm.k.b returns for that class; its
            // url and updatedAt fields supply the column keys used below.
            RealmThumbnailRealmProxy.RealmThumbnailColumnInfo columnInfo = (RealmThumbnailRealmProxy.RealmThumbnailColumnInfo) realm.k.b(UrlCacheEntry.class);
            UrlCacheEntry object = (UrlCacheEntry) obj;
            OsObjectSchemaInfo expectedObjectSchemaInfo = RealmThumbnailRealmProxy.expectedObjectSchema;
            UrlCacheEntry resultObject = object;
            // Leaving this block early keeps an object that this Realm already manages
            copyThumbnail:
            {
                // The managed-object check applies only to proxies for which RealmObject.b0
                // returns false; plain model instances go straight to the cache lookup.
                if (object instanceof ProxyObject && !RealmObject.b0(object)) {
                    ProxyObject proxyObject = (ProxyObject) object;
                    if (proxyObject.proxyState().realm != null) {
                        final BaseRealm otherRealm = proxyObject.proxyState().realm;
                        // A mismatch in field b between the source proxy's realm and this realm
                        // raises the cross-thread error before anything is written.
                        if (otherRealm.b != realm.b) {
                            throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
                        }
                        // When both realms match on c_3.c_3, leaving the block keeps resultObject
                        // equal to the original object, so no copy is made.
                        if (otherRealm.c_3.c_3.equals(realm.c_3.c_3)) {
                            break copyThumbnail;
                        }
                    }
                }
                // Per-thread context shared by every proxy construction in this class; it is
                // fetched once here and reused for the lookup path.
                ThreadLocal contexts = BaseRealm.j;
                BaseRealm.RealmObjectContext rc = (BaseRealm.RealmObjectContext) contexts.get();
                // The cache lookup runs before any table access, so an object already handled
                // earlier in the same copy returns the same proxy.
                ProxyObject cachedRealmObject = (ProxyObject) cache.get(object);

                if (cachedRealmObject != null) {
                    // Just fetch the object from the cache.
                    resultObject = (UrlCacheEntry) cachedRealmObject;
                } else {
                    RealmThumbnailRealmProxy resultObject_;
                    // With update true the url value is looked up in the url column; without
                    // update no lookup happens and a new row is built further down.
                    if (update) {
                        Table table = realm.Z(UrlCacheEntry.class);
                        long rowIndex = table.g(columnInfo.url, object.getUrl());
                        // -1L means no row has this url, so update is switched off and the object
                        // falls through to the create path. For example, update true with a url
                        // not in the table gives rowIndex -1, update becomes false, and a fresh
                        // row is built.
                        if (rowIndex == -1L) {
                            update = false;
                            resultObject_ = null;
                        } else {
                            // The proxy is constructed between rc.b, which is given the realm, the
                            // found row and the column info, and rc.a; the finally block runs rc.a
                            // even if rc.b or construction throws.
                            try {
                                rc.b(realm, table.q(rowIndex), columnInfo, false, Collections.<String>emptyList());
                                resultObject_ = new RealmThumbnailRealmProxy();
                                // Caching before the fields are written lets later lookups of this
                                // same source object reuse this proxy.
                                cache.put(object, resultObject_);
                            } finally {
                                rc.a();
                            }
                        }
                    } else {
                        resultObject_ = null;
                    }
                    // Update path: writes url and updatedAt through the builder and finishes with
                    // S(), then returns the proxy made for the existing row.
                    if (update) {
                        Table table = realm.Z(UrlCacheEntry.class);
                        OsObjectBuilder builder = new OsObjectBuilder(table, flags);
                        builder.M(columnInfo.url, object.getUrl());
                        builder.l(columnInfo.updatedAt, object.getUpdatedAt());
                        builder.S();
                        resultObject = resultObject_;
                    } else {
                        // The cache is checked again because it may have gained an entry since the
                        // first lookup.
                        ProxyObject cached = (ProxyObject) cache.get(object);

                        if (cached != null) {
                            resultObject = (UrlCacheEntry) cached;
                        } else {
                            // Create path: the builder collects url and updatedAt, and O() yields
                            // the UncheckedRow that the new proxy is bound to.
                            Table table = realm.Z(UrlCacheEntry.class);
                            OsObjectBuilder osObjectBuilder = new OsObjectBuilder(table, flags);
                            osObjectBuilder.M(columnInfo.url, object.getUrl());
                            osObjectBuilder.l(columnInfo.updatedAt, object.getUpdatedAt());
                            UncheckedRow row = osObjectBuilder.O();
                            BaseRealm.RealmObjectContext objectContext = (BaseRealm.RealmObjectContext) contexts.get();
                            // Column info is fetched again through realm.k.b rather than reusing
                            // columnInfo; it refers to the same class.
                            objectContext.b(realm, row, realm.k.b(UrlCacheEntry.class), false, Collections.<String>emptyList());
                            RealmThumbnailRealmProxy realmObject = new RealmThumbnailRealmProxy();
                            // a() follows the proxy constructor directly, so the context is only
                            // set up for this single construction; there is no finally block here.
                            objectContext.a();
                            cache.put(object, realmObject);
                            resultObject = realmObject;
                        }
                    }
                }
            }
            result = clazz.cast(resultObject);
        } else if (clazz.equals(SeriesEntity.class)) {
            // SeriesEntity copying is handled entirely by RealmSeriesRealmProxy.copyOrUpdate with
            // the same update flag, cache and flags.
            result = clazz.cast(RealmSeriesRealmProxy.copyOrUpdate(realm, (RealmSeriesRealmProxy.RealmSeriesColumnInfo) realm.k.b(SeriesEntity.class), (SeriesEntity) obj, update, cache, flags));
        } else if (clazz.equals(BookRecord.class)) {
            // Column info for BookRecord; bookIdIndex is the primary-key column used for the
            // lookup.
            RealmContentRealmProxy.RealmContentColumnInfo columnInfo = (RealmContentRealmProxy.RealmContentColumnInfo) realm.k.b(BookRecord.class);
            BookRecord object = (BookRecord) obj;
            OsObjectSchemaInfo expectedObjectSchemaInfo = RealmContentRealmProxy.expectedObjectSchema;
            BookRecord resultObject = object;
            // Leaving this block early keeps an object that this Realm already manages
            copyContent:
            {
                // Same managed-object checks as the UrlCacheEntry branch: a cross-thread proxy
                // throws, and a proxy from a realm matching on c_3.c_3 is returned as is.
                if (object instanceof ProxyObject && !RealmObject.b0(object)) {
                    ProxyObject proxyObject = (ProxyObject) object;
                    if (proxyObject.proxyState().realm != null) {
                        final BaseRealm otherRealm = proxyObject.proxyState().realm;
                        if (otherRealm.b != realm.b) {
                            throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
                        }
                        if (otherRealm.c_3.c_3.equals(realm.c_3.c_3)) {
                            break copyContent;
                        }
                    }
                }
                ThreadLocal contexts = BaseRealm.j;
                BaseRealm.RealmObjectContext rc = (BaseRealm.RealmObjectContext) contexts.get();
                ProxyObject cachedRealmObject = (ProxyObject) cache.get(object);

                if (cachedRealmObject != null) {
                    // Just fetch the object from the cache.
                    resultObject = (BookRecord) cachedRealmObject;
                } else {
                    // updateExisting, not update, selects the write path, so a failed key lookup
                    // can switch to creation without reassigning the parameter.
                    boolean updateExisting;
                    RealmContentRealmProxy resultObject_;
                    if (update) {
                        Table table = realm.Z(BookRecord.class);
                        long pkColumnIndex = columnInfo.bookIdIndex;
                        long bookId = object.getBookId();
                        // The bookId getter's value is passed as a long to the native integer
                        // search on the table pointer a_5; -1L means no row has that id.
                        long rowIndex = Table.nativeFindFirstInt(table.a_5, pkColumnIndex, bookId);
                        if (rowIndex != -1L) {
                            try {
                                rc.b(realm, table.q(rowIndex), columnInfo, false, Collections.<String>emptyList());
                                resultObject_ = new RealmContentRealmProxy();
                                cache.put(object, resultObject_);
                            } finally {
                                rc.a();
                            }
                            // A matched row keeps updateExisting true, since update is true in
                            // this branch.
                            updateExisting = update;
                        } else {
                            updateExisting = false;
                            resultObject_ = null;
                        }
                    } else {
                        // Here update is false, so updateExisting is false and a new row is built.
                        updateExisting = update;
                        resultObject_ = null;
                    }
                    // Overwrite path: every column, the fileInfo link included, is staged in one
                    // builder and committed by S(), so the existing row is rewritten in a single
                    // step.
                    if (updateExisting) {
                        Table table = realm.Z(BookRecord.class);
                        OsObjectBuilder builder = new OsObjectBuilder(table, flags);
                        builder.y(columnInfo.bookIdIndex, object.getBookId());

                        // The fileInfo link is resolved before the scalar columns. A null link
                        // goes to builder.I. A source already in the cache reuses its proxy. Any
                        // other source is copied with update forced to true.
                        SeriesEntity fileInfoObj = ((RealmContentRealmProxyInterface) object).getFileInfo();
                        if (fileInfoObj == null) {
                            builder.I(columnInfo.fileInfoIndex);
                        } else {
                            SeriesEntity cachefileInfo = (SeriesEntity) cache.get(fileInfoObj);
                            if (cachefileInfo != null) {
                                builder.K(columnInfo.fileInfoIndex, cachefileInfo);
                            } else {
                                builder.K(columnInfo.fileInfoIndex,
                                        RealmSeriesRealmProxy.copyOrUpdate(realm, (RealmSeriesRealmProxy.RealmSeriesColumnInfo) realm.k.b(SeriesEntity.class), fileInfoObj, true, cache, flags));
                            }
                        }
                        // The remaining columns are staged in the same order as on the create
                        // path; keep both lists in step when a field is added.
                        builder.M(columnInfo.titleIndex, object.getTitle());
                        builder.M(columnInfo.titleKanaIndex, object.getTitleKana());
                        builder.M(columnInfo.creatorIndex, object.getCreator());
                        builder.M(columnInfo.creatorKanaIndex, object.getCreatorKana());
                        builder.s(columnInfo.positionIndex, object.getPosition());
                        builder.l(columnInfo.addedDateIndex, object.getAddedDate());
                        builder.M(columnInfo.thumbnailPathIndex, object.getThumbnailPath());
                        builder.l(columnInfo.downloadDateIndex, object.getDownloadDate());
                        builder.s(columnInfo.itemCountIndex, object.getItemCount());
                        builder.y(columnInfo.seriesIdIndex, object.getSeriesId());
                        builder.s(columnInfo.formatRawValueIndex, object.getFormatRawValue());
                        builder.s(columnInfo.statusRawValueIndex, object.getStatusRawValue());
                        builder.M(columnInfo.searchKeyIndex, object.getSearchKey());
                        builder.l(columnInfo.readDateIndex, object.getReadDate());
                        builder.l(columnInfo.expiryDateIndex, object.getExpiryDate());
                        builder.l(columnInfo.purchaseDateIndex, object.getPurchaseDate());
                        builder.M(columnInfo.seriesNameIndex, object.getSeriesName());
                        builder.y(columnInfo.sortKeyIndex, object.getSortKey());
                        builder.c(columnInfo.downloadedIndex, object.isDownloaded());
                        builder.y(columnInfo.lastReadPositionIndex, object.getLastReadPosition());
                        builder.M(columnInfo.memoIndex, object.getMemo());
                        builder.s(columnInfo.ratingIndex, object.getRating());
                        builder.s(columnInfo.pageCountIndex, object.getPageCount());
                        builder.c(columnInfo.favoriteIndex, object.isFavorite());

                        // S() commits the staged values to the matched row; resultObject then
                        // becomes the proxy created for that row during the lookup.
                        builder.S();
                        resultObject = resultObject_;
                    } else {
                        // Create path: a cache hit here returns the earlier proxy instead of
                        // building a duplicate row.
                        ProxyObject cached = (ProxyObject) cache.get(object);

                        if (cached != null) {
                            resultObject = (BookRecord) cached;
                        } else {
                            Table table = realm.Z(BookRecord.class);
                            OsObjectBuilder osObjectBuilder = new OsObjectBuilder(table, flags);
                            // Scalar columns are staged here, but the fileInfo link is not; it is
                            // set on the new proxy after the row exists.
                            osObjectBuilder.y(columnInfo.bookIdIndex, object.getBookId());
                            osObjectBuilder.M(columnInfo.titleIndex, object.getTitle());
                            osObjectBuilder.M(columnInfo.titleKanaIndex, object.getTitleKana());
                            osObjectBuilder.M(columnInfo.creatorIndex, object.getCreator());
                            osObjectBuilder.M(columnInfo.creatorKanaIndex, object.getCreatorKana());
                            osObjectBuilder.s(columnInfo.positionIndex, object.getPosition());
                            osObjectBuilder.l(columnInfo.addedDateIndex, object.getAddedDate());
                            osObjectBuilder.M(columnInfo.thumbnailPathIndex, object.getThumbnailPath());
                            osObjectBuilder.l(columnInfo.downloadDateIndex, object.getDownloadDate());
                            osObjectBuilder.s(columnInfo.itemCountIndex, object.getItemCount());
                            osObjectBuilder.y(columnInfo.seriesIdIndex, object.getSeriesId());
                            osObjectBuilder.s(columnInfo.formatRawValueIndex, object.getFormatRawValue());
                            osObjectBuilder.s(columnInfo.statusRawValueIndex, object.getStatusRawValue());
                            osObjectBuilder.M(columnInfo.searchKeyIndex, object.getSearchKey());
                            osObjectBuilder.l(columnInfo.readDateIndex, object.getReadDate());
                            osObjectBuilder.l(columnInfo.expiryDateIndex, object.getExpiryDate());
                            osObjectBuilder.l(columnInfo.purchaseDateIndex, object.getPurchaseDate());
                            osObjectBuilder.M(columnInfo.seriesNameIndex, object.getSeriesName());
                            osObjectBuilder.y(columnInfo.sortKeyIndex, object.getSortKey());
                            osObjectBuilder.c(columnInfo.downloadedIndex, object.isDownloaded());
                            osObjectBuilder.y(columnInfo.lastReadPositionIndex, object.getLastReadPosition());
                            osObjectBuilder.M(columnInfo.memoIndex, object.getMemo());
                            osObjectBuilder.s(columnInfo.ratingIndex, object.getRating());
                            osObjectBuilder.s(columnInfo.pageCountIndex, object.getPageCount());
                            osObjectBuilder.c(columnInfo.favoriteIndex, object.isFavorite());

                            // O() produces the new row, which the proxy is then bound to through
                            // objectContext.b and a.
                            UncheckedRow row = osObjectBuilder.O();
                            BaseRealm.RealmObjectContext objectContext = (BaseRealm.RealmObjectContext) contexts.get();
                            objectContext.b(realm, row,
                                    realm.k.b(BookRecord.class), false, Collections.<String>emptyList());
                            RealmContentRealmProxy realmObject = new RealmContentRealmProxy();
                            resultObject = realmObject;
                            objectContext.a();
                            // The new proxy is cached before fileInfo is resolved, so a nested
                            // copy that looks up this same source object in the shared cache gets
                            // this proxy rather than a second row.
                            cache.put(object, realmObject);

                            // The link is set through the proxy's setter. A null source clears it,
                            // a cached SeriesEntity is reused, and otherwise the series is copied
                            // with the caller's update flag, which is false on this path.
                            SeriesEntity fileInfoObj = ((RealmContentRealmProxyInterface) object).getFileInfo();
                            if (fileInfoObj == null) {
                                realmObject.setFileInfo(null);
                            } else {
                                Object cachefileInfo = cache.get(fileInfoObj);
                                if (cachefileInfo != null) {
                                    realmObject.setFileInfo((SeriesEntity) cachefileInfo);
                                } else {
                                    realmObject.setFileInfo(RealmSeriesRealmProxy.copyOrUpdate(realm, (RealmSeriesRealmProxy.RealmSeriesColumnInfo) realm.k.b(SeriesEntity.class), fileInfoObj, update, cache, flags));
                                }
                            }
                        }
                    }
                }
            }
            result = clazz.cast(resultObject);
        } else {
            // Classes outside the three models are rejected here, after the proxy-to-superclass
            // step above.
            throw ProxyMediator.createUnknownClassException(clazz);
        }
        return (RealmModel) result;
    }

    /**
     * checkClass runs first, then a column-info object for the matching proxy is built from the
     * given OsSchemaInfo.
     */
    @Override
    public final SchemaInfo createColumnInfo(final Class<? extends RealmModel> clazz, final OsSchemaInfo schemaInfo) {
        checkClass(clazz);

        if (clazz.equals(UrlCacheEntry.class)) {
            OsObjectSchemaInfo expectedObjectSchemaInfo = RealmThumbnailRealmProxy.expectedObjectSchema;
            return new RealmThumbnailRealmProxy.RealmThumbnailColumnInfo(schemaInfo);
        } else if (clazz.equals(SeriesEntity.class)) {
            OsObjectSchemaInfo expectedObjectSchemaInfo = RealmSeriesRealmProxy.expectedObjectSchema;
            return new RealmSeriesRealmProxy.RealmSeriesColumnInfo(schemaInfo);
        } else if (clazz.equals(BookRecord.class)) {
            OsObjectSchemaInfo expectedObjectSchemaInfo = RealmContentRealmProxy.expectedObjectSchema;
            return new RealmContentRealmProxy.RealmContentColumnInfo(schemaInfo);
        } else {
            throw ProxyMediator.createUnknownClassException(clazz);
        }
    }

    /**
     * Builds a new map on each call, keyed by model class, holding each proxy's
     * expectedObjectSchema.
     */
    @Override
    public final HashMap getExpectedObjectSchemaInfoMap() {
        HashMap map = new HashMap<>(3);
        map.put(UrlCacheEntry.class, RealmThumbnailRealmProxy.expectedObjectSchema);
        map.put(SeriesEntity.class, RealmSeriesRealmProxy.expectedObjectSchema);
        map.put(BookRecord.class, RealmContentRealmProxy.expectedObjectSchema);
        return map;
    }

    /**
     * Writes obj as a new row and returns its row key, or returns the existing key when obj is a
     * proxy from a realm matching this one on c_3.c_3. The cache maps source objects to Long row
     * keys, not proxies, so a map used here should not be shared with copyOrUpdate.
     */
    @Override
    public final long insert(Realm realm, RealmDRM obj, HashMap cache) {
        Class<?> clazz = (obj instanceof ProxyObject)
                ? obj.getClass().getSuperclass()
                : obj.getClass();

        if (clazz.equals(UrlCacheEntry.class)) {
            UrlCacheEntry object = (UrlCacheEntry) (Object) obj;
            OsObjectSchemaInfo expectedObjectSchemaInfo = RealmThumbnailRealmProxy.expectedObjectSchema;
            if (object instanceof ProxyObject && !RealmObject.b0(object)) {
                ProxyObject proxyObject = (ProxyObject) object;
                // The early return applies only to proxies for which RealmObject.b0 is false and
                // whose realm matches on c_3.c_3; unlike copyOrUpdate, no cross-thread check is
                // made.
                if (proxyObject.proxyState().realm != null && proxyObject.proxyState().realm.c_3.c_3.equals(realm.c_3.c_3)) {
                    return proxyObject.proxyState().row.getObjectKey();
                }
            }
            Table table = realm.Z(UrlCacheEntry.class);
            long tableNativePtr = table.a_5;
            RealmThumbnailRealmProxy.RealmThumbnailColumnInfo columnInfo = (RealmThumbnailRealmProxy.RealmThumbnailColumnInfo) realm.k.b(UrlCacheEntry.class);
            long pkColumnIndex = columnInfo.url;
            String url = object.getUrl();
            // A null url skips the search and counts as -1L, so only a non-null url can hit the
            // duplicate branch.
            if ((url != null ? Table.nativeFindFirstString(tableNativePtr, pkColumnIndex, url) : -1L) != -1L) {
                // duplicate primary key
                Table.C(url);
                throw null;
            }
            // The row is created with its primary key up front; the other columns are then written
            // against the returned rowKey.
            long rowKey = OsObject.createRowWithPrimaryKey(table, pkColumnIndex, url);
            // The key is cached before the remaining fields are written, so a later call for the
            // same object within this cache finds it.
            cache.put(object, rowKey);
            Date updatedAt = object.getUpdatedAt();
            // A null updatedAt leaves the column unwritten by this method.
            if (updatedAt != null) {
                Table.nativeSetTimestamp(tableNativePtr, columnInfo.updatedAt, rowKey, updatedAt.getTime(), false);
            }
            return rowKey;
        } else if (clazz.equals(SeriesEntity.class)) {
            // SeriesEntity rows are written by RealmSeriesRealmProxy.insert with the same cache.
            return RealmSeriesRealmProxy.insert(realm, (SeriesEntity) (Object) obj, cache);
        } else if (clazz.equals(BookRecord.class)) {
            BookRecord object = (BookRecord) (Object) obj;
            OsObjectSchemaInfo expectedObjectSchemaInfo = RealmContentRealmProxy.expectedObjectSchema;
            // Same managed-object check as the UrlCacheEntry branch: a proxy for which
            // RealmObject.b0 is false, from a realm matching on c_3.c_3, returns its existing row
            // key.
            if (object instanceof ProxyObject && !RealmObject.b0(object)) {
                ProxyObject proxyObject = (ProxyObject) object;
                if (proxyObject.proxyState().realm != null && proxyObject.proxyState().realm.c_3.c_3.equals(realm.c_3.c_3)) {
                    return proxyObject.proxyState().row.getObjectKey();
                }
            }
            Table table = realm.Z(BookRecord.class);
            long tableNativePtr = table.a_5;
            RealmContentRealmProxy.RealmContentColumnInfo columnInfo = (RealmContentRealmProxy.RealmContentColumnInfo) realm.k.b(BookRecord.class);
            long pkColumnIndex = columnInfo.bookIdIndex;
            Long bookId = object.getBookId();
            long rowIndex;
            // A null bookId skips the search and gives -1L, so no duplicate is reported for it.
            if (bookId != null) {
                rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnIndex, object.getBookId());
            } else {
                rowIndex = -1L;
            }
            if (rowIndex != -1L) {
                // duplicate primary key
                Table.C(bookId);
                throw null;
            }
            // bookId is read again through its getter for the row's primary key.
            long rowKey = OsObject.createRowWithPrimaryKey(table, pkColumnIndex, object.getBookId());
            // Caching the key before following fileInfo lets a nested insert that meets this
            // object again reuse this row key.
            cache.put(object, rowKey);
            SeriesEntity fileInfo = object.getFileInfo();
            if (fileInfo != null) {
                // A series already inserted through this cache reuses its Long key; otherwise it
                // is inserted now and its new key is linked. A null fileInfo writes no link.
                Long cachedKey = (Long) cache.get(fileInfo);
                Long fileInfoKey = cachedKey == null ? Long.valueOf(RealmSeriesRealmProxy.insert(realm, fileInfo, cache)) : cachedKey;
                Table.nativeSetLink(tableNativePtr, columnInfo.fileInfoIndex, rowKey, fileInfoKey, false);
            }
            // From here, each nullable field is written only when non-null, and a null leaves that
            // column unwritten by this method.
            String title = object.getTitle();
            if (title != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.titleIndex, rowKey, title, false);
            }
            String titleKana = object.getTitleKana();
            if (titleKana != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.titleKanaIndex, rowKey, titleKana, false);
            }
            String creator = object.getCreator();
            if (creator != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.creatorIndex, rowKey, creator, false);
            }
            String creatorKana = object.getCreatorKana();
            if (creatorKana != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.creatorKanaIndex, rowKey, creatorKana, false);
            }
            // position is written without a null check, as are itemCount, formatRawValue,
            // statusRawValue, downloaded and rating below.
            Table.nativeSetLong(tableNativePtr, columnInfo.positionIndex, rowKey, object.getPosition(), false);
            Date addedDate = object.getAddedDate();
            if (addedDate != null) {
                Table.nativeSetTimestamp(tableNativePtr, columnInfo.addedDateIndex, rowKey, addedDate.getTime(), false);
            }
            String thumbnailPath = object.getThumbnailPath();
            if (thumbnailPath != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.thumbnailPathIndex, rowKey, thumbnailPath, false);
            }
            Date downloadDate = object.getDownloadDate();
            if (downloadDate != null) {
                Table.nativeSetTimestamp(tableNativePtr, columnInfo.downloadDateIndex, rowKey, downloadDate.getTime(), false);
            }
            Table.nativeSetLong(tableNativePtr, columnInfo.itemCountIndex, rowKey, object.getItemCount(), false);
            // Number-typed values are narrowed through longValue before the native long write; for
            // example, an Integer 42 is stored as 42L.
            Number seriesId = object.getSeriesId();
            if (seriesId != null) {
                Table.nativeSetLong(tableNativePtr, columnInfo.seriesIdIndex, rowKey, seriesId.longValue(), false);
            }
            Table.nativeSetLong(tableNativePtr, columnInfo.formatRawValueIndex, rowKey, object.getFormatRawValue(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.statusRawValueIndex, rowKey, object.getStatusRawValue(), false);
            String searchKey = object.getSearchKey();
            if (searchKey != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.searchKeyIndex, rowKey, searchKey, false);
            }
            Date readDate = object.getReadDate();
            if (readDate != null) {
                Table.nativeSetTimestamp(tableNativePtr, columnInfo.readDateIndex, rowKey, readDate.getTime(), false);
            }
            Date expiryDate = object.getExpiryDate();
            if (expiryDate != null) {
                Table.nativeSetTimestamp(tableNativePtr, columnInfo.expiryDateIndex, rowKey, expiryDate.getTime(), false);
            }
            Date purchaseDate = object.getPurchaseDate();
            if (purchaseDate != null) {
                Table.nativeSetTimestamp(tableNativePtr, columnInfo.purchaseDateIndex, rowKey, purchaseDate.getTime(), false);
            }
            String seriesName = object.getSeriesName();
            if (seriesName != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.seriesNameIndex, rowKey, seriesName, false);
            }
            Number sortKey = object.getSortKey();
            if (sortKey != null) {
                Table.nativeSetLong(tableNativePtr, columnInfo.sortKeyIndex, rowKey, sortKey.longValue(), false);
            }
            Table.nativeSetBoolean(tableNativePtr, columnInfo.downloadedIndex, rowKey, object.isDownloaded(), false);
            Number lastReadPosition = object.getLastReadPosition();
            if (lastReadPosition != null) {
                Table.nativeSetLong(tableNativePtr, columnInfo.lastReadPositionIndex, rowKey, lastReadPosition.longValue(), false);
            }
            String memo = object.getMemo();
            if (memo != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.memoIndex, rowKey, memo, false);
            }
            Table.nativeSetLong(tableNativePtr, columnInfo.ratingIndex, rowKey, object.getRating(), false);
            Number pageCount = object.getPageCount();
            if (pageCount != null) {
                Table.nativeSetLong(tableNativePtr, columnInfo.pageCountIndex, rowKey, pageCount.longValue(), false);
            }
            // favorite is a Boolean that is unboxed for the native write only after the null
            // check, so a null leaves the column unwritten.
            Boolean favorite = object.isFavorite();
            if (favorite != null) {
                Table.nativeSetBoolean(tableNativePtr, columnInfo.favoriteIndex, rowKey, favorite, false);
            }
            return rowKey;
        } else {
            throw ProxyMediator.createUnknownClassException(clazz);
        }
    }

    public BookshelfRealmModuleMediator() {}

    /**
     * Maps a stored model name to its model class; the names here must match those returned by
     * getModelName, for example "RealmContent" to BookRecord and back.
     */
    @Override
    public final Class<? extends RealmModel> getModelClass(String className) {
        checkClassName(className);

        if (className.equals("RealmThumbnail")) {
            return UrlCacheEntry.class;
        } else if (className.equals("RealmSeries")) {
            return SeriesEntity.class;
        } else if (className.equals("RealmContent")) {
            return BookRecord.class;
        } else {
            throw ProxyMediator.createUnknownClassNameException(className);
        }
    }

    @Override
    public final Set<Class<? extends RealmModel>> getModelClasses() {
        return MODEL_CLASSES;
    }

    @Override
    public final String getModelName(Class<? extends RealmModel> clazz) {
        if (clazz.equals(UrlCacheEntry.class)) {
            return "RealmThumbnail";
        } else if (clazz.equals(SeriesEntity.class)) {
            return "RealmSeries";
        } else if (clazz.equals(BookRecord.class)) {
            return "RealmContent";
        } else {
            throw ProxyMediator.createUnknownClassException(clazz);
        }
    }

    @Override
    public final boolean isRealmModelClass(final Class<? extends RealmModel> clazz) {
        return UrlCacheEntry.class.isAssignableFrom(clazz) ||
                SeriesEntity.class.isAssignableFrom(clazz) ||
                BookRecord.class.isAssignableFrom(clazz);
    }

    /**
     * UrlCacheEntry and BookRecord report true, SeriesEntity reports false. An unknown class throws
     * instead of returning false.
     */
    @Override
    public final <E extends RealmModel> boolean hasPrimaryKey(Class<E> clazz) {
        if (clazz.equals(UrlCacheEntry.class)) {
            return true;
        } else if (clazz.equals(SeriesEntity.class)) {
            return false;
        } else if (clazz.equals(BookRecord.class)) {
            return true;
        } else {
            throw ProxyMediator.createUnknownClassException(clazz);
        }
    }

    @Override
    public final <E extends RealmModel> E newInstance(Class<E> clazz,
                                                      Object baseRealm,
                                                      ReadContext row,
                                                      SchemaInfo schemaInfo,
                                                      boolean acceptDefaultValue,
                                                      List<String> excludeFields) {
        // The per-thread context is set with the realm, row and schema info before the proxy is
        // constructed, and the finally block clears it with a() even when checkClass or the class
        // match throws.
        final BaseRealm.RealmObjectContext objectContext = (BaseRealm.RealmObjectContext) BaseRealm.j.get();
        try {
            objectContext.b((BaseRealm) baseRealm, row, schemaInfo, acceptDefaultValue, excludeFields);
            checkClass(clazz);
            if (clazz.equals(UrlCacheEntry.class)) {
                return clazz.cast(new RealmThumbnailRealmProxy());
            } else if (clazz.equals(SeriesEntity.class)) {
                return clazz.cast(new RealmSeriesRealmProxy());
            } else if (clazz.equals(BookRecord.class)) {
                return clazz.cast(new RealmContentRealmProxy());
            } else {
                throw ProxyMediator.createUnknownClassException(clazz);
            }
        } finally {
            objectContext.a();
        }
    }

    /**
     * Reports that copying into the realm is supported, which copyOrUpdate provides for the three
     * classes.
     */
    @Override
    public final boolean isCopyToRealmSupported() {
        return true;
    }

    /**
     * None of the three models supports embedded-object updates: each known class throws an
     * unsupported-operation exception with its own name string, and any other class throws the
     * unknown-class exception.
     */
    @Override
    public final void updateEmbeddedObject(Realm realm,
                                           RealmModel unmanagedSrc,
                                           RealmModel unmanagedTarget,
                                           HashMap alreadyCopied,
                                           Set flags) {
        // The superclass is taken without checking for a proxy, so the mapping to a model class
        // holds only when unmanagedTarget is a proxy instance.
        Class clazz = unmanagedTarget.getClass().getSuperclass();
        if (clazz.equals(UrlCacheEntry.class)) {
            throw ProxyMediator.createUnsupportedOperationException("com.talbeza.android.ebook.bookshelf.realm.RealmThumbnail");
        } else if (clazz.equals(SeriesEntity.class)) {
            throw ProxyMediator.createUnsupportedOperationException("com.talbeza.android.ebook.bookshelf.realm.RealmSeries");
        } else if (clazz.equals(BookRecord.class)) {
            throw ProxyMediator.createUnsupportedOperationException("com.talbeza.android.ebook.bookshelf.realm.RealmContent");
        } else {
            throw ProxyMediator.createUnknownClassException(clazz);
        }
    }
}
