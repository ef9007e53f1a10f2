/*
 * Writes the database records that the client app would create, through the app's own provider or
 * a plain reference, so the driver's screens find them in tests.
 */
package com.draritia.conductor2022;

import com.draritia.conductor2022.models.ClientBooking;
import com.draritia.conductor2022.providers.ClientBookingProvider;
import com.google.firebase.database.FirebaseDatabase;

/** Records that the client app writes to Firebase, for the driver app's tests. */
final class FirebaseHelpers {

    private FirebaseHelpers() {
    }

    /**
     * Stores only the nombre field under Clients/<id>, which the history screens read for the
     * client's name.
     */
    static void client(String id, String name) {
        FirebaseDatabase.getInstance().getReference().child("Clients").child(id).child("nombre").setValue(name);
    }

    /** A booking request of this client to this driver, as the client app creates it. */
    static ClientBooking booking(String client, String driver) {
        // Every booking gets the same trip data with status creado. BookingTest checks Centro as
        // the shown origin and Aeropuerto as the destination against this data.
        ClientBooking booking = new ClientBooking(client, driver, "Aeropuerto", "Centro", "12 min", "8 km",
                4.61, -74.07, 4.70, -74.14, "creado", 0, 0);
        new ClientBookingProvider().create(booking);
        return booking;
    }
}
