/*
 * Keeps the app running in the foreground while streaming GPS positions to GeofireProvider for the
 * signed-in user. onCreate reads the "estado" preference, builds the provider with it and
 * registers a GPS listener; each fix replaces the current position and is saved while a session
 * exists. onStartCommand promotes the service with an ongoing notification under id 50, creating
 * its channel first on API 26+, and onDestroy unregisters the listener.
 */
package com.draritia.conductor2022.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.draritia.conductor2022.R;
import com.draritia.conductor2022.providers.AuthProvider;
import com.draritia.conductor2022.providers.GeofireProvider;
import com.draritia.conductor2022.utils.SharedPrefManager;

public class ForegroundService extends Service {

    /**
     * Channel id used by both notification builders; on API 26+ a channel with this id must exist
     * before startForeground, which startMyForegroundService ensures.
     */
    public final String chanelid = "com.draritia.conductor";
    AuthProvider mAuth;
    GeofireProvider mGeoFireProvider;
    LocationManager mLocationManager;
    LocationRequest mLocationRequest;
    LatLng mCurrentLatLon;
    private SharedPrefManager preferencias;
    /**
     * Read once in onCreate and fixed into the provider, so a later change to the preference
     * reaches this instance only after the service is recreated.
     */
    String estado = "";

    Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Log.d("Foreground", "Temporizador");
            handler.postDelayed(runnable, 1000);
        }
    };


    /**
     * Writes only when a session exists and a position is known; with no session the fix is kept
     * in mCurrentLatLon but not saved.
     */
    private void updateLocation() {
        if (mAuth.existSesion() && mCurrentLatLon != null) {
            mGeoFireProvider.saveLocation(mAuth.getId(), mCurrentLatLon);
        }
    }

    LocationListener locationListenergps = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mCurrentLatLon = new LatLng(location.getLatitude(), location.getLongitude());
            Log.d("BACKGROUND", "Act posicion " + estado);
            updateLocation();
        }
    };

    private void starlocation() {
        mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setSmallestDisplacement(1);
        // Without fine or coarse location permission no listener is registered, and the service
        // keeps running without saving positions.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }

        // Updates from the GPS provider come at least 2000 ms and 10 m apart, as set by these
        // arguments.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, locationListenergps);


    }

    @Override
    public void onCreate() {
        super.onCreate();
        mAuth = new AuthProvider();
        preferencias = SharedPrefManager.getInstance(getApplicationContext());
        estado = preferencias.getPreferences("estado");
        mGeoFireProvider = new GeofireProvider(estado);
        starlocation();


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopLocation();
    }

    /**
     * mLocationManager is assigned before the permission check in starlocation, so it is set here
     * even when registration was skipped.
     */
    private void stopLocation() {
        if (locationListenergps != null) {
            mLocationManager.removeUpdates(locationListenergps);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start the service, not bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new NotificationCompat.Builder(this, chanelid)
                .setSmallIcon(R.drawable.uber_car)
                .setContentTitle("Viaje en curso")
                .setContentText("Draritia en segundo plano")
                .setPriority(4)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
        // API 26+ requires the channel before posting, so that path builds its own channel and
        // ongoing notification; the notification built above is used only on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyForegroundService();
        } else {
            startForeground(50, notification);
        }


        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and re-registers location updates.
        return START_STICKY;
    }

    private void startMyForegroundService() {

        String Nchanel = "Servicio segundo plano";
        // Creating a channel whose id already exists, as happens on later starts, keeps the
        // existing channel's importance.
        NotificationChannel notificationChannel = new NotificationChannel(chanelid, Nchanel, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);
        Notification notification = new NotificationCompat.Builder(this, chanelid)
                .setOngoing(true)
                .setSmallIcon(R.drawable.uber_car)
                .setContentTitle("Viaje en curso")
                .setContentText("Draritia en segundo plano")
                .setPriority(4)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
        startForeground(50, notification);

    }
}
