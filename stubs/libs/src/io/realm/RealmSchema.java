// Stand-in for Realm's RealmSchema (io.realm:realm-android-library): the classes a Realm stores,
// described from the model classes on first use and changed by migrations.
package io.realm;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

public class RealmSchema {
    private final Map<String, RealmObjectSchema> classes = new LinkedHashMap<>();

    RealmSchema() {
    }

    /** The schema of {@code className}, or null if the Realm has no such class. */
    public synchronized RealmObjectSchema get(String className) {
        return classes.get(className);
    }

    /** Adds the class {@code className} with no fields; an existing class is returned as it is. */
    public synchronized RealmObjectSchema create(String className) {
        RealmObjectSchema schema = classes.get(className);
        if (schema == null) {
            schema = new RealmObjectSchema(className);
            classes.put(className, schema);
        }
        return schema;
    }

    synchronized void describe(Class<?> type) {
        if (classes.containsKey(type.getSimpleName())) {
            return;
        }
        RealmObjectSchema schema = create(type.getSimpleName());
        for (Field field : RealmStore.fields(type)) {
            schema.describe(field);
        }
    }
}
