// Stand-in for io.realm.internal.ColumnInfo under its renamed name e5.c.
package e5;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsSchemaInfo;

public abstract class c extends ColumnInfo {
    protected c(OsSchemaInfo schemaInfo) {
        super(schemaInfo);
    }
}
