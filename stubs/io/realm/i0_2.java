// Stand-in for io.realm.RealmAny under its renamed name i0_2: a value handed to a query.
package io.realm;

import java.util.Date;

public class i0_2 {
    public final Object value;

    public i0_2(RealmAnyOperator operator) {
        this.value = operator.value;
    }

    private i0_2(Object value, boolean unused) {
        this.value = value;
    }

    /** RealmAny.valueOf(Date) */
    public static i0_2 b(Date date) {
        return new i0_2(date, true);
    }
}
