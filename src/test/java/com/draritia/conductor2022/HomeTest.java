/*
 * Tests the home screen against an HTTP API and the Firebase database. It covers listing open
 * services after the first GPS fix, availability, taking and advancing a service, rating, history,
 * document photos, browser pages, rotating ads and logout. home() stores the driver id and no
 * active service in preferences, opens the activity and feeds a location fix, which starts the
 * periodic search. Preferences such as servact, disp, estserv and condacep are state that the
 * screen reads and writes, so tests set and poll them. Toasts and loaded image URLs are polled
 * too, and api() and newDriver set up data the screen later reads.
 */
package com.draritia.conductor2022;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.draritia.conductor2022.activitys.InicioActivity;
import com.draritia.conductor2022.activitys.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.TimerTask;

/** Jobs 4 to 15: the home screen against the company API (its stand-in). */
public class HomeTest extends AppTest {

    /**
     * The fix fed to every home screen; it is published to driver_active/<id> as the list l of
     * [LAT, LON].
     */
    private static final double LAT = 4.6097, LON = -74.0817;

    /** Home for a logged-in driver, after the first location fix has arrived. */
    private InicioActivity home(String driver) {
        setPref("usridcond", driver);
        // servact 0 is the value the screen returns to after rating, so home starts with no
        // service in progress.
        setPref("servact", "0");
        InicioActivity home = open(InicioActivity.class);
        gpsFix(LAT, LON);
        return home;
    }

    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(Activity screen, int panel) {
        return screen.findViewById(panel).getVisibility() == View.VISIBLE;
    }

    private int drawable(Activity screen, int id) {
        // getCreatedFromResId shows which drawable resource an image holds, so it can be compared
        // with R.drawable ids.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private RecyclerView list(Activity screen, int id, int rows) {
        return rows(screen.findViewById(id), rows);
    }

    /**
     * Checks the latest dialog's message, presses the given button and idles so the click's work
     * runs.
     */
    private void answerDialog(String message, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        idle();
    }

    /** Registers a driver straight with the API; returns its id. */
    private String newDriver(String email) throws Exception {
        // The answer's fields are separated by '|' and the second field is the new id, so an
        // answer like 1|57 yields 57. The pipe is escaped because split takes a regex.
        return api("RegisCond", "{\"Nom\":\"N\",\"Ced\":\"1\",\"Dir\":\"D\",\"Cel\":\"3\",\"Email\":\"" + email + "\",\"Pla\":\"P\","
                + "\"Mod\":\"M\",\"Lic\":\"L\",\"Cla\":\"clave1\",\"Movil\":\"1\",\"Empafil\":\"E\",\"Tarope\":\"T\",\"Venlic\":\"2027-01-01\",\"Tipveh\":\"2\"}").split("\\|")[1];
    }

    /** Job 6's path: the driver taps the first listed service and its panel fills. */
    private InicioActivity takeFirstService() {
        // Driver 1 sees two open services; tapping the first takes it, and the panel counts as
        // filled once the name label is non-empty.
        InicioActivity home = home("1");
        list(home, R.id.serv_recycler, 2).getChildAt(0).performClick();
        waitFor("service panel", () -> text(home, R.id.lblnom).length() > 0);
        return home;
    }

