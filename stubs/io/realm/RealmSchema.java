// In-memory stand-in for Realm, written for this project: runs on a plain JVM / Robolectric, no native code.
package io.realm;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The schema seen by a migration. The stand-in does not know the old file's schema, so get() returns a
 * (recording) class schema for any class not removed during this migration; remove() also deletes the
 * stored objects of that class.
 */
public class RealmSchema {
    private final Store store;
    private final Map<String, RealmObjectSchema> classes = new LinkedHashMap<>();
    private final Set<String> removed = new HashSet<>();

    RealmSchema(Store store) {
        this.store = store;
    }

    Store store() {
        return store;
    }

    public RealmObjectSchema get(String className) {
        if (removed.contains(className)) return null;
        return classes.computeIfAbsent(className, n -> new RealmObjectSchema(this, n));
    }

    public Set<RealmObjectSchema> getAll() {
        return new LinkedHashSet<>(classes.values());
    }

    public RealmObjectSchema create(String className) {
        removed.remove(className);
        RealmObjectSchema schema = new RealmObjectSchema(this, className);
        classes.put(className, schema);
        return schema;
    }

    public RealmObjectSchema createWithPrimaryKeyField(String className, String primaryKeyFieldName, Class<?> fieldType, FieldAttribute... attributes) {
        return create(className).addField(primaryKeyFieldName, fieldType, attributes).addPrimaryKey(primaryKeyFieldName);
    }

    public boolean contains(String className) {
        return !removed.contains(className) && (classes.containsKey(className) || store.classNamed(className) != null);
    }

    public void remove(String className) {
        classes.remove(className);
        removed.add(className);
        Class<?> type = store.classNamed(className);
        if (type != null) store.deleteAllOf(type);
    }

    public RealmObjectSchema rename(String oldClassName, String newClassName) {
        RealmObjectSchema schema = get(oldClassName);
        classes.remove(oldClassName);
        removed.add(oldClassName);
        removed.remove(newClassName);
        schema.className = newClassName;
        classes.put(newClassName, schema);
        return schema;
    }
}
