// Stand-in for io.realm.RealmResults under its renamed name a1_2 (a = deleteAllFromRealm).
package io.realm;

import java.util.List;

public class a1_2<E> extends RealmResults<E> {
    a1_2(BaseRealm realm, List<E> items) {
        super(realm, items);
    }

    public boolean a() {
        return deleteAllFromRealm();
    }
}
