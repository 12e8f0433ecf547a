// Stand-in for io.realm.RealmSchema (Realm Java 10): the classes of one open Realm.
package io.realm;

import io.realm.internal.ColumnInfo;
import io.realm.internal.Native;
import io.realm.internal.OsKeyPathMapping;

import java.util.HashMap;
import java.util.Map;

public class RealmSchema {
    /** Renamed key-path mapping handed to TableQuery. */
    public final OsKeyPathMapping e = new OsKeyPathMapping();
    final Map<String, RealmObjectSchema> byName = new HashMap<>();

    /** getColumnInfo: column infos belong to the native core, which the in-memory store does without. */
    public ColumnInfo b(Class<? extends RealmModel> clazz) {
        // Real Realm returns the class's column info; here every call throws.
        throw Native.unavailable();
    }

    public ColumnInfo getColumnInfo(Class<? extends RealmModel> clazz) {
        return b(clazz);
    }

    /** get */
    public RealmObjectSchema f(String className) {
        return byName.get(className);
    }

    public RealmObjectSchema get(String className) {
        return f(className);
    }
}
