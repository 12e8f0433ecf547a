// Stand-in for io.realm.internal.OsObject (Realm Java 10): row creation in the native core.
package io.realm.internal;

public class OsObject {
    /**
     * Both methods always throw, where real Realm creates a row.
     */
    public static long createRow(Table table) {
        throw Native.unavailable();
    }

    public static long createRowWithPrimaryKey(Table table, long primaryKeyColumn, Object primaryKey) {
        throw Native.unavailable();
    }
}
