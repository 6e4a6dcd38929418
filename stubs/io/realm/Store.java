// In-memory stand-in for Realm, written for this project: runs on a plain JVM / Robolectric, no native code.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.exceptions.RealmPrimaryKeyConstraintException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The data of one RealmConfiguration name: class -> (primary key, or a row number for classes without
 * one) -> stored ("managed") instance, in insertion order. Stored instances are field-by-field copies of
 * what callers insert. One writer at a time (a lock held from beginTransaction to commit/cancel); a
 * transaction can be rolled back. Listeners run after each commit, posted to the Looper of the thread
 * that registered them, or at once when that thread had none.
 */
final class Store {
    private static final Map<String, Store> STORES = new HashMap<>();

    final String name;
    private long schemaVersion;
    private RealmConfiguration configuration;

    private Map<Class<?>, LinkedHashMap<Object, RealmModel>> tables = new LinkedHashMap<>();
    /** Every live stored instance (by identity) with its key in its table. */
    private IdentityHashMap<RealmModel, Object> keys = new IdentityHashMap<>();
    private long nextRowKey = 1;
    /** Bumped by every change; RealmResults re-run their query when it moved. */
    private volatile long version;

    private final ReentrantLock writeLock = new ReentrantLock();
    private Map<Class<?>, LinkedHashMap<Object, RealmModel>> undoTables;
    private IdentityHashMap<RealmModel, Object> undoKeys;
    private IdentityHashMap<RealmModel, Object[]> undoValues;

    private final List<Notifier> notifiers = new CopyOnWriteArrayList<>();

    private Store(String name, long schemaVersion) {
        this.name = name;
        this.schemaVersion = schemaVersion;
    }

    // ---- opening ----

    static Store open(RealmConfiguration config) {
        Store created = null;
        Store s;
        synchronized (STORES) {
            s = STORES.get(config.getRealmFileName());
            if (s == null) {
                s = new Store(config.getRealmFileName(), config.getSchemaVersion());
                STORES.put(s.name, s);
                created = s;
            } else if (config.getSchemaVersion() < s.schemaVersion) {
                throw new IllegalArgumentException("Provided schema version " + config.getSchemaVersion()
                        + " is less than last set version " + s.schemaVersion + ".");
            } else if (config.getSchemaVersion() > s.schemaVersion) {
                s.upgrade(config);
            }
            s.configuration = config;
        }
        if (created != null && config.getInitialDataTransaction() != null) {
            Realm realm = new Realm(created, config);
            try {
                realm.executeTransaction(config.getInitialDataTransaction());
            } finally {
                realm.close();
            }
        }
        return s;
    }

    private void upgrade(RealmConfiguration config) {
        long oldVersion = schemaVersion;
        if (config.shouldDeleteRealmIfMigrationNeeded()) {
            begin();
            deleteAll();
            commit();
        } else if (config.getMigration() != null) {
            begin();
            try {
                config.getMigration().migrate(new DynamicRealm(this, config), oldVersion, config.getSchemaVersion());
            } catch (RuntimeException | Error e) {
                rollback();
                throw e;
            }
            commit();
        }
        schemaVersion = config.getSchemaVersion();
    }

    static boolean delete(RealmConfiguration config) {
        synchronized (STORES) {
            // Drops the stored data even while Realm instances on it are still open;
            // Realm.deleteRealm throws IllegalStateException in that case.
            return STORES.remove(config.getRealmFileName()) != null;
        }
    }

    long getSchemaVersion() { return schemaVersion; }

    RealmConfiguration getConfiguration() { return configuration; }

    long version() { return version; }

    // ---- transactions ----

    boolean inTransaction() { return writeLock.isHeldByCurrentThread(); }

    void requireWrite() {
        if (!inTransaction()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    void begin() {
        if (inTransaction()) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + name);
        }
        writeLock.lock();
        synchronized (this) {
            undoTables = copyTables(tables);
            undoKeys = new IdentityHashMap<>(keys);
            undoValues = new IdentityHashMap<>();
            for (RealmModel o : keys.keySet()) undoValues.put(o, ModelInfo.of(o.getClass()).values(o));
        }
    }

    void commit() {
        requireWriteToEnd("committed");
        synchronized (this) {
            clearUndo();
            version++;
        }
        writeLock.unlock();
        for (Notifier n : notifiers) n.post();
    }

    void rollback() {
        requireWriteToEnd("cancelled");
        synchronized (this) {
            tables = undoTables;
            keys = undoKeys;
            for (Map.Entry<RealmModel, Object[]> e : undoValues.entrySet()) {
                ModelInfo.of(e.getKey().getClass()).restore(e.getKey(), e.getValue());
            }
            clearUndo();
            version++;
        }
        writeLock.unlock();
    }

