// In-memory stand-in for Realm, written for this project: runs on a plain JVM / Robolectric, no native code.
package io.realm;

import java.io.Closeable;

/**
 * What a RealmMigration gets. Classes are named by simple name, as in Realm's schema. Schema changes are
 * only recorded (the stand-in always reads the current model classes); delete(), createObject() and
 * RealmObjectSchema.transform() act on the stored objects of a class the store already holds.
 */
public class DynamicRealm implements Closeable {
    private final Store store;
    private final RealmConfiguration configuration;
    private final RealmSchema schema;

    DynamicRealm(Store store, RealmConfiguration configuration) {
        this.store = store;
        this.configuration = configuration;
        this.schema = new RealmSchema(store);
    }

    public RealmSchema getSchema() {
        return schema;
    }

    public long getVersion() {
        return store.getSchemaVersion();
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    public boolean isInTransaction() {
        return store.inTransaction();
    }

    /** Deletes every stored object of the class. */
    public void delete(String className) {
        Class<?> type = store.classNamed(className);
        if (type != null) store.deleteAllOf(type);
    }

    public void deleteAll() {
        store.deleteAll();
    }

    public DynamicRealmObject createObject(String className) {
        return create(className, null, false);
    }

    public DynamicRealmObject createObject(String className, Object primaryKeyValue) {
        return create(className, primaryKeyValue, true);
    }

    /** Stores a new object when the class is known to the store; otherwise returns a detached record. */
    private DynamicRealmObject create(String className, Object primaryKeyValue, boolean hasKey) {
        store.requireWrite();
        Class<?> type = store.classNamed(className);
        if (type == null) {
            DynamicRealmObject record = new DynamicRealmObject(className, null);
            String pk = schema.get(className).getPrimaryKey();
            if (hasKey && pk != null) record.set(pk, primaryKeyValue);
            return record;
        }
        // The stand-in's data is not versioned, so an object with this key may already be stored: reuse it.
        Object existing = hasKey ? store.findByPrimaryKey(type, primaryKeyValue) : null;
        return new DynamicRealmObject(className, existing != null ? existing : store.create(type, primaryKeyValue, hasKey));
    }

    @Override
    public void close() {
    }
}
