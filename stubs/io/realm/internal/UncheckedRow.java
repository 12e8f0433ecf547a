// Stand-in for io.realm.internal.UncheckedRow (Realm Java 10): a row of the native core.
package io.realm.internal;

public class UncheckedRow implements e5.m_2, proxy.ReadContext {
    @Override
    public long getObjectKey() {
        // Always throws here; Realm's UncheckedRow returns the row's object key.
        throw Native.unavailable();
    }

    @Override
    public long E() {
        return getObjectKey();
    }
}
