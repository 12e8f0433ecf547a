// Stand-in for io.realm.RealmModel under its renamed name u0_2.
package io.realm;

public interface u0_2 extends RealmModel {
}
