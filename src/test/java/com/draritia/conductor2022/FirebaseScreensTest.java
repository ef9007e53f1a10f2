/*
 * Tests two menu screens backed by Firebase. Profile editing loads the driver record, uploads a
 * picked image and rewrites the record. Booking history lists only the signed-in driver's records
 * and opens their detail. fromMenu ties the two together: it stores a driver id, opens home, taps
 * a menu entry, checks which activity that started and opens it with the same intent. Records and
 * names arrive asynchronously, so assertions use waitFor until the screen shows them.
 */
package com.draritia.conductor2022;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draritia.conductor2022.activitys.HIstoryBookingDetailDriverActivity;
import com.draritia.conductor2022.activitys.HistoryBookingDriverActivity;
import com.draritia.conductor2022.activitys.InicioActivity;
import com.draritia.conductor2022.activitys.UpdateProfileDriverActivity;
import com.draritia.conductor2022.models.Conductor;
import com.draritia.conductor2022.models.HistorialBooking;
import com.draritia.conductor2022.providers.ConductorProvider;
import com.draritia.conductor2022.providers.HistoryBookingProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.Map;

/** Jobs 16 and 17: the menu's screens that work on Firebase (its stand-in). */
public class FirebaseScreensTest extends AppTest {

    /** Opens home and picks a menu entry; returns the screen it starts. */
    private <T extends Activity> T fromMenu(int item, Class<T> screen) {
        // The preference driver id is set before home opens. It is separate from the Firebase uid
        // that signIn returns and that the records use.
        setPref("usridcond", "1");
        InicioActivity home = open(InicioActivity.class);
        shadowOf(home).clickMenuItem(item);
        Intent intent = nextStartedActivity();
        // Fails at once if the menu entry starts a different screen from the one the caller
        // expects.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(screen, intent);
    }

    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void editProfileUploadsThePictureAndWritesTheRecord() {
        String uid = signIn();
        new ConductorProvider().create(new Conductor(uid, "Carlos", "carlos@example.com", "Mazda", "ABC123"));
        idle();
        UpdateProfileDriverActivity screen = fromMenu(R.id.act_condedit, UpdateProfileDriverActivity.class);
        waitFor("record", () -> "Carlos".equals(text(screen, R.id.edit_nomcondtxt)));
        assertEquals("Mazda", text(screen, R.id.edit_marcatxt));
        assertEquals("ABC123", text(screen, R.id.edit_placatxt));

        // Saving before an image is picked is refused, even though the name field is already
        // filled.
        screen.findViewById(R.id.btn_updatecondperfil).performClick();
        assertEquals("Falta el nombre o la imagen", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.imgv_imgcondperfil).performClick();
        // Captures the picker intent that the image view starts. It is then answered with a
        // content URI whose three bytes are registered on the shadow content resolver.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{9, 8, 7}));
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        ((TextView) screen.findViewById(R.id.edit_nomcondtxt)).setText("Carlos Perez");
        screen.findViewById(R.id.btn_updatecondperfil).performClick();
        // Waits for the success toast, because the upload and then the record write both finish
        // asynchronously.
        waitFor("saved", () -> "Se actualizo correctamente".equals(ShadowToast.getTextOfLatestToast()));

        Map<?, ?> record = (Map<?, ?>) firebaseValue("Drivers/" + uid);
        assertEquals("Carlos Perez", record.get("nombre"));
        // The email is unchanged although only the name was edited, and the image URL ends in
        // driver_image/<uid>.jpg.
        assertEquals("carlos@example.com", record.get("email"));
        assertTrue(((String) record.get("image")).endsWith("driver_image/" + uid + ".jpg"));
    }

    @Test
    public void bookingHistoryListsTheDriversBookingsAndOpensTheirDetail() {
        String uid = signIn();
        FirebaseHelpers.client("c1", "Maria Lopez");
        // Three records: h1 is this driver's booking with c1, h2 belongs to another driver, and h3
        // is this driver's booking with c9, which has no Clients record. rows expects exactly 2,
        // so h2 must be filtered out.
        HistorialBooking mine = new HistorialBooking("c1", uid, "Aeropuerto", "Centro", "20", "12", 4.6, -74.0, 4.7, -74.1, "Finalizado", "h1");
        mine.setCalifCond(4.0);
        mine.setCalifClient(5.0);
        new HistoryBookingProvider().create(mine);
        new HistoryBookingProvider().create(new HistorialBooking("c1", "other", "X", "Y", "1", "1", 0.0, 0.0, 0.0, 0.0, "Finalizado", "h2"));
        new HistoryBookingProvider().create(new HistorialBooking("c9", uid, "Sur", "Norte", "5", "2", 4.6, -74.0, 4.7, -74.1, "Finalizado", "h3"));
        idle();

        HistoryBookingDriverActivity screen = fromMenu(R.id.act_hiscond, HistoryBookingDriverActivity.class);
        RecyclerView list = rows(screen.findViewById(R.id.rc_hiscond), 2);
        View row = list.getChildAt(0);
        // The client's name is loaded separately from Clients/c1 after the row is bound, so the
        // test waits for it.
        waitFor("client name", () -> "Maria Lopez".equals(((TextView) row.findViewById(R.id.tv_rchisnom)).getText().toString()));
        assertEquals("Centro", ((TextView) row.findViewById(R.id.tv_rchisorig)).getText().toString());

        row.performClick();
        Intent detail = nextStartedActivity();
        // Tapping a row passes the record's key as idHisBooking to the detail screen.
        assertEquals("h1", detail.getStringExtra("idHisBooking"));
        HIstoryBookingDetailDriverActivity details = open(HIstoryBookingDetailDriverActivity.class, detail);
        waitFor("detail", () -> "Maria Lopez".equals(text(details, R.id.tv_nomdetail)));
        assertEquals("Centro", text(details, R.id.tv_oridetail));
        assertEquals("Aeropuerto", text(details, R.id.tv_desdetail));
        // The check uses contains because the label wraps the rating in other text.
        assertTrue(text(details, R.id.tv_califclidetail).contains("5.0"));
        assertTrue(text(details, R.id.tv_califconddetail).contains("4.0"));

        // the row is recycled for the booking of a client with no record before its own client's name arrives
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // Binds position 0 (h1) and then position 1 (h3) in a row, so c1's name lookup is still
        // pending when the row is rebound. After idle, the row shows h3's origin with an empty
        // name, meaning the late c1 name did not land on it.
        adapter.bindViewHolder(list.getChildViewHolder(row), 0);
        adapter.bindViewHolder(list.getChildViewHolder(row), 1);
        idle();
        assertEquals("Norte", ((TextView) row.findViewById(R.id.tv_rchisorig)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.tv_rchisnom)).getText().toString());
    }
}
