/*
 * Keeps driver positions in a GeoFire index under a node the caller names: saveLocation and
 * removeLocation write and delete one driver's entry, and the getters return plain references for
 * reading.
 */
package com.draritia.conductor2022.providers;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class GeofireProvider {
    private DatabaseReference mDatabase;
    private GeoFire mGeofire;

    /**
     * The node names the list of positions, e.g. "driver_active".
     */
    public GeofireProvider(String reference) {
        mDatabase = FirebaseDatabase.getInstance().getReference().child(reference);
        mGeofire = new GeoFire(mDatabase);
    }

    public void saveLocation(String idDriver, LatLng latLng) {
        // GeoFire stores the point with a geohash so area queries can find it; only latitude and
        // longitude are taken from the LatLng.
        mGeofire.setLocation(idDriver, new GeoLocation(latLng.latitude, latLng.longitude));
    }

    public void removeLocation(String idDriver) {
        mGeofire.removeLocation(idDriver);
    }

    public DatabaseReference getDriver(String idDriver) {
        return mDatabase.child(idDriver);
    }

    public DatabaseReference isDriverWorking(String idDriver) {
        // This path is fixed and does not depend on the node given to the constructor.
        return FirebaseDatabase.getInstance().getReference().child("drivers_working").child(idDriver);
    }
}
