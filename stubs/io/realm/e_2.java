// Stand-in for io.realm's BooleanRealmAnyOperator under its renamed name e_2.
package io.realm;

public class e_2 extends RealmAnyOperator {
    public e_2(Boolean value) {
        super(value);
    }
}
