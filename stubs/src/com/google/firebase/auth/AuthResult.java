// Stand-in for Firebase Auth (not the real SDK): the outcome of creating a user.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
