// Stand-in for io.realm.RealmAnyOperator (Realm Java 10): the value held by a RealmAny.
package io.realm;

public abstract class RealmAnyOperator {
    final Object value;

    RealmAnyOperator(Object value) {
        this.value = value;
    }
}