    private void requireWriteToEnd(String what) {
        if (!inTransaction()) throw new IllegalStateException("Changes cannot be " + what + " outside a write transaction.");
    }

    private void clearUndo() {
        undoTables = null;
        undoKeys = null;
        undoValues = null;
    }

    private static Map<Class<?>, LinkedHashMap<Object, RealmModel>> copyTables(Map<Class<?>, LinkedHashMap<Object, RealmModel>> from) {
        Map<Class<?>, LinkedHashMap<Object, RealmModel>> out = new LinkedHashMap<>();
        for (Map.Entry<Class<?>, LinkedHashMap<Object, RealmModel>> e : from.entrySet()) out.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
        return out;
    }

    // ---- reading ----

    @SuppressWarnings("unchecked")
    synchronized <E> List<E> all(Class<E> type) {
        LinkedHashMap<Object, RealmModel> table = tables.get(type);
        return table == null ? new ArrayList<>() : new ArrayList<>((java.util.Collection<E>) table.values());
    }

    synchronized boolean isLive(Object obj) {
        return obj instanceof RealmModel && keys.containsKey(obj);
    }

    synchronized boolean isEmpty() {
        return keys.isEmpty();
    }

    /** The stored class with this simple name (the name Realm's schema uses), or null. */
    synchronized Class<?> classNamed(String simpleName) {
        for (Class<?> c : tables.keySet()) if (c.getSimpleName().equals(simpleName)) return c;
        return null;
    }

    synchronized RealmModel findByPrimaryKey(Class<?> type, Object key) {
        ModelInfo info = ModelInfo.of(type);
        if (info.primaryKey == null || !tables.containsKey(type)) return null;
        for (RealmModel o : tables.get(type).values()) {
            if (RealmQuery.same(info.get(o, info.primaryKey), key, true)) return o;
        }
        return null;
    }

    /** The store an object is managed by, or null for unmanaged objects. */
    static Store of(Object obj) {
        if (obj instanceof RealmObject) return ((RealmObject) obj).realmStore;
        synchronized (STORES) {
            for (Store s : STORES.values()) if (s.isLive(obj)) return s;
        }
        return null;
    }

    // ---- writing (callers hold the write lock) ----

