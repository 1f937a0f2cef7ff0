// Stand-in for Realm's DynamicRealm (io.realm:realm-android-library): the Realm a migration gets,
// giving access to the stored schema.
package io.realm;

public class DynamicRealm {
    private final RealmStore store;

    DynamicRealm(RealmStore store) {
        this.store = store;
    }

    public RealmSchema getSchema() {
        return store.schema;
    }
}
