// Stand-in for Realm's RealmMigration (io.realm:realm-android-library): run when a Realm is opened
// with a newer schema version than it was stored with.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
