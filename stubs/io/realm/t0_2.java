// Stand-in for io.realm.RealmMigration under its renamed name t0_2 (a = migrate).
package io.realm;

public interface t0_2 {
    void a(n_2 realm, long oldVersion, long newVersion);
}
