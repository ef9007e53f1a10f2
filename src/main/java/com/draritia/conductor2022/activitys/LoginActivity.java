/*
 * Signs a driver in through a Retrofit login call. login() checks that both fields are filled,
 * shows a wait dialog and sends user, password and the stored "regisid" preference as a JSON
 * object. analizar() maps the response code to a message. On code "1" it splits the data on "|",
 * saves the four parts to shared preferences and replaces the task with InicioActivity. The
 * register button opens RegisterDriverActivity.
 */
package com.draritia.conductor2022.activitys;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonObject;
import com.draritia.conductor2022.R;
import com.draritia.conductor2022.models.ConectApiClient;
import com.draritia.conductor2022.models.RespJSON;
import com.draritia.conductor2022.utils.SharedPrefManager;

import de.hdodenhof.circleimageview.CircleImageView;

import dmax.dialog.SpotsDialog;

import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {


    private CircleImageView imgBack;
    TextInputEditText mUserTxt;
    TextInputEditText mPwdTxt;
    Button mLoginBtn;
    Button regisbtn;
    FirebaseAuth mAuth;
    DatabaseReference mDatabase;
    AlertDialog mDialog;
    private SharedPrefManager preferencias;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mUserTxt = findViewById(R.id.usertxt);
        mPwdTxt = findViewById(R.id.pwdtxt);
        mLoginBtn = findViewById(R.id.loginbtn);
        regisbtn = findViewById(R.id.regisbtn);

        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance().getReference();

        // Modal wait dialog; it is shown before the request and dismissed in both callbacks, so it
        // closes on success, on an HTTP error and on a network failure.
        mDialog = new SpotsDialog.Builder().setContext(LoginActivity.this).setMessage("Por favor espere..!").build();

        // Shared store that supplies "regisid" for the request and receives the session fields on
        // success.
        preferencias = SharedPrefManager.getInstance(getApplicationContext());

        mLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });

        regisbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, RegisterDriverActivity.class);
                startActivity(intent);
            }
        });

    }

    private void login() {
        String email = mUserTxt.getText().toString();
        String pwd = mPwdTxt.getText().toString();
        // Only checks for empty text, so input made only of spaces is still sent.
        if (!email.isEmpty() && !pwd.isEmpty()) {

            mDialog.show();

            JsonObject ObjSend = new JsonObject();
            ObjSend.addProperty("user", mUserTxt.getText().toString());
            ObjSend.addProperty("password", mPwdTxt.getText().toString());
            // "regisid" is read from preferences when the login is sent.
            ObjSend.addProperty("regisid", preferencias.getPreferences("regisid"));

            // enqueue runs the request off the main thread, and Retrofit on Android delivers its
            // callbacks on the main thread, so the toasts and dialog calls in them run there.
            Call<RespJSON> call =  ConectApiClient.getInstance().getService().sendLogin(ObjSend);

            call.enqueue(new Callback<RespJSON>() {
                @Override
                public void onResponse(Call<RespJSON> call, Response<RespJSON> response) {
                    mDialog.dismiss();
                    analizar(response.body());
                }

                @Override
                public void onFailure(Call<RespJSON> call, Throwable t) {
                    mDialog.dismiss();
                    // String.valueOf turns a null message into the text "null", so a line is
                    // always logged.
                    Log.d("Error", String.valueOf(t.getMessage()));
                    Toast.makeText(LoginActivity.this, "Error de conexion", Toast.LENGTH_SHORT).show();
                }
            });

        } else {
            Toast.makeText(LoginActivity.this, "La clave y el email son obligatorios", Toast.LENGTH_SHORT).show();
        }
    }

    private void analizar(RespJSON respuesta) {
        // An HTTP error status leaves no body: it gets the generic error.
        if (respuesta == null) {
            Toast.makeText(LoginActivity.this, "Error de usuario", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.d("MainVM", "cod2: " + respuesta.getCod() + " , datos2: " + respuesta.getDatos());
        // Codes are compared as strings: "4" shows a credentials message, "6" a missing-data
        // message, "2" the server's datos text, "1" signs in, and any other code gets the generic
        // error.
        if ( respuesta.getCod().equals("4")){
            Toast.makeText(LoginActivity.this, "Verifique usuario y contraseña", Toast.LENGTH_SHORT).show();
        } else if ( respuesta.getCod().equals("6")){
            Toast.makeText(LoginActivity.this, "Faltan datos", Toast.LENGTH_SHORT).show();
        } else if (respuesta.getCod().equals("2")){
            Toast.makeText(LoginActivity.this, "Error: "+respuesta.getDatos(), Toast.LENGTH_SHORT).show();
        }else if (respuesta.getCod().equals("1")){
           // Pattern.quote is needed because split takes a regex, and a bare "|" would match the
           // empty string at every position; for example, "12|Driver|moto|5" yields
           // ["12","Driver","moto","5"], stored in that order under usridcond, usrnomcond, tipoveh
           // and usremp.
           String partirCadena = respuesta.getDatos();
           String separador = Pattern.quote("|");
           String[] partes=partirCadena.split(separador);

            preferencias.setPreferences("usridcond",partes[0]);
            preferencias.setPreferences("usrnomcond",partes[1]);
            preferencias.setPreferences("tipoveh",partes[2]);
            preferencias.setPreferences("usremp",partes[3]);

            Toast.makeText(LoginActivity.this, "Bienvenido: "+partes[1], Toast.LENGTH_SHORT).show();

            Intent i = new Intent(this, InicioActivity.class);
            // CLEAR_TOP together with NEW_TASK starts InicioActivity, and finish() drops the login
            // screen, so Back does not return to it.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            this.finish();
        }else {
            Toast.makeText(LoginActivity.this, "Error de usuario", Toast.LENGTH_SHORT).show();
        }
    }

}
