// Stand-in for io.realm.internal.Row under its renamed name e5.m_2 (E = getObjectKey).
package e5;

import io.realm.internal.Row;

public interface m_2 extends Row {
    long E();
}
