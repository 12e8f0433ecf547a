// Stand-in for io.realm's mutable RealmObjectSchema under its renamed name x_2.
package io.realm;

public class x_2 extends RealmObjectSchema {
    x_2(String className) {
        super(className);
    }
}
