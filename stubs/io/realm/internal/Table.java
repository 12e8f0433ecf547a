// Stand-in for io.realm.internal.Table (Realm Java 10): a table of the native core, which the in-memory
// store does without.
package io.realm.internal;

public class Table {
    /** Renamed nativePtr. */
    public long a_5;

    public long getNativePtr() {
        return a_5;
    }

    /**
     * Real Realm searches the native table; this method and the other lookups and native setters
     * here always throw.
     */
    public long findFirstString(long columnKey, String value) {
        throw Native.unavailable();
    }

    /** Renamed findFirstString. */
    public long g(long columnKey, String value) {
        return findFirstString(columnKey, value);
    }

    public UncheckedRow getUncheckedRow(long rowKey) {
        throw Native.unavailable();
    }

    /** Renamed getUncheckedRow. */
    public UncheckedRow q(long rowKey) {
        return getUncheckedRow(rowKey);
    }

    public static void throwDuplicatePrimaryKeyException(Object value) {
        // Real Realm throws RealmPrimaryKeyConstraintException with this message; here it is a
        // plain IllegalArgumentException.
        throw new IllegalArgumentException("Primary key value already exists: " + value + " .");
    }

    /** Renamed throwDuplicatePrimaryKeyException. */
    public static void C(Object value) {
        throwDuplicatePrimaryKeyException(value);
    }

    public static long nativeFindFirstString(long tablePtr, long columnKey, String value) {
        throw Native.unavailable();
    }

    public static long nativeFindFirstInt(long tablePtr, long columnKey, long value) {
        throw Native.unavailable();
    }

    public static void nativeSetLong(long tablePtr, long columnKey, long rowKey, long value, boolean isDefault) {
        throw Native.unavailable();
    }

    public static void nativeSetString(long tablePtr, long columnKey, long rowKey, String value, boolean isDefault) {
        throw Native.unavailable();
    }

    public static void nativeSetTimestamp(long tablePtr, long columnKey, long rowKey, long value, boolean isDefault) {
        throw Native.unavailable();
    }

    public static void nativeSetBoolean(long tablePtr, long columnKey, long rowKey, boolean value, boolean isDefault) {
        throw Native.unavailable();
    }

    public static void nativeSetLink(long tablePtr, long columnKey, long rowKey, long value, boolean isDefault) {
        throw Native.unavailable();
    }
}
