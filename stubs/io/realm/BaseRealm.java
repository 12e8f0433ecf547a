// Stand-in for io.realm.BaseRealm (Realm Java 10): what Realm instances share, over the in-memory store.
package io.realm;

import android.os.Looper;

import io.realm.internal.ColumnInfo;
import io.realm.internal.Native;
import io.realm.internal.OsSharedRealm;
import io.realm.internal.Row;
import io.realm.internal.Table;

import java.io.Closeable;
import java.util.List;

public abstract class BaseRealm implements Closeable {
    public static final ThreadLocal<RealmObjectContext> objectContext = ThreadLocal.withInitial(RealmObjectContext::new);
    /** Renamed objectContext. */
    public static final ThreadLocal<RealmObjectContext> j = objectContext;

    public final long threadId = Thread.currentThread().getId();
    /** Renamed threadId. */
    public final long b = threadId;
    /** Renamed configuration. */
    public final RealmConfiguration c_3;
    /** Renamed schema. */
    public final RealmSchema k;
    /** Renamed sharedRealm. */
    public final OsSharedRealm e = new OsSharedRealm();

    final MemoryStore store;
    boolean inTransaction;
    private boolean closed;

    BaseRealm(RealmConfiguration configuration) {
        this.c_3 = configuration;
        this.store = MemoryStore.open(configuration);
        this.k = store.schema();
    }

    public String getPath() {
        return c_3.c_3;
    }

    public RealmConfiguration getConfiguration() {
        return c_3;
    }

    public RealmSchema getSchema() {
        return k;
    }

    /** checkIfValid */
    public void l() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
        if (Thread.currentThread().getId() != threadId) {
            throw new IllegalStateException("Realm access from incorrect thread. Realm objects can only be accessed on the thread they were created.");
        }
    }

    /** checkAllowQueriesOnUiThread */
    public void c() {
        if (!c_3.allowQueriesOnUiThread && Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Running queries on the UI thread has been disabled.");
        }
    }

    /** isInTransaction */
    public boolean O() {
        l();
        return inTransaction;
    }

    public boolean isInTransaction() {
        return O();
    }

    public void beginTransaction() {
        l();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        store.begin();
        inTransaction = true;
    }

    public void commitTransaction() {
        l();
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        inTransaction = false;
        store.commit();
    }

    public void cancelTransaction() {
        l();
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        inTransaction = false;
        store.rollback();
    }

    public void deleteAll() {
        checkInTransaction();
        store.deleteAll();
    }

    public void refresh() {
        l();
        if (inTransaction) {
            throw new IllegalStateException("Cannot refresh a Realm instance inside a transaction.");
        }
        e.refresh();
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Realm throws when an instance is closed on a thread other than the one that opened it. This
     * stub closes from any thread.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        if (inTransaction) {
            cancelTransaction();
        }
        closed = true;
    }

    void checkInTransaction() {
        l();
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    /**
     * Always throws in this stub, whereas Realm returns the table that backs the model class.
     */
    public Table getTable(Class<? extends RealmModel> clazz) {
        throw Native.unavailable();
    }

    /** Renamed getTable. */
    public Table Z(Class<? extends RealmModel> clazz) {
        return getTable(clazz);
    }

    /** The realm, row and column info that a proxy being constructed reads. */
    public static final class RealmObjectContext {
        BaseRealm realm;
        Row row;
        private ColumnInfo columnInfo;
        private boolean acceptDefaultValue;
        private List<String> excludeFields;

        public void set(BaseRealm realm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
            this.realm = realm;
            this.row = row;
            this.columnInfo = columnInfo;
            this.acceptDefaultValue = acceptDefaultValue;
            this.excludeFields = excludeFields;
        }

        /** Renamed set. */
        public void b(BaseRealm realm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
            set(realm, row, columnInfo, acceptDefaultValue, excludeFields);
        }

        public void clear() {
            realm = null;
            row = null;
            columnInfo = null;
            acceptDefaultValue = false;
            excludeFields = null;
        }

        /** Renamed clear. */
        public void a() {
            clear();
        }
    }
}
