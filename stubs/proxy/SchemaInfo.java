// Stand-in for io.realm.internal.ColumnInfo under the name proxy.SchemaInfo.
package proxy;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsSchemaInfo;

public abstract class SchemaInfo extends ColumnInfo {
    protected SchemaInfo(OsSchemaInfo schemaInfo) {
        super(schemaInfo);
    }
}
