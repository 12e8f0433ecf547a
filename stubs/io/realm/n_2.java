// Stand-in for io.realm.DynamicRealm under its renamed name n_2.
package io.realm;

public class n_2 extends DynamicRealm {
    n_2(RealmSchema schema) {
        super(schema);
    }
}
