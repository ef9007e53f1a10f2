/*
 * Handles push messages about ride requests for the driver app. A title containing "Solicitud de
 * servicio" opens NotificationBookingActivity with origin, destination, time, distance and client
 * id from the data payload. It also posts notification 2 with Aceptar and Cancelar actions that
 * broadcast the client id to AcceptReceiver and CancelReceiver. A title containing "Viaje
 * cancelado" removes notification 2 first; that title and all others end as a plain notification
 * with id 1 and the default notification sound. API 26+ uses platform builders and older levels
 * use compat builders, both supplied by NotificationHelper.
 */
package com.draritia.conductor2022.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.draritia.conductor2022.R;
import com.draritia.conductor2022.activitys.NotificationBookingActivity;
import com.draritia.conductor2022.chanel.NotificationHelper;
import com.draritia.conductor2022.receivers.AcceptReceiver;
import com.draritia.conductor2022.receivers.CancelReceiver;

import java.util.Map;

public class MyFirebaseMessagingCliente extends FirebaseMessagingService {

    /**
     * Shared request code for the accept and cancel PendingIntents; they still stay distinct
     * because their intents target different receiver classes.
     */
    private final static int NOTIFICATION_CODE = 100;

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // A key missing from the data payload yields null, which is passed on unchanged into
        // extras and actions.
        Map<String, String> data = remoteMessage.getData();

        String title = notification != null ? notification.getTitle() : null;
        String body = notification != null ? notification.getBody() : null;


        Log.d("MainVM", String.valueOf(title));

