// In-memory stand-in for Realm, written for this project: runs on a plain JVM / Robolectric, no native code.
package io.realm;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The persisted fields of a model class, found by reflection: every instance field of the class and its
 * superclasses below RealmObject, less static, transient, synthetic, '$' (Kotlin delegate) and @Ignore fields.
 */
final class ModelInfo {
    private static final Map<Class<?>, ModelInfo> CACHE = new ConcurrentHashMap<>();

    final Class<?> type;
    final List<Field> fields = new ArrayList<>();
    final Map<String, Field> byName = new LinkedHashMap<>();
    final Field primaryKey;

    static ModelInfo of(Class<?> type) {
        return CACHE.computeIfAbsent(type, ModelInfo::new);
    }

    private ModelInfo(Class<?> type) {
        this.type = type;
        Field pk = null;
        for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || f.getName().contains("$")
                        || f.isAnnotationPresent(Ignore.class) || byName.containsKey(f.getName())) {
                    continue;
                }
                f.setAccessible(true);
                fields.add(f);
                byName.put(f.getName(), f);
                if (f.isAnnotationPresent(PrimaryKey.class)) pk = f;
            }
        }
        primaryKey = pk;
    }

    Field field(String name) {
        Field f = byName.get(name);
        if (f == null) {
            throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + type.getSimpleName() + "'.");
        }
        return f;
    }

    /** Checks a field path such as "a" or "link.b" and returns the type of its last field. */
    static Class<?> checkPath(Class<?> type, String path) {
        Class<?> c = type;
        Class<?> last = null;
        for (String part : path.split("\\.", -1)) {
            if (c == null) throw new IllegalArgumentException("Invalid query: '" + path + "' goes through a field that is not a link.");
            Field f = of(c).field(part);
            last = f.getType();
            c = linkTarget(f);
        }
        return last;
    }

    /** The model class a field links to (directly or as list elements), or null. */
    private static Class<?> linkTarget(Field f) {
        Class<?> t = f.getType();
        if (RealmModel.class.isAssignableFrom(t)) return t;
        if (List.class.isAssignableFrom(t) && f.getGenericType() instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
            if (arg instanceof Class && RealmModel.class.isAssignableFrom((Class<?>) arg)) return (Class<?>) arg;
        }
        return null;
    }

    Object get(Object obj, Field f) {
        try {
            return f.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    Object get(Object obj, String name) {
        return get(obj, field(name));
    }

    void set(Object obj, Field f, Object value) {
        try {
            f.set(obj, convert(f.getType(), value));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Widens or narrows numbers to the field's type (DynamicRealmObject.setInt on a long field, etc.). */
    private static Object convert(Class<?> t, Object v) {
        if (!(v instanceof Number)) return v;
        Number n = (Number) v;
        if (t == int.class || t == Integer.class) return n.intValue();
        if (t == long.class || t == Long.class) return n.longValue();
        if (t == short.class || t == Short.class) return n.shortValue();
        if (t == byte.class || t == Byte.class) return n.byteValue();
        if (t == double.class || t == Double.class) return n.doubleValue();
        if (t == float.class || t == Float.class) return n.floatValue();
        return v;
    }

    Object newInstance() {
        try {
            Constructor<?> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(type.getName() + " needs a constructor without arguments to be stored", e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create " + type.getName(), e);
        }
    }

    /** Field values of obj, with lists copied, for change detection and rollback. */
    Object[] values(Object obj) {
        Object[] out = new Object[fields.size()];
        for (int i = 0; i < out.length; i++) {
            Object v = get(obj, fields.get(i));
            out[i] = v instanceof List ? new ListSnapshot((List<?>) v) : v;
        }
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    void restore(Object obj, Object[] values) {
        for (int i = 0; i < values.length; i++) {
            Object v = values[i];
            if (v instanceof ListSnapshot) {
                ListSnapshot s = (ListSnapshot) v;
                s.list.clear();
                ((List) s.list).addAll(s.items);
                v = s.list;
            }
            set(obj, fields.get(i), v);
        }
    }

    /** A list field's identity and contents at one moment; equal when the contents are equal. */
    static final class ListSnapshot {
        final List<?> list;
        final List<Object> items;

        ListSnapshot(List<?> list) {
            this.list = list;
            this.items = new ArrayList<>(list);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ListSnapshot && items.equals(((ListSnapshot) o).items);
        }

        @Override
        public int hashCode() { return items.hashCode(); }
    }

    static boolean sameValues(Object[] a, Object[] b) {
        return Arrays.deepEquals(a, b);
    }
}