    @Test
    public void firstFixListsTheOpenServicesAndPublishesThePosition() throws Exception {
        InicioActivity home = home("1");
        RecyclerView services = list(home, R.id.serv_recycler, 2);

        assertTrue(shown(home, R.id.laylista));
        View row = services.getChildAt(0);
        assertEquals("Centro a Aeropuerto", ((TextView) row.findViewById(R.id.txtdescri)).getText().toString());
        // Only the format of the minutes is checked, since the number depends on the computed
        // distance.
        assertTrue(((TextView) row.findViewById(R.id.txtminu)).getText().toString().matches("\\d+ min\\."));
        assertEquals("25 horas", text(home, R.id.saldotxt));
        assertEquals(R.drawable.r4, drawable(home, R.id.imgrepu));
        // loaded collects the image URLs that were requested, so the test waits for the photo URL
        // to be requested.
        waitFor("driver photo", () -> loaded.contains(webBase() + "/api/Fotos/imgno.png"));
        Map<?, ?> position = (Map<?, ?>) firebaseValue("driver_active/1");
        assertEquals(java.util.Arrays.asList(LAT, LON), position.get("l"));

        // With the API failing, a refresh shows the Error: prefix with nothing after it.
        apiFails(true);
        home.findViewById(R.id.refresbtn).performClick();
        answered();
        assertEquals("Error: ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withTheGpsOffTheAcceptedSettingsDialogChecksTheGpsAgain() {
        // With GPS off when home opens, the screen asks for the location settings resolution. Its
        // request code is reused to deliver RESULT_OK once GPS is on, and the screen then checks
        // again.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        setPref("usridcond", "1");
        InicioActivity home = open(InicioActivity.class);
        int request = shadowOf(home).getLastIntentSenderRequest().requestCode;

        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(home).callOnActivityResult(request, Activity.RESULT_OK, null);
        idle();
        assertEquals("Ya tiene permisos de GPS", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNoOpenServicesTheAdsPanelShows() throws Exception {
        // Two new drivers take services 101 and 102, so none is left open for driver 1. Each Tomar
        // answer must start with 1| to count as taken.
        for (String service : new String[]{"101", "102"}) {
            String id = newDriver("x" + service + "@example.com");
            assertTrue(api("Tomar", "{\"IdUsr\":\"" + id + "\",\"IdServ\":\"" + service + "\",\"lat\":\"4.6\",\"lon\":\"-74.0\",\"emp\":\"E\"}").startsWith("1|"));
        }
        InicioActivity home = home("1");
        waitFor("no services", () -> "No hay servicios".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(home, R.id.laypubli));
        assertEquals(R.drawable.lib, drawable(home, R.id.imgasig));
    }

    @Test
    public void availabilityFollowsTheAnswerAlsoWhenTheScreenTurnsAndIsRefusedDuringAService() {
        InicioActivity home = home("1");
        list(home, R.id.serv_recycler, 2);
        home.findViewById(R.id.dispbtn).performClick();
        // The first tap makes the driver unavailable: disp becomes 0 and the button shows the disp
        // drawable.
        waitFor("answer", () -> "0".equals(pref("disp")));
        assertEquals("Haz cambiado a no disponible!", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.disp, drawable(home, R.id.dispbtn));

        home.findViewById(R.id.dispbtn).performClick();
        // Recreates the screen before the second answer arrives, to check that the answer still
        // lands and sets disp to 1 with the nodisp icon.
        opened.get(0).recreate();
        answered();
        assertEquals("1", pref("disp"));
        assertEquals(R.drawable.nodisp, drawable(home, R.id.dispbtn));

        setPref("servact", "101");
        // opened.get(0).get() returns the recreated instance. With servact set, the toggle is
        // refused.
        opened.get(0).get().findViewById(R.id.dispbtn).performClick();
        assertEquals("No puede cambiar de estado mientras este con servicio en curso!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingAListedServiceTakesItAndFillsThePanel() {
        InicioActivity home = takeFirstService();

        // Taking a service writes its id into servact, and the panel fills from the service's
        // data.
        assertEquals("101", pref("servact"));
        assertEquals("Maria Lopez", text(home, R.id.lblnom));
        assertEquals("3001234567", text(home, R.id.lblcel));
        assertEquals("C101", text(home, R.id.lblserv));
        assertEquals("45000", text(home, R.id.lblval));
        assertEquals("Cra 7 # 32-16", text(home, R.id.lbloridet));
        assertEquals("Aeropuerto El Dorado", text(home, R.id.lbldesdet));
        assertEquals("Con tarifa", text(home, R.id.lbltipser));
        assertTrue(shown(home, R.id.layservi));
    }

    @Test
    public void anAssignedServiceIsAcceptedAndOffersTheRouteToTheOrigin() {
        setPref("condacep", "0"); // as the driver's previous service left it
        InicioActivity home = home("2");
        waitFor("assignment", () -> "Central".equals(text(home, R.id.lbloriasig)));
        assertTrue(shown(home, R.id.layasig));

        home.findViewById(R.id.acepbtn).performClick();
        // Accepting sets condacep to 1 and stores the client's name in nomser before the route
        // dialog appears.
        waitFor("accepted", () -> "1".equals(pref("condacep")));
        assertEquals("Sofia Ruiz", pref("nomser"));
        answerDialog("Desea ver la ruta hacia el origen del servicio?", DialogInterface.BUTTON_POSITIVE);
        Intent route = nextStartedActivity();
        // The navigation URI carries the service's origin coordinates, and the intent is limited
        // to the maps app package.
        assertEquals("google.navigation:q=4.613,-74.071", route.getData().toString());
        assertEquals("com.google.android.apps.maps", route.getPackage());
    }

    @Test
    public void theStateButtonWalksTheServiceToTheRatingPanel() {
        InicioActivity home = takeFirstService();
        String[] states = {"3", "7", "4"};
        String[] messages = {"Puerta correctamente!", "Iniciado correctamente!", "Por favor califique al usuario!"};
        for (int i = 0; i < states.length; i++) {
            String message = messages[i];
            String state = states[i];
            // Before each tap, the screen must already hold the expected estserv, in the order 3,
            // 7, 4. The third tap opens the rating panel.
            waitFor("state " + state, () -> state.equals(pref("estserv")));
            home.findViewById(R.id.estadobtn).performClick();
            waitFor(message, () -> message.equals(ShadowToast.getTextOfLatestToast()));
        }
        assertTrue(shown(home, R.id.layfinal));
    }

    @Test
    public void theRatingIsSentWithTheChosenStarsAndTheSearchResumes() throws Exception {
        InicioActivity home = takeFirstService();
        for (String state : new String[]{"7", "4", "5"}) {
            // Advances service 101 through states 7, 4 and 5 straight through the API. The refresh
            // then has to bring up the rating panel from the server's state.
            api("EstadoServ", "{\"IdUsr\":\"1\",\"IdServ\":\"101\",\"estado\":\"" + state + "\"}");
        }
        home.findViewById(R.id.refresbtn).performClick();
        waitFor("rating panel", () -> shown(home, R.id.layfinal));

        ((RatingBar) home.findViewById(R.id.rtbar_cliente)).setRating(4);
        ((EditText) home.findViewById(R.id.notacaliftxt)).setText("Muy amable");
        // Reads the private timer task by reflection before rating, so it can be compared with
        // what rating leaves running.
        java.lang.reflect.Field task = InicioActivity.class.getDeclaredField("task");
        task.setAccessible(true);
        TimerTask polling = (TimerTask) task.get(home);
        home.findViewById(R.id.califbtn).performClick();
        waitFor("cleared", () -> "0".equals(pref("servact")));
        // cancel() returns false for a task that was already cancelled, so this passes only if
        // rating stopped the earlier polling task.
        assertFalse("the search's earlier timer task still runs beside the new one", polling.cancel());

        // Field 8 of the DatosServ answer holds the stored rating. ".0" is stripped so that 4.0
        // and 4 compare equal.
        assertEquals("4", api("DatosServ", "{\"IdUsr\":\"1\",\"IdServ\":\"101\",\"lat\":\"4.6\",\"lon\":\"-74.0\"}").split("\\|")[8].replace(".0", ""));
        // Either outcome counts as resuming, because the open services left on the API vary
        // between runs.
        waitFor("search resumes", () -> "No hay servicios".equals(ShadowToast.getTextOfLatestToast())
                || list(home, R.id.serv_recycler, 1).getChildCount() == 1);
    }

    @Test
    public void historyListsPastServices() {
        InicioActivity home = home("1");
        list(home, R.id.serv_recycler, 2);
        home.findViewById(R.id.histobtn).performClick();
        RecyclerView history = list(home, R.id.histo_recycler, 2);

        assertTrue(shown(home, R.id.layhisto));
        assertEquals("Codigo: C090", ((TextView) history.getChildAt(0).findViewById(R.id.tv_rchiscod)).getText().toString());
        assertEquals("Estado: Finalizado", ((TextView) history.getChildAt(0).findViewById(R.id.tv_rchisesta)).getText().toString());
        assertEquals("Estado: Cancelado", ((TextView) history.getChildAt(1).findViewById(R.id.tv_rchisesta)).getText().toString());

        // A second tap and its answer leave exactly two items, so the results are not appended
        // twice.
        home.findViewById(R.id.histobtn).performClick();
        answered();
        assertEquals(2, history.getAdapter().getItemCount());
    }

    @Test
    public void historyIsEmptyForANewDriverAndRefusedDuringAService() throws Exception {
        String id = newDriver("new@example.com");
        InicioActivity home = home(id);
        home.findViewById(R.id.histobtn).performClick();
        // showedToast is used instead of the latest toast because other toasts may follow. The
        // expected text ends in a space.
        waitFor("answer", () -> ShadowToast.showedToast("No hay historico! "));

        setPref("servact", "101");
        home.findViewById(R.id.histobtn).performClick();
        assertEquals("Funcion no disponible mientras tenga un servicio activo!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDocumentPhotoIsPickedUploadedAndShownAgain() throws Exception {
        InicioActivity home = home("1");
        list(home, R.id.serv_recycler, 2);
        home.findViewById(R.id.iv_driver).performClick();
        assertTrue(shown(home, R.id.laydocu));

        home.findViewById(R.id.imgvehic).performClick();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        // The picker must be ACTION_GET_CONTENT; the five registered bytes become the uploaded
        // photo.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/42");
        byte[] photo = {1, 2, 3, 4, 5};
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(photo));
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // A successful upload stores the photo's file name in fotveh.
        waitFor("upload", () -> pref("fotveh").length() > 0);
        assertEquals("Subida correctamente.. ", ShadowToast.getTextOfLatestToast());

        // Fetches the stored file back and checks that all five bytes arrived.
        try (InputStream stored = new URL(webBase() + "/api/Fotos/" + pref("fotveh")).openStream()) {
            assertEquals(5, stored.readAllBytes().length);
        }
        home.findViewById(R.id.iv_driver).performClick();
        waitFor("photo shown", () -> loaded.contains(webBase() + "/api/Fotos/" + pref("fotveh")));

        setPref("servact", "101");
        home.findViewById(R.id.iv_driver).performClick();
        assertEquals("Funcion no disponible mientras tenga un servicio activo!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMapButtonOpensTheRouteToTheDestination() {
        InicioActivity home = takeFirstService();
        home.findViewById(R.id.mapbtn).performClick();
        answerDialog("Desea ver la ruta hacia el destino del servicio?", DialogInterface.BUTTON_POSITIVE);
        // Unlike the assigned-service route, this URI uses the destination's coordinates.
        assertEquals("google.navigation:q=4.7016,-74.1469", nextStartedActivity().getData().toString());
    }

    @Test
    public void balanceAndFuecOpenTheirPagesInTheBrowser() {
        InicioActivity home = takeFirstService();
        home.findViewById(R.id.saldotxt).performClick();
        answerDialog("Sera redirigido a la pasarela de pagos, desea continuar?", DialogInterface.BUTTON_POSITIVE);
        // The payment page opens only after the dialog is confirmed. The FUEC pages open at once,
        // with the driver id 1 in their query strings.
        assertEquals(webBase() + "/PagarRecarga.aspx?ID=1&AC=2", nextStartedActivity().getData().toString());
        home.findViewById(R.id.fuecbtn).performClick();
        assertEquals(webBase() + "/VerFuec.aspx?ID=EXT-5101&AC=2", nextStartedActivity().getData().toString());
        home.findViewById(R.id.fuecmesbtn).performClick();
        Intent page = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(webBase() + "/VerFuec2.aspx?ID=1&AC=2", page.getData().toString());
    }

    @Test
    public void eachSearchShowsTheNextAdCycling() {
        InicioActivity home = home("1");
        // The ad list is stored in publi as names separated by semicolons.
        waitFor("ads", () -> "promo1;promo2;promo3".equals(pref("publi")));
        String[] expected = {"promo1", "promo2", "promo3", "promo1"};
        for (int i = 0; i < expected.length; i++) {
            int count = i + 1;
            setPref("notifnue", "1"); // a push arrived: the timer searches at once
            // Each search requests exactly one more ad URL, so the test waits until the count of
            // ad URLs equals the search number.
            waitFor("ad " + count, () -> loaded.stream().filter(u -> u.contains("/Publi/")).count() == count);
        }
        String[] ads = loaded.stream().filter(u -> u.contains("/Publi/")).toArray(String[]::new);
        for (int i = 0; i < expected.length; i++) {
            // Worked cycle: the fourth search wraps back to promo1 after promo3.
            assertEquals(webBase() + "/Publi/" + expected[i] + ".png", ads[i]);
        }
    }

    @Test
    public void exitButtonClosesTheSessionAndMenuLogoutLeavesDriverActive() {
        InicioActivity home = home("1");
        list(home, R.id.serv_recycler, 2);
        assertNotNull(firebaseValue("driver_active/1"));
        // Logging out from the menu removes driver_active/1 and opens the login screen.
        shadowOf(home).clickMenuItem(R.id.act_logout);
        idle();
        assertNull(firebaseValue("driver_active/1"));
        assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        InicioActivity again = home("1");
        list(again, R.id.serv_recycler, 2);
        again.findViewById(R.id.salirbtn).performClick();
        // The exit button clears the stored driver id. Other activities may start first, so the
        // loop skips them until the login screen is found.
        waitFor("closed", () -> pref("usridcond").isEmpty());
        assertTrue(ShadowToast.showedToast("Cerrando sesión!"));
        Intent login = nextStartedActivity();
        while (login != null && !login.getComponent().getClassName().equals(LoginActivity.class.getName())) {
            login = nextStartedActivity();
        }
        assertNotNull(login);
    }
}
