// Stand-in for io.realm.Realm (Realm Java 10): the public and renamed members the app calls, over an
// in-memory store kept per database name for the life of the process (the native library does not
// load on a desktop JVM). Every instance is an h0_2, the renamed Realm.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Realm extends BaseRealm {

    private static final ExecutorService ASYNC = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "realm-async-transaction");
        thread.setDaemon(true);
        return thread;
    });

    Realm(RealmConfiguration configuration) {
        super(configuration);
    }

    /**
     * Real Realm hands back the same reference-counted instance for repeated calls on one thread;
     * here every call builds a new h0_2.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        return new h0_2(configuration);
    }

    /** Renamed getInstance. */
    public static h0_2 Y(RealmConfiguration configuration) {
        return new h0_2(configuration);
    }

    /** Deletes the database and everything in it; false when it is open in this process. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        // Real Realm deletes the database files and throws IllegalStateException while any
        // instance of that database is open.
        return MemoryStore.delete(configuration.getRealmFileName());
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        l();
        return new RealmQuery<>(this, clazz);
    }

    /** Renamed where. */
    public <E extends RealmModel> RealmQuery<E> c0(Class<E> clazz) {
        return where(clazz);
    }

    /** insertOrUpdate: adds the object, or replaces the one with the same primary key. */
    public void V(RealmModel object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        checkInTransaction();
        store.upsert(object);
    }

    public void insertOrUpdate(RealmModel object) {
        V(object);
    }

    /** insert: adds the object; a primary key already present is refused. */
    public void b0(RealmModel object) {
        if (object == null) {
            throw new IllegalArgumentException("Null object cannot be inserted into Realm.");
        }
        checkInTransaction();
        store.insert(object);
    }

    public void insert(RealmModel object) {
        b0(object);
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (inTransaction) {
                cancelTransaction();
            }
            throw e;
        }
    }

    /** Renamed executeTransaction. */
    public void W(Transaction transaction) {
        executeTransaction(transaction);
    }

    public void W(a_2 transaction) {
        executeTransaction(realm -> transaction.d(realm));
    }

    public void W(h0_2.a_2 transaction) {
        executeTransaction(realm -> transaction.d((h0_2) realm));
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess, Transaction.OnError onError) {
        return async(transaction,
                onSuccess == null ? null : onSuccess::onSuccess,
                onError == null ? null : onError::onError);
    }

    /** Renamed executeTransactionAsync. */
    public RealmAsyncTask X(a_2 transaction, h0_2.a_2.b_2 onSuccess, a_2.a_3 onError) {
        return async(realm -> transaction.d(realm),
                onSuccess == null ? null : onSuccess::onSuccess,
                onError == null ? null : onError::onError);
    }

    /**
     * Runs the transaction on a worker thread with its own instance; the callbacks come back on the
     * calling thread's looper when it has one, as in Realm.
     */
    private RealmAsyncTask async(Transaction transaction, Runnable onSuccess, java.util.function.Consumer<Throwable> onError) {
        l();
        final RealmConfiguration configuration = c_3;
        final Looper looper = Looper.myLooper();
        // Real Realm throws IllegalStateException when callbacks are given on a thread without a
        // looper; here, with no looper, the callbacks run on the worker thread instead.
        final Handler handler = looper == null ? null : new Handler(looper);
        return new RealmAsyncTask(ASYNC.submit(() -> {
            Throwable failure = null;
            try (Realm background = getInstance(configuration)) {
                background.executeTransaction(transaction);
            } catch (Throwable e) {
                failure = e;
            }
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            final Throwable error = failure;
            Runnable callback = () -> {
                if (error == null) {
                    if (onSuccess != null) onSuccess.run();
                } else if (onError != null) {
                    onError.accept(error);
                }
            };
            if (handler != null) {
                handler.post(callback);
            } else {
                callback.run();
            }
        }));
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    /** Renamed Transaction (d = execute). */
    public interface a_2 {
        void d(Realm realm);

        /** Renamed Transaction.OnError. */
        interface a_3 {
            void onError(Throwable error);
        }
    }
}
