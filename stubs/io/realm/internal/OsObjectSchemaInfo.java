// Stand-in for io.realm.internal.OsObjectSchemaInfo (Realm Java 10): one model class's stored name, its
// primary key (a Java field) and the query field names that differ from the Java field names.
package io.realm.internal;

import java.util.HashMap;
import java.util.Map;

public class OsObjectSchemaInfo {
    public final String className;
    public final String primaryKey;
    private final Map<String, String> javaFields = new HashMap<>();
    private final Map<String, String> queryNames = new HashMap<>();

    /** aliases: pairs of query field name, Java field name. */
    public OsObjectSchemaInfo(String className, String primaryKey, String... aliases) {
        this.className = className;
        this.primaryKey = primaryKey;
        for (int i = 0; i + 1 < aliases.length; i += 2) {
            javaFields.put(aliases[i], aliases[i + 1]);
            queryNames.put(aliases[i + 1], aliases[i]);
        }
    }

    public String javaField(String queryName) {
        String field = javaFields.get(queryName);
        return field == null ? queryName : field;
    }

    public String queryName(String javaField) {
        String name = queryNames.get(javaField);
        return name == null ? javaField : name;
    }
}
