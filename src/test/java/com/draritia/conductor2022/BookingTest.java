/*
 * Drives the driver side of a booking under Robolectric against the Firebase database. A push
 * creates a request notification and screen, and the driver accepts it, rejects it or lets the
 * countdown run out. The driver then finishes the trip and rates the client. The helpers share the
 * uid field, which requestArrives or ratingScreen set before later assertions use it to check
 * driver_active and history records. Every write goes through the app's providers, and idle() runs
 * the pending database callbacks before ClientBooking/<client>/status is read.
 */
package com.draritia.conductor2022;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.RatingBar;
import android.widget.TextView;

import com.draritia.conductor2022.activitys.CalificationClientActivity;
import com.draritia.conductor2022.activitys.InicioActivity;
import com.draritia.conductor2022.activitys.MapDriverBookingActivity;
import com.draritia.conductor2022.activitys.NotificationBookingActivity;
import com.draritia.conductor2022.models.HistorialBooking;
import com.draritia.conductor2022.providers.ClientBookingProvider;
import com.draritia.conductor2022.providers.GeofireProvider;
import com.draritia.conductor2022.providers.HistoryBookingProvider;
import com.draritia.conductor2022.receivers.AcceptReceiver;
import com.draritia.conductor2022.receivers.CancelReceiver;
import com.draritia.conductor2022.services.MyFirebaseMessagingCliente;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

/** Jobs 20 to 23: a booking request accepted, driven and rated, on Firebase (its stand-in). */
public class BookingTest extends AppTest {

    /**
     * The signed-in driver's id. It is set by requestArrives, ratingScreen or a test directly, and
     * stays null until one of them runs.
     */
    private String uid;

