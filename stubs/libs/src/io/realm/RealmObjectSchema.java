// Stand-in for Realm's RealmObjectSchema (io.realm:realm-android-library): the fields of one stored
// class, with their type, nullability, index and primary key, as migrations change them.
package io.realm;

import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

public class RealmObjectSchema {
    private static final class FieldInfo {
        final Class<?> type;
        final String linkedClassName;
        boolean nullable;
        boolean indexed;

        FieldInfo(Class<?> type, String linkedClassName, boolean nullable) {
            this.type = type;
            this.linkedClassName = linkedClassName;
            this.nullable = nullable;
        }
    }

    private final String className;
    private final Map<String, FieldInfo> fields = new LinkedHashMap<>();
    private String primaryKey;

    RealmObjectSchema(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    /** Adds a field; primitive types (int, long, boolean ...) are required, boxed types and String nullable. */
    public synchronized RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        // A field name that already exists is silently replaced here, unlike Realm, which throws
        // IllegalArgumentException for an existing field.
        fields.put(fieldName, new FieldInfo(fieldType, null, !fieldType.isPrimitive()));
        return this;
    }

    public synchronized RealmObjectSchema setNullable(String fieldName, boolean nullable) {
        info(fieldName).nullable = nullable;
        return this;
    }

    public synchronized RealmObjectSchema addIndex(String fieldName) {
        info(fieldName).indexed = true;
        return this;
    }

    public synchronized RealmObjectSchema removePrimaryKey() {
        // This stub clears the key even when the class has none, unlike Realm, which throws
        // IllegalStateException in that case.
        primaryKey = null;
        return this;
    }

    public synchronized RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        fields.put(fieldName, new FieldInfo(RealmList.class, objectSchema.getClassName(), false));
        return this;
    }

    public synchronized RealmObjectSchema removeField(String fieldName) {
        info(fieldName);
        fields.remove(fieldName);
        if (fieldName.equals(primaryKey)) {
            primaryKey = null;
        }
        return this;
    }

    synchronized void describe(Field field) {
        Class<?> type = field.getType();
        FieldInfo info = new FieldInfo(type, null, !type.isPrimitive() && type != RealmList.class);
        info.indexed = field.isAnnotationPresent(Index.class);
        fields.put(field.getName(), info);
        if (field.isAnnotationPresent(PrimaryKey.class)) {
            primaryKey = field.getName();
        }
    }

    private FieldInfo info(String fieldName) {
        FieldInfo info = fields.get(fieldName);
        if (info == null) {
            throw new IllegalArgumentException("Field name doesn't exist on object '" + className + "': " + fieldName);
        }
        return info;
    }
}
