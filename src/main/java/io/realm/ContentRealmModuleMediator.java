/*
 * Maps the three content model classes (RealmFile, RealmContentCache, RealmContentBody) to Realm's
 * per-class operations: name and class lookup, schema and column-info creation, proxy
 * instantiation, copying an object into a Realm, and inserting an object straight into table rows.
 * Each method picks its branch with equals on the model class, so a proxy is first reduced to its
 * superclass, and an unknown class ends in an exception from e5.l_2. Copying and inserting both
 * take a caller-owned HashMap that links each source object to its managed result, so an object
 * reached twice in one call is written once. RealmFile work goes to t1_2, while the other two
 * classes are handled inline here.
 */
package io.realm;

import data.RealmEntity;
import io.realm.annotations.RealmModule;
import io.realm.internal.OsList;
import io.realm.internal.OsObject;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.Table;
import io.realm.internal.UncheckedRow;
import io.realm.internal.objectstore.OsObjectBuilder;
import app.content3.RealmContentBody;
import app.content3.RealmContentCache;
import app.content3.RealmFile;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RealmModule
class ContentRealmModuleMediator extends e5.l_2 {

    /**
     * The fixed set of exactly three model classes this module serves, wrapped unmodifiable so
     * callers of i() cannot change it.
     */
    public static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        Set<Class<? extends RealmModel>> modelClasses = new HashSet<>(3);
        modelClasses.add(RealmFile.class);
        modelClasses.add(RealmContentCache.class);
        modelClasses.add(RealmContentBody.class);
        MODEL_CLASSES = Collections.unmodifiableSet(modelClasses);
    }

    /**
     * Returns a managed copy of object in realm. It branches on model class, reuses an
     * already-managed object or a cached copy, and otherwise either overwrites the row with the
     * same primary key (when update is true and such a row exists) or creates a new row.
     */
    @Override
    public final RealmModel c(Realm realm, RealmModel object, boolean update, HashMap cache, Set flags) {
        // A proxy instance subclasses its model class, so its superclass is the class to match; a
        // plain model object is matched by its own class.
        Class clazz = object instanceof e5.k_2 ? object.getClass().getSuperclass() : object.getClass();
        Object result;
        if (clazz.equals(RealmFile.class)) {
            // RealmFile copies are handled by t1_2.i0 with the same update flag, cache and flags.
            result = clazz.cast(t1_2.i0(realm, (t1_2.a_2) realm.k.b(RealmFile.class), (RealmFile) object, update, cache, flags));
        } else if (clazz.equals(RealmContentCache.class)) {
            r1_2.a_2 columnInfo = (r1_2.a_2) realm.k.b(RealmContentCache.class);
            RealmContentCache cacheObject = (RealmContentCache) object;
            OsObjectSchemaInfo expectedSchemaInfo = r1_2.e;
            // Leaving this block early returns an object already managed by this Realm unchanged.
            managed: {
                // Only a proxy that passes the RealmObject.b0 test and has a Realm set in T().d
                // can skip the copy.
                if (cacheObject instanceof e5.k_2 && !RealmObject.b0(cacheObject)) {
                    e5.k_2 proxy = (e5.k_2) cacheObject;
                    if (proxy.T().d != null) {
                        BaseRealm otherRealm = proxy.T().d;
                        // Realms whose b fields are different objects are refused, as the message
                        // states, instead of being read across threads.
                        if (otherRealm.b != realm.b) {
                            throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
                        }
                        // When the owning Realm's c_3.c_3 equals this Realm's, the object already
                        // belongs here and is returned as it is.
                        if (otherRealm.c_3.c_3.equals(realm.c_3.c_3)) {
                            break managed;
                        }
                    }
                }
                ThreadLocal objectContext = BaseRealm.j;
                BaseRealm.RealmObjectContext context = (BaseRealm.RealmObjectContext) objectContext.get();
                // A source already copied earlier in the same call tree returns its earlier
                // managed copy, so it is not written twice.
                e5.k_2 cachedProxy = (e5.k_2) cache.get(cacheObject);
                if (cachedProxy != null) {
                    cacheObject = (RealmContentCache) cachedProxy;
                } else {
                    r1_2 existingCopy;
                    // Looks up the row by the integer primary key from f(); a result of -1 means
                    // no row has that key.
                    if (update) {
                        Table table = realm.Z(RealmContentCache.class);
                        long primaryKeyColumn = columnInfo.e;
                        long primaryKey = cacheObject.f();
                        long objectKey = Table.nativeFindFirstInt(table.a_5, primaryKeyColumn, primaryKey);
                        if (objectKey == -1L) {
                            existingCopy = null;
                            // With no existing row, update is switched off so the code below takes
                            // the insert path.
                            update = false;
                        } else {
                            try {
                                // The thread-local context is filled before the proxy constructor
                                // runs, so the new r1_2 is bound to the found row; a() always runs
                                // in finally, even if construction throws.
                                context.set(realm, table.q(objectKey), columnInfo, false, Collections.emptyList());
                                existingCopy = new r1_2();
                                // The existing proxy is cached before its fields are written, so
                                // any later lookup of this source in the same copy finds it.
                                cache.put(cacheObject, existingCopy);
                            } finally {
                                context.a();
                            }
                        }
                    } else {
                        existingCopy = null;
                    }
                    // Update path: writes the primary key and the text field z() into the existing
                    // row through the builder and its S() call, then returns the proxy from the
                    // lookup.
                    if (update) {
                        Table table = realm.Z(RealmContentCache.class);
                        OsObjectBuilder builder = new OsObjectBuilder(table, flags);
                        builder.y(columnInfo.e, cacheObject.f());
                        builder.M(columnInfo.f, cacheObject.z());
                        builder.S();
                        cacheObject = existingCopy;
                    } else {
                        // Insert path: the cache is checked again before a new row is built.
                        e5.k_2 cachedCopy = (e5.k_2) cache.get(cacheObject);
                        if (cachedCopy != null) {
                            cacheObject = (RealmContentCache) cachedCopy;
                        } else {
                            Table table = realm.Z(RealmContentCache.class);
                            OsObjectBuilder builder = new OsObjectBuilder(table, flags);
                            builder.y(columnInfo.e, cacheObject.f());
                            builder.M(columnInfo.f, cacheObject.z());
                            // O() gives the new row, which the fresh context binds to the r1_2
                            // proxy built right after it.
                            UncheckedRow row = builder.O();
                            BaseRealm.RealmObjectContext newContext = (BaseRealm.RealmObjectContext) objectContext.get();
                            newContext.set(realm, row, realm.k.b(RealmContentCache.class), false, Collections.emptyList());
                            r1_2 managedCopy = new r1_2();
                            newContext.a();
                            cache.put(cacheObject, managedCopy);
                            cacheObject = managedCopy;
                        }
                    }
                }
            }
            result = clazz.cast(cacheObject);
        } else {
            // Any class other than the three model classes gets the exception from e5.l_2.g.
            if (!clazz.equals(RealmContentBody.class)) {
                throw e5.l_2.g(clazz);
            }
            p1_2.a_2 columnInfo = (p1_2.a_2) realm.k.b(RealmContentBody.class);
            RealmContentBody body = (RealmContentBody) object;
            OsObjectSchemaInfo expectedSchemaInfo = p1_2.n;
            // Leaving this block early returns an object already managed by this Realm unchanged.
            managed: {
                if (body instanceof e5.k_2 && !RealmObject.b0(body)) {
                    e5.k_2 proxy = (e5.k_2) body;
                    if (proxy.T().d != null) {
                        BaseRealm otherRealm = proxy.T().d;
                        if (otherRealm.b != realm.b) {
                            throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
                        }
                        if (otherRealm.c_3.c_3.equals(realm.c_3.c_3)) {
                            break managed;
                        }
                    }
                }
                ThreadLocal objectContext = BaseRealm.j;
                BaseRealm.RealmObjectContext context = (BaseRealm.RealmObjectContext) objectContext.get();
                e5.k_2 cachedProxy = (e5.k_2) cache.get(body);
                if (cachedProxy != null) {
                    body = (RealmContentBody) cachedProxy;
                } else {
                    q1_2 source;
                    boolean updateExisting;
                    p1_2 existingCopy;
                    // Same primary-key lookup as for RealmContentCache, but the update choice is
                    // kept in updateExisting and update itself is left as it is.
                    if (update) {
                        Table table = realm.Z(RealmContentBody.class);
                        long primaryKeyColumn = columnInfo.e;
                        long primaryKey = body.f();
                        source = body;
                        long objectKey = Table.nativeFindFirstInt(table.a_5, primaryKeyColumn, primaryKey);
                        // If the lookup misses, update can still be true, so on this path the file
                        // copies further down run with update true.
                        if (objectKey == -1L) {
                            updateExisting = false;
                            existingCopy = null;
                        } else {
                            try {
                                context.set(realm, table.q(objectKey), columnInfo, false, Collections.emptyList());
                                existingCopy = new p1_2();
                                cache.put(source, existingCopy);
                            } finally {
                                context.a();
                            }
                            updateExisting = update;
                        }
                    } else {
                        source = body;
                        existingCopy = null;
                        updateExisting = update;
                    }
                    if (updateExisting) {
                        Table table = realm.Z(RealmContentBody.class);
                        OsObjectBuilder builder = new OsObjectBuilder(table, flags);
                        builder.y(columnInfo.e, source.f());
                        builder.M(columnInfo.f, source.v());
                        builder.s(columnInfo.g, source.e());
                        builder.M(columnInfo.h, source.W());
                        builder.s(columnInfo.i, source.Q());
                        builder.s(columnInfo.j, source.B());
                        // The managed list is rebuilt in full: a null source list is stored as an
                        // empty list, and each file is taken from the cache or copied first.
                        RealmList<RealmFile> files = source.I();
                        if (files != null) {
                            RealmList<RealmFile> managedFiles = new RealmList<>();
                            for (int i = 0; i < files.size(); i++) {
                                RealmFile file = files.get(i);
                                RealmFile managedFile = (RealmFile) cache.get(file);
                                if (managedFile == null) {
                                    // Files missing from the cache are always copied with update
                                    // true on this path.
                                    managedFile = t1_2.i0(realm, (t1_2.a_2) realm.k.b(RealmFile.class), file, true, cache, flags);
                                }
                                managedFiles.add(managedFile);
                            }
                            builder.L(columnInfo.k, managedFiles);
                        } else {
                            builder.L(columnInfo.k, new RealmList<>());
                        }
                        builder.M(columnInfo.l, source.s());
                        builder.M(columnInfo.m, source.G());
                        builder.l(columnInfo.n, source.c());
                        builder.S();
                        body = existingCopy;
                    } else {
                        // Insert path: scalar and text fields go in through the builder, and the
                        // file list is filled after the proxy exists.
                        e5.k_2 cachedCopy = (e5.k_2) cache.get(source);
                        if (cachedCopy != null) {
                            body = (RealmContentBody) cachedCopy;
                        } else {
                            Table table = realm.Z(RealmContentBody.class);
                            OsObjectBuilder builder = new OsObjectBuilder(table, flags);
                            builder.y(columnInfo.e, source.f());
                            builder.M(columnInfo.f, source.v());
                            builder.s(columnInfo.g, source.e());
                            builder.M(columnInfo.h, source.W());
                            builder.s(columnInfo.i, source.Q());
                            builder.s(columnInfo.j, source.B());
                            builder.M(columnInfo.l, source.s());
                            builder.M(columnInfo.m, source.G());
                            builder.l(columnInfo.n, source.c());
                            UncheckedRow row = builder.O();
                            BaseRealm.RealmObjectContext newContext = (BaseRealm.RealmObjectContext) objectContext.get();
                            newContext.set(realm, row, realm.k.b(RealmContentBody.class), false, Collections.emptyList());
                            p1_2 managedCopy = new p1_2();
                            newContext.a();
                            // The new proxy is cached before the file list is filled, so a file
                            // that leads back to this source resolves to this copy and does not
                            // start another one.
                            cache.put(source, managedCopy);
                            RealmList<RealmFile> files = source.I();
                            if (files != null) {
                                RealmList<RealmFile> managedFiles = managedCopy.I();
                                // The managed list is cleared first, so it ends up with exactly
                                // the source's files in order.
                                managedFiles.clear();
                                for (int i = 0; i < files.size(); i++) {
                                    RealmFile file = files.get(i);
                                    RealmFile managedFile = (RealmFile) cache.get(file);
                                    if (managedFile == null) {
                                        // Here the caller's update flag is passed, which can be
                                        // true when the primary-key lookup missed.
                                        managedFile = t1_2.i0(realm, (t1_2.a_2) realm.k.b(RealmFile.class), file, update, cache, flags);
                                    }
                                    managedFiles.add(managedFile);
                                }
                            }
                            body = managedCopy;
                        }
                    }
                }
            }
            result = clazz.cast(body);
        }
        return (RealmModel) result;
    }

    /**
     * Creates the column-info object for clazz from schemaInfo. Each branch builds a nested a_2
     * type of the class's proxy type; unknown classes throw.
     */
    @Override
    public final e5.c d(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        e5.l_2.a(clazz);
        if (clazz.equals(RealmFile.class)) {
            OsObjectSchemaInfo expectedSchemaInfo = t1_2.h;
            return new t1_2.a_2(schemaInfo);
        }
        if (clazz.equals(RealmContentCache.class)) {
            OsObjectSchemaInfo expectedSchemaInfo = r1_2.e;
            return new r1_2.a_2(schemaInfo);
        }
        if (!clazz.equals(RealmContentBody.class)) {
            throw e5.l_2.g(clazz);
        }
        OsObjectSchemaInfo expectedSchemaInfo = p1_2.n;
        return new p1_2.a_2(schemaInfo);
    }

    /**
     * Returns a new three-entry map from each model class to the static schema info held on its
     * proxy type; each call gives a fresh map.
     */
    @Override
    public final HashMap f() {
        HashMap map = new HashMap<>(3);
        map.put(RealmFile.class, t1_2.h);
        map.put(RealmContentCache.class, r1_2.e);
        map.put(RealmContentBody.class, p1_2.n);
        return map;
    }

    /**
     * Writes object directly into table rows without building proxies and returns its row key. The
     * cache maps source objects to Long row keys, so shared files are inserted once.
     */
    @Override
    public final long n(Realm realm, RealmEntity object, HashMap cache) {
        Class superclass;
        // As in c, a proxy is matched through its superclass.
        if (object instanceof e5.k_2) {
            superclass = object.getClass().getSuperclass();
        } else {
            superclass = object.getClass();
        }
        if (superclass.equals(RealmFile.class)) {
            return t1_2.j0(realm, (RealmFile) (Object) object, cache);
        }
        if (superclass.equals(RealmContentCache.class)) {
            RealmContentCache cacheObject = (RealmContentCache) (Object) object;
            OsObjectSchemaInfo expectedSchemaInfo = r1_2.e;
            // An object already managed by a Realm whose c_3.c_3 matches is not inserted again;
            // the key of its current row is returned.
            if (cacheObject instanceof e5.k_2 && !RealmObject.b0(cacheObject)) {
                e5.k_2 proxy = (e5.k_2) cacheObject;
                if (proxy.T().d != null && proxy.T().d.c_3.c_3.equals(realm.c_3.c_3)) {
                    return proxy.T().c.E();
                }
            }
            Table table = realm.Z(RealmContentCache.class);
            long tablePointer = table.a_5;
            r1_2.a_2 columnInfo = (r1_2.a_2) realm.k.b(RealmContentCache.class);
            long primaryKeyColumn = columnInfo.e;
            Long primaryKey = cacheObject.f();
            long objectKey;
            // A null primary key skips the lookup and counts as not found (-1), so a row is
            // created with a null key.
            if (primaryKey != null) {
                objectKey = Table.nativeFindFirstInt(tablePointer, primaryKeyColumn, cacheObject.f());
            } else {
                objectKey = -1L;
            }
            if (objectKey != -1L) {
                // Rejects a duplicate primary key.
                Table.C(primaryKey);
                throw null;
            }
            // The row is created with its primary key already set, and the remaining columns are
            // filled by key afterwards.
            long rowKey = OsObject.createRowWithPrimaryKey(table, primaryKeyColumn, cacheObject.f());
            // The row key is cached before the fields are written, so a repeat of this object
            // within the same insert gets this key.
            cache.put(cacheObject, rowKey);
            String value = cacheObject.z();
            if (value != null) {
                // A null text value is not written, so the column keeps whatever value the new row
                // started with.
                Table.nativeSetString(tablePointer, columnInfo.f, rowKey, value, false);
            }
            return rowKey;
        }
        if (!superclass.equals(RealmContentBody.class)) {
            throw e5.l_2.g(superclass);
        }
        RealmContentBody body = (RealmContentBody) (Object) object;
        OsObjectSchemaInfo expectedSchemaInfo = p1_2.n;
        if (body instanceof e5.k_2 && !RealmObject.b0(body)) {
            e5.k_2 proxy = (e5.k_2) body;
            if (proxy.T().d != null && proxy.T().d.c_3.c_3.equals(realm.c_3.c_3)) {
                return proxy.T().c.E();
            }
        }
        Table table = realm.Z(RealmContentBody.class);
        long tablePointer = table.a_5;
        p1_2.a_2 columnInfo = (p1_2.a_2) realm.k.b(RealmContentBody.class);
        long primaryKeyColumn = columnInfo.e;
        Long primaryKey = body.f();
        long objectKey;
        if (primaryKey != null) {
            objectKey = Table.nativeFindFirstInt(tablePointer, primaryKeyColumn, body.f());
        } else {
            objectKey = -1L;
        }
        if (objectKey != -1L) {
            // Rejects a duplicate primary key.
            Table.C(primaryKey);
            throw null;
        }
        long rowKey = OsObject.createRowWithPrimaryKey(table, primaryKeyColumn, body.f());
        cache.put(body, rowKey);
        String firstText = body.v();
        if (firstText != null) {
            Table.nativeSetString(tablePointer, columnInfo.f, rowKey, firstText, false);
        }
        // The integer columns g, i and j are always written, while the text and date columns are
        // written only when their value is not null.
        Table.nativeSetLong(tablePointer, columnInfo.g, rowKey, body.e(), false);
        String secondText = body.W();
        if (secondText != null) {
            Table.nativeSetString(tablePointer, columnInfo.h, rowKey, secondText, false);
        }
        Table.nativeSetLong(tablePointer, columnInfo.i, rowKey, body.Q(), false);
        Table.nativeSetLong(tablePointer, columnInfo.j, rowKey, body.B(), false);
        RealmList<RealmFile> files = body.I();
        if (files != null) {
            // The file links are added to the OsList of column k on the new row, one link per
            // element in iteration order.
            OsList list = new OsList(table.q(rowKey), columnInfo.k);
            for (RealmFile file : files) {
                Long fileRowKey = (Long) cache.get(file);
                if (fileRowKey == null) {
                    // A file not yet inserted is inserted by t1_2.j0 and its returned row key is
                    // linked.
                    fileRowKey = t1_2.j0(realm, file, cache);
                }
                list.g(fileRowKey);
            }
        }
        String thirdText = body.s();
        if (thirdText != null) {
            Table.nativeSetString(tablePointer, columnInfo.l, rowKey, thirdText, false);
        }
        String fourthText = body.G();
        if (fourthText != null) {
            Table.nativeSetString(tablePointer, columnInfo.m, rowKey, fourthText, false);
        }
        Date date = body.c();
        if (date != null) {
            // The date is stored as milliseconds since the epoch from getTime(); a null date
            // leaves the column untouched.
            Table.nativeSetTimestamp(tablePointer, columnInfo.n, rowKey, date.getTime(), false);
        }
        return rowKey;
    }

    public ContentRealmModuleMediator() {}

    /**
     * Turns a model class name into its class. The name is first passed to e5.l_2.b, and a name
     * that is not one of the three exact names throws through e5.l_2.h.
     */
    @Override
    public final Class<? extends RealmModel> e(String className) {
        e5.l_2.b(className);
        if (className.equals("RealmFile")) {
            return RealmFile.class;
        }
        if (className.equals("RealmContentCache")) {
            return RealmContentCache.class;
        }
        if (!className.equals("RealmContentBody")) {
            throw e5.l_2.h(className);
        }
        return RealmContentBody.class;
    }

    /**
     * Returns the shared unmodifiable set, not a copy.
     */
    @Override
    public final Set<Class<? extends RealmModel>> i() {
        return MODEL_CLASSES;
    }

    /**
     * Inverse of e: gives the name for each model class and throws for any other class.
     */
    @Override
    public final String l(Class<? extends RealmModel> clazz) {
        if (clazz.equals(RealmFile.class)) {
            return "RealmFile";
        }
        if (clazz.equals(RealmContentCache.class)) {
            return "RealmContentCache";
        }
        if (!clazz.equals(RealmContentBody.class)) {
            throw e5.l_2.g(clazz);
        }
        return "RealmContentBody";
    }

    /**
     * Unlike the other methods, which compare with equals, this uses isAssignableFrom, so a proxy
     * subclass of a model class also returns true.
     */
    @Override
    public final boolean m(Class<? extends RealmModel> clazz) {
        return RealmFile.class.isAssignableFrom(clazz)
                || RealmContentCache.class.isAssignableFrom(clazz)
                || RealmContentBody.class.isAssignableFrom(clazz);
    }

    /**
     * Returns false for each of the three model classes and throws for any other class.
     */
    @Override
    public final <E extends RealmModel> boolean o(Class<E> clazz) {
        if (clazz.equals(RealmFile.class)) {
            return false;
        }
        if (clazz.equals(RealmContentCache.class)) {
            return false;
        }
        if (!clazz.equals(RealmContentBody.class)) {
            throw e5.l_2.g(clazz);
        }
        return false;
    }

    /**
     * Creates a new proxy for clazz bound to row. The thread-local context is set first so the
     * proxy constructor picks up the Realm, row and column info, and a() runs in finally on every
     * exit, including a throw for an unknown class.
     */
    @Override
    public final <E extends RealmModel> E p(Class<E> clazz, Object baseRealm, e5.m_2 row, e5.c columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        BaseRealm.RealmObjectContext objectContext = (BaseRealm.RealmObjectContext) BaseRealm.j.get();
        try {
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            e5.l_2.a(clazz);
            if (clazz.equals(RealmFile.class)) {
                return clazz.cast(new t1_2());
            }
            if (clazz.equals(RealmContentCache.class)) {
                return clazz.cast(new r1_2());
            }
            if (!clazz.equals(RealmContentBody.class)) {
                throw e5.l_2.g(clazz);
            }
            return clazz.cast(new p1_2());
        } finally {
            objectContext.a();
        }
    }

    /**
     * Always returns true.
     */
    @Override
    public final boolean q() {
        return true;
    }

    /**
     * Takes the class from managedCopy's superclass, so a proxy is expected. Each of the three
     * model classes throws the exception built by e5.l_2.j from a fixed class-name string, and any
     * other class throws through e5.l_2.g, so every call ends in an exception.
     */
    @Override
    public final void r(Realm realm, RealmModel unmanagedSource, RealmModel managedCopy, HashMap cache, Set flags) {
        Class clazz = managedCopy.getClass().getSuperclass();
        if (clazz.equals(RealmFile.class)) {
            throw e5.l_2.j("com.talbeza.android.ebook.content.realm.RealmFile");
        }
        if (clazz.equals(RealmContentCache.class)) {
            throw e5.l_2.j("com.talbeza.android.ebook.content.realm.RealmContentCache");
        }
        if (clazz.equals(RealmContentBody.class)) {
            throw e5.l_2.j("com.talbeza.android.ebook.content.realm.RealmContentBody");
        }
        throw e5.l_2.g(clazz);
    }
}
