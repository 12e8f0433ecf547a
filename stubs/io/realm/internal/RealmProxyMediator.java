// Stand-in for io.realm.internal.RealmProxyMediator (Realm Java 10): base of the generated module
// mediators. The in-memory store reads only the model classes and their schema infos; the rest is the
// generated code's path into the native core.
package io.realm.internal;

import io.realm.ImportFlag;
import io.realm.Realm;
import io.realm.RealmModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class RealmProxyMediator {

    public abstract Set<Class<? extends RealmModel>> getModelClasses();

    public abstract HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap();

    /**
     * In real Realm these methods are abstract and each generated mediator implements them; here
     * any method a subclass does not override throws UnsupportedOperationException.
     */
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        throw Native.unavailable();
    }

    public Class<? extends RealmModel> getClazzImpl(String className) {
        throw Native.unavailable();
    }

    public String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        throw Native.unavailable();
    }

    public <E extends RealmModel> boolean isEmbedded(Class<E> clazz) {
        throw Native.unavailable();
    }

    public boolean hasPrimaryKeyImpl(Class<? extends RealmModel> clazz) {
        throw Native.unavailable();
    }

    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        throw Native.unavailable();
    }

    public <E extends RealmModel> void updateEmbeddedObject(Realm realm, E unmanagedObject, E managedObject, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        throw Native.unavailable();
    }

    public <E extends RealmModel> E copyOrUpdate(Realm realm, E object, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        throw Native.unavailable();
    }

    public long insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        throw Native.unavailable();
    }

    public boolean transformerApplied() {
        return false;
    }

    protected static void checkClass(Class<? extends RealmModel> clazz) {
        if (clazz == null) {
            throw new NullPointerException("A class extending RealmObject must be provided");
        }
    }

    protected static void checkClassName(String className) {
        if (className == null || className.isEmpty()) {
            throw new NullPointerException("A class extending RealmObject must be provided");
        }
    }

    protected static RuntimeException getMissingProxyClassException(Class<?> clazz) {
        return new IllegalArgumentException(clazz + " is not part of the schema for this Realm.");
    }

    protected static RuntimeException getMissingProxyClassException(String className) {
        return new IllegalArgumentException("'" + className + "' is not part of the schema for this Realm.");
    }

    protected static IllegalStateException getNotEmbeddedClassException(String className) {
        return new IllegalStateException("This class is not marked embedded: " + className);
    }
}
