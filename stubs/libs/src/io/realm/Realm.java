// Stand-in for Realm's Realm (io.realm:realm-android-library): an object database kept in memory for
// the life of the process, one per configuration name. Writes need a transaction, as in the real
// one; a transaction holds the Realm's write lock and a failed one is rolled back.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {
    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Map<String, RealmStore> stores = new HashMap<>();
    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    private final RealmStore store;
    private Map<Class<?>, List<RealmObject>> rollback;
    private boolean closed;

    private Realm(RealmStore store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            if (applicationContext == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
            }
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
        return getInstance(defaultConfiguration);
    }

    /**
     * Opens the Realm named by {@code configuration}. A Realm stored with an older schema version
     * is migrated by the configuration's migration, or emptied if it asks for that.
     */
    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        RealmStore store = stores.get(configuration.getRealmFileName());
        long version = configuration.getSchemaVersion();
        if (store == null) {
            store = new RealmStore(version);
            stores.put(configuration.getRealmFileName(), store);
        } else if (store.version < version) {
            if (configuration.getMigration() != null) {
                configuration.getMigration().migrate(new DynamicRealm(store), store.version, version);
            } else if (configuration.shouldDeleteRealmIfMigrationNeeded()) {
                store.clearAll();
            } else {
                throw new IllegalStateException("Migration is required from schema version " + store.version + " to " + version);
            }
            store.version = version;
        } else if (store.version > version) {
            throw new IllegalArgumentException("Provided schema version " + version + " is less than last set version " + store.version);
        }
        return new Realm(store);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(store, clazz);
    }

    /** Runs {@code transaction} in a write transaction: committed if it returns, rolled back if it throws. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (RuntimeException | Error e) {
            if (isInTransaction()) {
                cancelTransaction();
            }
            throw e;
        }
    }

    public void beginTransaction() {
        checkOpen();
        store.writeLock.lock();
        if (store.writeLock.getHoldCount() > 1) {
            store.writeLock.unlock();
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        rollback = store.snapshot();
    }

    public void commitTransaction() {
        endTransaction();
    }

    public void cancelTransaction() {
        Map<Class<?>, List<RealmObject>> saved = rollback;
        endTransaction();
        store.restore(saved);
    }

    public boolean isInTransaction() {
        return store.writeLock.isHeldByCurrentThread();
    }

    /** Stores a copy of {@code object}; an object whose primary key is already stored is an error. */
    public <E extends RealmObject> E copyToRealm(E object) {
        store.checkInTransaction();
        return store.copyIn(object, false);
    }

    public <E extends RealmObject> List<E> copyToRealm(Iterable<E> objects) {
        List<E> stored = new ArrayList<>();
        for (E object : objects) {
            stored.add(copyToRealm(object));
        }
        return stored;
    }

    /** Stores a copy of {@code object}, overwriting the stored object with the same primary key. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        store.checkInTransaction();
        return store.copyIn(object, true);
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> stored = new ArrayList<>();
        for (E object : objects) {
            stored.add(copyToRealmOrUpdate(object));
        }
        return stored;
    }

    /** An unmanaged copy of a stored object, unaffected by later changes to the Realm. */
    public <E extends RealmObject> E copyFromRealm(E object) {
        return RealmStore.copyOut(object);
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(copyFromRealm(object));
        }
        return copies;
    }

    public void delete(Class<? extends RealmObject> clazz) {
        store.checkInTransaction();
        store.clear(clazz);
    }

    public void deleteAll() {
        store.checkInTransaction();
        store.clearAll();
    }

    @Override
    public void close() {
        if (isInTransaction()) {
            cancelTransaction();
        }
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    private void endTransaction() {
        if (!store.writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Not in a write transaction");
        }
        rollback = null;
        store.writeLock.unlock();
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }
}