    /** Stores a copy of obj (links and lists of links too) and returns the stored instance. */
    <E extends RealmModel> E copyIn(E obj, boolean update) {
        requireWrite();
        synchronized (this) {
            return copyIn(obj, update, new IdentityHashMap<>());
        }
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmModel> E copyIn(E obj, boolean update, IdentityHashMap<Object, Object> seen) {
        if (obj == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        if (keys.containsKey(obj)) return obj;
        if (obj instanceof RealmObject && ((RealmObject) obj).realmStore != null) {
            throw new IllegalArgumentException("Only valid objects of this Realm, or unmanaged objects, can be copied into it.");
        }
        Object done = seen.get(obj);
        if (done != null) return (E) done;
        ModelInfo info = ModelInfo.of(obj.getClass());
        LinkedHashMap<Object, RealmModel> table = tables.computeIfAbsent(info.type, c -> new LinkedHashMap<>());
        Object key = info.primaryKey != null ? info.get(obj, info.primaryKey) : Long.valueOf(nextRowKey++);
        RealmModel target = info.primaryKey != null ? table.get(key) : null;
        if (target != null && !update) {
            throw new RealmPrimaryKeyConstraintException("Primary key value already exists: " + key + " in " + info.type.getSimpleName());
        }
        boolean fresh = target == null;
        if (fresh) target = (RealmModel) info.newInstance();
        seen.put(obj, target);
        for (Field f : info.fields) info.set(target, f, copyValueIn(info.get(obj, f), update, seen));
        if (fresh) add(table, key, target);
        version++;
        return (E) target;
    }

    private Object copyValueIn(Object v, boolean update, IdentityHashMap<Object, Object> seen) {
        if (v instanceof RealmModel) return copyIn((RealmModel) v, update, seen);
        if (v instanceof List) {
            RealmList<Object> list = new RealmList<>();
            for (Object e : (List<?>) v) list.add(copyValueIn(e, update, seen));
            return list;
        }
        return copyPlain(v);
    }

    /** A new stored instance with default field values and the given primary key (createObject). */
    synchronized RealmModel create(Class<?> type, Object primaryKey, boolean hasKey) {
        requireWrite();
        ModelInfo info = ModelInfo.of(type);
        if (info.primaryKey != null && !hasKey) {
            throw new io.realm.exceptions.RealmException("'" + type.getSimpleName() + "' has a primary key, use 'createObject(Class<E>, Object)' instead.");
        }
        if (info.primaryKey == null && hasKey) {
            throw new io.realm.exceptions.RealmException("'" + type.getSimpleName() + "' has no primary key; use createObject(Class) instead.");
        }
        RealmModel obj = (RealmModel) info.newInstance();
        LinkedHashMap<Object, RealmModel> table = tables.computeIfAbsent(type, c -> new LinkedHashMap<>());
        Object key;
        if (info.primaryKey != null) {
            info.set(obj, info.primaryKey, primaryKey);
            key = info.get(obj, info.primaryKey);
            if (table.containsKey(key)) throw new RealmPrimaryKeyConstraintException("Primary key value already exists: " + key + " in " + type.getSimpleName());
        } else {
            key = nextRowKey++;
        }
        add(table, key, obj);
        version++;
        return obj;
    }

    private void add(LinkedHashMap<Object, RealmModel> table, Object key, RealmModel obj) {
        table.put(key, obj);
        keys.put(obj, key);
        if (obj instanceof RealmObject) ((RealmObject) obj).realmStore = this;
    }

    synchronized boolean remove(Object obj) {
        requireWrite();
        Object key = keys.remove(obj);
        if (key == null) return false;
        LinkedHashMap<Object, RealmModel> table = tables.get(obj.getClass());
        if (table != null) table.remove(key);
        version++;
        return true;
    }

    synchronized void deleteAllOf(Class<?> type) {
        requireWrite();
        LinkedHashMap<Object, RealmModel> table = tables.remove(type);
        if (table != null) for (RealmModel o : table.values()) keys.remove(o);
        version++;
    }

    synchronized void deleteAll() {
        requireWrite();
        tables = new LinkedHashMap<>();
        keys = new IdentityHashMap<>();
        version++;
    }

    // ---- copying out ----

    /** An unmanaged deep copy: links deeper than maxDepth become null. */
    @SuppressWarnings("unchecked")
    static <E> E copyOut(E obj, int depth, IdentityHashMap<Object, Object> seen) {
        Object done = seen.get(obj);
        if (done != null) return (E) done;
        ModelInfo info = ModelInfo.of(obj.getClass());
        Object copy = info.newInstance();
        seen.put(obj, copy);
        for (Field f : info.fields) info.set(copy, f, copyValueOut(info.get(obj, f), depth, seen));
        return (E) copy;
    }

    private static Object copyValueOut(Object v, int depth, IdentityHashMap<Object, Object> seen) {
        if (v instanceof RealmModel) return depth > 0 ? copyOut(v, depth - 1, seen) : null;
        if (v instanceof List) {
            if (depth <= 0 && containsModels((List<?>) v)) return new RealmList<>();
            RealmList<Object> list = new RealmList<>();
            for (Object e : (List<?>) v) list.add(copyValueOut(e, depth, seen));
            return list;
        }
        return copyPlain(v);
    }

    private static boolean containsModels(List<?> list) {
        for (Object e : list) if (e instanceof RealmModel) return true;
        return false;
    }

    private static Object copyPlain(Object v) {
        if (v instanceof byte[]) return ((byte[]) v).clone();
        if (v instanceof Date) return new Date(((Date) v).getTime());
        return v;
    }

    // ---- listeners ----

    void addNotifier(Object owner, Object listener, Runnable action) {
        notifiers.add(new Notifier(owner, listener, currentLooper(), action));
    }

    /** Removes the notifiers of owner; all of them when listener is null. */
    void removeNotifiers(Object owner, Object listener) {
        for (Notifier n : notifiers) {
            if (n.owner == owner && (listener == null || n.listener == listener)) notifiers.remove(n);
        }
    }

    static Looper currentLooper() {
        try {
            return Looper.myLooper();
        } catch (Throwable t) {
            return null;
        }
    }

    /** Runs action on the Looper's thread (posted) or, without a Looper, at once on this thread. */
    static void deliver(Looper looper, Runnable action) {
        // Running the action at once on the calling thread is stub behaviour; Realm does not
        // accept change listeners on a thread without a Looper and throws IllegalStateException
        // instead.
        if (looper == null) action.run();
        else new Handler(looper).post(action);
    }

    private static final class Notifier {
        final Object owner;
        final Object listener;
        final Looper looper;
        final Runnable action;

        Notifier(Object owner, Object listener, Looper looper, Runnable action) {
            this.owner = owner;
            this.listener = listener;
            this.looper = looper;
            this.action = action;
        }

        void post() { deliver(looper, action); }
    }
}
