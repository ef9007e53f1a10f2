/*
 * Collects a driver's registration form, sends it to a web service, stores the returned profile in
 * shared preferences and opens InicioActivity. The vehicle type comes from a spinner filled by
 * ciudades, and the license expiry comes from a date picker that writes a year-month-day string
 * into its field. The save button first asks for consent to the data policy; only a Yes runs
 * registrar, which checks that every field is filled and that a network is available before
 * posting. analizar handles the reply, turning each status code into a message and, on success,
 * splitting the data and saving it. A separate Firebase path, register then create, signs up an
 * email account and writes a Conductor record.
 */
package com.draritia.conductor2022.activitys;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;
import com.draritia.conductor2022.R;
import com.draritia.conductor2022.includes.ToolBar;
import com.draritia.conductor2022.models.Conductor;
import com.draritia.conductor2022.models.ConectApiClient;
import com.draritia.conductor2022.models.ListaCiudad;
import com.draritia.conductor2022.models.RespJSON;
import com.draritia.conductor2022.providers.AuthProvider;
import com.draritia.conductor2022.providers.ConductorProvider;
import com.draritia.conductor2022.utils.SharedPrefManager;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterDriverActivity extends AppCompatActivity {

     private SharedPrefManager preferencias;
    /**
     * Form fields; all thirteen must be non-empty before registrar sends anything, and venclic
     * holds the date string written by the picker.
     */
    EditText txtnom, txtced, txtdir, txtcel, txtemail, txtpla, txtmod, txtlic, txtcla, txtmovil, txtempafil, txttarope, venclic;
    private Spinner lsttipveh;
    /**
     * Vehicle-type options shown in the spinner; the ListaCiudad id is what gets sent as Tipveh.
     */
    private ArrayList<ListaCiudad> eqList;
    private ArrayAdapter<ListaCiudad> adapter;
    Button mBtnRegis;
    TextView tvpoli;
    /**
     * Id of the selected vehicle type; it stays null until the spinner reports a selection, and in
     * that case Tipveh is sent as a JSON null.
     */
    String idciudad;


    AuthProvider mAuthProvider;
    ConductorProvider mConductorProvider;
    /**
     * Progress dialog, used only by the Firebase register path.
     */
    AlertDialog mDialog;

    SharedPreferences mPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_driver);

        ToolBar.Mostrar(this,"Regresar",true);
        venclic=(EditText) findViewById(R.id.venlicregtxt);
        lsttipveh=(Spinner) findViewById(R.id.sp_tipveh);
        txtnom=(EditText) findViewById(R.id.nomregtxt);
        txtced=(EditText) findViewById(R.id.cedregtxt);
        txtdir=(EditText) findViewById(R.id.dirregtxt);
        txtcel=(EditText) findViewById(R.id.celregtxt);
        txtemail=(EditText) findViewById(R.id.emailregtxt);
        txtpla=(EditText) findViewById(R.id.placaregtxt);
        txtmod=(EditText) findViewById(R.id.modregtxt);
        txtlic=(EditText) findViewById(R.id.licregtxt);
        txtcla=(EditText) findViewById(R.id.claregtxt);
        txttarope=(EditText) findViewById(R.id.taroperegtxt);
        txtmovil=(EditText) findViewById(R.id.movilregtxt);
        txtempafil=(EditText) findViewById(R.id.empafilregtxt);
        tvpoli=(TextView) findViewById(R.id.tv_politica);

        eqList = new ArrayList<>();

        preferencias = SharedPrefManager.getInstance(getApplicationContext());

        mBtnRegis= findViewById(R.id.reg_guarbtn);
        mAuthProvider = new AuthProvider();
        mConductorProvider = new ConductorProvider();
        mDialog = new SpotsDialog.Builder().setContext(RegisterDriverActivity.this).setMessage("Por favor espere..!").build();

        venclic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abrircalini(v);
            }
        });

        mBtnRegis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showconfir();
            }
        });

        lsttipveh.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ListaCiudad ciu = (ListaCiudad) parent.getSelectedItem();

                // An item with id 0 is never stored, which leaves the previous choice in place;
                // none of the four items built in ciudades uses that id.
                if(!ciu.getId().equals("0")){
                    idciudad=ciu.getId();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        tvpoli.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uriUrl = Uri.parse("https://www.app-policy.example/Politica.html");
                Intent intent = new Intent(Intent.ACTION_VIEW,uriUrl);
                startActivity(intent);
            }
        });

        // The spinner is filled last, after its selection listener is attached, so the listener
        // receives the first selection.
        ciudades();

    }

    /**
     * Opens a date picker that starts at today's date and writes the chosen date into venclic.
     */
    private void abrircalini(View v) {
        Calendar c = Calendar.getInstance();
        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH);
        int d = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dp = new DatePickerDialog(RegisterDriverActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months are zero-based, hence month+1, and single digits get a leading
                // zero, so month index 2 with day 7 gives "-03-07" after the year.
                String fecha = String.valueOf(year)+"-";
                if(String.valueOf(month+1).length()==1){
                    fecha+="0"+String.valueOf(month+1);
                }else if(String.valueOf(month+1).length()==2){
                    fecha+=String.valueOf(month+1);
                }
                fecha+="-";
                if(String.valueOf(dayOfMonth).length()==1){
                    fecha+="0"+String.valueOf(dayOfMonth);
                }else if(String.valueOf(dayOfMonth).length()==2){
                    fecha+=String.valueOf(dayOfMonth);
                }

                venclic.setText(fecha);
            }
        },y,m,d);
        dp.show();
    }

    /**
     * Fills the spinner with four fixed vehicle types; list order, not id order, decides position,
     * so Camioneta with id 2 comes first.
     */
    private void ciudades(){
        ListaCiudad ciudad = new ListaCiudad("2", "Camioneta");
        eqList.add(ciudad);
        ListaCiudad ciudad1 = new ListaCiudad("1", "Van 11pax");
        eqList.add(ciudad1);
        ListaCiudad ciudad2 = new ListaCiudad("3", "Van 19pax");
        eqList.add(ciudad2);
        ListaCiudad ciudad3 = new ListaCiudad("4", "Particular");
        eqList.add(ciudad3);

        // Each row uses lst_item and shows the item's toString in tv_lisitem_ciu.
        adapter = new ArrayAdapter<>(RegisterDriverActivity.this, R.layout.lst_item, R.id.tv_lisitem_ciu, eqList);

        lsttipveh.setAdapter(adapter);
    }

         /**
          * Sends the form only when every field is filled and a network is reported; otherwise it
          * shows Faltan Datos, or it only logs that there is no connection.
          */
         private void registrar() {
            if(!txtnom.getText().toString().isEmpty()&&!txtced.getText().toString().isEmpty()&&!txtdir.getText().toString().isEmpty()&&
                   !txtcel.getText().toString().isEmpty()&&!txtemail.getText().toString().isEmpty()&&!txtpla.getText().toString().isEmpty()&&
                   !txtmod.getText().toString().isEmpty()&&!txtlic.getText().toString().isEmpty()&&!venclic.getText().toString().isEmpty()&&
                    !txttarope.getText().toString().isEmpty()&&!txtmovil.getText().toString().isEmpty()&&!txtempafil.getText().toString().isEmpty()&&
                   !txtcla.getText().toString().isEmpty()
            ){
                 boolean conexion = conexion();
                if(conexion){
                    // The keys are the field names the service reads; Regis comes from the stored
                    // regisid preference rather than from the form.
                    JsonObject datosRegistro = new JsonObject();
                    datosRegistro.addProperty("Nom", txtnom.getText().toString());
                    datosRegistro.addProperty("Ced", txtced.getText().toString());
                    datosRegistro.addProperty("Dir", txtdir.getText().toString());
                    datosRegistro.addProperty("Cel", txtcel.getText().toString());
                    datosRegistro.addProperty("Email", txtemail.getText().toString());
                    datosRegistro.addProperty("Pla", txtpla.getText().toString());
                    datosRegistro.addProperty("Mod", txtmod.getText().toString());
                    datosRegistro.addProperty("Lic", txtlic.getText().toString());
                    datosRegistro.addProperty("Cla", txtcla.getText().toString());
                    datosRegistro.addProperty("Movil", txtmovil.getText().toString());
                    datosRegistro.addProperty("Empafil", txtempafil.getText().toString());
                    datosRegistro.addProperty("Tarope", txttarope.getText().toString());
                    datosRegistro.addProperty("Venlic", venclic.getText().toString());
                    datosRegistro.addProperty("Tipveh", idciudad);
                    datosRegistro.addProperty("Regis", preferencias.getPreferences("regisid"));

                    ConectApiClient.WSServiceLogin mWSServiceLogin = ConectApiClient.getInstance().getService();
                    Log.d("MainVM","RegisCond");
                    // The call runs asynchronously, and Retrofit delivers the callbacks on the
                    // main thread, which lets them show toasts directly.
                    Call<RespJSON> login= mWSServiceLogin.sendRegisCond(datosRegistro);
                    login.enqueue(new Callback<RespJSON>() {
                        @Override
                        public void onResponse(Call<RespJSON> call, Response<RespJSON> response) {
                            Log.d("MainVM",response.toString());
                            // acc 2 tells analizar this is a registration reply, the only case in
                            // which it saves the profile.
                            analizar(response.body(),2);
                        }

                        @Override
                        public void onFailure(Call<RespJSON> call, Throwable t) {
                            Log.d("Error",String.valueOf(t.getMessage()));
                            Toast.makeText(RegisterDriverActivity.this, "Error de conexion", Toast.LENGTH_SHORT).show();
                        }
                    });
                }else{
                    Log.d("MainVM","No hay conexion"+ conexion);
                }
            }else{
                Toast.makeText(RegisterDriverActivity.this, "Faltan Datos!", Toast.LENGTH_SHORT).show();
            }
        }

     /**
      * Maps the service's cod string to a message: 3 means an inactive user, 6 and 2 show an error
      * with the returned text, 7 shows the text alone, 1 is success, and anything else gives a
      * generic error.
      */
     private void analizar(RespJSON respuesta, int acc){
        // An HTTP error status leaves no body: it gets the generic error.
        if (respuesta == null) {
            Toast.makeText(this, "Error de usuario", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.d("MainVM", "cod2: " + respuesta.getCod() + " , datos2: " + respuesta.getDatos());
        if (respuesta.getCod().equals("3")) {
            Toast.makeText(this, "Usuario inactivo", Toast.LENGTH_SHORT).show();
        } else if (respuesta.getCod().equals("6")) {
            Toast.makeText(this, "Error: " + respuesta.getDatos(), Toast.LENGTH_SHORT).show();
        } else if (respuesta.getCod().equals("7")) {
            Toast.makeText(this, respuesta.getDatos(), Toast.LENGTH_SHORT).show();
        } else if (respuesta.getCod().equals("2")) {
            Toast.makeText(this, "Error: " + respuesta.getDatos(), Toast.LENGTH_SHORT).show();
        } else if (respuesta.getCod().equals("1")) {
            // On success, datos is a pipe-separated record that must hold at least twelve fields,
            // indices 0 to 11.
            String datos = respuesta.getDatos();
            String delimiter = "|";
            // split takes a regex, and a bare | is an alternation that matches the empty string,
            // so it is quoted to split on the literal pipe.
            delimiter = Pattern.quote(delimiter);
            String[] parts = datos.split(delimiter);
            // Only acc 2 stores anything; a success with any other acc shows nothing.
            if(acc==2){
                preferencias.setPreferences("usridcond", parts[0]);
                preferencias.setPreferences("usrnomcond", parts[1]);
                preferencias.setPreferences("tipoveh", parts[2]);
                preferencias.setPreferences("usremp", parts[3]);
                // Field 4 is saved under both usrfoto and fotcond.
                preferencias.setPreferences("usrfoto", parts[4]);
                preferencias.setPreferences("fotcond", parts[4]);
                preferencias.setPreferences("fotveh", parts[5]);
                preferencias.setPreferences("fotced1", parts[6]);
                preferencias.setPreferences("fotced2", parts[7]);
                preferencias.setPreferences("fotlic", parts[8]);
                preferencias.setPreferences("fotprop", parts[9]);
                preferencias.setPreferences("fotope", parts[10]);
                preferencias.setPreferences("fotsoat", parts[11]);
                preferencias.setPreferences("servact","0");
                Log.d("MainVM", preferencias.getPreferences("usridcond"));
                Toast.makeText(this, "Bienvenido: " + parts[1], Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(this, InicioActivity.class);
                // Clearing the task leaves InicioActivity as the only screen, so Back cannot
                // return to the form.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                startActivity(intent);
                finish();
            }
        } else {
            Toast.makeText(this, "Error de usuario", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Asks for consent to the data policy; only the positive button runs registrar, and No just
     * closes the dialog.
     */
    private void showconfir(){
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        registrar();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(RegisterDriverActivity.this);
        builder.setMessage("Entiendo que al registrarme estoy aceptando la politica de tratamiento de datos?").setPositiveButton("Si",onClickListener)
                .setNegativeButton("No",onClickListener).show();
    }
    /**
     * True while a network is connected or still connecting, so a request may still fail and land
     * in onFailure; false when there is no active network at all.
     */
    private boolean conexion(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();

    }

    /**
     * Creates the Firebase account first; only when that succeeds is the new user's uid used to
     * build the Conductor passed to create, so the record's id matches the auth account.
     */
    void register(final String name, final String email, String password, final String marca, final String placa) {
        mDialog.show();
        mAuthProvider.register(email, password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {

                // The dialog is hidden before the result is checked, so it closes on failure too.
                mDialog.hide();
                if (task.isSuccessful()) {
                    String id = FirebaseAuth.getInstance().getCurrentUser().getUid();
                    Conductor conductor = new Conductor(id, name, email, marca, placa);
                    create(conductor);

                } else {
                    Toast.makeText(RegisterDriverActivity.this, "No se pudo registrar el usuario", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Writes the Conductor record and, on success, opens InicioActivity on a cleared task; on
     * failure the toast includes the task's exception.
     */
    void create(Conductor conductor) {
        mConductorProvider.create(conductor).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    Intent intent = new Intent(RegisterDriverActivity.this, InicioActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);


                } else {
                    Toast.makeText(RegisterDriverActivity.this, "No se pudo registrar el usuario" + task.getException(), Toast.LENGTH_SHORT).show();
                }

            }
        });

    }
}
