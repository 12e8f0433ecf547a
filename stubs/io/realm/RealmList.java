// Stand-in for io.realm.RealmList (Realm Java 10): an unmanaged list of linked objects.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
    /** deleteAllFromRealm: deletes the listed objects from the database that holds them and empties the list. */
    public void deleteAll() {
        for (E item : this) {
            MemoryStore.deleteIfStored(item);
        }
        clear();
    }
}
