/*
 * Handles the Cancelar action of a ride-request notification. It reads the client id from the
 * intent extras, has the booking provider set that client's status to "Cancelado", and then
 * dismisses the notification.
 */
package com.draritia.conductor2022.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.draritia.conductor2022.providers.ClientBookingProvider;

public class CancelReceiver extends BroadcastReceiver {

    private ClientBookingProvider clientBookingProvider;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        String idCliente = extras.getString("idcliente");
        clientBookingProvider = new ClientBookingProvider();
        clientBookingProvider.updateStatus(idCliente, "Cancelado");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 2 is the id under which the request notification with Aceptar and Cancelar actions is
        // posted.
        nm.cancel(2);
    }
}
