/*
 * Connects the two model classes, ResourceUpdateRequest and RealmDRM, to their proxy classes,
 * column info, schema info and stored table names, so the Realm runtime can build, describe and
 * write objects of either type. Each per-class method branches on the exact model class and throws
 * the missing-proxy exception for any other class. newInstance and copyOrUpdate build proxies
 * through BaseRealm.objectContext: it is set with the realm, row and column info just before a
 * proxy constructor runs and cleared afterwards. copyOrUpdate and insert first check whether the
 * object is already managed by a Realm at the same path and, if so, reuse it instead of writing a
 * row. Only ResourceUpdateRequest has a primary key, so only its rows can be updated in place or
 * rejected as duplicates.
 */
package io.realm;

import io.realm.annotations.RealmModule;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObject;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;
import io.realm.internal.Table;
import io.realm.internal.UncheckedRow;
import io.realm.internal.objectstore.OsObjectBuilder;
import app.velririo.RealmDRM;
import app.velririo.ResourceUpdateRequest;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RealmModule
class CommonRealmModuleMediator extends RealmProxyMediator {

    /**
     * Fixed, read-only set of the two model classes this module covers. getModelClasses hands out
     * this same instance, so callers cannot add to it.
     */
    public static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        // The initial capacity of 2 matches the two entries added below.
        Set<Class<? extends RealmModel>> set = new HashSet<>(2);
        set.add(ResourceUpdateRequest.class);
        set.add(RealmDRM.class);
        MODEL_CLASSES = Collections.unmodifiableSet(set);
    }

    public CommonRealmModuleMediator() {
    }

    @Override
    public final Set<Class<? extends RealmModel>> getModelClasses() {
        return MODEL_CLASSES;
    }

    /**
     * Builds a proxy bound to an existing row. The context is filled before the constructor runs.
     * The finally block clears it even when checkClass or the missing-proxy branch throws, so no
     * row is left on this thread's context.
     */
    @Override
    public final <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            checkClass(clazz);

            // Uses exact class equality, not isAssignableFrom, so any subclass of either model
            // falls through to the exception.
            if (clazz.equals(ResourceUpdateRequest.class)) {
                return clazz.cast(new n1_2());
            } else if (clazz.equals(RealmDRM.class)) {
                return clazz.cast(new l1_2());
            } else {
                throw getMissingProxyClassException(clazz);
            }
        } finally {
            objectContext.clear();
        }
    }

    /**
     * Maps a stored table name back to its model class. The stored name for ResourceUpdateRequest
     * is "RealmResourceUpdateRequest", not the Java simple name, so lookups must use that string.
     */
    @Override
    public final Class<? extends RealmModel> getClazzImpl(String className) {
        checkClassName(className);

        if (className.equals("RealmResourceUpdateRequest")) {
            return ResourceUpdateRequest.class;
        } else if (className.equals("RealmDRM")) {
            return RealmDRM.class;
        } else {
            throw getMissingProxyClassException(className);
        }
    }

    /**
     * Inverse of getClazzImpl. The two methods must use the same strings, or a class could be
     * written under one name and then not found under it.
     */
    @Override
    public final String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        if (clazz.equals(ResourceUpdateRequest.class)) {
            return "RealmResourceUpdateRequest";
        } else if (clazz.equals(RealmDRM.class)) {
            return "RealmDRM";
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Neither model is embedded. Any other class is rejected with an exception rather than
     * answered with false.
     */
    @Override
    public final <E extends RealmModel> boolean isEmbedded(Class<E> realmClass) {
        if (realmClass.equals(ResourceUpdateRequest.class)) {
            return false;
        } else if (realmClass.equals(RealmDRM.class)) {
            return false;
        } else {
            throw getMissingProxyClassException(realmClass);
        }
    }

    /**
     * Uses isAssignableFrom, so a proxy subclass of ResourceUpdateRequest also counts as having a
     * primary key. RealmDRM and any unrelated class give false instead of throwing.
     */
    @Override
    public final boolean hasPrimaryKeyImpl(Class<? extends RealmModel> realmClass) {
        return ResourceUpdateRequest.class.isAssignableFrom(realmClass);
    }

    /**
     * Builds the column-key holder for the given class from the live schema. copyOrUpdate and
     * insert cast the schema's column info to these same a_2 types, so the type built here must
     * match those casts.
     */
    @Override
    public final ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo osSchemaInfo) {
        checkClass(clazz);

        if (clazz.equals(ResourceUpdateRequest.class)) {
            OsObjectSchemaInfo schemaInfo = n1_2.f;
            return new n1_2.a_2(osSchemaInfo);
        } else if (clazz.equals(RealmDRM.class)) {
            OsObjectSchemaInfo schemaInfo = l1_2.f;
            return new l1_2.a_2(osSchemaInfo);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Returns a new mutable map on each call, keyed by model class and holding the static f of
     * each proxy class. It covers the same two classes as MODEL_CLASSES.
     */
    @Override
    public final HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo> infoMap = new HashMap<>(2);
        infoMap.put(ResourceUpdateRequest.class, n1_2.f);
        infoMap.put(RealmDRM.class, l1_2.f);
        return infoMap;
    }

    @Override
    public final <E extends RealmModel> void updateEmbeddedObject(Realm realm, E unmanagedObject, E managedObject, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // Neither class is embedded, so each known class throws the not-embedded exception. The
        // superclass is used because a managed object is a proxy subclass of its model.
        Class clazz = managedObject.getClass().getSuperclass();

        if (clazz.equals(ResourceUpdateRequest.class)) {
            throw getNotEmbeddedClassException("com.talbeza.android.ebook.common.realm.RealmResourceUpdateRequest");
        } else if (clazz.equals(RealmDRM.class)) {
            throw getNotEmbeddedClassException("com.talbeza.android.ebook.common.realm.RealmDRM");
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public final <E extends RealmModel> E copyOrUpdate(Realm realm, E object, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // A proxy subclasses its model, so its superclass is the class used for dispatch. An
        // unmanaged object is dispatched on its own class.
        Class clazz = (object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass();
        Object result;

        if (clazz.equals(ResourceUpdateRequest.class)) {
            n1_2.a_2 columnInfo = (n1_2.a_2) realm.getSchema().getColumnInfo(ResourceUpdateRequest.class);
            ResourceUpdateRequest realmObject = (ResourceUpdateRequest) object;
            OsObjectSchemaInfo schemaInfo = n1_2.f;

            // The labelled block lets an object already managed at this path skip all copying with
            // break copy, leaving realmObject as the input object.
            copy:
            {
                // An object already managed by a Realm at the same path is returned as is
                if (realmObject instanceof RealmObjectProxy && !RealmObject.isFrozen(realmObject)) {
                    RealmObjectProxy proxy = (RealmObjectProxy) realmObject;
                    if (proxy.realmGet$proxyState().getRealm$realm() != null) {
                        BaseRealm otherRealm = proxy.realmGet$proxyState().getRealm$realm();
                        // The thread check comes before the path check, so a managed object from
                        // another thread throws even when it lives in the same file.
                        if (otherRealm.threadId != realm.threadId) {
                            throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
                        }
                        if (otherRealm.getPath().equals(realm.getPath())) {
                            break copy;
                        }
                    }
                }

                BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
                // The cache maps each source object to the proxy made for it, so an object reached
                // twice yields one row, not two.
                RealmObjectProxy cachedObject = cache.get(realmObject);
                if (cachedObject != null) {
                    realmObject = (ResourceUpdateRequest) cachedObject;
                } else {
                    ResourceUpdateRequest updatedObject = null;
                    boolean canUpdate = update;
                    // Update mode searches the column whose key is in e for realmGet$uuid(). If an
                    // input's uuid matches a stored row, that row is reused. If there is no match
                    // (-1), control drops to the create path below.
                    if (canUpdate) {
                        Table table = realm.getTable(ResourceUpdateRequest.class);
                        long rowKey = table.findFirstString(columnInfo.e, realmObject.realmGet$uuid());
                        if (rowKey == -1L) {
                            canUpdate = false;
                        } else {
                            try {
                                // The context holds the found row only while the proxy is
                                // constructed. The proxy is cached before any field is written, so
                                // a repeated reference resolves to it.
                                objectContext.set(realm, table.getUncheckedRow(rowKey), columnInfo, false, Collections.<String>emptyList());
                                updatedObject = new n1_2();
                                cache.put(realmObject, (RealmObjectProxy) updatedObject);
                            } finally {
                                objectContext.clear();
                            }
                        }
                    }

                    if (canUpdate) {
                        Table table = realm.getTable(ResourceUpdateRequest.class);
                        OsObjectBuilder builder = new OsObjectBuilder(table, flags);
                        builder.addString(columnInfo.e, realmObject.realmGet$uuid());
                        builder.addInteger(columnInfo.f, realmObject.realmGet$number());
                        builder.addString(columnInfo.g, realmObject.realmGet$text());
                        // Writes the three values into the existing row instead of creating one.
                        // realmObject then becomes the proxy built for that row above.
                        builder.updateExistingTopLevelObject();
                        realmObject = updatedObject;
                    } else {
                        // Reached when update mode is off or no stored row matched. A new row is
                        // created unless the cache already holds a proxy for this object.
                        RealmObjectProxy existing = cache.get(realmObject);
                        if (existing == null) {
                            Table table = realm.getTable(ResourceUpdateRequest.class);
                            OsObjectBuilder builder = new OsObjectBuilder(table, flags);
                            builder.addString(columnInfo.e, realmObject.realmGet$uuid());
                            builder.addInteger(columnInfo.f, realmObject.realmGet$number());
                            builder.addString(columnInfo.g, realmObject.realmGet$text());
                            // Inserts a row with the values added to the builder. The new proxy is
                            // bound to that row through the context, which is cleared right after
                            // construction.
                            UncheckedRow row = builder.createNewObject();
                            BaseRealm.RealmObjectContext newObjectContext = BaseRealm.objectContext.get();
                            newObjectContext.set(realm, row, realm.getSchema().getColumnInfo(ResourceUpdateRequest.class), false, Collections.<String>emptyList());
                            n1_2 newObject = new n1_2();
                            newObjectContext.clear();
                            // Caching the source object against the new proxy makes a later
                            // reference to the same object return this proxy instead of creating
                            // another row.
                            cache.put(realmObject, newObject);
                            realmObject = newObject;
                        } else {
                            realmObject = (ResourceUpdateRequest) existing;
                        }
                    }
                }
            }
            result = clazz.cast(realmObject);
        } else if (clazz.equals(RealmDRM.class)) {
            l1_2.a_2 columnInfo = (l1_2.a_2) realm.getSchema().getColumnInfo(RealmDRM.class);
            RealmDRM realmObject = (RealmDRM) object;
            OsObjectSchemaInfo schemaInfo = l1_2.f;

            // RealmDRM has no primary key, so there is no lookup or update step and the update
            // flag has no effect. An unmanaged object gets a new row unless the cache already
            // holds a proxy for it.
            copy:
            {
                // An object already managed by a Realm at the same path is returned as is
                if (realmObject instanceof RealmObjectProxy && !RealmObject.isFrozen(realmObject)) {
                    RealmObjectProxy proxy = (RealmObjectProxy) realmObject;
                    if (proxy.realmGet$proxyState().getRealm$realm() != null) {
                        BaseRealm otherRealm = proxy.realmGet$proxyState().getRealm$realm();
                        if (otherRealm.threadId != realm.threadId) {
                            throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
                        }
                        if (otherRealm.getPath().equals(realm.getPath())) {
                            break copy;
                        }
                    }
                }

                BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
                RealmObjectProxy cachedObject = cache.get(realmObject);
                if (cachedObject != null) {
                    realmObject = (RealmDRM) cachedObject;
                } else {
                    RealmObjectProxy existing = cache.get(realmObject);
                    if (existing != null) {
                        realmObject = (RealmDRM) existing;
                    } else {
                        Table table = realm.getTable(RealmDRM.class);
                        OsObjectBuilder builder = new OsObjectBuilder(table, flags);
                        // The three Date values go into the columns whose keys are held in e, f
                        // and g, in that order. Each value is passed to the builder exactly as
                        // returned, null included.
                        builder.addDate(columnInfo.e, realmObject.realmGet$firstDate());
                        builder.addDate(columnInfo.f, realmObject.realmGet$secondDate());
                        builder.addDate(columnInfo.g, realmObject.realmGet$thirdDate());
                        UncheckedRow row = builder.createNewObject();
                        BaseRealm.RealmObjectContext newObjectContext = BaseRealm.objectContext.get();
                        newObjectContext.set(realm, row, realm.getSchema().getColumnInfo(RealmDRM.class), false, Collections.<String>emptyList());
                        l1_2 newObject = new l1_2();
                        newObjectContext.clear();
                        cache.put(realmObject, newObject);
                        realmObject = newObject;
                    }
                }
            }
            result = clazz.cast(realmObject);
        } else {
            throw getMissingProxyClassException(clazz);
        }
        // Unchecked cast back to the caller's type. Each branch has already cast its result
        // through clazz.
        return (E) result;
    }

    /**
     * Writes an object straight into native table cells without building a proxy and returns its
     * row key. The cache records each source object against its row key. A managed object from the
     * same path returns its existing key and writes nothing.
     */
    @Override
    public final long insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        boolean isProxy = object instanceof RealmObjectProxy;
        Class clazz = object.getClass();
        if (isProxy) {
            // Proxies subclass their model class, so the superclass is used for dispatch.
            clazz = clazz.getSuperclass();
        }

        if (clazz.equals(ResourceUpdateRequest.class)) {
            ResourceUpdateRequest request = (ResourceUpdateRequest) object;
            OsObjectSchemaInfo schemaInfo = n1_2.f;
            if (request instanceof RealmObjectProxy && !RealmObject.isFrozen(request)) {
                RealmObjectProxy proxy = (RealmObjectProxy) request;
                if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                    return proxy.realmGet$proxyState().getRow$realm().getObjectKey();
                }
            }
            Table table = realm.getTable(ResourceUpdateRequest.class);
            long tableNativePtr = table.getNativePtr();
            n1_2.a_2 columnInfo = (n1_2.a_2) realm.getSchema().getColumnInfo(ResourceUpdateRequest.class);
            long pkColumnKey = columnInfo.e;
            String primaryKeyValue = request.realmGet$uuid();
            // A null uuid skips the search and counts as not found (-1). A non-null uuid already
            // in the table throws a duplicate-key exception, so insert never overwrites a stored
            // row.
            if ((primaryKeyValue != null ? Table.nativeFindFirstString(tableNativePtr, pkColumnKey, primaryKeyValue) : -1L) != -1L) {
                Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
                // not reached: the call above always throws
                throw null;
            }
            // Creates the row with its primary key set in one step, before the other cells are
            // written.
            long rowKey = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
            // The row key is cached as soon as the row exists, before the remaining cells are
            // filled.
            cache.put(request, rowKey);
            // number is written every time. text and the RealmDRM dates are written only when they
            // are non-null.
            Table.nativeSetLong(tableNativePtr, columnInfo.f, rowKey, request.realmGet$number(), false);
            String text = request.realmGet$text();
            // A null text skips the setter and leaves the cell as created.
            if (text != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.g, rowKey, text, false);
            }
            return rowKey;
        } else if (clazz.equals(RealmDRM.class)) {
            OsObjectSchemaInfo schemaInfo = l1_2.f;
            if (isProxy && !RealmObject.isFrozen(object)) {
                RealmObjectProxy proxy = (RealmObjectProxy) object;
                if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                    return proxy.realmGet$proxyState().getRow$realm().getObjectKey();
                }
            }
            Table table = realm.getTable(RealmDRM.class);
            long tableNativePtr = table.getNativePtr();
            l1_2.a_2 columnInfo = (l1_2.a_2) realm.getSchema().getColumnInfo(RealmDRM.class);
            // No primary key means no duplicate search, so each insert of an unmanaged RealmDRM
            // adds a new row.
            long rowKey = OsObject.createRow(table);
            cache.put(object, rowKey);
            RealmDRM drm = (RealmDRM) object;
            Date firstDate = drm.realmGet$firstDate();
            if (firstDate != null) {
                // Each date is stored as its millisecond value from getTime(). For example, a Date
                // one second after the epoch is written as 1000.
                Table.nativeSetTimestamp(tableNativePtr, columnInfo.e, rowKey, firstDate.getTime(), false);
            }
            Date secondDate = drm.realmGet$secondDate();
            if (secondDate != null) {
                Table.nativeSetTimestamp(tableNativePtr, columnInfo.f, rowKey, secondDate.getTime(), false);
            }
            Date thirdDate = drm.realmGet$thirdDate();
            if (thirdDate != null) {
                Table.nativeSetTimestamp(tableNativePtr, columnInfo.g, rowKey, thirdDate.getTime(), false);
            }
            return rowKey;
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Returns true unconditionally, regardless of state.
     */
    @Override
    public final boolean transformerApplied() {
        return true;
    }

}
