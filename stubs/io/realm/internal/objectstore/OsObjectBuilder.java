// Stand-in for io.realm.internal.objectstore.OsObjectBuilder (Realm Java 10): builds rows of the native
// core, which the in-memory store does without.
package io.realm.internal.objectstore;

import io.realm.RealmList;
import io.realm.RealmModel;
import io.realm.internal.Native;
import io.realm.internal.Table;
import io.realm.internal.UncheckedRow;

import java.util.Date;
import java.util.Set;

public class OsObjectBuilder {
    public OsObjectBuilder(Table table, Set<?> flags) {
        throw Native.unavailable();
    }

    /**
     * Every builder call throws in this stub, whereas Realm's OsObjectBuilder collects the values
     * and writes them into a native row.
     */
    public void addString(long columnKey, String value) { throw Native.unavailable(); }
    public void addInteger(long columnKey, Long value) { throw Native.unavailable(); }
    public void addDate(long columnKey, Date value) { throw Native.unavailable(); }
    public UncheckedRow createNewObject() { throw Native.unavailable(); }
    public void updateExistingTopLevelObject() { throw Native.unavailable(); }

    /** Renamed addBoolean. */
    public void c(long columnKey, Boolean value) { throw Native.unavailable(); }
    /** Renamed addNull. */
    public void I(long columnKey) { throw Native.unavailable(); }
    /** Renamed addObject. */
    public void K(long columnKey, RealmModel value) { throw Native.unavailable(); }
    /** Renamed addObjectList. */
    public void L(long columnKey, RealmList<?> value) { throw Native.unavailable(); }
    /** Renamed addDate. */
    public void l(long columnKey, Date value) { addDate(columnKey, value); }
    /** Renamed addString. */
    public void M(long columnKey, String value) { addString(columnKey, value); }
    /** Renamed createNewObject. */
    public UncheckedRow O() { return createNewObject(); }
    /** Renamed addInteger(Integer). */
    public void s(long columnKey, Integer value) { addInteger(columnKey, value == null ? null : value.longValue()); }
    /** Renamed updateExistingTopLevelObject. */
    public void S() { updateExistingTopLevelObject(); }
    /** Renamed addInteger(Long). */
    public void y(long columnKey, Long value) { addInteger(columnKey, value); }
}
