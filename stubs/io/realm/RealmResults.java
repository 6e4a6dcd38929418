// In-memory stand-in for Realm, written for this project: runs on a plain JVM / Robolectric, no native code.
package io.realm;

import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

/**
 * The live result of a query: a read-only List that re-runs its query whenever the store changed since it
 * last looked. Iterators walk a snapshot, so deleting while iterating is safe. Change listeners are told
 * after each commit (posted to the Looper of the thread that added the first listener, or run at once
 * when it had none), with the differences since the previous notification.
 */
public class RealmResults<E> extends AbstractList<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final Supplier<List<E>> query;
    private final boolean async;

    private List<E> items;
    private long seenVersion;

    private final List<Object> listeners = new ArrayList<>();
    private Looper looper;
    private List<E> notifiedItems;
    private List<Object[]> notifiedValues;
    private boolean initialSent;

    RealmResults(Realm realm, Class<E> clazz, Supplier<List<E>> query, boolean async) {
        this.realm = realm;
        this.clazz = clazz;
        this.query = query;
        this.async = async;
    }

    private synchronized List<E> current() {
        long version = realm.store.version();
        if (items == null || version != seenVersion) {
            seenVersion = version;
            items = query.get();
        }
        return items;
    }

    // ---- List ----

    @Override
    public E get(int location) {
        // Reads here make no thread check; Realm throws IllegalStateException when results are
        // read on a thread other than the one whose Realm produced them.
        return current().get(location);
    }

    @Override
    public int size() {
        return current().size();
    }

    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(current()).iterator();
    }

    // ---- Realm API ----

    public boolean isLoaded() {
        // Always true in this stub, so results from an async query count as loaded at once; Realm
        // returns false for such results until the query has run.
        return true;
    }

    public boolean load() {
        return true;
    }

    /** False once the Realm these results came from is closed. */
    public boolean isValid() {
        return !realm.isClosed();
    }

    public boolean isManaged() {
        return true;
    }

    public boolean isFrozen() {
        // Fixed at false here; Realm returns true for results obtained through freeze().
        return false;
    }

    public Realm getRealm() {
        return realm;
    }

    public RealmQuery<E> where() {
        realm.checkOpen();
        return new RealmQuery<>(realm, clazz, this);
    }

    public RealmResults<E> sort(String fieldName) {
        return where().sort(fieldName).findAll();
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return where().sort(fieldName, sortOrder).findAll();
    }

    public RealmResults<E> sort(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        return where().sort(fieldName1, sortOrder1, fieldName2, sortOrder2).findAll();
    }

    public RealmResults<E> sort(String[] fieldNames, Sort[] sortOrders) {
        return where().sort(fieldNames, sortOrders).findAll();
    }

    public E first() {
        List<E> now = current();
        if (now.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return now.get(0);
    }

    public E first(E defaultValue) {
        List<E> now = current();
        return now.isEmpty() ? defaultValue : now.get(0);
    }

    public E last() {
        List<E> now = current();
        if (now.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return now.get(now.size() - 1);
    }

    public E last(E defaultValue) {
        List<E> now = current();
        return now.isEmpty() ? defaultValue : now.get(now.size() - 1);
    }

    public Number min(String fieldName) {
        return where().min(fieldName);
    }

    public Number max(String fieldName) {
        return where().max(fieldName);
    }

    public Number sum(String fieldName) {
        return where().sum(fieldName);
    }

    public double average(String fieldName) {
        return where().average(fieldName);
    }

    public Date minDate(String fieldName) {
        return where().minimumDate(fieldName);
    }

    public Date maxDate(String fieldName) {
        return where().maximumDate(fieldName);
    }

    // ---- deleting (inside a transaction) ----

    public boolean deleteAllFromRealm() {
        realm.store.requireWrite();
        boolean any = false;
        for (E item : new ArrayList<>(current())) any |= realm.store.remove(item);
        return any;
    }

    public void deleteFromRealm(int location) {
        realm.store.requireWrite();
        realm.store.remove(get(location));
    }

    public boolean deleteFirstFromRealm() {
        realm.store.requireWrite();
        List<E> now = current();
        return !now.isEmpty() && realm.store.remove(now.get(0));
    }

    public boolean deleteLastFromRealm() {
        realm.store.requireWrite();
        List<E> now = current();
        return !now.isEmpty() && realm.store.remove(now.get(now.size() - 1));
    }

    // ---- listeners ----

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        addListener(listener);
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        addListener(listener);
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        removeListener(listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        removeListener(listener);
    }

    public synchronized void removeAllChangeListeners() {
        listeners.clear();
        realm.store.removeNotifiers(this, null);
    }

    private synchronized void addListener(Object listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        realm.checkOpen();
        if (listeners.contains(listener)) return;
        listeners.add(listener);
        if (listeners.size() > 1) return;
        // On a thread without a Looper the listener is still accepted here and later runs at once
        // on whichever thread commits; Realm throws IllegalStateException when a change listener
        // is added on a thread without a Looper.
        looper = Store.currentLooper();
        realm.store.addNotifier(this, null, () -> notifyListeners(false));
        if (notifiedItems == null) {
            if (async && !initialSent) {
                Store.deliver(looper, () -> notifyListeners(true));
            } else {
                remember(new ArrayList<>(current()));
            }
        }
    }

    private synchronized void removeListener(Object listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        listeners.remove(listener);
        if (listeners.isEmpty()) realm.store.removeNotifiers(this, null);
    }

    private void remember(List<E> now) {
        notifiedItems = now;
        notifiedValues = valuesOf(now);
    }

    private static List<Object[]> valuesOf(List<?> objects) {
        List<Object[]> out = new ArrayList<>();
        for (Object o : objects) out.add(ModelInfo.of(o.getClass()).values(o));
        return out;
    }

    /** Compares with what the listeners last saw and tells them about any difference. */
    @SuppressWarnings("unchecked")
    private void notifyListeners(boolean initial) {
        List<Object> targets;
        OrderedCollectionChangeSet changes;
        synchronized (this) {
            if (realm.isClosed() || listeners.isEmpty()) return;
            List<E> now = new ArrayList<>(current());
            if (initial || notifiedItems == null) {
                if (initialSent && initial) return;
                initialSent = true;
                changes = ChangeSet.initial();
            } else {
                changes = ChangeSet.diff(notifiedItems, notifiedValues, now, valuesOf(now));
                if (changes == null) return;
            }
            remember(now);
            targets = new ArrayList<>(listeners);
        }
        for (Object l : targets) {
            if (l instanceof OrderedRealmCollectionChangeListener) {
                ((OrderedRealmCollectionChangeListener<RealmResults<E>>) l).onChange(this, changes);
            } else {
                ((RealmChangeListener<RealmResults<E>>) l).onChange(this);
            }
        }
    }
}
