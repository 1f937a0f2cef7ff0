// Stand-in for Firebase Auth's FirebaseUser (com.google.firebase:firebase-auth): a locally signed-in
// anonymous user.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
