// Stand-in for io.realm.RealmObject under its renamed name x0_2.
package io.realm;

public abstract class x0_2 extends RealmObject {
}
