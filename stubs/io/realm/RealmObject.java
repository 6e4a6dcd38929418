// In-memory stand-in for Realm, written for this project: runs on a plain JVM / Robolectric, no native code.
package io.realm;

/**
 * Base class of the models. A managed object is the stored instance itself; it stays readable after its
 * Realm is closed and becomes invalid once deleted. The stand-in's own state is transient (so Gson and the
 * stand-in's reflection skip it).
 */
public abstract class RealmObject implements RealmModel {
    /** The store this object is the stored instance of; null while unmanaged. */
    transient Store realmStore;

    public final void deleteFromRealm() {
        deleteFromRealm(this);
    }

    public static <E extends RealmModel> void deleteFromRealm(E object) {
        Store store = Store.of(object);
        if (store == null) throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        store.requireWrite();
        if (!store.isLive(object)) {
            throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted by another thread?");
        }
        store.remove(object);
    }

    /** True for unmanaged objects and for managed ones not deleted. */
    public final boolean isValid() {
        return isValid(this);
    }

    public static <E extends RealmModel> boolean isValid(E object) {
        Store store = Store.of(object);
        return store == null ? object != null : store.isLive(object);
    }

    public boolean isManaged() {
        return isManaged(this);
    }

    public static <E extends RealmModel> boolean isManaged(E object) {
        return Store.of(object) != null;
    }

    public final boolean isLoaded() {
        return true;
    }

    public static <E extends RealmModel> boolean isLoaded(E object) {
        return true;
    }

    public final boolean load() {
        return true;
    }

    public boolean isFrozen() {
        return false;
    }

    /**
     * A new open Realm on this object's store, or null when unmanaged. Closing it (e.g. with use {})
     * closes only that handle.
     */
    public Realm getRealm() {
        return getRealm(this);
    }

    static Realm getRealm(RealmModel object) {
        Store store = Store.of(object);
        if (store == null) return null;
        if (!store.isLive(object)) {
            throw new IllegalStateException("the object is already deleted, so its Realm cannot be returned");
        }
        return new Realm(store, store.getConfiguration());
    }
}
