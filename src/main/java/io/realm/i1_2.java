// Stand-in for the generated accessor interface of RealmSeries (SeriesEntity) under its renamed name i1_2.
package io.realm;

import java.util.Date;

/**
 * An accessor set with no defaults: implementors must supply all six methods.
 */
public interface i1_2 {
    long a();
    String X();
    String Y();
    String K();
    Date b();
    String d();
}
