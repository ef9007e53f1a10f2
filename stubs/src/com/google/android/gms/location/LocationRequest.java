// Stand-in for Google Play services' LocationRequest (play-services-location's fused provider
// needs the Google Play services app, which the host lacks): the update interval and distance.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000;
    private float smallestDisplacement;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /**
     * Ignored, as is the priority below; Play services keeps both.
     */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }
}
