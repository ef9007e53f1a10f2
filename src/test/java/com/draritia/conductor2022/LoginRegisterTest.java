package com.draritia.conductor2022;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.draritia.conductor2022.activitys.InicioActivity;
import com.draritia.conductor2022.activitys.LoginActivity;
import com.draritia.conductor2022.activitys.RegisterDriverActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 and 3: log in and register against the company API (its stand-in). */
public class LoginRegisterTest extends AppTest {

    private LoginActivity login(String user, String password) {
        LoginActivity screen = open(LoginActivity.class);
        ((TextView) screen.findViewById(R.id.usertxt)).setText(user);
        ((TextView) screen.findViewById(R.id.pwdtxt)).setText(password);
        screen.findViewById(R.id.loginbtn).performClick();
        return screen;
    }

    @Test
    public void loginStoresTheDriverAndOpensHome() {
        setPref("regisid", "token-1");
        login("carlos@example.com", "clave123");
        waitFor("login", () -> pref("usridcond").length() > 0);

        assertEquals("1", pref("usridcond"));
        assertEquals("Carlos Perez", pref("usrnomcond"));
        assertEquals("2", pref("tipoveh"));
        assertEquals("Transportes Andinos", pref("usremp"));
        assertEquals("Bienvenido: Carlos Perez", ShadowToast.getTextOfLatestToast());
        assertEquals(InicioActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongPasswordAndTellsOfFailures() throws Exception {
        login("carlos@example.com", "");
        idle();
        assertEquals("La clave y el email son obligatorios", ShadowToast.getTextOfLatestToast());

        login("carlos@example.com", "otra");
        waitFor("answer", () -> "Verifique usuario y contraseña".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", pref("usridcond"));
        assertNull(nextStartedActivity());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        apiFails(true);
        login("carlos@example.com", "clave123");
        answered();
        assertEquals("Error de usuario", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        apiFails(false);
        login("carlos@example.com", "clave123");
        answered();
        assertEquals("Error de conexion", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", pref("usridcond"));
    }

    private RegisterDriverActivity fillRegistration(boolean all) {
        RegisterDriverActivity screen = open(RegisterDriverActivity.class);
        int[] fields = {R.id.nomregtxt, R.id.cedregtxt, R.id.dirregtxt, R.id.celregtxt, R.id.placaregtxt, R.id.modregtxt,
                R.id.licregtxt, R.id.claregtxt, R.id.taroperegtxt, R.id.movilregtxt, R.id.empafilregtxt};
        String[] values = {"Marta Ruiz", "1012", "Calle 1", "3001112233", "ABC123", "2020", "L-77", "secreta1", "TO-9", "M-5", "Transportes Andinos"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) screen.findViewById(fields[i])).setText(values[i]);
        }
        if (all) {
            ((EditText) screen.findViewById(R.id.emailregtxt)).setText("marta@example.com");
        }
        Spinner types = screen.findViewById(R.id.sp_tipveh);
        types.setSelection(2);
        idle();

        screen.findViewById(R.id.venlicregtxt).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2027, 2, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2027-03-07", ((EditText) screen.findViewById(R.id.venlicregtxt)).getText().toString());

        screen.findViewById(R.id.reg_guarbtn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return screen;
    }

    @Test
    public void registrationStoresTheNewDriverWhoCanThenLogIn() {
        RegisterDriverActivity screen = fillRegistration(true);
        waitFor("registration", () -> pref("usridcond").length() > 0);

        assertEquals("Marta Ruiz", pref("usrnomcond"));
        assertEquals("3", pref("tipoveh"));
        assertEquals("Transportes Andinos", pref("usremp"));
        assertEquals("imgno.png", pref("fotsoat"));
        assertEquals("0", pref("servact"));
        assertEquals(InicioActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("secreta1")));

        screen.findViewById(R.id.tv_politica).performClick();
        Intent policy = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https", policy.getData().getScheme());

        String id = pref("usridcond");
        setPref("usridcond", "");
        login("marta@example.com", "secreta1");
        waitFor("login", () -> id.equals(pref("usridcond")));
    }

    @Test
    public void registrationWithAnEmptyFieldSendsNothingAndAnErrorAnswerStoresNothing() throws Exception {
        fillRegistration(false);
        idle();
        assertEquals("Faltan Datos!", ShadowToast.getTextOfLatestToast());
        assertEquals("", pref("usridcond"));

        apiFails(true);
        fillRegistration(true);
        answered();
        assertEquals("Error de usuario", ShadowToast.getTextOfLatestToast());
        assertEquals("", pref("usridcond"));
    }
}
