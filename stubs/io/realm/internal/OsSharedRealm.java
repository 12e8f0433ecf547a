// Stand-in for io.realm.internal.OsSharedRealm (Realm Java 10).
package io.realm.internal;

public class OsSharedRealm {
    /** The in-memory store is shared by all instances, so every instance always sees the latest data. */
    public void refresh() {
    }
}
