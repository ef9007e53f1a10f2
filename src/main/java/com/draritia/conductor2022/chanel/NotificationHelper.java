/*
 * Builds notifications for the app and, on Android 8 and later, registers six high-importance
 * channels, each tied to its own raw sound resource. The constructor creates those channels once
 * per helper instance, reaching the system NotificationManager through a lazily cached getter.
 * Callers then pick one of four builders: platform Notification.Builder variants for API 26+ and
 * NotificationCompat variants for older releases, each taking either a tap PendingIntent or two
 * action buttons. Every builder auto-cancels, uses the logo as small icon and expands the body
 * with big-text style.
 */
package com.draritia.conductor2022.chanel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.draritia.conductor2022.R;

public class NotificationHelper extends ContextWrapper {
    private NotificationManager manager;

    public NotificationHelper(Context base) {
        super(base);

        // Channels exist only from API 26, so older devices get no channels and rely on the sound
        // set on each builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //Android v26
            createchanel("nuevo", R.raw.servicio);
            createchanel("cancela", R.raw.cancela);
            createchanel("general", R.raw.general);
            createchanel("recarga",R.raw.recar);
            createchanel("redir",R.raw.redir);
            createchanel("mensaje",R.raw.mens);

        }
    }

    private void createchanel(String nombre, int sound) {
        NotificationChannel channel = new NotificationChannel(nombre,  //el id
                nombre, NotificationManager.IMPORTANCE_HIGH);//el nombre se hizo igual al id para simplificar las cosas
        // Miscellaneous
        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setLightColor(Color.GRAY);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        //build audio field
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        Uri sonido=null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            sonido=Uri.parse("android.resource://" + getPackageName() + "/" + sound);

        else
            sonido=Uri.parse("android.resource://" + getPackageName() + "/" + sound);



        //set audio field
        channel.setSound(sonido,audioAttributes);

        // Creating a channel whose id already exists does not create a duplicate, so building
        // several helpers is harmless.
        getManager().createNotificationChannel(channel);

    }

    /**
     * On API 26+ the constructor fills this cache; on older releases the first explicit call does.
     */
    public NotificationManager getManager() {

        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return  manager;
    }

    /**
     * Construido para la notificacion en android 8
     */
    public Notification.Builder getNotification(String titulo, String body, PendingIntent onNotificationClick, Uri sounduri, String chanel_id){
        // Only valid on API 26+, where this Builder constructor exists; there the channel's sound
        // overrides sounduri.
        return new Notification.Builder(getApplicationContext(),chanel_id)
                .setContentTitle(titulo)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(sounduri)
                .setContentIntent(onNotificationClick)
                .setSmallIcon(R.drawable.logo)
                .setStyle(new Notification.BigTextStyle().bigText(body).setBigContentTitle(titulo));
    }
    /**
     * Has no content intent, so the two actions, added in accept-then-cancel order, are the only
     * handlers a caller supplies.
     */
    public Notification.Builder getNotificationActions(String titulo, String body, Uri sounduri, Notification.Action aceptaction, Notification.Action cancelaction, String chanel_id){
        return new Notification.Builder(getApplicationContext(),chanel_id)
                .setContentTitle(titulo)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(sounduri)
                .setSmallIcon(R.drawable.logo)
                .addAction(aceptaction)
                .addAction(cancelaction)
                .setStyle(new Notification.BigTextStyle().bigText(body).setBigContentTitle(titulo));
    }


///**************************************CONSTRUIDO SI LA VERSION DE ANDROID ES INFERIOR A LA 8************************************//////////////////////////////////
    /**
     * Construido para la notificacion en android menor que 8
     */
    public NotificationCompat.Builder getNotificationOld(String titulo, String body, PendingIntent onNotificationClick, Uri sounduri, String chanel_id){
        // NotificationCompat uses chanel_id only on API 26+; below that the builder's own sound
        // applies.
        return new NotificationCompat.Builder(getApplicationContext(),chanel_id)
                .setContentTitle(titulo)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(sounduri)
                .setContentIntent(onNotificationClick)
                .setSmallIcon(R.drawable.logo)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body).setBigContentTitle(titulo));


    }
    /**
     * Compat counterpart of getNotificationActions, taking NotificationCompat.Action buttons.
     */
    public NotificationCompat.Builder getNotificationOldActions(String titulo, String body, Uri sounduri, NotificationCompat.Action aceptaction, NotificationCompat.Action cancelaction, String chanel_id){
        return new NotificationCompat.Builder(getApplicationContext(),chanel_id)
                .setContentTitle(titulo)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(sounduri)
                .setSmallIcon(R.drawable.logo)
                .addAction(aceptaction)
                .addAction(cancelaction)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body).setBigContentTitle(titulo));
    }
}
