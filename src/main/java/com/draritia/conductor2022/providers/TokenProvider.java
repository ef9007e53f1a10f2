/*
 * Keeps each user's FCM registration token under Tokens, keyed by user id. create asks Firebase
 * Messaging for the token asynchronously and writes it once it arrives. getToken returns the
 * reference for reading a user's stored token.
 */
package com.draritia.conductor2022.providers;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;
import com.draritia.conductor2022.models.Token;

public class TokenProvider {
    DatabaseReference mDatabase;

    public TokenProvider() {
        mDatabase = FirebaseDatabase.getInstance().getReference().child("Tokens");
    }

    public void create(String IdUser) {
        // A null id skips the token request entirely.
        if (IdUser == null) {
            return;
        }
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // On failure only a log line is written, and any token already stored stays.
                if (!task.isSuccessful()) {
                    Log.d("Token", "No se pudo generar token");
                    return;
                }
                String token = task.getResult();
                // Replaces whatever token was stored for this user.
                mDatabase.child(IdUser).setValue(new Token(token));
            }
        });
    }
    public DatabaseReference getToken(String iduser) {
        return mDatabase.child(iduser);
    }
}
