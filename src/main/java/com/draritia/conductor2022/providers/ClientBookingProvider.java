/*
 * Wraps the ClientBooking node of Firebase Realtime Database, where each booking sits under its
 * own child key. Writes return Tasks that callers can listen to. Reads return references or
 * queries for callers to attach listeners to, so nothing is fetched here.
 */
package com.draritia.conductor2022.providers;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.draritia.conductor2022.models.ClientBooking;

import java.util.HashMap;
import java.util.Map;

public class ClientBookingProvider {
    DatabaseReference mDatabase;

    public Task<Void> create(ClientBooking clientBooking) {
        // Keyed by client id, so a client holds at most one booking, and setValue replaces any
        // earlier record entirely.
        return mDatabase.child(clientBooking.getIdclient()).setValue(clientBooking);
    }

    public ClientBookingProvider() {
        mDatabase = FirebaseDatabase.getInstance().getReference().child("ClientBooking");
    }

    public Task<Void> updateStatus(String idclientebooking, String estado) {
        Map<String, Object> map = new HashMap<>();
        map.put("status", estado);

        // updateChildren changes only status and leaves the other fields as they are.
        return mDatabase.child(idclientebooking).updateChildren(map);
    }

    public Task<Void> updateHistoryBooking(String idclientebooking) {
        // push().getKey() makes a new unique key locally without writing anything; only the
        // booking's idHistoryBooking field receives it.
        String key = mDatabase.push().getKey();
        Map<String, Object> map = new HashMap<>();
        map.put("idHistoryBooking",key);
        return mDatabase.child(idclientebooking).updateChildren(map);
    }

    public DatabaseReference getstatus(String idclientbooking) {
        return mDatabase.child(idclientbooking).child("status");
    }

    public DatabaseReference getClientBooking(String idclientbooking) {
        return mDatabase.child(idclientbooking);
    }

    public Task<Void> delete(String idclientbooking) {
        return mDatabase.child(idclientbooking).removeValue();
    }
    public Query getClientBookingDriver(String idDriver){
     // Filters on idDriver, the key Firebase writes for getIdDriver.
     return mDatabase.orderByChild("idDriver").equalTo(idDriver);
    }

    public Task<Void> updatecalifcliente(String idclientbooking, float calificationclient) {
        Map<String, Object> map = new HashMap<>();
        map.put("califClient", calificationclient);

        return mDatabase.child(idclientbooking).updateChildren(map);
    }
}
