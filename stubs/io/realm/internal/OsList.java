// Stand-in for io.realm.internal.OsList (Realm Java 10): a link list of the native core.
package io.realm.internal;

public class OsList {
    public OsList(UncheckedRow row, long columnKey) {
        // Real Realm binds a native list here; this always throws.
        throw Native.unavailable();
    }

    /** addRow */
    public void g(long rowKey) {
        throw Native.unavailable();
    }
}
