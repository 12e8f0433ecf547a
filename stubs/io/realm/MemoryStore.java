// Part of the in-memory stand-in for Realm (Realm Java 10; its native library does not load on a
// desktop JVM): the objects of one database, kept per database name for the life of the process.
// The model classes and their schema (stored class names, primary keys, query field names) are learnt
// from each module's mediator, as Realm does.
package io.realm;

import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.TableQuery;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

final class MemoryStore implements TableQuery.Store {
    private static final Map<String, MemoryStore> STORES = new HashMap<>();

    private final Map<Class<?>, OsObjectSchemaInfo> schema = new LinkedHashMap<>();
    private final Map<Class<?>, List<Object>> tables = new HashMap<>();
    private final ReentrantLock writeLock = new ReentrantLock();
    private Map<Class<?>, List<Object>> snapshot;

    /**
     * Stores are kept only in memory, keyed by configuration name, so nothing is written to a file
     * and every database is gone when the process ends, unlike Realm, which keeps its data on
     * disk.
     */
    static synchronized MemoryStore open(RealmConfiguration configuration) {
        MemoryStore store = STORES.get(configuration.name);
        if (store == null) {
            store = new MemoryStore();
            for (Object module : configuration.modules) {
                store.learn(mediatorOf(module));
            }
            STORES.put(configuration.name, store);
        }
        return store;
    }

    /**
     * Deletion is refused only while a write transaction holds this database's lock, whereas Realm
     * refuses it while any instance of the database is still open.
     */
    static synchronized boolean delete(String name) {
        MemoryStore store = STORES.get(name);
        if (store != null && store.writeLock.isLocked()) {
            throw new IllegalStateException("It's not allowed to delete the file associated with an open Realm.");
        }
        return STORES.remove(name) != null;
    }

    /** deleteFromRealm: finds the database that holds the object (by primary key where it has one). */
    static void deleteManaged(Object object) {
        if (!deleteIfStored(object)) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
    }

    /** Deletes the object from the database that holds it; false when no database holds it. */
    static boolean deleteIfStored(Object object) {
        List<MemoryStore> stores;
        synchronized (MemoryStore.class) {
            stores = new ArrayList<>(STORES.values());
        }
        for (MemoryStore store : stores) {
            Class<?> clazz = store.modelClassOrNull(object.getClass());
            if (clazz != null && store.indexOfKey(clazz, object) >= 0) {
                if (!store.writeLock.isHeldByCurrentThread()) {
                    throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
                }
                store.delete(object);
                return true;
            }
        }
        return false;
    }

