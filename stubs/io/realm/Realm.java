// In-memory stand-in for Realm, written for this project: runs on a plain JVM / Robolectric, no native code.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * A handle on one in-memory store (one store per configuration name; getDefaultInstance uses the default
 * configuration, or "default.realm" when none was set). Each getInstance returns a new handle and close()
 * closes only that handle. Write transactions are per store and thread, as with Realm's thread-cached
 * instances: any handle of the store on the writing thread sees the transaction.
 */
public class Realm implements Closeable {
    private static volatile RealmConfiguration defaultConfiguration;
    private static volatile Context applicationContext;

    final Store store;
    private final RealmConfiguration configuration;
    private volatile boolean closed;

    Realm(Store store, RealmConfiguration configuration) {
        this.store = store;
        this.configuration = configuration;
    }

    // ---- setup ----

    public static void init(Context context) {
        if (context == null) throw new IllegalArgumentException("Non-null context required.");
        Context app = context.getApplicationContext();
        applicationContext = app != null ? app : context;
    }

    /**
     * The user agent argument is ignored here.
     */
    public static void init(Context context, String userAgent) {
        init(context);
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        defaultConfiguration = configuration;
    }

    public static RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public static void removeDefaultConfiguration() {
        defaultConfiguration = null;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration config = defaultConfiguration;
        // With no default configuration set, this builds the default one, even before init();
        // Realm throws IllegalStateException in that case.
        return getInstance(config != null ? config : new RealmConfiguration.Builder().build());
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        return new Realm(Store.open(configuration), configuration);
    }

    /** Drops the store of this configuration (all its data and its schema version). */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        return Store.delete(configuration);
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    public String getPath() {
        return configuration.getPath();
    }

    public long getVersion() {
        return store.getSchemaVersion();
    }

    public boolean isEmpty() {
        checkOpen();
        return store.isEmpty();
    }

    public boolean isFrozen() {
        // Always false here, since this class has no frozen instances; Realm returns true for a
        // Realm made by freeze().
        return false;
    }

    // ---- lifecycle ----

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            store.removeNotifiers(this, null);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /** Nothing to do: handles always see the latest data. */
    public void refresh() {
        checkOpen();
    }

