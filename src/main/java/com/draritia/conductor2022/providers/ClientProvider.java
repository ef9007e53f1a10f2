/*
 * Hands out references to client records under the Clients node; getcliente only builds the child
 * path, and callers attach the listeners that read it.
 */
package com.draritia.conductor2022.providers;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class ClientProvider {
    DatabaseReference mDatabase;

    public ClientProvider() {
        mDatabase = FirebaseDatabase.getInstance().getReference().child("Clients");
    }

    public DatabaseReference getcliente(String idclient) {
        return mDatabase.child(idclient);
    }
}
