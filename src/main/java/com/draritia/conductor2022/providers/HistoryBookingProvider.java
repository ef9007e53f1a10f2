/*
 * Stores finished trips under the HistoryBooking node, keyed by each record's own id: create
 * writes a whole record, getHistoryBooking returns a reference to read, and updatecalifcliente
 * changes only the client rating.
 */
package com.draritia.conductor2022.providers;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.draritia.conductor2022.models.HistorialBooking;

import java.util.HashMap;
import java.util.Map;

public class HistoryBookingProvider {
    DatabaseReference mDatabase;

    public HistoryBookingProvider() {
        mDatabase = FirebaseDatabase.getInstance().getReference().child("HistoryBooking");
    }

    public Task<Void> create(HistorialBooking historialBooking) {
        // The record must already carry its id, which serves as the child key and is also stored
        // as a field through its getter.
        return mDatabase.child(historialBooking.getIdHistoryBooking()).setValue(historialBooking);
    }

    public DatabaseReference getHistoryBooking(String idHistoryBooking) {
        return mDatabase.child(idHistoryBooking);
    }

    public Task<Void> updatecalifcliente(String idHistoryBooking, float calificationclient) {
        Map<String, Object> map = new HashMap<>();
        // Same name as the record's getCalifClient property, so a later read maps it back.
        map.put("califClient", calificationclient);
        // updateChildren leaves the record's other fields untouched.
        return mDatabase.child(idHistoryBooking).updateChildren(map);
    }
}
