package com.draritia.conductor2022;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.draritia.conductor2022.activitys.MensajeActivity;
import com.draritia.conductor2022.activitys.NotificationBookingActivity;
import com.draritia.conductor2022.receivers.AcceptReceiver;
import com.draritia.conductor2022.receivers.CancelReceiver;
import com.draritia.conductor2022.services.FCMService;
import com.draritia.conductor2022.services.ForegroundService;
import com.draritia.conductor2022.services.MyFirebaseMessagingCliente;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

/** Jobs 18, 19 and 24: the pushes and the background location service. */
public class PushTest extends AppTest {

    static RemoteMessage push(String title, String body, String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", title);
        bundle.putString("gcm.n.body", body);
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void companyPushesNotifyOnTheirChannelAndWakeTheSearch() {
        FCMService service = Robolectric.setupService(FCMService.class);
        service.onMessageReceived(push("Recarga exitosa", "Saldo 10 horas"));
        Notification recharge = shadowOf(notifications()).getNotification(1);
        assertEquals("recarga", recharge.getChannelId());
        assertEquals("Recarga exitosa", recharge.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("android.resource://com.draritia.conductor2022/" + R.raw.recar,
                notifications().getNotificationChannel("recarga").getSound().toString());
        assertEquals("1", pref("notifnue"));

        notifications().notify(2, recharge);
        service.onMessageReceived(push("Servicio cancelado", "El cliente cancelo"));
        assertNull(shadowOf(notifications()).getNotification(2));
        assertEquals("cancela", shadowOf(notifications()).getNotification(1).getChannelId());

        service.onMessageReceived(push("Mensaje desde central", "Pase por la oficina"));
        Intent message = nextStartedActivity();
        assertEquals(MensajeActivity.class.getName(), message.getComponent().getClassName());
        MensajeActivity screen = open(MensajeActivity.class, message);
        assertEquals("Pase por la oficina", ((TextView) screen.findViewById(R.id.tv_mensaje)).getText().toString());

        setPref("notifnue", "0");
        service.onMessageReceived(new RemoteMessage(new Bundle())); // data only
        assertEquals("1", pref("notifnue"));

        service.onNewToken("token-7");
        assertEquals("token-7", pref("regisid"));
    }

    @Test
    public void aBookingRequestOpensTheRequestScreenAndPostsItsActions() {
        MyFirebaseMessagingCliente service = Robolectric.setupService(MyFirebaseMessagingCliente.class);
        service.onMessageReceived(push("Solicitud de servicio", "Nuevo viaje", "idcliente", "c1", "origen", "Centro",
                "destino", "Aeropuerto", "tiempo", "12 min", "distancia", "8 km"));

        Intent request = nextStartedActivity();
        assertEquals(NotificationBookingActivity.class.getName(), request.getComponent().getClassName());
        assertEquals("Centro", request.getStringExtra("origen"));
        assertEquals("8 km", request.getStringExtra("distancia"));
        Notification actions = shadowOf(notifications()).getNotification(2);
        assertEquals("Aceptar", actions.actions[0].title.toString());
        assertEquals("Cancelar", actions.actions[1].title.toString());
        Intent accept = shadowOf(actions.actions[0].actionIntent).getSavedIntent();
        assertEquals(AcceptReceiver.class.getName(), accept.getComponent().getClassName());
        assertEquals("c1", accept.getStringExtra("idcliente"));
        assertEquals(CancelReceiver.class.getName(), shadowOf(actions.actions[1].actionIntent).getSavedIntent().getComponent().getClassName());

        service.onMessageReceived(new RemoteMessage(new Bundle())); // data only
        service.onMessageReceived(push("Viaje cancelado", "El cliente cancelo el viaje"));
        assertNull(shadowOf(notifications()).getNotification(2));
        assertEquals("Viaje cancelado", shadowOf(notifications()).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void backgroundLocationWritesEachFixWhileASessionExists() {
        setPref("estado", "driver_active");
        ForegroundService service = Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1).get();
        assertEquals(50, shadowOf(service).getLastForegroundNotificationId());

        gpsFix(4.61, -74.07);
        assertNull(firebaseValue("driver_active"));

        String uid = signIn();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3)); // the service asks for a fix every 2 s
        gpsFix(4.62, -74.08);
        Map<?, ?> position = (Map<?, ?>) firebaseValue("driver_active/" + uid);
        assertNotNull(position);
        assertEquals(java.util.Arrays.asList(4.62, -74.08), position.get("l"));
    }
}
