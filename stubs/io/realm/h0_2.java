// Stand-in for io.realm.Realm under its renamed name h0_2, with its own renamed transaction interfaces.
package io.realm;

public class h0_2 extends Realm {

    h0_2(RealmConfiguration configuration) {
        super(configuration);
    }

    /** Renamed Realm.Transaction (d = execute). */
    public interface a_2 {
        void d(h0_2 realm);

        /** Renamed Realm.Transaction.OnSuccess. */
        interface b_2 {
            void onSuccess();
        }
    }
}
