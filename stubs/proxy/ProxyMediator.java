// Stand-in for io.realm.internal.RealmProxyMediator under the name proxy.ProxyMediator.
package proxy;

import app.velririo.RealmDRM;
import io.realm.Realm;
import io.realm.RealmModel;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmProxyMediator;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Declares the abstract per-model operations a mediator must supply, plus three static helpers
 * that build the exceptions for an unknown model class, an unknown class name and a class not
 * marked embedded.
 */
public abstract class ProxyMediator extends RealmProxyMediator {

    public abstract RealmModel copyOrUpdate(Realm realm, RealmModel object, boolean update, HashMap cache, Set flags);

    @Override
    public abstract SchemaInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo);

    public abstract long insert(Realm realm, RealmDRM object, HashMap cache);

    public abstract Class<? extends RealmModel> getModelClass(String className);

    public abstract String getModelName(Class<? extends RealmModel> clazz);

    public abstract boolean isRealmModelClass(Class<? extends RealmModel> clazz);

    public abstract <E extends RealmModel> boolean hasPrimaryKey(Class<E> clazz);

    public abstract <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, ReadContext row, SchemaInfo schemaInfo, boolean acceptDefaultValue, List<String> excludeFields);

    public abstract boolean isCopyToRealmSupported();

    public abstract void updateEmbeddedObject(Realm realm, RealmModel unmanagedSource, RealmModel unmanagedTarget, HashMap alreadyCopied, Set flags);

    public static RuntimeException createUnknownClassException(Class<?> clazz) {
        return getMissingProxyClassException(clazz);
    }

    public static RuntimeException createUnknownClassNameException(String className) {
        return getMissingProxyClassException(className);
    }

    public static UnsupportedOperationException createUnsupportedOperationException(String className) {
        return new UnsupportedOperationException("This class is not marked embedded: " + className);
    }
}