    private static RealmProxyMediator mediatorOf(Object module) {
        String name = "io.realm." + module.getClass().getSimpleName() + "Mediator";
        try {
            java.lang.reflect.Constructor<?> c = Class.forName(name).getDeclaredConstructor();
            c.setAccessible(true);
            return (RealmProxyMediator) c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not find " + name + ". " + module.getClass().getName()
                    + " is not a Realm module.", e);
        }
    }

    @SuppressWarnings("unchecked")
    private void learn(RealmProxyMediator mediator) {
        Map<Class<?>, OsObjectSchemaInfo> infos = (Map<Class<?>, OsObjectSchemaInfo>) (Map<?, ?>) mediator.getExpectedObjectSchemaInfoMap();
        for (Class<? extends RealmModel> clazz : mediator.getModelClasses()) {
            schema.put(clazz, infos.get(clazz));
            tables.put(clazz, new ArrayList<>());
        }
    }

    RealmSchema schema() {
        RealmSchema result = new RealmSchema();
        for (Map.Entry<Class<?>, OsObjectSchemaInfo> e : schema.entrySet()) {
            x_2 objectSchema = new x_2(e.getValue().className);
            for (Class<?> c = e.getKey(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers())) objectSchema.fields.add(e.getValue().queryName(f.getName()));
                }
            }
            if (e.getValue().primaryKey != null) objectSchema.c(e.getValue().queryName(e.getValue().primaryKey));
            result.byName.put(e.getValue().className, objectSchema);
        }
        return result;
    }

    private Class<?> modelClassOrNull(Class<?> clazz) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            if (schema.containsKey(c)) return c;
        }
        return null;
    }

    Class<?> modelClass(Class<?> clazz) {
        Class<?> c = modelClassOrNull(clazz);
        if (c == null) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " is not part of the schema for this Realm.");
        }
        return c;
    }

    @Override
    public synchronized List<Object> rows(Class<?> clazz) {
        return new ArrayList<>(tables.get(modelClass(clazz)));
    }

    @Override
    public String javaFieldName(Class<?> clazz, String fieldName) {
        Class<?> c = modelClassOrNull(clazz);
        return c == null ? fieldName : schema.get(c).javaField(fieldName);
    }

    void begin() {
        writeLock.lock();
        synchronized (this) {
            snapshot = new HashMap<>();
            for (Map.Entry<Class<?>, List<Object>> e : tables.entrySet()) {
                snapshot.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
        }
    }

    void commit() {
        synchronized (this) {
            snapshot = null;
        }
        writeLock.unlock();
    }

    /**
     * Only which objects each table holds is restored. Field values changed in place on stored
     * objects stay changed, unlike Realm, whose cancelled transaction reverts those as well.
     */
    void rollback() {
        synchronized (this) {
            tables.clear();
            tables.putAll(snapshot);
            snapshot = null;
        }
        writeLock.unlock();
    }

    /** Adds the object, or replaces the one with its primary key; linked objects go in the same way. */
    synchronized void upsert(Object object) {
        Class<?> clazz = modelClass(object.getClass());
        int index = indexOfKey(clazz, object);
        if (index >= 0) {
            tables.get(clazz).set(index, object);
        } else {
            tables.get(clazz).add(object);
        }
        links(object, true);
    }

    /** Adds the object; a primary key already present is refused. */
    synchronized void insert(Object object) {
        Class<?> clazz = modelClass(object.getClass());
        if (indexOfKey(clazz, object) >= 0) {
            throw new IllegalArgumentException("Primary key value already exists: "
                    + read(object, schema.get(clazz).primaryKey) + " .");
        }
        tables.get(clazz).add(object);
        links(object, false);
    }

    synchronized void delete(Object object) {
        Class<?> clazz = modelClass(object.getClass());
        int index = indexOfKey(clazz, object);
        if (index >= 0) tables.get(clazz).remove(index);
    }

    synchronized void deleteAll() {
        for (List<Object> rows : tables.values()) rows.clear();
    }

    private int indexOf(Class<?> clazz, Object object) {
        List<Object> rows = tables.get(clazz);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) == object) return i;
        }
        return -1;
    }

    /** An object is its primary key's row; one without a primary key is itself. */
    private int indexOfKey(Class<?> clazz, Object object) {
        String key = schema.get(clazz).primaryKey;
        if (key == null) return indexOf(clazz, object);
        Object value = read(object, key);
        List<Object> rows = tables.get(clazz);
        for (int i = 0; i < rows.size(); i++) {
            if (Objects.equals(read(rows.get(i), key), value)) return i;
        }
        return -1;
    }

    /** Linked model objects (single or in a list) are stored with their owner. */
    private void links(Object object, boolean update) {
        for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                Object value = read(object, f);
                if (value instanceof RealmModel && modelClassOrNull(value.getClass()) != null) {
                    link(value, update);
                } else if (value instanceof RealmList) {
                    for (Object item : (RealmList<?>) value) {
                        if (item != null && modelClassOrNull(item.getClass()) != null) link(item, update);
                    }
                }
            }
        }
    }

    private void link(Object value, boolean update) {
        Class<?> clazz = modelClass(value.getClass());
        if (update || indexOfKey(clazz, value) < 0) {
            upsert(value);
        }
    }

    private static Object read(Object object, String javaField) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                return read(object, c.getDeclaredField(javaField));
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("Field '" + javaField + "' not found in " + object.getClass().getName());
    }

    private static Object read(Object object, Field field) {
        try {
            field.setAccessible(true);
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
