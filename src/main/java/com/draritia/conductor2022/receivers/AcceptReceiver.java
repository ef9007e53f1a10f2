/*
 * Accepts a ride request straight from the notification. It marks the client's booking accepted,
 * removes this driver from the driver_active GeoFire index, dismisses the notification and opens
 * the trip screen with the same client id. The two database writes are started and not awaited, so
 * the trip screen can open before they complete.
 */
package com.draritia.conductor2022.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.draritia.conductor2022.activitys.MapDriverBookingActivity;
import com.draritia.conductor2022.providers.AuthProvider;
import com.draritia.conductor2022.providers.ClientBookingProvider;
import com.draritia.conductor2022.providers.GeofireProvider;

/**
 * Handles the "Aceptar" action of the request notification posted with id 2 in
 * MyFirebaseMessagingCliente. It does what the accept button of NotificationBookingActivity does.
 * The id comes from the "idcliente" extra.
 */
public class AcceptReceiver extends BroadcastReceiver {

    private ClientBookingProvider mClientBookingProvider;
    private GeofireProvider mGeofireProvider;
    private AuthProvider mAuthProvider;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // The id arrives and leaves under the same "idcliente" key that MapDriverBookingActivity
        // reads.
        String idCliente = extras.getString("idcliente");

        // Providers are made inside onReceive because a receiver object is only used for a single
        // broadcast.
        mClientBookingProvider = new ClientBookingProvider();
        mGeofireProvider = new GeofireProvider("driver_active");
        mAuthProvider = new AuthProvider();

        mClientBookingProvider.updateStatus(idCliente, "Aceptado");

        // el conductor deja de estar disponible
        mGeofireProvider.removeLocation(mAuthProvider.getId());

        // cerrar la notificacion
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 2 has to match the id the request notification was posted with, or the notification
        // stays on screen.
        nm.cancel(2);

        // A receiver has no task of its own, so NEW_TASK is required; CLEAR_TASK leaves the trip
        // screen alone on the back stack, as the request screen does.
        Intent intent1 = new Intent(context, MapDriverBookingActivity.class);
        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent1.setAction(Intent.ACTION_RUN);
        intent1.putExtra("idcliente", idCliente);
        context.startActivity(intent1);
    }
}
