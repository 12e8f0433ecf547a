// Stand-in for io.realm.internal.OsKeyPathMapping (Realm Java 10); the in-memory store maps query field
// names through each class's OsObjectSchemaInfo instead.
package io.realm.internal;

public class OsKeyPathMapping {
}
