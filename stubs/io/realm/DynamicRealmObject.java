// In-memory stand-in for Realm, written for this project: runs on a plain JVM / Robolectric, no native code.
package io.realm;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * An object seen by name during a migration: reads and writes go to the fields of the stored object when
 * it has a field of that name, and otherwise to a side map (fields that exist only in the old schema).
 */
public class DynamicRealmObject extends RealmObject {
    private final String className;
    private final Object target;
    private final Map<String, Object> extra = new LinkedHashMap<>();

    DynamicRealmObject(String className, Object target) {
        this.className = className;
        this.target = target;
    }

    public String getType() {
        return className;
    }

    private Field field(String name) {
        return target == null ? null : ModelInfo.of(target.getClass()).byName.get(name);
    }

    public boolean hasField(String fieldName) {
        return field(fieldName) != null || extra.containsKey(fieldName);
    }

    public String[] getFieldNames() {
        Set<String> names = new java.util.LinkedHashSet<>(extra.keySet());
        if (target != null) names.addAll(ModelInfo.of(target.getClass()).byName.keySet());
        return names.toArray(new String[0]);
    }

    public Object get(String fieldName) {
        Field f = field(fieldName);
        // A name the stored object lacks reads from the side map here, giving null when it was
        // never set, where Realm throws IllegalArgumentException; through number() that null then
        // reads as 0.
        if (f == null) return extra.get(fieldName);
        Object v = ModelInfo.of(target.getClass()).get(target, f);
        return v instanceof RealmModel ? new DynamicRealmObject(v.getClass().getSimpleName(), v) : v;
    }

    public void set(String fieldName, Object value) {
        Field f = field(fieldName);
        if (value instanceof DynamicRealmObject) value = ((DynamicRealmObject) value).target;
        // Realm throws for an unknown field name and for null on a required field; here both go
        // into the side map, and the stored object keeps its old value.
        if (f == null || (value == null && f.getType().isPrimitive())) {
            extra.put(fieldName, value);
        } else {
            ModelInfo.of(target.getClass()).set(target, f, value);
        }
    }

    public boolean isNull(String fieldName) { return get(fieldName) == null; }

    public String getString(String fieldName) { return (String) get(fieldName); }

    public int getInt(String fieldName) { return number(fieldName).intValue(); }

    public long getLong(String fieldName) { return number(fieldName).longValue(); }

    public short getShort(String fieldName) { return number(fieldName).shortValue(); }

    public byte getByte(String fieldName) { return number(fieldName).byteValue(); }

    public double getDouble(String fieldName) { return number(fieldName).doubleValue(); }

    public float getFloat(String fieldName) { return number(fieldName).floatValue(); }

    public boolean getBoolean(String fieldName) {
        Object v = get(fieldName);
        return v != null && (Boolean) v;
    }

    public byte[] getBlob(String fieldName) { return (byte[]) get(fieldName); }

    public Date getDate(String fieldName) { return (Date) get(fieldName); }

    public DynamicRealmObject getObject(String fieldName) { return (DynamicRealmObject) get(fieldName); }

    private Number number(String fieldName) {
        Object v = get(fieldName);
        return v == null ? 0 : (Number) v;
    }

    public void setString(String fieldName, String value) { set(fieldName, value); }

    public void setInt(String fieldName, int value) { set(fieldName, value); }

    public void setLong(String fieldName, long value) { set(fieldName, value); }

    public void setShort(String fieldName, short value) { set(fieldName, value); }

    public void setByte(String fieldName, byte value) { set(fieldName, value); }

    public void setDouble(String fieldName, double value) { set(fieldName, value); }

    public void setFloat(String fieldName, float value) { set(fieldName, value); }

    public void setBoolean(String fieldName, boolean value) { set(fieldName, value); }

    public void setBlob(String fieldName, byte[] value) { set(fieldName, value); }

    public void setDate(String fieldName, Date value) { set(fieldName, value); }

    public void setObject(String fieldName, DynamicRealmObject value) { set(fieldName, value); }

    public void setNull(String fieldName) { set(fieldName, null); }

    @Override
    public String toString() {
        return className + (target != null ? "(" + target + ")" : extra.toString());
    }
}
