// Stand-in for Firebase Storage (not the real SDK): objects are files under
// <java.io.tmpdir>/firebase-storage, named by their storage path.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    final File dir = new File(System.getProperty("java.io.tmpdir"), "firebase-storage");

    private FirebaseStorage() {
    }

    /**
     * Needs no initialised FirebaseApp, which the real getInstance requires.
     */
    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}