        // Data-only messages carry no notification title and are ignored entirely, including their
        // data payload.
        if (title != null) {
            String idcliente = data.get("idcliente");

            Log.d("MainVM", String.valueOf(idcliente));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d("MainVM", "paso 2");
                // contains matches a substring, so a title such as "Nueva Solicitud de servicio"
                // still counts; the request check runs before the cancel check.
                if (title.contains("Solicitud de servicio")) {
                    Log.d("MainVM", "paso 3");
                    String origen = data.get("origen");
                    String destino = data.get("destino");
                    String tiempo = data.get("tiempo");
                    String distancia = data.get("distancia");

                    // On API 26+ the activity starts before the action notification is posted; the
                    // older path below does the reverse.
                    showNotificationActivity(origen, destino, tiempo, distancia, idcliente);
                    showNotificationOreoActions(title, body, idcliente);
                } else if (title.contains("Viaje cancelado")) {
                    // Clears a still-open request notification (id 2), so its Aceptar and Cancelar
                    // buttons can no longer be pressed for the cancelled trip.
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(2);
                    showNotificationOreo(title, body);
                } else {
                    Log.d("MainVM", "paso 4");
                    showNotificationOreo(title, body);
                }
            } else {
                Log.d("MainVM", "paso 5");
                if (title.contains("Solicitud de servicio")) {
                    Log.d("MainVM", "paso 6");
                    showNotificationActions(title, body, idcliente);
                    String origen = data.get("origen");
                    String destino = data.get("destino");
                    String tiempo = data.get("tiempo");
                    String distancia = data.get("distancia");
                    showNotificationActivity(origen, destino, tiempo, distancia, idcliente);

                } else if (title.contains("Viaje cancelado")) {
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(2);
                    showNotification(title, body);
                } else {
                    Log.d("MainVM", "paso 7");
                    showNotification(title, body);
                }
            }
        }


    }

    /**
     * Shows the full-screen booking offer; if the screen is reported off, a bright-screen wake
     * lock forces a wake-up and releases itself after 10000 ms.
     */
    private void showNotificationActivity(String origen, String destino, String tiempo, String distancia, String idcliente) {
        PowerManager pm = (PowerManager) getBaseContext().getSystemService(Context.POWER_SERVICE);
        boolean screenOn = pm.isScreenOn();
        Log.d("MainVM", String.valueOf(screenOn));
        if (!screenOn) {
            Log.d("MainVM", "paso 8");
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "AppName:MyLock");
            wl.acquire(10000);
        }
        Intent intent = new Intent(getBaseContext(), NotificationBookingActivity.class);
        intent.putExtra("origen", origen);
        intent.putExtra("destino", destino);
        intent.putExtra("tiempo", tiempo);
        intent.putExtra("distancia", distancia);
        intent.putExtra("idcliente", idcliente);
        // NEW_TASK lets a service start the activity; CLEAR_TASK drops any activities already in
        // that task, so the new offer screen starts alone.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }


    /**
     * Pre-Oreo plain notification on channel key "nuevo", posted as id 1 so it replaces the
     * previous plain one; the content intent is an empty broadcast, immutable, and also one-shot
     * below API 31.
     */
    private void showNotification(String titulo, String body) {
        PendingIntent pendingIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        }

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationHelper notificationHelper = new NotificationHelper(getBaseContext());
        NotificationCompat.Builder builder = notificationHelper.getNotificationOld(titulo, body, pendingIntent, sound, "nuevo");

        notificationHelper.getManager().notify(1, builder.build());

    }


    /**
     * Pre-Oreo action notification: both buttons carry the client id, and it is posted under id 2,
     * the id that the cancel branches and CancelReceiver remove.
     */
    private void showNotificationActions(String titulo, String body, String idcliente) {
        Intent actionAcept = new Intent(this, AcceptReceiver.class);
        actionAcept.putExtra("idcliente", idcliente);
        PendingIntent acepIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // API 31 and later require an explicit mutability flag. FLAG_UPDATE_CURRENT swaps in
            // the new client id when an intent for the same receiver already exists, so a second
            // request redirects both buttons to the newest client.
            acepIntent = PendingIntent.getBroadcast(this, NOTIFICATION_CODE, actionAcept, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            acepIntent = PendingIntent.getBroadcast(this, NOTIFICATION_CODE, actionAcept, PendingIntent.FLAG_UPDATE_CURRENT);
        }


        NotificationCompat.Action actionAceptar = new NotificationCompat.Action.Builder(
                R.mipmap.ic_launcher_round, "Aceptar", acepIntent).build();

        Intent actionCancel = new Intent(this, CancelReceiver.class);
        actionCancel.putExtra("idcliente", idcliente);
        PendingIntent cancelIntent = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            cancelIntent = PendingIntent.getBroadcast(this, NOTIFICATION_CODE, actionCancel, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            cancelIntent = PendingIntent.getBroadcast(this, NOTIFICATION_CODE, actionCancel, PendingIntent.FLAG_UPDATE_CURRENT);
        }


        NotificationCompat.Action actionCancelar = new NotificationCompat.Action.Builder(
                R.mipmap.ic_launcher_round, "Cancelar", cancelIntent).build();
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationHelper notificationHelper = new NotificationHelper(getBaseContext());
        // Channel key "cancela" is used for the request notification, so it shares that key with
        // FCMService's cancellation messages.
        NotificationCompat.Builder builder = notificationHelper.getNotificationOldActions(titulo, body, sound, actionAceptar, actionCancelar, "cancela");

        notificationHelper.getManager().notify(2, builder.build());

    }


    /**
     * API 26+ plain notification: same content intent, default sound, "nuevo" key and id 1 as
     * showNotification, built with the platform Notification.Builder.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void showNotificationOreo(String titulo, String body) {
        PendingIntent pendingIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        }

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationHelper notificationHelper = new NotificationHelper(getBaseContext());
        Notification.Builder builder = notificationHelper.getNotification(titulo, body, pendingIntent, sound, "nuevo");
        notificationHelper.getManager().notify(1, builder.build());

    }

    /**
     * API 26+ counterpart of showNotificationActions, using platform Notification.Action objects
     * with identical request codes, flags, the "cancela" key and id 2.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void showNotificationOreoActions(String titulo, String body, String idcliente) {
        Intent actionAcept = new Intent(this, AcceptReceiver.class);
        actionAcept.putExtra("idcliente", idcliente);
        PendingIntent acepIntent = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            acepIntent = PendingIntent.getBroadcast(this, NOTIFICATION_CODE, actionAcept, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            acepIntent = PendingIntent.getBroadcast(this, NOTIFICATION_CODE, actionAcept, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Notification.Action actionAceptar = new Notification.Action.Builder(
                R.mipmap.ic_launcher_round, "Aceptar", acepIntent).build();

        Intent actionCancel = new Intent(this, CancelReceiver.class);
        actionCancel.putExtra("idcliente", idcliente);

        PendingIntent cancelIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            cancelIntent = PendingIntent.getBroadcast(this, NOTIFICATION_CODE, actionCancel, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            cancelIntent = PendingIntent.getBroadcast(this, NOTIFICATION_CODE, actionCancel, PendingIntent.FLAG_UPDATE_CURRENT);
        }


        Notification.Action actionCancelar = new Notification.Action.Builder(
                R.mipmap.ic_launcher_round, "Cancelar", cancelIntent).build();
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationHelper notificationHelper = new NotificationHelper(getBaseContext());
        Notification.Builder builder = notificationHelper.getNotificationActions(titulo, body, sound, actionAceptar, actionCancelar, "cancela");

        notificationHelper.getManager().notify(2, builder.build());

    }


    @Override
    public void onNewToken(@NonNull String token) {
        // The token is not stored here; only the parent behaviour runs.
        super.onNewToken(token);
    }
}
