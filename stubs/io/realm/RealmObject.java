// Stand-in for io.realm.RealmObject (Realm Java 10): base of model classes. Its one short-named instance member is
// a0, which no model overrides.
package io.realm;

public abstract class RealmObject implements u0_2 {

    /** Objects of the in-memory Realm are never frozen. */
    public static boolean isFrozen(RealmModel object) {
        // Real Realm returns true for frozen managed objects.
        return false;
    }

    /** Renamed isFrozen. */
    public static boolean b0(RealmModel object) {
        return isFrozen(object);
    }

    /** Removes this object from the Realm that holds it; must run inside that Realm's write transaction. */
    public final void deleteFromRealm() {
        MemoryStore.deleteManaged(this);
    }

    /** Renamed deleteFromRealm. */
    public final void a0() {
        deleteFromRealm();
    }
}
