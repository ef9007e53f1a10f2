/*
 * Receives push messages for the driver, records that a new one arrived, and maps the notification
 * title to a raw sound resource and a channel key before posting it through NotificationHelper.
 * Titles are compared exactly, and a title outside the known set falls back to the soundnoti sound
 * and the "canal" key. API 26 and later take the platform builder path and older levels take the
 * compat path; both post under id 1, so each message replaces the last. A "Mensaje desde central"
 * message also opens MensajeActivity with its body, and refreshed registration tokens are saved
 * under "regisid".
 */
package com.draritia.conductor2022.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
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
import com.draritia.conductor2022.activitys.MensajeActivity;
import com.draritia.conductor2022.chanel.NotificationHelper;
import com.draritia.conductor2022.utils.SharedPrefManager;


public class FCMService extends FirebaseMessagingService {

    private SharedPrefManager preferencias;

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        preferencias = SharedPrefManager.getInstance(this);
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        String title = notification != null ? notification.getTitle() : null;
        String body = notification != null ? notification.getBody() : null;
        Log.d("MainVM", String.valueOf(title));

        // Set before the title check, so data-only messages, which carry no notification title,
        // still raise the flag.
        preferencias.setPreferences("notifnue", "1");

        if (title != null) {
            // Only the central-message branch turns this on; it triggers the activity launch after
            // the notification is posted.
            boolean actividad = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d("MainVM", "paso 2");
                int sound;
                String key;
                // equals is exact and case-sensitive: "Servicio asignado" with a lowercase a falls
                // to the default sound and the "canal" key.
                if (title.equals("Servicio Asignado")) {
                    sound = R.raw.servicio;
                    key = "nuevo";
                } else if (title.equals("Servicio cancelado")) {
                    // Removes notification 2, the id MyFirebaseMessagingCliente uses for the
                    // ride-request notification with actions, before the cancellation notice is
                    // posted.
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(2);
                    sound = R.raw.cancela;
                    key = "cancela";
                } else if (title.equals("Servicio general")) {
                    sound = R.raw.general;
                    key = "general";
                } else if (title.equals("Mensaje desde central")) {
                    sound = R.raw.mens;
                    key = "mensaje";
                    actividad = true;
                } else if (title.equals("Recarga exitosa")) {
                    sound = R.raw.recar;
                    key = "recarga";
                } else if (title.equals("Servicio re direccionado")) {
                    sound = R.raw.redir;
                    key = "redir";
                } else {
                    sound = R.raw.soundnoti;
                    key = "canal";
                }
                showNotificationOreo(title, body, key, Uri.parse("android.resource://" + getPackageName() + "/" + sound));
            } else {
                int sound;
                String key;
                if (title.equals("Servicio Asignado")) {
                    sound = R.raw.servicio;
                    key = "nuevo";
                } else if (title.equals("Servicio cancelado")) {
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(2);
                    sound = R.raw.cancela;
                    key = "cancela";
                } else if (title.equals("Servicio general")) {
                    sound = R.raw.general;
                    key = "general";
                } else if (title.equals("Mensaje desde central")) {
                    sound = R.raw.mens;
                    key = "mensaje";
                    actividad = true;
                } else if (title.equals("Recarga exitosa")) {
                    sound = R.raw.recar;
                    key = "recarga";
                } else if (title.equals("Servicio re direccionado")) {
                    sound = R.raw.redir;
                    key = "redir";
                } else {
                    sound = R.raw.soundnoti;
                    key = "canal";
                }
                showNotification(title, body, key, Uri.parse("android.resource://" + getPackageName() + "/" + sound));
            }
            if (actividad) {
                Log.d("MainVM", "Actividad: " + actividad);
                showNotificationActivity(body);
            }
        }
    }

    /**
     * Brings up MensajeActivity with the message text. If the screen is off, it first takes a
     * bright-screen wake lock that forces a wake-up and releases itself after 10000 ms, and
     * ON_AFTER_RELEASE keeps the screen on a little longer afterward.
     */
    private void showNotificationActivity(String mensaje) {
        PowerManager pm = (PowerManager) getBaseContext().getSystemService(Context.POWER_SERVICE);
        boolean screenOn = pm.isInteractive();
        Log.d("MainVM", "Screen: " + screenOn);
        if (!screenOn) {
            Log.d("MainVM", "paso 8");
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "AppName:MyLock");
            wl.acquire(10000);
        }
        Intent intent = new Intent(getBaseContext(), MensajeActivity.class);
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TASK removes any
        // activities already in that task, so the message screen starts fresh.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("mensaje", mensaje);
        startActivity(intent);
    }


    /**
     * Pre-Oreo path: builds the compat notification from the helper and posts it as id 1,
     * replacing any earlier message notification.
     */
    private void showNotification(String titulo, String body, String canal, Uri sound) {
        PendingIntent pendingIntent = null;
        // The content intent is a broadcast of an empty Intent with request code 0; API 31 and
        // later get it immutable only, while earlier levels also make it one-shot.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        }


        NotificationHelper notificationHelper = new NotificationHelper(getBaseContext());
        NotificationCompat.Builder builder = notificationHelper.getNotificationOld(titulo, body, pendingIntent, sound, canal);
        notificationHelper.getManager().notify(1, builder.build());
    }


    /**
     * API 26+ counterpart of showNotification, using the platform Notification.Builder from
     * getNotification with the same content intent and id 1.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void showNotificationOreo(String titulo, String body, String canal, Uri sound) {
        PendingIntent pendingIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        }

        NotificationHelper notificationHelper = new NotificationHelper(getBaseContext());
        Notification.Builder builder = notificationHelper.getNotification(titulo, body, pendingIntent, sound, canal);
        notificationHelper.getManager().notify(1, builder.build());
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        preferencias = SharedPrefManager.getInstance(this);
        // Overwrites any previously stored token under "regisid".
        preferencias.setPreferences("regisid", token);
        Log.d("MainVM", "Token:" + token);
    }
}
