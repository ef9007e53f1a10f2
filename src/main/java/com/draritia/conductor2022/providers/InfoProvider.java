/*
 * Hands out the reference to the Info node; callers attach listeners to read it, and nothing is
 * loaded here.
 */
package com.draritia.conductor2022.providers;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class InfoProvider {

    DatabaseReference mDatabase;
    public InfoProvider() {
      mDatabase = FirebaseDatabase.getInstance().getReference().child("Info");
    }

    public DatabaseReference getInfo() {
        return mDatabase;
    }
}