    void checkOpen() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }

    // ---- transactions ----

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    public void beginTransaction() {
        checkOpen();
        store.begin();
    }

    public void commitTransaction() {
        checkOpen();
        store.commit();
    }

    public void cancelTransaction() {
        checkOpen();
        store.rollback();
    }

    public boolean isInTransaction() {
        return !closed && store.inTransaction();
    }

    /** Runs the block in a transaction; if it throws, the transaction is cancelled and the error rethrown. */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (Throwable e) {
            if (isInTransaction()) cancelTransaction();
            throw e;
        }
        if (isInTransaction()) commitTransaction();
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction) {
        return executeTransactionAsync(transaction, null, null);
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        return executeTransactionAsync(transaction, onSuccess, null);
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction, Transaction.OnError onError) {
        return executeTransactionAsync(transaction, null, onError);
    }

    /**
     * Runs the transaction at once, on a handle of its own, then calls onSuccess or onError (the error is
     * not rethrown when onError is given, as with Realm).
     */
    public RealmAsyncTask executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess, Transaction.OnError onError) {
        checkOpen();
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        // Realm runs the block on a background thread and posts the callbacks to this thread's
        // Looper; here the block and the callbacks all run on the calling thread before this
        // method returns.
        Realm background = new Realm(store, configuration);
        Throwable failure = null;
        try {
            background.executeTransaction(transaction);
        } catch (Throwable e) {
            failure = e;
        } finally {
            background.close();
        }
        if (failure == null) {
            if (onSuccess != null) onSuccess.onSuccess();
        } else if (onError != null) {
            onError.onError(failure);
        } else if (failure instanceof RuntimeException) {
            throw (RuntimeException) failure;
        } else if (failure instanceof Error) {
            throw (Error) failure;
        } else {
            throw new io.realm.exceptions.RealmException("Async transaction failed", failure);
        }
        // The work has already finished, so cancel() does nothing and isCancelled() is always
        // false, where Realm's task can stop a transaction that has not run yet.
        return new RealmAsyncTask() {
            @Override
            public void cancel() {
            }

            @Override
            public boolean isCancelled() {
                return false;
            }
        };
    }

    // ---- queries ----

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz, null);
    }

    // ---- writes ----

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        checkOpen();
        return clazz.cast(store.create(clazz, null, false));
    }

    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkOpen();
        return clazz.cast(store.create(clazz, primaryKeyValue, true));
    }

    /** Stores a copy; fails with RealmPrimaryKeyConstraintException when the primary key is taken. */
    public void insert(RealmModel object) {
        checkOpen();
        store.copyIn(object, false);
    }

    public void insert(Collection<? extends RealmModel> objects) {
        checkOpen();
        for (RealmModel o : objects) store.copyIn(o, false);
    }

    /** Stores a copy, or copies the fields onto the stored object with the same primary key. */
    public void insertOrUpdate(RealmModel object) {
        checkOpen();
        store.copyIn(object, true);
    }

    public void insertOrUpdate(Collection<? extends RealmModel> objects) {
        checkOpen();
        for (RealmModel o : objects) store.copyIn(o, true);
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        checkOpen();
        return store.copyIn(object, false);
    }

    public <E extends RealmModel> List<E> copyToRealm(Iterable<E> objects) {
        checkOpen();
        List<E> out = new ArrayList<>();
        for (E o : objects) out.add(store.copyIn(o, false));
        return out;
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkOpen();
        requirePrimaryKey(object);
        return store.copyIn(object, true);
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        checkOpen();
        List<E> out = new ArrayList<>();
        for (E o : objects) {
            requirePrimaryKey(o);
            out.add(store.copyIn(o, true));
        }
        return out;
    }

    private static void requirePrimaryKey(RealmModel object) {
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        if (ModelInfo.of(object.getClass()).primaryKey == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
    }

    /** An unmanaged deep copy of a valid managed object. */
    public <E extends RealmModel> E copyFromRealm(E object) {
        return copyFromRealm(object, Integer.MAX_VALUE);
    }

    public <E extends RealmModel> E copyFromRealm(E object, int maxDepth) {
        checkCopyOut(object, maxDepth);
        return Store.copyOut(object, maxDepth, new IdentityHashMap<>());
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        return copyFromRealm(objects, Integer.MAX_VALUE);
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects, int maxDepth) {
        if (objects == null) throw new IllegalArgumentException("Null objects cannot be copied from Realm.");
        IdentityHashMap<Object, Object> seen = new IdentityHashMap<>();
        List<E> out = new ArrayList<>();
        for (E o : objects) {
            checkCopyOut(o, maxDepth);
            out.add(Store.copyOut(o, maxDepth, seen));
        }
        return out;
    }

    private void checkCopyOut(RealmModel object, int maxDepth) {
        checkOpen();
        if (maxDepth < 0) throw new IllegalArgumentException("maxDepth must be > 0. It was: " + maxDepth);
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied from Realm.");
        Store owner = Store.of(object);
        if (owner == null || !owner.isLive(object)) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
    }

    public void delete(Class<? extends RealmModel> clazz) {
        checkOpen();
        store.deleteAllOf(clazz);
    }

    public void deleteAll() {
        checkOpen();
        store.deleteAll();
    }

    // ---- listeners ----

    /** Called after every commit to this store (posted to this thread's Looper when it has one). */
    public void addChangeListener(RealmChangeListener<Realm> listener) {
        checkOpen();
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        // Realm throws IllegalStateException when the thread has no Looper; here the listener is
        // registered on any thread.
        store.addNotifier(this, listener, () -> {
            if (!closed) listener.onChange(this);
        });
    }

    public void removeChangeListener(RealmChangeListener<Realm> listener) {
        // A null listener is not rejected here, unlike Realm, which throws
        // IllegalArgumentException; null is passed on just as removeAllChangeListeners passes it.
        store.removeNotifiers(this, listener);
    }

    public void removeAllChangeListeners() {
        store.removeNotifiers(this, null);
    }

    @Override
    public String toString() {
        return "Realm(" + configuration.getRealmFileName() + (closed ? ", closed)" : ")");
    }
}
