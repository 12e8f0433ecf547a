// Stand-in for io.realm.internal.RealmProxyMediator under its renamed name e5.l_2.
package e5;

import data.RealmEntity;
import io.realm.Realm;
import io.realm.RealmModel;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmProxyMediator;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public abstract class l_2 extends RealmProxyMediator {

    /** copyOrUpdate */
    public abstract RealmModel c(Realm realm, RealmModel object, boolean update, HashMap cache, Set flags);

    /** createColumnInfo */
    public abstract c d(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo);

    /** getClazzImpl */
    public abstract Class<? extends RealmModel> e(String className);

    /** getExpectedObjectSchemaInfoMap */
    public abstract HashMap f();

    /** getModelClasses */
    public abstract Set<Class<? extends RealmModel>> i();

    /** getSimpleClassNameImpl */
    public abstract String l(Class<? extends RealmModel> clazz);

    /** hasPrimaryKeyImpl */
    public abstract boolean m(Class<? extends RealmModel> clazz);

    /** insert */
    public abstract long n(Realm realm, RealmEntity object, HashMap cache);

    /** isEmbedded */
    public abstract <E extends RealmModel> boolean o(Class<E> clazz);

    /** newInstance */
    public abstract <E extends RealmModel> E p(Class<E> clazz, Object baseRealm, m_2 row, c columnInfo, boolean acceptDefaultValue, List<String> excludeFields);

    /** transformerApplied */
    public abstract boolean q();

    /** updateEmbeddedObject */
    public abstract void r(Realm realm, RealmModel unmanagedSource, RealmModel managedCopy, HashMap cache, Set flags);

    /**
     * RealmProxyMediator declares getModelClasses abstract, but this stub implements it by
     * forwarding to i(), so a subclass supplies its model classes through i().
     */
    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return i();
    }

    /**
     * Also abstract in RealmProxyMediator, but filled here by forwarding the raw map from f().
     */
    @Override
    @SuppressWarnings("unchecked")
    public HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        return f();
    }

    public static void a(Class<? extends RealmModel> clazz) {
        checkClass(clazz);
    }

    public static void b(String className) {
        checkClassName(className);
    }

    public static RuntimeException g(Class<?> clazz) {
        return getMissingProxyClassException(clazz);
    }

    public static RuntimeException h(String className) {
        return getMissingProxyClassException(className);
    }

    public static IllegalStateException j(String className) {
        return getNotEmbeddedClassException(className);
    }
}
