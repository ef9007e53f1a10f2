/*
 * Thin wrapper over the FirebaseAuth singleton: register creates an email account, existSesion
 * reports whether a user is signed in, and getId returns that user's uid.
 */
package com.draritia.conductor2022.providers;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

public class AuthProvider {
    FirebaseAuth mAuth;

    public AuthProvider() {
        mAuth = FirebaseAuth.getInstance();
    }

    public Task<AuthResult> register(String email, String password) {
        return mAuth.createUserWithEmailAndPassword(email, password);
    }

    /**
     * The signed-in user's uid. Callers ask only while a session exists.
     */
    public String getId() {
        // With no signed-in user getCurrentUser is null and this throws, so check existSesion
        // first.
        return mAuth.getCurrentUser().getUid();
    }

    public boolean existSesion() {
        return mAuth.getCurrentUser() != null;
    }
}
