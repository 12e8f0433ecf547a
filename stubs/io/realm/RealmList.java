// Stand-in for io.realm.RealmList (Realm Java 10): an unmanaged list of linked objects.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
