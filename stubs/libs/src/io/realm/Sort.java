// Stand-in for Realm's Sort (io.realm:realm-android-library): the order of a sorted query.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
