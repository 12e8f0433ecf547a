// Stand-in for io.realm.internal.OsSchemaInfo (Realm Java 10): the schema a column info is built from.
package io.realm.internal;

public class OsSchemaInfo {
}
