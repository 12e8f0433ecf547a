// Stand-in for io.realm.RealmObjectSchema (Realm Java 10): one class's fields, required fields, indexes
// and primary key, as migrations read and change them.
package io.realm;

import java.util.HashSet;
import java.util.Set;

public class RealmObjectSchema {
    final String className;
    final Set<String> fields = new HashSet<>();
    final Set<String> required = new HashSet<>();
    final Set<String> indexed = new HashSet<>();
    String primaryKey;

    RealmObjectSchema(String className) {
        this.className = className;
    }

    /** addField */
    public RealmObjectSchema a(String fieldName, Class<?> type) {
        fields.add(fieldName);
        if (type.isPrimitive()) {
            required.add(fieldName);
        }
        return this;
    }

    /** addIndex */
    public RealmObjectSchema b(String fieldName) {
        indexed.add(fieldName);
        return this;
    }

    /** addPrimaryKey */
    public RealmObjectSchema c(String fieldName) {
        // Real Realm throws IllegalStateException when a primary key is already defined; here the
        // old key is replaced.
        primaryKey = fieldName;
        indexed.add(fieldName);
        return this;
    }

    /** hasField */
    public boolean h(String fieldName) {
        return fields.contains(fieldName);
    }

    /** isRequired */
    public boolean i(String fieldName) {
        return required.contains(fieldName);
    }

    /** removePrimaryKey */
    public RealmObjectSchema j() {
        // Real Realm throws IllegalStateException when there is no primary key; here that call
        // does nothing.
        if (primaryKey != null) {
            indexed.remove(primaryKey);
        }
        primaryKey = null;
        return this;
    }

    /** setRequired */
    public RealmObjectSchema k(String fieldName, boolean isRequired) {
        if (isRequired) {
            required.add(fieldName);
        } else {
            required.remove(fieldName);
        }
        return this;
    }
}
