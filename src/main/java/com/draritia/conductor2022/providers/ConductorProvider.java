/*
 * Writes and reads driver records under the Drivers node, keyed by each driver's id: create stores
 * a whole Conductor, getDriver returns a reference to read, and update patches the editable
 * fields.
 */
package com.draritia.conductor2022.providers;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.draritia.conductor2022.models.Conductor;

import java.util.HashMap;
import java.util.Map;

public class ConductorProvider {
    DatabaseReference mDatabase;

    public ConductorProvider() {
        mDatabase = FirebaseDatabase.getInstance().getReference().child("Drivers");
    }

    public Task<Void> create(Conductor conductor) {
        // setValue replaces the whole child, so fields left null in the object are absent from the
        // stored record.
        return mDatabase.child(conductor.getId()).setValue(conductor);
    }

    public DatabaseReference getDriver(String idDriver) {
        return mDatabase.child(idDriver);
    }

    /**
     * Writes only the fields the profile screen edits; id and email stay as they are.
     */
    public Task<Void> update(Conductor conductor) {
        Map<String, Object> map = new HashMap<>();
        map.put("nombre", conductor.getNombre());
        map.put("marca", conductor.getMarca());
        map.put("placa", conductor.getPlaca());
        map.put("image", conductor.getImage());
        return mDatabase.child(conductor.getId()).updateChildren(map);
    }
}
