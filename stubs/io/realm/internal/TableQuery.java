// Stand-in for io.realm.internal.TableQuery (Realm Java 10): conditions over one class of the
// in-memory store. As in Realm core, conditions are ANDed, or() starts a new alternative of the
// current group, not() negates the next condition or group.
package io.realm.internal;

import io.realm.i0_2;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class TableQuery {
    /** Renamed queryValidated. */
    public boolean d = true;

    private final Store store;
    private final Class<?> clazz;
    private final Deque<Group> groups = new ArrayDeque<>();

    /** What TableQuery reads from the in-memory store. */
    public interface Store {
        List<Object> rows(Class<?> clazz);

        String javaFieldName(Class<?> clazz, String fieldName);
    }

    public TableQuery(Store store, Class<?> clazz) {
        this.store = store;
        this.clazz = clazz;
        groups.push(new Group(false));
    }

    /** Renamed escapeFieldName. */
    public static String d(String fieldName) {
        return fieldName.replace(" ", "\\ ");
    }

    /** beginGroup */
    public void a() {
        Group current = groups.peek();
        boolean negated = current.pendingNot;
        current.pendingNot = false;
        groups.push(new Group(negated));
    }

    /** endGroup */
    public void b() {
        if (groups.size() < 2) {
            throw new UnsupportedOperationException("Unbalanced endGroup()");
        }
        Group group = groups.pop();
        Predicate<Object> p = group.predicate();
        groups.peek().add(group.negated ? p.negate() : p);
    }

    /** equalTo */
    public void c(OsKeyPathMapping mapping, String fieldName, i0_2 value) {
        // The key-path mapping is ignored here, unlike Realm, which resolves field names through
        // it; in this stub, names go through the store's javaFieldName instead.
        final Object expected = value.value;
        add(o -> same(value(o, fieldName), expected));
    }

    /** isNull */
    public void f(OsKeyPathMapping mapping, String fieldName) {
        add(o -> value(o, fieldName) == null);
    }

    /** not */
    public void g() {
        groups.peek().pendingNot = true;
    }

    public void or() {
        groups.peek().alternatives.add(new ArrayList<>());
    }

    public void contains(String fieldName, String part) {
        add(o -> {
            Object v = value(o, fieldName);
            return v instanceof String && ((String) v).contains(part);
        });
    }

    public void in(String fieldName, Collection<?> values) {
        add(o -> {
            Object v = value(o, fieldName);
            for (Object candidate : values) {
                if (same(v, candidate)) return true;
            }
            return false;
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void compare(String fieldName, String operator, Object operand) {
        add(o -> {
            Object v = value(o, fieldName);
            if (operator.equals("==")) return same(v, operand);
            if (operator.equals("!=")) return !same(v, operand);
            if (v == null || operand == null) return false;
            int c = (v instanceof Number && operand instanceof Number)
                    ? Double.compare(((Number) v).doubleValue(), ((Number) operand).doubleValue())
                    : ((Comparable) v).compareTo(operand);
            switch (operator) {
                case "<": return c < 0;
                case "<=": return c <= 0;
                case ">": return c > 0;
                default: return c >= 0;
            }
        });
    }

    /** The rows that meet every condition, in store order. */
    public List<Object> find() {
        if (groups.size() != 1) {
            throw new UnsupportedOperationException("Missing endGroup()");
        }
        Predicate<Object> p = groups.peek().predicate();
        List<Object> found = new ArrayList<>();
        // Each row is tested in Java by reading its fields with reflection, whereas Realm runs the
        // query in its native core.
        for (Object row : store.rows(clazz)) {
            if (p.test(row)) found.add(row);
        }
        return found;
    }

    /** The value of a field path ("series.id") of an object, through the schema's field names. */
    public Object value(Object object, String path) {
        Object current = object;
        for (String name : path.split("\\.")) {
            if (current == null) return null;
            current = read(current, store.javaFieldName(current.getClass(), name));
        }
        return current;
    }

    private static Object read(Object object, String javaField) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(javaField);
                f.setAccessible(true);
                return f.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + javaField + "' not found in class '" + object.getClass().getSimpleName() + "'.");
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number && !(a instanceof Double) && !(b instanceof Double)) {
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return Objects.equals(a, b);
    }

    private void add(Predicate<Object> p) {
        groups.peek().add(p);
    }

    private static final class Group {
        final boolean negated;
        boolean pendingNot;
        final List<List<Predicate<Object>>> alternatives = new ArrayList<>();

        Group(boolean negated) {
            this.negated = negated;
            alternatives.add(new ArrayList<>());
        }

        void add(Predicate<Object> p) {
            if (pendingNot) {
                p = p.negate();
                pendingNot = false;
            }
            alternatives.get(alternatives.size() - 1).add(p);
        }

        Predicate<Object> predicate() {
            return o -> {
                for (List<Predicate<Object>> all : alternatives) {
                    boolean ok = true;
                    for (Predicate<Object> p : all) {
                        if (!p.test(o)) { ok = false; break; }
                    }
                    if (ok) return true;
                }
                return false;
            };
        }
    }
}
