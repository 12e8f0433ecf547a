// Stand-in for io.realm's NullRealmAnyOperator under its renamed name z_2.
package io.realm;

public class z_2 extends RealmAnyOperator {
    public z_2() {
        super(null);
    }
}
