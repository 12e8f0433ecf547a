// Stand-in for io.realm.internal.ColumnInfo (Realm Java 10): base of the column keys of generated proxies.
package io.realm.internal;

public abstract class ColumnInfo {
    protected ColumnInfo(OsSchemaInfo schemaInfo) {
    }
}
