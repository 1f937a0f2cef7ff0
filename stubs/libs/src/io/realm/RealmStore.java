// Part of the Realm stand-in (io.realm:realm-android-library): one named in-memory database. Each
// model class has a table of managed objects; objects are copied in and out field by field, like
// the real one copies them to and from its file.
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

final class RealmStore {
    private static final Map<Class<?>, List<Field>> FIELDS = new IdentityHashMap<>();

    final ReentrantLock writeLock = new ReentrantLock();
    final RealmSchema schema = new RealmSchema();
    long version;
    private final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();

    RealmStore(long version) {
        this.version = version;
    }

    static synchronized List<Field> fields(Class<?> type) {
        List<Field> fields = FIELDS.get(type);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    // Fields carrying Realm's @Ignore annotation pass this filter and are stored
                    // and copied like any other field, unlike Realm, which leaves them out of the
                    // schema and never persists them.
                    if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            FIELDS.put(type, fields);
        }
        return fields;
    }

    static Field field(Class<?> type, String name) {
        for (Field field : fields(type)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid field '" + name + "' in class " + type.getSimpleName());
    }

    static Field primaryKey(Class<?> type) {
        for (Field field : fields(type)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    static Object get(Object object, Field field) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object object, Field field, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Equality as a query sees it: integral numbers compare by value whatever their boxed type. */
    static boolean sameValue(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (isIntegral(a) && isIntegral(b)) {
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return a.equals(b);
    }

    private static boolean isIntegral(Object value) {
        return value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte;
    }

    void checkInTransaction() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    synchronized List<RealmObject> table(Class<?> type) {
        List<RealmObject> table = tables.get(type);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(type, table);
            schema.describe(type);
        }
        return table;
    }

    synchronized List<RealmObject> rows(Class<?> type) {
        return new ArrayList<>(table(type));
    }

    synchronized boolean contains(RealmObject object) {
        List<RealmObject> table = tables.get(object.getClass());
        if (table == null) {
            return false;
        }
        for (RealmObject row : table) {
            if (row == object) {
                return true;
            }
        }
        return false;
    }

    synchronized void remove(RealmObject object) {
        List<RealmObject> table = tables.get(object.getClass());
        if (table != null) {
            for (int i = 0; i < table.size(); i++) {
                if (table.get(i) == object) {
                    table.remove(i);
                    return;
                }
            }
        }
    }

    synchronized void clear(Class<?> type) {
        List<RealmObject> table = tables.get(type);
        if (table != null) {
            table.clear();
        }
    }

    synchronized void clearAll() {
        for (List<RealmObject> table : tables.values()) {
            table.clear();
        }
    }

    synchronized Map<Class<?>, List<RealmObject>> snapshot() {
        Map<Class<?>, List<RealmObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> entry : tables.entrySet()) {
            copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return copy;
    }

    synchronized void restore(Map<Class<?>, List<RealmObject>> snapshot) {
        tables.clear();
        tables.putAll(snapshot);
    }

    /**
     * Stores a copy of {@code object} (and of the objects it links to) and returns the stored copy.
     * With a primary key, an existing row with the same key is overwritten when {@code update} is
     * set and is an error otherwise.
     */
    @SuppressWarnings("unchecked")
    synchronized <E extends RealmObject> E copyIn(E object, boolean update) {
        if (object.realmStore == this) {
            return object;
        }
        Class<E> type = (Class<E>) object.getClass();
        Field key = primaryKey(type);
        if (update && key == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + type.getSimpleName());
        }
        List<RealmObject> table = table(type);
        if (key != null) {
            Object keyValue = get(object, key);
            for (RealmObject row : table) {
                if (sameValue(get(row, key), keyValue)) {
                    if (!update) {
                        throw new IllegalArgumentException("Primary key value already exists: " + keyValue);
                    }
                    copyFields(object, row);
                    return (E) row;
                }
            }
        }
        E stored = newInstance(type);
        copyFields(object, stored);
        stored.realmStore = this;
        table.add(stored);
        return stored;
    }

    private void copyFields(RealmObject from, RealmObject to) {
        for (Field field : fields(from.getClass())) {
            set(to, field, copyValueIn(get(from, field)));
        }
    }

    @SuppressWarnings("unchecked")
    private Object copyValueIn(Object value) {
        if (value instanceof RealmObject) {
            // A linked object with a primary key is always stored in update mode, so an existing
            // row with its key is overwritten even when the outer call passed update as false;
            // Realm passes the caller's update flag down to linked objects, so its copyToRealm
            // throws on such a duplicate. There is also no identity cache here, so one unkeyed
            // object linked twice becomes two rows, where Realm's copy keeps one.
            return copyIn((RealmObject) value, primaryKey(value.getClass()) != null);
        }
        if (value instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object item : (RealmList<Object>) value) {
                list.add(copyValueIn(item));
            }
            return list;
        }
        return copyPlain(value);
    }

    /** An unmanaged deep copy of a stored object. */
    @SuppressWarnings("unchecked")
    static <E extends RealmObject> E copyOut(E object) {
        E copy = newInstance((Class<E>) object.getClass());
        for (Field field : fields(object.getClass())) {
            set(copy, field, copyValueOut(get(object, field)));
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static Object copyValueOut(Object value) {
        if (value instanceof RealmObject) {
            return copyOut((RealmObject) value);
        }
        if (value instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object item : (RealmList<Object>) value) {
                list.add(copyValueOut(item));
            }
            return list;
        }
        return copyPlain(value);
    }

    private static Object copyPlain(Object value) {
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof byte[]) {
            return ((byte[]) value).clone();
        }
        return value;
    }

    private static <E> E newInstance(Class<E> type) {
        try {
            java.lang.reflect.Constructor<E> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("A RealmObject needs a constructor without arguments: " + type.getName(), e);
        }
    }
}
