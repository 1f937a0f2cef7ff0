// Stand-in for Realm's RealmObject (io.realm:realm-android-library): the base of model classes.
// An object is managed once a Realm has stored it; the objects a query returns are the stored ones.
package io.realm;

public abstract class RealmObject {
    transient RealmStore realmStore;

    /** Deletes this stored object from its Realm; only inside a transaction. */
    public final void deleteFromRealm() {
        if (realmStore == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        realmStore.checkInTransaction();
        realmStore.remove(this);
    }

    /** False once a stored object has been deleted; an object never stored is always valid. */
    public final boolean isValid() {
        return realmStore == null || realmStore.contains(this);
    }

    public boolean isManaged() {
        return realmStore != null;
    }
}
