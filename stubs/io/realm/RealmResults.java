// Stand-in for io.realm.RealmResults (Realm Java 10): the objects a query found, in order.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {
    final BaseRealm realm;
    final List<E> items;

    RealmResults(BaseRealm realm, List<E> items) {
        this.realm = realm;
        // Because the items are copied, these results never change after later writes, unlike real
        // live results.
        this.items = new ArrayList<>(items);
    }

    @Override
    public E get(int index) {
        realm.l();
        return items.get(index);
    }

    @Override
    public int size() {
        realm.l();
        return items.size();
    }

    public boolean deleteAllFromRealm() {
        realm.checkInTransaction();
        if (items.isEmpty()) {
            return false;
        }
        for (E item : items) {
            realm.store.delete(item);
        }
        items.clear();
        return true;
    }
}
