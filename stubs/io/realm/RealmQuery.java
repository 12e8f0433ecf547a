// Stand-in for io.realm.RealmQuery (Realm Java 10): public and renamed members over TableQuery. Fields
// are named as the app names them in queries; the model schema maps them to Java fields.
package io.realm;

import io.realm.internal.TableQuery;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class RealmQuery<E extends RealmModel> {
    /** Renamed realm. */
    public final BaseRealm a;
    /** Renamed query. */
    public final TableQuery b;
    private final Class<E> clazz;
    private Comparator<Object> order;

    RealmQuery(BaseRealm realm, Class<E> clazz) {
        this.a = realm;
        this.clazz = clazz;
        this.b = new TableQuery(realm.store, realm.store.modelClass(clazz));
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        a.l();
        b.c(a.k.e, fieldName, new i0_2(value == null ? new z_2() : new ValueOperator(value)));
        return this;
    }

    /** Renamed equalTo(String, Long), arguments reversed. */
    public RealmQuery<E> d(Long value, String fieldName) {
        a.l();
        b.c(a.k.e, fieldName, new i0_2(value == null ? new z_2() : new ValueOperator(value)));
        return this;
    }

    /** Renamed equalTo(String, String). */
    public RealmQuery<E> e(String fieldName, String value) {
        return equalTo(fieldName, value);
    }

    /** Renamed contains(String, String) (case-sensitive). */
    public RealmQuery<E> a(String fieldName, String value) {
        a.l();
        b.contains(fieldName, value);
        return this;
    }

    /** Renamed or(). */
    public RealmQuery<E> k() {
        a.l();
        b.or();
        return this;
    }

    /** Renamed in("id", Long[]). */
    public RealmQuery<E> i(Long[] values) {
        a.l();
        b.in("id", Arrays.asList(values));
        return this;
    }

    /** Renamed lessThan("boughtAt", Date). */
    public RealmQuery<E> j(Date value) {
        a.l();
        b.compare("boughtAt", "<", value);
        return this;
    }

    /** Renamed greaterThanOrEqualTo("updatedAt", Date). */
    public RealmQuery<E> h(Date value) {
        a.l();
        b.compare("updatedAt", ">=", value);
        return this;
    }

    /** Renamed sort(String, Sort): 1 ascending, 2 descending. */
    public RealmQuery<E> l(String fieldName, int sortOrder) {
        return m(new String[]{fieldName}, new int[]{sortOrder});
    }

    /** Renamed sort(String[], Sort[]). */
    public RealmQuery<E> m(String[] fieldNames, int[] sortOrders) {
        a.l();
        Comparator<Object> comparator = null;
        for (int i = 0; i < fieldNames.length; i++) {
            final String field = fieldNames[i];
            Comparator<Object> next = Comparator.comparing(o -> (Comparable<Object>) b.value(o, field),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            if (sortOrders[i] == 2) {
                next = next.reversed();
            }
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        order = comparator;
        return this;
    }

    /** Renamed count(). */
    public long b() {
        return f().size();
    }

    public long count() {
        return b();
    }

    /**
     * Real Realm returns live results that follow later writes; here the result is a sorted copy
     * taken at this call.
     */
    @SuppressWarnings("unchecked")
    public a1_2<E> findAll() {
        a.l();
        List<Object> found = b.find();
        if (order != null) {
            found.sort(order);
        }
        return new a1_2<>(a, (List<E>) (List<?>) found);
    }

    /** Renamed findAll(). */
    public a1_2<E> f() {
        return findAll();
    }

    public E findFirst() {
        a1_2<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }

    /** Renamed findFirst(). */
    public E g() {
        return findFirst();
    }

    private static final class ValueOperator extends RealmAnyOperator {
        ValueOperator(Object value) {
            super(value);
        }
    }
}
