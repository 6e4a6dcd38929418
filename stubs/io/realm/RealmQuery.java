// In-memory stand-in for Realm, written for this project: runs on a plain JVM / Robolectric, no native code.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

/**
 * A filter over the stored objects of one class (or over a RealmResults), evaluated by reading fields by
 * name through reflection. Field paths may go through links ("a.b"); through a list of links a condition
 * holds when it holds for any element. Conditions are ANDed; or(), not() and begin/endGroup() work as in
 * Realm. sort / distinct / limit apply in the order they are called (a later sort is the primary order).
 */
public class RealmQuery<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final RealmResults<E> base;
    private final Deque<Group> groups = new ArrayDeque<>();
    private final List<UnaryOperator<List<E>>> steps = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz, RealmResults<E> base) {
        this.realm = realm;
        this.clazz = clazz;
        this.base = base;
        groups.push(new Group());
    }

    public boolean isValid() {
        return !realm.isClosed();
    }

    public Realm getRealm() {
        return realm;
    }

    // ---- condition plumbing ----

    /** One level of parentheses: OR of AND-lists. */
    private static final class Group {
        final List<List<Predicate<Object>>> ors = new ArrayList<>();
        boolean notNext;
        boolean negated;

        Group() {
            ors.add(new ArrayList<>());
        }

        Predicate<Object> build() {
            List<List<Predicate<Object>>> copy = new ArrayList<>();
            for (List<Predicate<Object>> and : ors) copy.add(new ArrayList<>(and));
            return obj -> {
                for (List<Predicate<Object>> and : copy) {
                    boolean all = true;
                    for (Predicate<Object> p : and) {
                        if (!p.test(obj)) {
                            all = false;
                            break;
                        }
                    }
                    if (all) return true;
                }
                return false;
            };
        }
    }

    private RealmQuery<E> add(Predicate<Object> p) {
        Group g = groups.peek();
        if (g.notNext) {
            p = p.negate();
            g.notNext = false;
        }
        g.ors.get(g.ors.size() - 1).add(p);
        return this;
    }

    /** Adds "some value at path satisfies test". */
    private RealmQuery<E> where(String path, Predicate<Object> test) {
        ModelInfo.checkPath(clazz, path);
        String[] parts = path.split("\\.");
        return add(obj -> {
            for (Object v : resolve(obj, parts)) if (test.test(v)) return true;
            return false;
        });
    }

    private static List<Object> resolve(Object obj, String[] parts) {
        List<Object> out = new ArrayList<>();
        resolve(obj, parts, 0, out);
        return out;
    }

    private static void resolve(Object obj, String[] parts, int i, List<Object> out) {
        Object v = ModelInfo.of(obj.getClass()).get(obj, parts[i]);
        if (i == parts.length - 1 || v == null) {
            out.add(v);
        } else if (v instanceof List) {
            for (Object e : (List<?>) v) if (e != null) resolve(e, parts, i + 1, out);
        } else {
            resolve(v, parts, i + 1, out);
        }
    }

    private static Object valueAt(Object obj, String[] parts) {
        List<Object> values = resolve(obj, parts);
        return values.isEmpty() ? null : values.get(0);
    }

    static boolean same(Object a, Object b, boolean caseSensitive) {
        if (a == null || b == null) return a == b;
        if (a instanceof String && b instanceof String) {
            return caseSensitive ? a.equals(b) : ((String) a).equalsIgnoreCase((String) b);
        }
        if (a instanceof Number && b instanceof Number) return compareNumbers((Number) a, (Number) b) == 0;
        if (a instanceof byte[] && b instanceof byte[]) return Arrays.equals((byte[]) a, (byte[]) b);
        return a.equals(b);
    }

    private static boolean integral(Number n) {
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
    }

    static int compareNumbers(Number a, Number b) {
        if (integral(a) && integral(b)) return Long.compare(a.longValue(), b.longValue());
        return Double.compare(a.doubleValue(), b.doubleValue());
    }

    /** Sort order: null first, then numbers by value, false before true, strings and dates naturally. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int order(Object a, Object b) {
        if (a == b) return 0;
        if (a == null) return -1;
        if (b == null) return 1;
        if (a instanceof Number && b instanceof Number) return compareNumbers((Number) a, (Number) b);
        if (a instanceof Comparable && a.getClass() == b.getClass()) return ((Comparable) a).compareTo(b);
        return 0;
    }

    private RealmQuery<E> compare(String path, Object bound, Predicate<Integer> accept) {
        return where(path, v -> v != null && (v instanceof Number || v instanceof Date) && accept.test(order(v, bound)));
    }

    private RealmQuery<E> text(String path, String value, Case casing, TextTest test) {
        boolean sensitive = casing == null || casing.getValue();
        String needle = value == null ? null : sensitive ? value : value.toLowerCase(Locale.ROOT);
        return where(path, v -> {
            if (!(v instanceof String) || needle == null) return false;
            String s = sensitive ? (String) v : ((String) v).toLowerCase(Locale.ROOT);
            return test.test(s, needle);
        });
    }

    private interface TextTest {
        boolean test(String value, String needle);
    }

    // ---- equalTo / notEqualTo / in ----

    private RealmQuery<E> equal(String path, Object value, boolean caseSensitive) {
        return where(path, v -> same(v, value, caseSensitive));
    }

    private RealmQuery<E> notEqual(String path, Object value, boolean caseSensitive) {
        // not() wraps the whole any-element test, so through a list of links this matches objects
        // with no equal element, an empty list included, while Realm matches objects with any
        // element that differs.
        not();
        return equal(path, value, caseSensitive);
    }

    public RealmQuery<E> equalTo(String fieldName, Object value) { return equal(fieldName, value, true); }

    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) { return equal(fieldName, value, casing.getValue()); }

    public RealmQuery<E> notEqualTo(String fieldName, Object value) { return notEqual(fieldName, value, true); }

    public RealmQuery<E> notEqualTo(String fieldName, String value, Case casing) { return notEqual(fieldName, value, casing.getValue()); }

    private RealmQuery<E> anyOf(String path, Object[] values, boolean caseSensitive) {
        // As in Realm: null or an empty array of values matches nothing.
        Object[] copy = values == null ? new Object[0] : values.clone();
        return where(path, v -> {
            for (Object c : copy) if (same(v, c, caseSensitive)) return true;
            return false;
        });
    }

    public RealmQuery<E> in(String fieldName, String[] values) { return anyOf(fieldName, values, true); }

    public RealmQuery<E> in(String fieldName, String[] values, Case casing) { return anyOf(fieldName, values, casing.getValue()); }

    public RealmQuery<E> in(String fieldName, Byte[] values) { return anyOf(fieldName, values, true); }

    public RealmQuery<E> in(String fieldName, Short[] values) { return anyOf(fieldName, values, true); }

    public RealmQuery<E> in(String fieldName, Integer[] values) { return anyOf(fieldName, values, true); }

    public RealmQuery<E> in(String fieldName, Long[] values) { return anyOf(fieldName, values, true); }

    public RealmQuery<E> in(String fieldName, Double[] values) { return anyOf(fieldName, values, true); }

    public RealmQuery<E> in(String fieldName, Float[] values) { return anyOf(fieldName, values, true); }

    public RealmQuery<E> in(String fieldName, Boolean[] values) { return anyOf(fieldName, values, true); }

    public RealmQuery<E> in(String fieldName, Date[] values) { return anyOf(fieldName, values, true); }

    // ---- ranges ----

    public RealmQuery<E> greaterThan(String fieldName, int value) { return compare(fieldName, value, c -> c > 0); }

    public RealmQuery<E> greaterThan(String fieldName, long value) { return compare(fieldName, value, c -> c > 0); }

    public RealmQuery<E> greaterThan(String fieldName, double value) { return compare(fieldName, value, c -> c > 0); }

    public RealmQuery<E> greaterThan(String fieldName, float value) { return compare(fieldName, value, c -> c > 0); }

    public RealmQuery<E> greaterThan(String fieldName, Date value) { return compare(fieldName, value, c -> c > 0); }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, int value) { return compare(fieldName, value, c -> c >= 0); }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, long value) { return compare(fieldName, value, c -> c >= 0); }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, double value) { return compare(fieldName, value, c -> c >= 0); }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, float value) { return compare(fieldName, value, c -> c >= 0); }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Date value) { return compare(fieldName, value, c -> c >= 0); }

    public RealmQuery<E> lessThan(String fieldName, int value) { return compare(fieldName, value, c -> c < 0); }

    public RealmQuery<E> lessThan(String fieldName, long value) { return compare(fieldName, value, c -> c < 0); }

    public RealmQuery<E> lessThan(String fieldName, double value) { return compare(fieldName, value, c -> c < 0); }

    public RealmQuery<E> lessThan(String fieldName, float value) { return compare(fieldName, value, c -> c < 0); }

    public RealmQuery<E> lessThan(String fieldName, Date value) { return compare(fieldName, value, c -> c < 0); }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, int value) { return compare(fieldName, value, c -> c <= 0); }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, long value) { return compare(fieldName, value, c -> c <= 0); }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, double value) { return compare(fieldName, value, c -> c <= 0); }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, float value) { return compare(fieldName, value, c -> c <= 0); }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, Date value) { return compare(fieldName, value, c -> c <= 0); }

    private RealmQuery<E> between(String path, Object from, Object to) {
        return where(path, v -> v != null && order(v, from) >= 0 && order(v, to) <= 0);
    }

    public RealmQuery<E> between(String fieldName, int from, int to) { return between(fieldName, (Object) from, (Object) to); }

    public RealmQuery<E> between(String fieldName, long from, long to) { return between(fieldName, (Object) from, (Object) to); }

    public RealmQuery<E> between(String fieldName, double from, double to) { return between(fieldName, (Object) from, (Object) to); }

    public RealmQuery<E> between(String fieldName, float from, float to) { return between(fieldName, (Object) from, (Object) to); }

    public RealmQuery<E> between(String fieldName, Date from, Date to) { return between(fieldName, (Object) from, (Object) to); }

    // ---- strings ----

    public RealmQuery<E> contains(String fieldName, String value) { return contains(fieldName, value, Case.SENSITIVE); }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) { return text(fieldName, value, casing, String::contains); }

    public RealmQuery<E> beginsWith(String fieldName, String value) { return beginsWith(fieldName, value, Case.SENSITIVE); }

    public RealmQuery<E> beginsWith(String fieldName, String value, Case casing) { return text(fieldName, value, casing, String::startsWith); }

    public RealmQuery<E> endsWith(String fieldName, String value) { return endsWith(fieldName, value, Case.SENSITIVE); }

    public RealmQuery<E> endsWith(String fieldName, String value, Case casing) { return text(fieldName, value, casing, String::endsWith); }

    /** '*' matches any run of characters, '?' one character. */
    public RealmQuery<E> like(String fieldName, String value) { return like(fieldName, value, Case.SENSITIVE); }

    public RealmQuery<E> like(String fieldName, String value, Case casing) {
        return text(fieldName, value, casing, (s, pattern) -> {
            StringBuilder regex = new StringBuilder();
            for (char ch : pattern.toCharArray()) {
                if (ch == '*') regex.append(".*");
                else if (ch == '?') regex.append('.');
                else regex.append(Pattern.quote(String.valueOf(ch)));
            }
            return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(s).matches();
        });
    }

    // ---- null / empty ----

    public RealmQuery<E> isNull(String fieldName) { return where(fieldName, v -> v == null); }

    public RealmQuery<E> isNotNull(String fieldName) { return where(fieldName, v -> v != null); }

    private static int size(Object v) {
        if (v instanceof String) return ((String) v).length();
        if (v instanceof byte[]) return ((byte[]) v).length;
        if (v instanceof List) return ((List<?>) v).size();
        return -1;
    }

    /** A 0-length string or byte array, or an empty list (null is not empty). */
    public RealmQuery<E> isEmpty(String fieldName) { return where(fieldName, v -> size(v) == 0); }

    public RealmQuery<E> isNotEmpty(String fieldName) { return where(fieldName, v -> size(v) > 0); }

    // ---- grouping ----

    public RealmQuery<E> beginGroup() {
        Group outer = groups.peek();
        Group inner = new Group();
        inner.negated = outer.notNext;
        outer.notNext = false;
        groups.push(inner);
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) throw new IllegalStateException("endGroup() without a matching beginGroup()");
        Group inner = groups.pop();
        Predicate<Object> p = inner.build();
        if (inner.negated) p = p.negate();
        Group outer = groups.peek();
        outer.ors.get(outer.ors.size() - 1).add(p);
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().ors.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    /** Negates the next condition or group. */
    public RealmQuery<E> not() {
        groups.peek().notNext = true;
        return this;
    }

    // ---- ordering ----

    public RealmQuery<E> sort(String fieldName) {
        return sort(new String[]{fieldName}, new Sort[]{Sort.ASCENDING});
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        return sort(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    public RealmQuery<E> sort(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        return sort(new String[]{fieldName1, fieldName2}, new Sort[]{sortOrder1, sortOrder2});
    }

    public RealmQuery<E> sort(String[] fieldNames, Sort[] sortOrders) {
        if (fieldNames == null || sortOrders == null || fieldNames.length == 0 || fieldNames.length != sortOrders.length) {
            throw new IllegalArgumentException("Field names and sort orders must be non-empty and of the same length.");
        }
        Comparator<E> comparator = null;
        for (int i = 0; i < fieldNames.length; i++) {
            ModelInfo.checkPath(clazz, fieldNames[i]);
            String[] parts = fieldNames[i].split("\\.");
            boolean ascending = sortOrders[i].getValue();
            Comparator<E> c = (a, b) -> order(valueAt(a, parts), valueAt(b, parts));
            if (!ascending) c = c.reversed();
            comparator = comparator == null ? c : comparator.thenComparing(c);
        }
        Comparator<E> finalComparator = comparator;
        steps.add(items -> {
            items.sort(finalComparator);
            return items;
        });
        return this;
    }

    /** Keeps the first object of each distinct combination of the fields' values. */
    public RealmQuery<E> distinct(String fieldName, String... remainingFieldNames) {
        List<String[]> paths = new ArrayList<>();
        List<String> names = new ArrayList<>();
        names.add(fieldName);
        names.addAll(Arrays.asList(remainingFieldNames));
        for (String name : names) {
            ModelInfo.checkPath(clazz, name);
            paths.add(name.split("\\."));
        }
        steps.add(items -> {
            Set<List<Object>> seen = new HashSet<>();
            List<E> out = new ArrayList<>();
            for (E item : items) {
                List<Object> key = new ArrayList<>();
                for (String[] p : paths) {
                    Object v = valueAt(item, p);
                    key.add(v instanceof byte[] ? Arrays.toString((byte[]) v) : v);
                }
                if (seen.add(key)) out.add(item);
            }
            return out;
        });
        return this;
    }

    public RealmQuery<E> limit(long limit) {
        if (limit < 1) throw new IllegalArgumentException("Only positive numbers above 0 are allowed. Yours was: " + limit);
        steps.add(items -> items.size() > limit ? new ArrayList<>(items.subList(0, (int) limit)) : items);
        return this;
    }

    // ---- running ----

    /** The query as it stands now, as a re-runnable evaluation (later calls on this query don't change it). */
    Supplier<List<E>> plan() {
        if (groups.size() != 1) throw new IllegalStateException("beginGroup() without a matching endGroup()");
        Predicate<Object> filter = groups.peek().build();
        List<UnaryOperator<List<E>>> ops = new ArrayList<>(steps);
        RealmResults<E> from = base;
        Store store = realm.store;
        Class<E> type = clazz;
        return () -> {
            List<E> items = from != null ? new ArrayList<>(from) : store.all(type);
            items.removeIf(o -> !store.isLive(o) || !filter.test(o));
            for (UnaryOperator<List<E>> op : ops) items = op.apply(items);
            return items;
        };
    }

    public RealmResults<E> findAll() {
        realm.checkOpen();
        return new RealmResults<>(realm, clazz, plan(), false);
    }

    /** Runs at once; listeners added to the results get an INITIAL change set (posted like other notifications). */
    public RealmResults<E> findAllAsync() {
        // There is no Looper check here; Realm throws IllegalStateException for async queries on a
        // thread without one.
        realm.checkOpen();
        return new RealmResults<>(realm, clazz, plan(), true);
    }

    public E findFirst() {
        realm.checkOpen();
        List<E> items = plan().get();
        return items.isEmpty() ? null : items.get(0);
    }

    /** The first match, or, when none, a managed but invalid placeholder (isValid() is false), as Realm does. */
    public E findFirstAsync() {
        // This runs synchronously without the Looper check, and a match comes back already filled
        // in rather than being loaded later as in Realm.
        E found = findFirst();
        if (found != null) return found;
        E placeholder = clazz.cast(ModelInfo.of(clazz).newInstance());
        if (placeholder instanceof RealmObject) ((RealmObject) placeholder).realmStore = realm.store;
        return placeholder;
    }

    public long count() {
        realm.checkOpen();
        return plan().get().size();
    }

    private List<Object> values(String fieldName) {
        realm.checkOpen();
        ModelInfo.checkPath(clazz, fieldName);
        String[] parts = fieldName.split("\\.");
        List<Object> out = new ArrayList<>();
        for (E item : plan().get()) {
            Object v = valueAt(item, parts);
            if (v != null) out.add(v);
        }
        return out;
    }

    private boolean integralField(String fieldName) {
        Class<?> t = ModelInfo.checkPath(clazz, fieldName);
        return t == int.class || t == long.class || t == short.class || t == byte.class
                || t == Integer.class || t == Long.class || t == Short.class || t == Byte.class;
    }

    /** Largest value (Long for integer fields, Double otherwise), or null when there is none. */
    public Number max(String fieldName) {
        return extreme(fieldName, 1);
    }

    public Number min(String fieldName) {
        return extreme(fieldName, -1);
    }

    private Number extreme(String fieldName, int sign) {
        Number best = null;
        for (Object v : values(fieldName)) {
            if (v instanceof Number && (best == null || sign * compareNumbers((Number) v, best) > 0)) best = (Number) v;
        }
        if (best == null) return null;
        // Float fields give a Double here; Realm returns a Float for them.
        return integralField(fieldName) ? (Number) best.longValue() : (Number) best.doubleValue();
    }

    public Date maximumDate(String fieldName) {
        return extremeDate(fieldName, 1);
    }

    public Date minimumDate(String fieldName) {
        return extremeDate(fieldName, -1);
    }

    private Date extremeDate(String fieldName, int sign) {
        Date best = null;
        for (Object v : values(fieldName)) {
            if (v instanceof Date && (best == null || sign * ((Date) v).compareTo(best) > 0)) best = (Date) v;
        }
        return best;
    }

    /** Sum of the values: a Long for integer fields, a Double otherwise; 0 when there are none. */
    public Number sum(String fieldName) {
        List<Object> values = values(fieldName);
        if (integralField(fieldName)) {
            long total = 0;
            for (Object v : values) total += ((Number) v).longValue();
            return total;
        }
        double total = 0;
        for (Object v : values) total += ((Number) v).doubleValue();
        return total;
    }

    /** Average of the non-null values, 0 when there are none. */
    public double average(String fieldName) {
        List<Object> values = values(fieldName);
        if (values.isEmpty()) return 0;
        double total = 0;
        for (Object v : values) total += ((Number) v).doubleValue();
        return total / values.size();
    }
}