    /** A signed-in driver in driver_active, a booking of the client, and its request push. */
    private Notification requestArrives(String client) {
        uid = signIn();
        // Puts the driver into driver_active, so that acceptedAndTripOpens can show that accepting
        // removes it.
        new GeofireProvider("driver_active").saveLocation(uid, new LatLng(4.6, -74.0));
        // The booking is written before the push arrives, so the request refers to an existing
        // record whose status is creado.
        FirebaseHelpers.booking(client, uid);
        idle();
        // Calls onMessageReceived directly on a service built by Robolectric. The data pairs are
        // the client id, origin, destination, time and distance that the request screen later
        // shows.
        Robolectric.setupService(MyFirebaseMessagingCliente.class).onMessageReceived(PushTest.push("Solicitud de servicio", "Nuevo viaje",
                "idcliente", client, "origen", "Centro", "destino", "Aeropuerto", "tiempo", "12 min", "distancia", "8 km"));
        // The request notification has id 2. The same id is checked later to prove that accepting
        // or cancelling dismissed it.
        return shadowOf(notifications()).getNotification(2);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Always uses client c1, and opens whatever activity the push started with the intent that
     * started it.
     */
    private NotificationBookingActivity requestScreen() {
        requestArrives("c1");
        return open(NotificationBookingActivity.class, nextStartedActivity());
    }

    private String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String status() {
        return status("c1");
    }

    /**
     * Reads the raw status value. It is null once the booking record has been deleted.
     */
    private String status(String client) {
        return (String) firebaseValue("ClientBooking/" + client + "/status");
    }

    /** What accepting a request does, from the request screen or from the notification. */
    private void acceptedAndTripOpens(String client) {
        // Idles first, because accepting writes the status, removes the location and starts the
        // trip asynchronously.
        idle();
        assertEquals("Aceptado", status(client));
        assertNull(firebaseValue("driver_active/" + uid));
        assertNull(shadowOf(notifications()).getNotification(2));
        // The trip screen must receive the client id under the lowercase extra key idcliente.
        Intent trip = nextStartedActivity();
        assertEquals(MapDriverBookingActivity.class.getName(), trip.getComponent().getClassName());
        assertEquals(client, trip.getStringExtra("idcliente"));
    }

    private String startedScreen() {
        return nextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void acceptingTheRequestTakesTheDriverOutOfDriverActiveAndOpensTheTrip() {
        NotificationBookingActivity screen = requestScreen();
        assertEquals("Centro", text(screen, R.id.tv_orinotifcond));
        assertEquals("Aeropuerto", text(screen, R.id.tv_desnoticond));
        assertEquals("12 min", text(screen, R.id.tv_tiemnotif));
        assertEquals("8 km", text(screen, R.id.tv_distnotif));
        // One second of simulated main-looper time moves the countdown label to 24.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("24", text(screen, R.id.tv_countnotif));

        screen.findViewById(R.id.btn_acepnotif).performClick();
        acceptedAndTripOpens("c1");
    }

    @Test
    public void rejectingOrLettingTheCountdownEndRefusesTheRequest() {
        // Rejecting writes NoAcep and sends the driver back to the home screen.
        requestScreen().findViewById(R.id.btn_rechnotif).performClick();
        idle();
        assertEquals("NoAcep", status());
        assertEquals(InicioActivity.class.getName(), startedScreen());

        // A second request for the same client c1 puts the record back to creado, as the next
        // status check confirms.
        NotificationBookingActivity waiting = requestScreen();
        // Worked timing: after 24 seconds the status is still creado. One more second brings the
        // label to 0 and the status to NoAcep, so the refusal fires only when the count reaches
        // zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(24));
        assertEquals("creado", status());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("0", text(waiting, R.id.tv_countnotif));
        assertEquals("NoAcep", status());
        assertEquals(InicioActivity.class.getName(), startedScreen());
    }

    @Test
    public void aWithdrawnRequestSendsTheDriverHome() {
        requestScreen();
        // Deletes the booking as the client would. The open request screen reacts with a toast and
        // returns home.
        new ClientBookingProvider().delete("c1");
        idle();
        assertEquals("El cliente ha cancelado el servicio", ShadowToast.getTextOfLatestToast());
        assertEquals(InicioActivity.class.getName(), startedScreen());
        // Running the clock past the countdown checks that the expired timer does not write a
        // status back, because the record stays absent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull(firebaseValue("ClientBooking/c1"));
    }

    @Test
    public void theNotificationsButtonsCancelOrAccept() {
        Notification request = requestArrives("c1");
        // Drops the activities started so far, so the next started activity seen is the one the
        // receiver opens.
        shadowOf(app).clearNextStartedActivities();
        // Action 1 of the notification is cancel and action 0 is accept. Each receiver gets the
        // intent saved inside that action's PendingIntent.
        new CancelReceiver().onReceive(app, shadowOf(request.actions[1].actionIntent).getSavedIntent());
        idle();
        // Cancelling from the notification writes Cancelado, which differs from the NoAcep that
        // the screen's reject button writes.
        assertEquals("Cancelado", status());
        assertNull(shadowOf(notifications()).getNotification(2));

        // Uses client c2 so its status is separate from c1's cancelled record. requestArrives
        // signs in again and replaces uid.
        request = requestArrives("c2");
        shadowOf(app).clearNextStartedActivities();
        new AcceptReceiver().onReceive(app, shadowOf(request.actions[0].actionIntent).getSavedIntent());
        acceptedAndTripOpens("c2");
    }

    @Test
    public void finishingTheTripGivesTheBookingItsHistoryKeyAndOpensTheRating() {
        uid = signIn();
        FirebaseHelpers.booking("c1", uid);
        idle();
        // There is no push here; the trip screen is opened directly with the idcliente extra it
        // reads.
        MapDriverBookingActivity trip = open(MapDriverBookingActivity.class, new Intent(app, MapDriverBookingActivity.class).putExtra("idcliente", "c1"));
        idle();
        assertEquals("Centro", text(trip, R.id.tv_oribooking));
        assertEquals("Aeropuerto", text(trip, R.id.tv_desbooking));

        trip.findViewById(R.id.btn_finbooking).performClick();
        idle();
        assertEquals("Finalizado", status());
        // Finishing stores a history key on the booking, and the rating screen later uses it to
        // find or create the HistoryBooking record.
        assertNotNull(firebaseValue("ClientBooking/c1/idHistoryBooking"));
        Intent rating = nextStartedActivity();
        assertEquals(CalificationClientActivity.class.getName(), rating.getComponent().getClassName());
        // The rating screen's extra is idCliente with a capital C, unlike the trip screen's
        // idcliente.
        assertEquals("c1", rating.getStringExtra("idCliente"));
    }

    /**
     * historyExists chooses whether a HistoryBooking record already sits under the booking's key.
     * With false, the rating screen has to create it.
     */
    private CalificationClientActivity ratingScreen(boolean historyExists) {
        uid = signIn();
        FirebaseHelpers.booking("c1", uid);
        // Gives the booking its idHistoryBooking key before the screen opens, just as finishing a
        // trip does.
        new ClientBookingProvider().updateHistoryBooking("c1");
        idle();
        String key = (String) firebaseValue("ClientBooking/c1/idHistoryBooking");
        if (historyExists) {
            new HistoryBookingProvider().create(new HistorialBooking("c1", uid, "Aeropuerto", "Centro", "12 min", "8 km",
                    4.61, -74.07, 4.70, -74.14, "Finalizado", key));
        }
        idle();
        CalificationClientActivity screen = open(CalificationClientActivity.class, new Intent(app, CalificationClientActivity.class).putExtra("idCliente", "c1"));
        idle();
        return screen;
    }

    @Test
    public void ratingTheClientCreatesItsHistoryRecord() {
        CalificationClientActivity screen = ratingScreen(false);
        // Client c9 has no booking, so rating it must show a toast and write nothing under
        // ClientBooking/c9.
        CalificationClientActivity noBooking = open(CalificationClientActivity.class, new Intent(app, CalificationClientActivity.class).putExtra("idCliente", "c9"));
        idle();
        ((RatingBar) noBooking.findViewById(R.id.rtbar_cliente)).setRating(4);
        noBooking.findViewById(R.id.btn_calcli).performClick();
        assertEquals("No se encontro el servicio del cliente", ShadowToast.getTextOfLatestToast());
        assertNull(firebaseValue("ClientBooking/c9"));

        assertEquals("Centro", text(screen, R.id.tv_oricalcli));
        screen.findViewById(R.id.btn_calcli).performClick();
        // Pressing rate with no stars selected is refused with a toast and starts no activity.
        assertEquals("Debe seleccionar una calificacion", ShadowToast.getTextOfLatestToast());
        assertNull(nextStartedActivity());

        ((RatingBar) screen.findViewById(R.id.rtbar_cliente)).setRating(4);
        screen.findViewById(R.id.btn_calcli).performClick();
        idle();
        String key = (String) firebaseValue("ClientBooking/c1/idHistoryBooking");
        Map<?, ?> history = (Map<?, ?>) firebaseValue("HistoryBooking/" + key);
        // The rating is stored as the double 4.0, together with the driver id and a timestamp.
        assertEquals(4.0, history.get("califClient"));
        assertEquals(uid, history.get("idDriver"));
        assertNotNull(history.get("timestamp"));
        // When no history record existed, the booking is kept and gets califClient. In the case
        // with an existing record, the booking is deleted instead.
        assertEquals(4.0, firebaseValue("ClientBooking/c1/califClient"));
        assertEquals(InicioActivity.class.getName(), startedScreen());
    }

    @Test
    public void ratingAnExistingHistoryRecordUpdatesItAndDeletesTheBooking() {
        CalificationClientActivity screen = ratingScreen(true);
        String key = (String) firebaseValue("ClientBooking/c1/idHistoryBooking");
        ((RatingBar) screen.findViewById(R.id.rtbar_cliente)).setRating(3);
        screen.findViewById(R.id.btn_calcli).performClick();
        idle();
        // The existing record's califClient is overwritten to 3.0 and ClientBooking/c1 is removed.
        assertEquals(3.0, ((Map<?, ?>) firebaseValue("HistoryBooking/" + key)).get("califClient"));
        assertNull(firebaseValue("ClientBooking/c1"));
        assertEquals(InicioActivity.class.getName(), startedScreen());
    }
}
