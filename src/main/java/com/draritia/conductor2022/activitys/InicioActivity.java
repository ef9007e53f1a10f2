/*
 * Runs the driver's main screen. It polls a REST backend for open and assigned services, tracks
 * the device position, and switches between eight stacked panels to show the current stage of a
 * service. Every server call has the same shape: check the network, build a JsonObject from
 * SharedPrefManager strings, enqueue a Retrofit call, then pass the body and an action number to
 * analizar. analizar splits the pipe-separated reply, writes preferences and picks a panel. Those
 * preferences ("servact", "usridcond", "lat"/"lon" and the service details) are the state one
 * method writes and another reads. A one-second Timer and the first location fix both call
 * consultar.
 */
package com.draritia.conductor2022.activitys;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonObject;
import com.draritia.conductor2022.R;
import com.draritia.conductor2022.adapters.HistoAdapter;
import com.draritia.conductor2022.adapters.MensAdapter;
import com.draritia.conductor2022.adapters.ServiAdapter;
import com.draritia.conductor2022.models.ConectApiClient;
import com.draritia.conductor2022.models.ItemHisto;
import com.draritia.conductor2022.models.ItemMens;
import com.draritia.conductor2022.models.ItemServi;
import com.draritia.conductor2022.models.RespJSON;
import com.draritia.conductor2022.providers.GeofireProvider;
import com.draritia.conductor2022.services.ForegroundService;
import com.draritia.conductor2022.utils.FileUtil;
import com.draritia.conductor2022.utils.SharedPrefManager;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lifecycle: onCreate binds views, starts the location chain, loads the ad list and starts
 * polling. onStop drops the fused and Geofire listeners. onDestroy also cancels the poll task and
 * the GPS listener. Polling keeps running while the activity is only stopped.
 */
public class InicioActivity extends AppCompatActivity {

    /**
     * The eight panels that ver_layers toggles so that exactly one is visible: list, service,
     * final, history, messages, assignment, documents and ads.
     */
    LinearLayout servilay,listalay,finallay,histolay,doculay,menslay,asiglay,publilay;
    ImageButton refreshbtn,histobtn,acepbtn,dispobtn, btnmapa,fuecbtn,fuecmesbtn,salirbtn,califbtn,btnestado;

    private RecyclerView mRCview,mRChistoview,mRCmensview;
    private ServiAdapter adapter;
    private HistoAdapter histoAdapter;
    private MensAdapter mensAdapter;

    private TextView tv_empty,tvhis_empty,tvmens_empty;

    TextView lbtarif,lbarr,lbdistlle,lbtiemser,lbcodser,lbkilser,lbtipser,lbnomser,lbcelser,lboriser,lbdesser,lbsaldo,lboriasig;
    EditText notacalif;
    RatingBar rtBarCli;

    /**
     * The eight captur* views pair with fotoproc values 1 to 8. The same number picks the view for
     * the preview in onActivityResult, is sent as the upload type in subirarchivo, and selects the
     * preference key in action 10.
     */
    ImageView imgrepucond,imgrepucli,imgasig,imgconec,imgGps,imgpubli,capturcond,capturvehic,capturced1,capturced2,capturlic,capturtarpro,capturtarope,captursoat;
    CircleImageView imgcond;

    DatabaseReference mDatabase;

    LocationManager mLocationManager;
    GeofireProvider mGeoFireProvider;

    /**
     * The fused provider is used only until the first fix. mLocationCallback then hands over to
     * LocationManager GPS updates and removes its own registration.
     */
    private FusedLocationProviderClient mFusedLocation;
    /**
     * requestGPSSettings runs its SettingsApi check against this client, so it is built and
     * connected in onCreate before startLocation can reach that method.
     */
    private GoogleApiClient mGoogleApiClient;


    /**
     * Handle of the listener registered by isDriverworking, kept so detener can remove it. It
     * stays null until that method runs, and detener checks for that.
     */
    private ValueEventListener mListener;

    private final int REQUEST_CHECK_SETTINGS = 1;


    /**
     * One request code shared by the runtime permission prompt, which returns to
     * onRequestPermissionsResult, and the GPS-settings resolution dialog, which returns to
     * onActivityResult and falls into its final else branch.
     */
    private static final int LOCATION_REQUEST_CODE = 1;
    /**
     * Result code of the system location-settings screen that showAlertDialogNOGPS opens;
     * onActivityResult tests it together with gpsActived.
     */
    private static final int SETTING_REQUEST_CODE = 2;

    /**
     * False until the first fused fix. mLocationCallback checks it so only that first fix triggers
     * the hand-over. disconnect resets it, so after going offline the next fused fix restarts the
     * chain.
     */
    private boolean mIsStarLocation = false;

    /**
     * Latest known position. It is null until the first fix, and consultar refuses to poll the
     * server while it is null.
     */
    private LatLng mCurrentLatLon;
    /**
     * Last value chosen on the rating bar, sent as Calif by calificar. It stays 0 if the driver
     * never touches the bar.
     */
    private float mCalifClient = 0;

    /**
     * Backing lists for the three RecyclerViews. eqList is cleared on every action-1 reply and
     * HistoList on every history reply before they are filled again from the server string.
     */
    ArrayList<ItemServi> eqList = new ArrayList<>();
    ArrayList<ItemHisto> HistoList = new ArrayList<>();
    ArrayList<ItemMens> MensList = new ArrayList<>();

    /**
     * Request code for the gallery picker. onActivityResult handles it only together with
     * RESULT_OK; a cancelled pick falls to the final else branch.
     */
    private final int GALLERY_REQUEST = 3;
    /**
     * File built from the picked image in onActivityResult. subirarchivo reads it for the
     * multipart upload, so it must be set before that call.
     */
    private File mImageFile;

    /**
     * Which document slot (1 to 8) the current gallery pick belongs to. subirfoto sets it before
     * the picker opens, and it is read again when the result arrives and when uploading.
     */
    private int fotoproc=0;


    /**
     * Holds all state shared across methods. Request bodies, labels and the service flow read its
     * string preferences, and analizar writes them from server replies.
     */
    private SharedPrefManager preferencias;

    /**
     * Shared by the fused updates and the GPS-settings check, so both use the same one-second,
     * one-metre, high-accuracy profile.
     */
    LocationRequest mLocationRequest;

    /**
     * Shown by most requests and dismissed by onFailure or at the end of analizar. It is not
     * cancellable, so the screen stays blocked until one of those runs.
     */
    ProgressDialog progress;

    /**
     * Timer tick in milliseconds. Together with ciclo it sets the poll gap: 1000 ms × 30 ticks
     * gives about 30 s between consultar calls.
     */
    int periodo=1000;
    /**
     * conta counts ticks since the last poll. ciclo is the tick count that triggers the next poll;
     * analizar sets it to 10, 15, 30 or 60 depending on the service stage. pubcont is the index of
     * the next ad in the "publi" list.
     */
    int conta=0,ciclo=30,pubcont=0;
    /**
     * Set by pausar_timer and cleared by iniciar_timer. consultar checks it so that any poll, even
     * a manual refresh, resumes paused polling.
     */
    boolean timerstop=false;

    /**
     * One Timer thread for the activity's whole life. Poll tasks are cancelled and replaced on it;
     * the timer itself is never replaced.
     */
    private Timer timer1;
    private TimerTask task;

    // Web base address of the company's server (photos, ads and pages); the setting points runs
    // and tests at another server.
    private final String urlweb = System.getProperty("conductor.web.url", "http://203.0.113.10:89");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inicio);

        servilay=(LinearLayout) findViewById(R.id.layservi);
        listalay=(LinearLayout) findViewById(R.id.laylista);
        finallay=(LinearLayout) findViewById(R.id.layfinal);
        histolay=(LinearLayout) findViewById(R.id.layhisto);
        menslay=(LinearLayout) findViewById(R.id.laymens);
        asiglay=(LinearLayout) findViewById(R.id.layasig);
        doculay=(LinearLayout) findViewById(R.id.laydocu);
        publilay=(LinearLayout) findViewById(R.id.laypubli);

        dispobtn =(ImageButton) findViewById(R.id.dispbtn);
        btnmapa =(ImageButton) findViewById(R.id.mapbtn);
        fuecbtn =(ImageButton) findViewById(R.id.fuecbtn);
        btnestado=(ImageButton) findViewById(R.id.estadobtn);
        refreshbtn =(ImageButton) findViewById(R.id.refresbtn);
        histobtn =(ImageButton) findViewById(R.id.histobtn);
        fuecmesbtn =(ImageButton) findViewById(R.id.fuecmesbtn);
        salirbtn =(ImageButton) findViewById(R.id.salirbtn);
        califbtn =(ImageButton) findViewById(R.id.califbtn);
        acepbtn =(ImageButton) findViewById(R.id.acepbtn);

        mRCview =(RecyclerView)  findViewById(R.id.serv_recycler);
        mRChistoview =(RecyclerView)  findViewById(R.id.histo_recycler);
        mRCmensview =(RecyclerView)  findViewById(R.id.mens_recycler);
        tv_empty=(TextView) findViewById(R.id.tvcm_empty);
        tvhis_empty=(TextView) findViewById(R.id.tvhis_empty);
        tvmens_empty=(TextView) findViewById(R.id.tvmens_empty);

        lbtarif=(TextView) findViewById(R.id.lblval);
        lbarr=(TextView) findViewById(R.id.lblarr);
        lbdistlle=(TextView) findViewById(R.id.lblkille);
        lbtiemser=(TextView) findViewById(R.id.lbltiemser);
        lbkilser=(TextView) findViewById(R.id.lblkilser);
        lbtipser=(TextView) findViewById(R.id.lbltipser);
        lbnomser=(TextView) findViewById(R.id.lblnom);
        lbcelser=(TextView) findViewById(R.id.lblcel);
        lboriser=(TextView) findViewById(R.id.lbloridet);
        lbdesser=(TextView) findViewById(R.id.lbldesdet);
        lbcodser=(TextView) findViewById(R.id.lblserv);
        lbsaldo=(TextView) findViewById(R.id.saldotxt);
        lboriasig=(TextView) findViewById(R.id.lbloriasig);
        notacalif=(EditText)findViewById(R.id.notacaliftxt);
        rtBarCli=(RatingBar) findViewById(R.id.rtbar_cliente);
        // Keeps the chosen stars in mCalifClient, because calificar sends the value later, when
        // the driver presses the rating button.
        rtBarCli.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                mCalifClient = rating;
            }
        });

        imgrepucond=(ImageView) findViewById(R.id.imgrepu);
        imgrepucli=(ImageView) findViewById(R.id.imgrepupas);
        imgasig=(ImageView) findViewById(R.id.imgasig);
        imgcond=(CircleImageView) findViewById(R.id.iv_driver);
        imgconec=(ImageView) findViewById(R.id.imginternet);
        imgGps=(ImageView) findViewById(R.id.imggps);
        imgpubli=(ImageView) findViewById(R.id.imgpubli);

        capturcond=(ImageView) findViewById(R.id.imgcond);
        capturvehic=(ImageView) findViewById(R.id.imgvehic);
        capturced1=(ImageView) findViewById(R.id.imgcedfron);
        capturced2=(ImageView) findViewById(R.id.imgcedtras);
        capturlic=(ImageView) findViewById(R.id.imglic);
        capturtarpro=(ImageView) findViewById(R.id.imgtarpro);
        capturtarope=(ImageView) findViewById(R.id.imgtarope);
        captursoat=(ImageView) findViewById(R.id.imgsoat);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        progress = new ProgressDialog(this);
        progress.setTitle("Cargando");
        progress.setMessage("Por favor espere...");
        progress.setCancelable(false);

        // Created once here; iniciar_timer schedules each new poll task on it.
        timer1 = new Timer();

        mDatabase= FirebaseDatabase.getInstance().getReference();
        mFusedLocation= LocationServices.getFusedLocationProviderClient(this);
        mLocationManager=(LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Geofire node under which updateLocation saves this driver's position and disconnect
        // removes it.
        mGeoFireProvider=new GeofireProvider("driver_active");
        // The client is built here and connected a few lines below. The connection must exist
        // before startLocation can fall through to requestGPSSettings.
        mGoogleApiClient=googleApiClient();

        // Asks for updates at most once per second, only after a move of at least one metre, at
        // high accuracy.
        mLocationRequest=new LocationRequest();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setSmallestDisplacement(1);




        // Each list gets its own layout manager; a RecyclerView lays out no items without one.
        mRCview.setLayoutManager(new LinearLayoutManager(this));
        mRChistoview.setLayoutManager(new LinearLayoutManager(this));
        mRCmensview.setLayoutManager(new LinearLayoutManager(this));
        adapter= new ServiAdapter();
        histoAdapter= new HistoAdapter();
        mensAdapter= new MensAdapter();

        // Must be assigned before startLocation, the click handlers and the timer run, since all
        // of them read preferences through it.
        preferencias=SharedPrefManager.getInstance(getApplicationContext());

        if(mGoogleApiClient!=null){
            mGoogleApiClient.connect();
        }
        Log.d("MainVM","Prueba Pref: "+preferencias.getPreferences("servi"));

        // Starts the location chain. The first fix, not this call, triggers the first consultar.
        startLocation();





        // Toggles availability on the server; disponible refuses this while a service is active.
        dispobtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disponible();
            }
        });

        // Offers navigation to the service destination (tipo 2 in showconfir).
        btnmapa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showconfir(2);
            }
        });
        fuecbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               verfuec();
            }
        });

        btnestado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               cambiar_estado();
            }
        });
        // A manual refresh; consultar also restarts the timer if history, messages or documents
        // had paused it.
        refreshbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    consultar();
            }
        });
        histobtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                historico();
            }
        });

        fuecmesbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verfuecmes();
            }
        });

        salirbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    salir();
            }
        });

        califbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            calificar();
            }
        });

        acepbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            aceptarservicio();
            }
        });
        // Tapping the driver photo opens the documents panel with the stored document photos.
        imgcond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                documentos();
            }
        });
        // Each document view starts a gallery pick for its own slot number, 1 to 8 in the order of
        // these listeners.
        capturcond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                subirfoto(1);
            }
        });
        capturvehic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                subirfoto(2);
            }
        });
        capturced1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                subirfoto(3);
            }
        });
        capturced2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                subirfoto(4);
            }
        });
        capturlic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                subirfoto(5);
            }
        });
        capturtarpro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                subirfoto(6);
            }
        });
        capturtarope.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                subirfoto(7);
            }
        });
        captursoat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                subirfoto(8);
            }
        });

        // Tapping the balance label offers the payment page in the browser.
        lbsaldo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            abrirrecarga();
            }
        });

        // Tapping an open service asks the server to take it by id; the reply goes to action 4 of
        // analizar.
        adapter.setOnItemClickListener(new ServiAdapter.OnitemClickListener() {
            @Override
            public void onItemCLick(ItemServi itemServi) {
            tomar(itemServi.getId());
            }
        });
        // The click listener is set before the adapter is attached, so no tap can reach the
        // adapter without a handler.
        mRCview.setAdapter(adapter);

        histoAdapter.setOnItemClickListener(new HistoAdapter.OnitemClickListener() {
            @Override
            public void onItemCLick(ItemHisto itemhisto) {

            }
        });
        mensAdapter.setOnItemClickListener(new MensAdapter.OnitemClickListener() {
            @Override
            public void onItemCLick(ItemMens itemMens) {

            }
        });


        mRChistoview.setAdapter(histoAdapter);
        mRCmensview.setAdapter(mensAdapter);

        // The ad list is fetched only once here; afterwards revpub only rotates through what
        // action 13 stored in "publi".
        publicidad();

        // Polling starts at once, even before a location fix. Until a fix arrives, a poll only
        // shows the coordinates toast.
        iniciar_timer();

    }


    /**
     * Records the slot first, because onActivityResult and subirarchivo read fotoproc to know
     * which document the picked image is.
     */
    private void subirfoto(int tipo) {
        fotoproc=tipo;
        opengallery();
    }


    /**
     * Replaces any running poll task with a new one on timer1 and clears timerstop. Each tick runs
     * on the UI thread. It polls when conta equals ciclo or when "notifnue" is "1", then resets
     * both. Trace with ciclo 30: the first 31 ticks see conta 0 to 30, so the 31st tick polls.
     * After each poll conta restarts at 1, so every 30th tick after that polls again.
     */
    private void iniciar_timer()  {
        // Cancelling first stops two tasks from ticking on the same timer and counting conta
        // twice.
        if(task!=null) task.cancel();
        task=new TimerTask() {
            @Override
            public void run() {
                // TimerTask.run executes on the timer's own thread, and the poll touches views,
                // Toasts and dialogs, which need the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A value of "1" forces a poll on this tick whatever conta is. It is set
                        // back to "0" after the poll so it fires only once.
                        String notif=preferencias.getPreferences("notifnue");
                        if (notif.equals("1")||conta==ciclo) {
                            Log.d("MainVM","Timer cumplido :"+notif+"-"+String.valueOf(ciclo));
                            consultar();
                            revpub();
                            preferencias.setPreferences("notifnue","0");
                            conta=0;
                        }
                        conta++;
                    }
                });
            }
        };

        // The first run comes one period after scheduling, then one run per period.
        timer1.schedule(task,periodo,periodo);
        timerstop=false;

    }

    /**
     * Stops polling until iniciar_timer runs again. consultar does that on its next call because
     * timerstop is true. It is used while history, messages, documents or the gallery are shown,
     * so that a poll reply cannot switch panels away. It needs a task, which onCreate's
     * iniciar_timer always creates.
     */
    private void pausar_timer() {
        task.cancel();
        timerstop=true;
        Log.d("MainVM","pausa");
    }


    /**
     * Main poll. Without an active service it sends the ids and live position to sendLeerServi and
     * lets action 1 decide what to show. With a service it fetches that service's data through
     * datosservicio (action 5) and redraws balance, reputation icon and photo from stored
     * preferences. It needs a network and a first location fix, and it restarts a paused timer, so
     * any manual refresh resumes polling.
     */
    private void consultar() {
        if(timerstop)
        {
            iniciar_timer();
        }
        // conexion also switches the network icon as a side effect, so every poll refreshes that
        // icon.
        boolean con=conexion();
        if(con)
        {
            String servact=preferencias.getPreferences("servact");
            String usrId=preferencias.getPreferences("usridcond");
            Log.d("MainVM","Servi:"+servact);

            if(mCurrentLatLon!=null)
            {
                // Both "0" and an empty value count as no active service here and in disponible.
                if(servact.equals("0")||servact.isEmpty())
                {
                    JsonObject json=new JsonObject();
                    json.addProperty("IdUsr",usrId);
                    // Coordinates are sent as numbers from the live position; the other requests
                    // send the "lat"/"lon" strings stored in preferences.
                    json.addProperty("lat",mCurrentLatLon.latitude);
                    json.addProperty("lon",mCurrentLatLon.longitude);
                    json.addProperty("regis",preferencias.getPreferences("regisid"));

                    Log.d("MainVM","Leerservi "+servact);

                    ConectApiClient.WSServiceLogin service= ConectApiClient.getInstance().getService();
                    Log.d("MainVM",json.toString());
                    service.sendLeerServi(json).enqueue(new Callback<RespJSON>() {
                        @Override
                        public void onResponse(Call<RespJSON> call, Response<RespJSON> response) {
                            // The position is pushed to Geofire on every poll reply, before the
                            // reply is parsed.
                            updateLocation(2);
                            analizar(response.body(),1);
                        }

                        @Override
                        public void onFailure(Call<RespJSON> call, Throwable t) {
                            // A transport failure only closes the dialog and logs; the next timer
                            // cycle tries again.
                            progress.dismiss();
                            Log.d("Error",t.getMessage());
                        }
                    });

                }
                else
                {
                    // While a service is active the poll slows to every 60 ticks, unless action 5
                    // then sets another value.
                    ciclo=60;
                    Log.d("MainVM","Datosserv "+servact);
                    datosservicio(servact);
                    lbsaldo.setText(preferencias.getPreferences("saldo")+" horas");
                    // Expects "rep" to hold an integer, as stored by action 1. The ranges map it
                    // to five icons: 25 shows r1, 26 to 45 show r2, 50 falls in 46 to 65 and shows
                    // r3, 66 to 85 show r4, and 86 shows r5.
                    int rep=Integer.valueOf(preferencias.getPreferences("rep"));
                    if(rep<26)
                    {
                        imgrepucond.setImageResource(R.drawable.r1);
                    }
                    else if(rep>25&&rep<46)
                    {
                        imgrepucond.setImageResource(R.drawable.r2);
                    }
                    else if(rep>45&&rep<66)
                    {
                        imgrepucond.setImageResource(R.drawable.r3);
                    }
                    else if(rep>65&&rep<86)
                    {
                        imgrepucond.setImageResource(R.drawable.r4);
                    }
                    else if(rep>85)
                    {
                        imgrepucond.setImageResource(R.drawable.r5);
                    }

                    String fot1= preferencias.getPreferences("fotcond");
                    Log.d("MainVM","Foto1: "+fot1);
                    // An empty name or the placeholder "imgno.png" leaves the current image as it
                    // is.
                    if(fot1.length()>0&&!fot1.equals("imgno.png"))
                    {
                        Picasso.get().load(urlweb+"/api/Fotos/"+fot1).into(imgcond);
                    }

                }

            }
            else
            {
                // Reached when no location fix has arrived yet; the server is not contacted.
                Toast.makeText(this,"No se han podido obtener coordenadas validas!",Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            Log.d("MainVM","No hay conexion"+String.valueOf(con));
        }
    }



    /**
     * Fetches the ad list once. Action 13 stores it in "publi", from which revpub picks one entry
     * per poll.
     */
    private void publicidad() {
        boolean con=conexion();
        if(con)
        {
            String usrId=preferencias.getPreferences("usridcond");
            JsonObject json=new JsonObject();
            json.addProperty("IdUsr",usrId);

            ConectApiClient.WSServiceLogin service= ConectApiClient.getInstance().getService();
            Log.d("MainVM",json.toString());
            progress.show();
            service.sendPubli(json).enqueue(new Callback<RespJSON>() {
                @Override
                public void onResponse(Call<RespJSON> call, Response<RespJSON> response) {
                    Log.d("MainVM",response.toString());
                    analizar(response.body(),13);
                }

                @Override
                public void onFailure(Call<RespJSON> call, Throwable t) {
                    progress.dismiss();
                    Log.d("Error",t.getMessage());
                }
            });
        }
        else
        {
            Log.d("MainVM","No hay conexion"+String.valueOf(con));
        }
    }

    /**
     * Shows the next ad from the ';'-separated "publi" list and wraps round at the end. With
     * "a;b;c", successive calls show a, b and c. On the fourth call pubcont is 3, so it resets to
     * 0, shows a again and leaves pubcont at 1. The wrap branch loads an ad too, so no poll passes
     * without one.
     */
    private void revpub() {
        String lispub= preferencias.getPreferences("publi");
        String[] vpubli=lispub.split(";");
        Log.d("MainVM",lispub+vpubli.length);
        if(pubcont<(vpubli.length))
        {
            Log.d("MainVM","Si pub: "+String.valueOf(pubcont)+"-"+vpubli[pubcont]+"-"+vpubli.length);
            Picasso.get().load(urlweb+"/Publi/"+vpubli[pubcont]+".png").into(imgpubli);
            pubcont++;
        }
        else
        {
           pubcont=0;
            Log.d("MainVM","No pub: ");
            Picasso.get().load(urlweb+"/Publi/"+vpubli[pubcont]+".png").into(imgpubli);
            pubcont++;
        }
    }


    /**
     * Sends Disp "3". The reply's datos[0] carries the resulting availability, which action 2
     * stores and acts on. A toast refuses the request while a service is active.
     */
    private void disponible() {
        String servi=preferencias.getPreferences("servact");
        if (servi.equals("0")||servi.isEmpty()) {
            boolean con=conexion();
            if(con)
            {
                String usrId=preferencias.getPreferences("usridcond");
                JsonObject json=new JsonObject();
                json.addProperty("IdUsr",usrId);
                json.addProperty("Disp","3");

                ConectApiClient.WSServiceLogin service= ConectApiClient.getInstance().getService();
                Log.d("MainVM",json.toString());
                progress.show();
                service.sendDisponible(json).enqueue(new Callback<RespJSON>() {
                    @Override
                    public void onResponse(Call<RespJSON> call, Response<RespJSON> response) {
                        Log.d("MainVM",response.toString());
                        analizar(response.body(),2);
                    }

                    @Override
                    public void onFailure(Call<RespJSON> call, Throwable t) {
                        progress.dismiss();
                        Log.d("Error",t.getMessage());
                    }
                });
            }
            else
            {
                Log.d("MainVM","No hay conexion"+String.valueOf(con));
            }
        }
        else
        {
            Toast.makeText(this, "No puede cambiar de estado mientras este con servicio en curso!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Server-side logout. Action 3 then clears the local user id and returns to LoginActivity. The
     * menu's logout goes through cerrarSesion instead, which does not contact the server.
     */
    private void salir() {
        boolean con=conexion();
        if(con)
        {
            String usrId=preferencias.getPreferences("usridcond");
            JsonObject json=new JsonObject();
            json.addProperty("IdUsr",usrId);
            json.addProperty("Key","*.*.*");

            ConectApiClient.WSServiceLogin service= ConectApiClient.getInstance().getService();
            Log.d("MainVM",json.toString());
            progress.show();
            service.sendCerrar(json).enqueue(new Callback<RespJSON>() {
                @Override
                public void onResponse(Call<RespJSON> call, Response<RespJSON> response) {
                    Log.d("MainVM",response.toString());
                    analizar(response.body(),3);
                }

                @Override
                public void onFailure(Call<RespJSON> call, Throwable t) {
                    progress.dismiss();
                    Log.d("Error",t.getMessage());
                }
            });
        }
        else
        {
            Log.d("MainVM","No hay conexion"+String.valueOf(con));
        }
    }
    /**
     * Asks to take a listed service by id, sending the company id "usremp" and the stored
     * "lat"/"lon" strings. Action 4 stores the service details and polls again; that poll then
     * takes the active-service branch.
     */
    private void tomar(String servi) {
        boolean con=conexion();
        if(con)
        {
            String usrId=preferencias.getPreferences("usridcond");
            String emp=preferencias.getPreferences("usremp");
            String lat=preferencias.getPreferences("lat");
            String lon=preferencias.getPreferences("lon");

            JsonObject json=new JsonObject();
            json.addProperty("IdUsr",usrId);
            json.addProperty("IdServ",servi);
            json.addProperty("emp",emp);
            json.addProperty("lat",lat);
            json.addProperty("lon",lon);


            ConectApiClient.WSServiceLogin service= ConectApiClient.getInstance().getService();
            Log.d("MainVM",json.toString());
            progress.show();
            service.sendTomarServ(json).enqueue(new Callback<RespJSON>() {
                @Override
                public void onResponse(Call<RespJSON> call, Response<RespJSON> response) {
                    Log.d("MainVM",response.toString());
                    analizar(response.body(),4);
                }

                @Override
                public void onFailure(Call<RespJSON> call, Throwable t) {
                    progress.dismiss();
                    Log.d("Error",t.getMessage());
                }
            });
        }
        else
        {
            Log.d("MainVM","No hay conexion"+String.valueOf(con));
        }
    }

    /**
     * Accepts the service stored in "servact". Action 12 stores its details and may offer
     * navigation to the origin. No progress dialog is shown here, but analizar still dismisses it.
     */
    private void aceptarservicio() {
        boolean con=conexion();
        if(con)
        {
            String usrId=preferencias.getPreferences("usridcond");
            String servi=preferencias.getPreferences("servact");
            String lat=preferencias.getPreferences("lat");
            String lon=preferencias.getPreferences("lon");

            JsonObject json=new JsonObject();
            json.addProperty("IdUsr",usrId);
            json.addProperty("IdServ",servi);
            json.addProperty("lat",lat);
            json.addProperty("lon",lon);

            ConectApiClient.WSServiceLogin service= ConectApiClient.getInstance().getService();
            Log.d("MainVM",json.toString());
            service.sendAceptar(json).enqueue(new Callback<RespJSON>() {
                @Override
                public void onResponse(Call<RespJSON> call, Response<RespJSON> response) {
                    Log.d("MainVM",response.toString());
                    Toast.makeText(InicioActivity.this,"Enviando posicion!",Toast.LENGTH_SHORT).show();
                    analizar(response.body(),12);
                }

                @Override
                public void onFailure(Call<RespJSON> call, Throwable t) {
                    progress.dismiss();
                    Log.d("Error",t.getMessage());
                }
            });
        }
        else
        {
            Log.d("MainVM","No hay conexion"+String.valueOf(con));
        }
    }


    /**
     * Fetches live data for the active service. Action 5 fills the service panel, sets the state
     * button and the poll cycle, and may end or reset the service.
     */
    private void datosservicio(String servi) {
        boolean con=conexion();
        if(con)
        {
            String usrId=preferencias.getPreferences("usridcond");
            String lat=preferencias.getPreferences("lat");
            String lon=preferencias.getPreferences("lon");

            JsonObject json=new JsonObject();
            json.addProperty("IdUsr",usrId);
            json.addProperty("IdServ",servi);
            json.addProperty("lat",lat);
            json.addProperty("lon",lon);

            ConectApiClient.WSServiceLogin service= ConectApiClient.getInstance().getService();
            Log.d("MainVM",json.toString());
            service.sendDatosServ(json).enqueue(new Callback<RespJSON>() {
                @Override
                public void onResponse(Call<RespJSON> call, Response<RespJSON> response) {
                    Log.d("MainVM",response.toString());
                    Toast.makeText(InicioActivity.this,"Enviando posicion!",Toast.LENGTH_SHORT).show();
                    analizar(response.body(),5);
                }

                @Override
                public void onFailure(Call<RespJSON> call, Throwable t) {
                    progress.dismiss();
                    Log.d("Error",t.getMessage());
                }
            });
        }
        else
        {
            Log.d("MainVM","No hay conexion"+String.valueOf(con));
        }
    }

    /**
     * Advances the active service one step from the stored "estserv": 7 becomes 4, 3 becomes 7, 4
     * becomes 5, and any other value sends an empty estado. Total value and payment type go with
     * every step. Action 6 reacts to the state the server returns.
     */
    private void cambiar_estado() {
        boolean con=conexion();
        if(con)
        {
            String usrId=preferencias.getPreferences("usridcond");
            String servi=preferencias.getPreferences("servact");
            String estadoact=preferencias.getPreferences("estserv");
            String lat=preferencias.getPreferences("lat");
            String lon=preferencias.getPreferences("lon");
            String tot=preferencias.getPreferences("valser");
            String tippag=preferencias.getPreferences("tippag");
            String estado="7";

            if (estadoact.equals("7")) {
                estado="4";
            }
            else if (estadoact.equals("3")) {
                estado="7";
            }
            else if (estadoact.equals("4")) {
                estado="5";
            }
            else {
                estado="";
            }
            JsonObject json=new JsonObject();
            json.addProperty("IdUsr",usrId);
            json.addProperty("IdServ",servi);
            json.addProperty("lat",lat);
            json.addProperty("lon",lon);
            json.addProperty("estado",estado);
            json.addProperty("valtot",tot);
            json.addProperty("tippag",tippag);


            ConectApiClient.WSServiceLogin service= ConectApiClient.getInstance().getService();
            Log.d("MainVM",json.toString());
            progress.show();
            service.sendEstadoServ(json).enqueue(new Callback<RespJSON>() {
                @Override
                public void onResponse(Call<RespJSON> call, Response<RespJSON> response) {
                    Log.d("MainVM",response.toString());
                    analizar(response.body(),6);
                }

                @Override
                public void onFailure(Call<RespJSON> call, Throwable t) {
                    progress.dismiss();
                    Log.d("Error",t.getMessage());
                }
            });
        }
        else
        {
            Log.d("MainVM","No hay conexion"+String.valueOf(con));
        }
    }

    /**
     * Sends the rating from the bar, the typed note and Tip "2". Action 7 then clears the finished
     * service locally and resumes polling every 30 ticks.
     */
    private void calificar() {
        boolean con=conexion();
        if(con)
        {
            String usrId=preferencias.getPreferences("usridcond");
            String servi=preferencias.getPreferences("servact");
            String nota=notacalif.getText().toString();

            JsonObject json=new JsonObject();
            json.addProperty("IdUsr",usrId);
            json.addProperty("IdServ",servi);
            json.addProperty("Calif",mCalifClient);
            json.addProperty("Nota",nota);
            json.addProperty("Tip","2");

            ConectApiClient.WSServiceLogin service= ConectApiClient.getInstance().getService();
            Log.d("MainVM",json.toString());
            progress.show();
            service.sendCalifServ(json).enqueue(new Callback<RespJSON>() {
                @Override
                public void onResponse(Call<RespJSON> call, Response<RespJSON> response) {
                    Log.d("MainVM",response.toString());
                    analizar(response.body(),7);
                }

                @Override
                public void onFailure(Call<RespJSON> call, Throwable t) {
                    progress.dismiss();
                    Log.d("Error",t.getMessage());
                }
            });
        }
        else
        {
            Log.d("MainVM","No hay conexion"+String.valueOf(con));
        }
    }

    /**
     * Loads history only when "servact" is exactly "0". An empty value is refused here, unlike in
     * consultar and disponible. Action 8 fills the list and pauses polling.
     */
    private void historico() {
        String servact=preferencias.getPreferences("servact");
        if(servact.equals("0"))
        {
            boolean con=conexion();
            if(con)
            {
                String usrId=preferencias.getPreferences("usridcond");
                JsonObject json=new JsonObject();
                json.addProperty("IdUsr",usrId);

                ConectApiClient.WSServiceLogin service= ConectApiClient.getInstance().getService();
                Log.d("MainVM",json.toString());
                progress.show();
                service.sendHisCond(json).enqueue(new Callback<RespJSON>() {
                    @Override
                    public void onResponse(Call<RespJSON> call, Response<RespJSON> response) {
                        Log.d("MainVM",response.toString());
                        analizar(response.body(),8);
                    }

                    @Override
                    public void onFailure(Call<RespJSON> call, Throwable t) {
                        progress.dismiss();
                        Log.d("Error",t.getMessage());
                    }
                });
            }
            else
            {
                Log.d("MainVM","No hay conexion"+String.valueOf(con));
            }
        }
        else
        {
            Toast.makeText(this, "Funcion no disponible mientras tenga un servicio activo!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same guard and request shape as historico, for messages. Action 9 fills the message list and
     * pauses polling.
     */
    private void mensajes() {
        String servact=preferencias.getPreferences("servact");
        if(servact.equals("0"))
        {
            boolean con=conexion();
            if(con)
            {
                String usrId=preferencias.getPreferences("usridcond");
                JsonObject json=new JsonObject();
                json.addProperty("IdUsr",usrId);

                ConectApiClient.WSServiceLogin service= ConectApiClient.getInstance().getService();
                Log.d("MainVM",json.toString());
                progress.show();
                service.sendMensajes(json).enqueue(new Callback<RespJSON>() {
                    @Override
                    public void onResponse(Call<RespJSON> call, Response<RespJSON> response) {
                        Log.d("MainVM",response.toString());
                        analizar(response.body(),9);
                    }

                    @Override
                    public void onFailure(Call<RespJSON> call, Throwable t) {
                        progress.dismiss();
                        Log.d("Error",t.getMessage());
                    }
                });
            }
            else
            {
                Log.d("MainVM","No hay conexion"+String.valueOf(con));
            }
        }
        else
        {
            Toast.makeText(this, "Funcion no disponible mientras tenga un servicio activo!", Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Re-fetches the details of the active service, for example when "tiposer" is missing or of an
     * unknown type. Action 11 stores them and polls again.
     */
    private void recuperar() {
        boolean con=conexion();
        if(con)
        {
            String usrId=preferencias.getPreferences("usridcond");
            String servact=preferencias.getPreferences("servact");

            JsonObject json=new JsonObject();
            json.addProperty("IdUsr",usrId);
            json.addProperty("IdServ",servact);

            ConectApiClient.WSServiceLogin service= ConectApiClient.getInstance().getService();
            Log.d("MainVM",json.toString());
            progress.show();
            service.sendRecuperaServ(json).enqueue(new Callback<RespJSON>() {
                @Override
                public void onResponse(Call<RespJSON> call, Response<RespJSON> response) {
                    Log.d("MainVM",response.toString());
                    analizar(response.body(),11);
                }

                @Override
                public void onFailure(Call<RespJSON> call, Throwable t) {
                    progress.dismiss();
                    Log.d("Error",t.getMessage());
                }
            });
        }
        else
        {
            Log.d("MainVM","No hay conexion"+String.valueOf(con));
        }
    }


    /**
     * Opens the browser on the document page for the stored "extid", which actions 4, 11 and 12
     * set per service.
     */
    private void verfuec() {
        Uri uri = Uri.parse(urlweb+"/VerFuec.aspx?ID="+preferencias.getPreferences("extid")+"&AC=2");
        Intent intent=new Intent(Intent.ACTION_VIEW,uri);
        startActivity(intent);
    }
    /**
     * Same kind of page, but keyed by the driver id rather than by a service.
     */
    private void verfuecmes() {
        Uri uri = Uri.parse(urlweb+"/VerFuec2.aspx?ID="+preferencias.getPreferences("usridcond")+"&AC=2");
        Intent intent=new Intent(Intent.ACTION_VIEW,uri);
        startActivity(intent);
    }

    /**
     * Asks for confirmation before leaving for the payment page in the browser; "No" only closes
     * the dialog.
     */
    private void abrirrecarga() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case Dialog.BUTTON_POSITIVE:
                        Uri uri = Uri.parse(urlweb+"/PagarRecarga.aspx?ID="+preferencias.getPreferences("usridcond")+"&AC=2");
                        Intent intent=new Intent(Intent.ACTION_VIEW,uri);
                        startActivity(intent);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Sera redirigido a la pasarela de pagos, desea continuar?")
                .setPositiveButton("Si", listener)
                .setNegativeButton("No", listener)
                .show();
    }

    /**
     * Shows the documents panel with each stored photo loaded from the server. Polling is paused
     * so a poll reply does not switch panels away. The panel is refused while a service is active.
     */
    private void documentos() {
        String servact=preferencias.getPreferences("servact");
        if(servact.equals("0"))
        {
            pausar_timer();

            String fot1= preferencias.getPreferences("fotcond");
            Log.d("MainVM","Foto1: "+fot1);
            // The same empty and "imgno.png" guard applies to all eight keys, so a slot without a
            // stored photo keeps its layout image.
            if(fot1.length()>0&&!fot1.equals("imgno.png"))
            {
                Picasso.get().load(urlweb+"/api/Fotos/"+fot1).into(capturcond);
            }
                String fot2= preferencias.getPreferences("fotveh");
                Log.d("MainVM","Foto2: "+fot2);
                if(fot2.length()>0&&!fot2.equals("imgno.png"))
                {
                    Picasso.get().load(urlweb+"/api/Fotos/"+fot2).into(capturvehic);
                }

                String fot3= preferencias.getPreferences("fotced1");
                Log.d("MainVM","Foto3: "+fot3);
                if(fot3.length()>0&&!fot3.equals("imgno.png"))
                {
                    Picasso.get().load(urlweb+"/api/Fotos/"+fot3).into(capturced1);
                }

                String fot4= preferencias.getPreferences("fotced2");
                Log.d("MainVM","Foto4: "+fot4);
                if(fot4.length()>0&&!fot4.equals("imgno.png"))
                {
                    Picasso.get().load(urlweb+"/api/Fotos/"+fot4).into(capturced2);
                }

                String fot5= preferencias.getPreferences("fotlic");
                Log.d("MainVM","Foto5: "+fot5);
                if(fot5.length()>0&&!fot5.equals("imgno.png"))
                {
                    Picasso.get().load(urlweb+"/api/Fotos/"+fot5).into(capturlic);
                }

                String fot6= preferencias.getPreferences("fotprop");
                Log.d("MainVM","Foto6: "+fot6);
                if(fot6.length()>0&&!fot6.equals("imgno.png"))
                {
                    Log.d("MainVM","Foto6-: "+fot6.length());
                    Picasso.get().load(urlweb+"/api/Fotos/"+fot6).into(capturtarpro);
                }

                String fot7= preferencias.getPreferences("fotope");
                Log.d("MainVM","Foto7: "+fot7);
                if(fot7.length()>0&&!fot7.equals("imgno.png"))
                {
                    Picasso.get().load(urlweb+"/api/Fotos/"+fot7).into(capturtarope);
                }

                String fot8= preferencias.getPreferences("fotsoat");
                Log.d("MainVM","Foto8: "+fot8);
                if(fot8.length()>0&&!fot8.equals("imgno.png"))
                {
                    Picasso.get().load(urlweb+"/api/Fotos/"+fot8).into(captursoat);
                }


            ver_layers(5);
        }
        else
        {
            Toast.makeText(this, "Funcion no disponible mientras tenga un servicio activo!", Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Starts turn-by-turn navigation to the stored origin (tipo 1) or destination (any other
     * tipo). setPackage limits the intent to the Maps app.
     */
    private void mostrar_recoserv(int tipo) {
        String lat="";
        String lon="";
        if(tipo==1)
        {
            lat=preferencias.getPreferences("latori");
            lon=preferencias.getPreferences("lonori");
        }
        else
        {
            lat=preferencias.getPreferences("latdes");
            lon=preferencias.getPreferences("londes");
        }
        Uri gmmIntentUri = Uri.parse("google.navigation:q="+lat+","+lon);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW,gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        startActivity(mapIntent);
    }


    /**
     * Yes/No dialog before navigation. tipo is captured by the listener and passed on unchanged to
     * mostrar_recoserv.
     */
    private void showconfir(int tipo)
    {
        String mensaje="";
        if(tipo==1)
        {
            mensaje="Desea ver la ruta hacia el origen del servicio?";
        }
        else
        {
            mensaje="Desea ver la ruta hacia el destino del servicio?";
        }
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case Dialog.BUTTON_POSITIVE:
                        mostrar_recoserv(tipo);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(mensaje)
                .setPositiveButton("Si", listener)
                .setNegativeButton("No", listener)
                .show();
    }


    /**
     * One-off read of this driver's Geofire entry that only logs whether it exists.
     */
    private void checkdriver()
    {
        String drive_id=preferencias.getPreferences("usridcond");
        mGeoFireProvider.getDriver(drive_id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if(snapshot.exists()){
                    Log.d("Estado","Existe");
                }
                else
                {
                    Log.d("Estado","No Existe");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Shows one panel and hides the other seven: 0 list, 1 service, 2 final, 3 history, 4
     * messages, 5 documents, 6 assignment, 7 ads. INVISIBLE keeps each hidden panel's space in the
     * layout. Any other tipo changes nothing.
     */
    private void ver_layers(int tipo) {
        if(tipo==0)
        {
            listalay.setVisibility(View.VISIBLE);
            servilay.setVisibility(View.INVISIBLE);
            finallay.setVisibility(View.INVISIBLE);
            histolay.setVisibility(View.INVISIBLE);
            menslay.setVisibility(View.INVISIBLE);
            doculay.setVisibility(View.INVISIBLE);
            asiglay.setVisibility(View.INVISIBLE);
            publilay.setVisibility(View.INVISIBLE);
        }
        else if(tipo==1)
        {
            listalay.setVisibility(View.INVISIBLE);
            servilay.setVisibility(View.VISIBLE);
            finallay.setVisibility(View.INVISIBLE);
            histolay.setVisibility(View.INVISIBLE);
            menslay.setVisibility(View.INVISIBLE);
            doculay.setVisibility(View.INVISIBLE);
            asiglay.setVisibility(View.INVISIBLE);
            publilay.setVisibility(View.INVISIBLE);
        }
        else if(tipo==2)
        {
            listalay.setVisibility(View.INVISIBLE);
            servilay.setVisibility(View.INVISIBLE);
            finallay.setVisibility(View.VISIBLE);
            histolay.setVisibility(View.INVISIBLE);
            menslay.setVisibility(View.INVISIBLE);
            doculay.setVisibility(View.INVISIBLE);
            asiglay.setVisibility(View.INVISIBLE);
            publilay.setVisibility(View.INVISIBLE);
        }
        else if(tipo==3)
        {
            listalay.setVisibility(View.INVISIBLE);
            servilay.setVisibility(View.INVISIBLE);
            finallay.setVisibility(View.INVISIBLE);
            histolay.setVisibility(View.VISIBLE);
            menslay.setVisibility(View.INVISIBLE);
            doculay.setVisibility(View.INVISIBLE);
            asiglay.setVisibility(View.INVISIBLE);
            publilay.setVisibility(View.INVISIBLE);
        }
        else if(tipo==4)
        {
            listalay.setVisibility(View.INVISIBLE);
            servilay.setVisibility(View.INVISIBLE);
            finallay.setVisibility(View.INVISIBLE);
            histolay.setVisibility(View.INVISIBLE);
            menslay.setVisibility(View.VISIBLE);
            doculay.setVisibility(View.INVISIBLE);
            asiglay.setVisibility(View.INVISIBLE);
            publilay.setVisibility(View.INVISIBLE);
        }
        else if(tipo==5)
        {
            listalay.setVisibility(View.INVISIBLE);
            servilay.setVisibility(View.INVISIBLE);
            finallay.setVisibility(View.INVISIBLE);
            histolay.setVisibility(View.INVISIBLE);
            menslay.setVisibility(View.INVISIBLE);
            doculay.setVisibility(View.VISIBLE);
            asiglay.setVisibility(View.INVISIBLE);
            publilay.setVisibility(View.INVISIBLE);
        }
        else if(tipo==6)
        {
            listalay.setVisibility(View.INVISIBLE);
            servilay.setVisibility(View.INVISIBLE);
            finallay.setVisibility(View.INVISIBLE);
            histolay.setVisibility(View.INVISIBLE);
            menslay.setVisibility(View.INVISIBLE);
            doculay.setVisibility(View.INVISIBLE);
            asiglay.setVisibility(View.VISIBLE);
            publilay.setVisibility(View.INVISIBLE);
        }
        else if(tipo==7)
        {
            listalay.setVisibility(View.INVISIBLE);
            servilay.setVisibility(View.INVISIBLE);
            finallay.setVisibility(View.INVISIBLE);
            histolay.setVisibility(View.INVISIBLE);
            menslay.setVisibility(View.INVISIBLE);
            doculay.setVisibility(View.INVISIBLE);
            asiglay.setVisibility(View.INVISIBLE);
            publilay.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Reports whether any network is connected or connecting and sets the network icon to match.
     * Every request method calls it first and does nothing but log when it returns false.
     */
    private boolean conexion() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        if(isConnected)
        {
            imgconec.setImageResource(R.drawable.redon);
        }
        else
        {
            imgconec.setImageResource(R.drawable.redoff);
        }
        return isConnected;
    }


    /**
     * Pauses polling so a poll reply cannot switch panels while the picker is open. The result
     * returns to onActivityResult with GALLERY_REQUEST.
     */
    private void opengallery() {
        pausar_timer();
        Intent i=new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        startActivityForResult(i,GALLERY_REQUEST);
    }


    /**
     * Single handler for every reply. cod "1" is success, and its datos string is split on '|'.
     * acc selects the action: 1 poll, 2 availability, 3 logout, 4 take, 5 service data, 6 state
     * change, 7 rating, 8 history, 9 messages, 10 upload, 11 recover, 12 accept, 13 ads. Codes 2,
     * 3, 6 and 7 show a toast only; any other code shows an error toast. The progress dialog is
     * dismissed on every path.
     */
    private void analizar(RespJSON res, int acc) {
        // A null body ends here; Retrofit returns no body for a non-2xx response.
        if(res==null)
        {
            Toast.makeText(this, "Error: ", Toast.LENGTH_SHORT).show();
            progress.dismiss();
            return;
        }
        Log.d("MainVM","cod2: "+res.getCod()+" , datos2: "+res.getDatos());
        if(res.getCod().equals("3"))
        {
            Toast.makeText(this, "Usuario inactivo", Toast.LENGTH_SHORT).show();
        }
        else if(res.getCod().equals("6"))
        {
            Toast.makeText(this, "Error: "+res.getDatos(), Toast.LENGTH_SHORT).show();
        }
        else if(res.getCod().equals("7"))
        {
            Toast.makeText(this, res.getDatos(), Toast.LENGTH_SHORT).show();
        }
        else if(res.getCod().equals("2"))
        {
            Toast.makeText(this, "Error: "+res.getDatos(), Toast.LENGTH_SHORT).show();
        }
        else if(res.getCod().equals("1"))
        {
            // split takes a regex, in which a bare | would match between every character. Quoting
            // makes it a literal pipe, so "12|1|40|70" gives four fields.
            String strsep=Pattern.quote("|");
            String[] datos=res.getDatos().split(strsep);
            if(acc==1)
            {
                Log.d("MainVM","Leerservi");
                // The open-service list is rebuilt from each reply, so services no longer offered
                // drop out.
                eqList.clear();
                adapter.notifyDataSetChanged();

                // Fields used by this action: 0 active service, 1 availability, 2 balance, 3
                // reputation, 4 service state, 7 photo, 8 open-service count, 9 open-service list.
                preferencias.setPreferences("servact",datos[0]);
                preferencias.setPreferences("disp",datos[1]);
                preferencias.setPreferences("saldo",datos[2]);
                preferencias.setPreferences("rep",datos[3]);
                preferencias.setPreferences("fotcond",datos[7]);
                lbsaldo.setText(datos[2]+" horas");

                int rep=Integer.valueOf(datos[3]);

                if(!datos[7].equals("")){
                    Picasso.get().load(urlweb+"/api/Fotos/"+datos[7]).into(imgcond);
                }

                // Same reputation ranges as in consultar, here applied to the fresh value from the
                // reply.
                if(rep<26)
                {
                    imgrepucond.setImageResource(R.drawable.r1);
                }
                else if(rep>25&&rep<46)
                {
                    imgrepucond.setImageResource(R.drawable.r2);
                }
                else if(rep>45&&rep<66)
                {
                    imgrepucond.setImageResource(R.drawable.r3);
                }
                else if(rep>65&&rep<86)
                {
                    imgrepucond.setImageResource(R.drawable.r4);
                }
                else if(rep>85)
                {
                    imgrepucond.setImageResource(R.drawable.r5);
                }
                // Availability "0" stops polling and goes offline through disconnect, which
                // removes location tracking and the Geofire entry.
                if(datos[1].equals("0"))
                {
                    dispobtn.setImageResource(R.drawable.disp);
                    pausar_timer();
                    disconnect();
                }
                else
                {
                    dispobtn.setImageResource(R.drawable.nodisp);
                }

                // An active service takes priority over the open list, and its state in datos[4]
                // picks the panel.
                if(Integer.valueOf(datos[0]) >0)
                {

                    if (datos[4].equals("3")||datos[4].equals("4")||datos[4].equals("7")) {
                        imgasig.setImageResource(R.drawable.ser);
                        String tip=preferencias.getPreferences("tiposer");
                        // Without a stored service type, the details are re-fetched through
                        // recuperar before the service panel is used.
                        if(tip.equals("")||tip.isEmpty()||tip==null)
                        {
                            recuperar();
                        }
                        ver_layers(1);
                    }
                    else if (datos[4].equals("2") )
                    {
                        imgasig.setImageResource(R.drawable.asig);
                        ver_layers(6);
                        // An assignment shortens the cycle to 10 ticks and polls again at once.
                        ciclo=10;
                        consultar();
                    }
                    else if (datos[4].equals("5") )
                    {
                        imgasig.setImageResource(R.drawable.ser);
                        ver_layers(2);
                    }
                    else if (datos[4].equals("6") )
                    {
                        // Reset block: clears every stored detail of the service and sets the
                        // numeric ones to "0". With "servact" at "0" the next poll takes the
                        // no-service branch, and "condacep" at "0" allows the next origin prompt.
                        // The same block appears in actions 5 and 7, so add any new service key to
                        // every copy.
                        preferencias.setPreferences("condacep","0");
                        preferencias.setPreferences("servact","0");
                        preferencias.setPreferences("celser","");
                        preferencias.setPreferences("nomser","");
                        preferencias.setPreferences("dirser","");
                        preferencias.setPreferences("destser","");
                        preferencias.setPreferences("valser","0");
                        preferencias.setPreferences("latori","");
                        preferencias.setPreferences("lonori","");
                        preferencias.setPreferences("latdes","");
                        preferencias.setPreferences("londes","");
                        preferencias.setPreferences("uni","0");
                        preferencias.setPreferences("valuni","0");
                        preferencias.setPreferences("codigo","");
                        preferencias.setPreferences("base","0");
                        preferencias.setPreferences("rec1","0");
                        preferencias.setPreferences("recnom1","");
                        preferencias.setPreferences("rec2","0");
                        preferencias.setPreferences("recnom2","");
                        preferencias.setPreferences("minima","0");
                        preferencias.setPreferences("tippag","0");
                        preferencias.setPreferences("tiposer","0");
                        preferencias.setPreferences("condacep","0");
                        Toast.makeText(InicioActivity.this,"El servicio ha sido cancelado!",Toast.LENGTH_SHORT).show();
                        // The sound tells the driver about the cancellation; the poll that follows
                        // redraws the screen without the service.
                        reproducir(R.raw.cancela);
                        consultar();
                    }
                }
                else if(Integer.valueOf(datos[8]) >0)
                {
                    ciclo=10;
                    reproducir(R.raw.general);
                    Toast.makeText(InicioActivity.this,"Hay "+datos[8]+" servicios disponibles!",Toast.LENGTH_SHORT).show();

                    String lista=datos[9];
                    // Services are '!'-separated and their fields ';'-separated; "12;A;B!13;C;D"
                    // gives two items. Each entry needs at least three fields.
                    String[] array = lista.split("!");

                    for (int i = 0; i < array.length; i++) {
                        String item[] = array[i].split(";");

                        ItemServi itemServi = new ItemServi(item[0],
                                item[1],
                                item[2]);

                        eqList.add(itemServi);

                    }
                    adapter.submitList(eqList);
                    if (eqList.size() == 0) {
                        tv_empty.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        tv_empty.setVisibility(View.GONE);
                    }
                    ver_layers(0);
                }
                else
                {
                    // Nothing to show: polling returns to every 30 ticks and the ads panel takes
                    // the screen.
                    ciclo=30;
                    Toast.makeText(InicioActivity.this, "No hay servicios", Toast.LENGTH_SHORT).show();
                    imgasig.setImageResource(R.drawable.lib);
                    ver_layers(7);
                }
            }
            else if(acc==2)
            {
                // datos[0] is the new availability. "0" stops polling and tracking; any other
                // value restarts the timer and polls at once.
                preferencias.setPreferences("disp",datos[0]);
                if(datos[0].equals("0"))
                {
                    dispobtn.setImageResource(R.drawable.disp);
                    Toast.makeText(InicioActivity.this,"Haz cambiado a no disponible!",Toast.LENGTH_LONG).show();
                    pausar_timer();
                    disconnect();
                }
                else
                {
                    dispobtn.setImageResource(R.drawable.nodisp);
                    Toast.makeText(InicioActivity.this,"Haz cambiado a disponible!",Toast.LENGTH_LONG).show();
                    iniciar_timer();
                    consultar();
                }
            }
            else if(acc==3)
            {
                // Clearing the user id and availability, then starting LoginActivity in a fresh
                // task, leaves no back path to this screen.
                preferencias.setPreferences("usridcond","");
                preferencias.setPreferences("disp","0");
                Toast.makeText(InicioActivity.this,"Cerrando sesión!",Toast.LENGTH_LONG).show();
                Intent intent=new Intent(InicioActivity.this,LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
            else if(acc==4)
            {
             // Index map for a taken service: 0 extid, 1 service id, 3 to 10 contact, value and
             // coordinates, 12 to 23 tariff and type details. Indices 2 and 11 are not stored.
             // Action 12 uses the same layout.
             preferencias.setPreferences("servact",datos[1]);
             preferencias.setPreferences("extid",datos[0]);
             preferencias.setPreferences("celser",datos[3]);
             preferencias.setPreferences("nomser",datos[4]);
             preferencias.setPreferences("dirser",datos[5]);
             preferencias.setPreferences("valser",datos[6]);
             preferencias.setPreferences("latori",datos[7]);
             preferencias.setPreferences("lonori",datos[8]);
             preferencias.setPreferences("latdes",datos[9]);
             preferencias.setPreferences("londes",datos[10]);
                preferencias.setPreferences("uni",datos[12]);
                preferencias.setPreferences("valuni",datos[13]);
                preferencias.setPreferences("codigo",datos[14]);
                preferencias.setPreferences("base",datos[15]);
                preferencias.setPreferences("rec1",datos[16]);
                preferencias.setPreferences("recnom1",datos[17]);
                preferencias.setPreferences("rec2",datos[18]);
                preferencias.setPreferences("recnom2",datos[19]);
                preferencias.setPreferences("minima",datos[20]);
                preferencias.setPreferences("tippag",datos[21]);
                preferencias.setPreferences("tiposer",datos[22]);
                preferencias.setPreferences("destser",datos[23]);
             preferencias.setPreferences("unidadesserv","-1");
             preferencias.setPreferences("disest","3");

            Toast.makeText(this,"Aceptado correctamente!",Toast.LENGTH_LONG).show();
            // Polls at once. With "servact" now set, consultar takes the active-service branch and
            // calls datosservicio.
            consultar();

            }
            else if(acc==5)
            {
                // Fields used by this action: 0 state, 1 balance, 3 distance in metres, 4 time
                // text, 5 arrival seconds, 6 kilometres, 7 end marker, 8 availability, 9 assigned
                // driver id, 10 origin text.
                preferencias.setPreferences("saldo",datos[1]);
                // Read before any branch below resets "tiposer", so the type labels further down
                // reflect the service this reply was about.
                String tipser=preferencias.getPreferences("tiposer");
                lbcelser.setText(preferencias.getPreferences("celser"));
                lbnomser.setText(preferencias.getPreferences("nomser"));
                lbcodser.setText(preferencias.getPreferences("codigo"));
                lbtarif.setText(preferencias.getPreferences("valser"));
                lboriser.setText(preferencias.getPreferences("dirser"));
                lbdesser.setText(preferencias.getPreferences("destser"));
                lbarr.setText("");
                lbdistlle.setText("");


                preferencias.setPreferences("estserv",datos[0]);
                // State 3 polls every 15 ticks, states 4 and 7 every 60. Each sets its own icon on
                // the state button, which cambiar_estado then advances.
                if(datos[0].equals("3"))
                {
                    ciclo=15;
                    btnestado.setImageResource(R.drawable.p);
                    imgasig.setImageResource(R.drawable.ser);
                    ver_layers(1);
                }

                else if(datos[0].equals("4"))
                {
                    ciclo=60;
                    btnestado.setImageResource(R.drawable.f);
                    lbarr.setText("");
                    lbdistlle.setText("");
                    preferencias.setPreferences("condacep","0");
                    imgasig.setImageResource(R.drawable.ser);
                    ver_layers(1);
                }
                else if(datos[0].equals("7"))
                {
                    ciclo=60;
                    btnestado.setImageResource(R.drawable.i);
                    if(preferencias.getPreferences("condacep").equals("0")||
                            preferencias.getPreferences("condacep")==null) {
                        preferencias.setPreferences("condacep", "0");
                        if (!preferencias.getPreferences("latori").equals("")) {
                            preferencias.getPreferences("latori").equals("0.0E0");
                        }
                    }
                    imgasig.setImageResource(R.drawable.ser);
                    ver_layers(1);
                }
                else if(datos[0].equals("6"))
                {
                 preferencias.setPreferences("condacep","0");
                 preferencias.setPreferences("servact","0");
                 preferencias.setPreferences("celser","");
                 preferencias.setPreferences("nomser","");
                 preferencias.setPreferences("dirser","");
                 preferencias.setPreferences("destser","");
                 preferencias.setPreferences("valser","0");
                 preferencias.setPreferences("latori","");
                 preferencias.setPreferences("lonori","");
                 preferencias.setPreferences("latdes","");
                 preferencias.setPreferences("londes","");
                    preferencias.setPreferences("uni","0");
                    preferencias.setPreferences("valuni","0");
                    preferencias.setPreferences("codigo","");
                    preferencias.setPreferences("base","0");
                    preferencias.setPreferences("rec1","0");
                    preferencias.setPreferences("recnom1","");
                    preferencias.setPreferences("rec2","0");
                    preferencias.setPreferences("recnom2","");
                    preferencias.setPreferences("minima","0");
                    preferencias.setPreferences("tippag","0");
                    preferencias.setPreferences("tiposer","0");
                    preferencias.setPreferences("condacep","0");

                    Toast.makeText(InicioActivity.this,"El servicio ha sido cancelado!",Toast.LENGTH_SHORT).show();
                    reproducir(R.raw.cancela);
                 ver_layers(1);
                 consultar();
                }
                else if(datos[0].equals("5"))
                {
                    // State 5 with datos[7] equal to "255" keeps the final panel for rating. Any
                    // other marker ends the service locally and returns to the list.
                    if(datos[7].equals("255"))
                    {
                        imgasig.setImageResource(R.drawable.ser);
                        ver_layers(2);
                    }
                    else
                    {
                        imgasig.setImageResource(R.drawable.lib);
                        ver_layers(0);
                        tv_empty.setVisibility(View.VISIBLE);

                        preferencias.setPreferences("condacep","0");
                        preferencias.setPreferences("servact","0");
                        preferencias.setPreferences("celser","");
                        preferencias.setPreferences("nomser","");
                        preferencias.setPreferences("dirser","");
                        preferencias.setPreferences("destser","");
                        preferencias.setPreferences("valser","0");
                        preferencias.setPreferences("latori","");
                        preferencias.setPreferences("lonori","");
                        preferencias.setPreferences("latdes","");
                        preferencias.setPreferences("londes","");
                        preferencias.setPreferences("uni","0");
                        preferencias.setPreferences("valuni","0");
                        preferencias.setPreferences("codigo","");
                        preferencias.setPreferences("base","0");
                        preferencias.setPreferences("rec1","0");
                        preferencias.setPreferences("recnom1","");
                        preferencias.setPreferences("rec2","0");
                        preferencias.setPreferences("recnom2","");
                        preferencias.setPreferences("minima","0");
                        preferencias.setPreferences("tippag","0");
                        preferencias.setPreferences("tiposer","0");
                        preferencias.setPreferences("condacep","0");

                        consultar();
                    }
                }
                else if(datos[0].equals("2"))
                {
                    String nomcond=preferencias.getPreferences("usridcond");
                    // The service is still this driver's only when datos[9] matches the stored
                    // driver id. Otherwise the service was moved to another driver, and it is
                    // reset locally.
                    if(nomcond.equals(datos[9]))
                    {
                        ver_layers(6);
                        imgasig.setImageResource(R.drawable.asig);
                        // "0" carries no origin text, so a fixed label is shown instead.
                        if(datos[10].equals("0"))
                        {
                            lboriasig.setText("Solicitado desde App");
                        }
                        else
                        {
                            lboriasig.setText(datos[10]);
                        }
                        ciclo=10;
                        // Polling every 10 ticks keeps the assignment panel current until the
                        // driver accepts it.
                        reproducir(R.raw.servicio);
                    }
                    else
                    {
                        Toast.makeText(InicioActivity.this,"El servicio ha sido redirigido a otro conductor!",Toast.LENGTH_SHORT).show();
                        reproducir(R.raw.redir);
                        ver_layers(1);

                        preferencias.setPreferences("condacep","0");
                        preferencias.setPreferences("servact","0");
                        preferencias.setPreferences("celser","");
                        preferencias.setPreferences("nomser","");
                        preferencias.setPreferences("dirser","");
                        preferencias.setPreferences("destser","");
                        preferencias.setPreferences("valser","0");
                        preferencias.setPreferences("latori","");
                        preferencias.setPreferences("lonori","");
                        preferencias.setPreferences("latdes","");
                        preferencias.setPreferences("londes","");
                        preferencias.setPreferences("uni","0");
                        preferencias.setPreferences("valuni","0");
                        preferencias.setPreferences("codigo","");
                        preferencias.setPreferences("base","0");
                        preferencias.setPreferences("rec1","0");
                        preferencias.setPreferences("recnom1","");
                        preferencias.setPreferences("rec2","0");
                        preferencias.setPreferences("recnom2","");
                        preferencias.setPreferences("minima","0");
                        preferencias.setPreferences("tippag","0");
                        preferencias.setPreferences("tiposer","0");
                        preferencias.setPreferences("condacep","0");

                        consultar();
                    }

                }
                Log.d("MainVM","Tiposer: "+tipser);
                if(tipser.equals("2"))
                {
                    btnmapa.setVisibility(View.VISIBLE);
                    lbtipser.setText("Con tarifa");
                    // Arrival under 60 s is shown in seconds, otherwise in minutes as a float: 150
                    // shows 2.5 min.
                    if(Float.valueOf(datos[5])<60){
                        lbarr.setText(datos[5]+" seg");
                    }
                    else
                    {
                        lbarr.setText(Float.valueOf(datos[5])/60+" min");
                    }

                    // Distance is shown only under 200 m; otherwise the label stays as it was
                    // cleared above.
                    if(Float.valueOf(datos[3])<200){ lbdistlle.setText(datos[3]+" mts"); }
                }
                else if(tipser.equals("1"))
                {
                    btnmapa.setVisibility(View.VISIBLE);
                    lbtipser.setText("Con tarifa");
                    // Type 1 gets the same labels, ETA and distance as type 2.
                    if(Float.valueOf(datos[5])<60){
                        lbarr.setText(datos[5]+" seg");
                    }
                    else
                    {
                        lbarr.setText(Float.valueOf(datos[5])/60+" min");
                    }

                    if(Float.valueOf(datos[3])<200){ lbdistlle.setText(datos[3]+" mts"); }
                }
                else if(tipser.equals("3"))
                {
                    // Types 3 to 7 hide the route button and show only a type label, with no
                    // arrival time or distance.
                    btnmapa.setVisibility(View.INVISIBLE);
                    lbtipser.setText("General");
                }
                else if(tipser.equals("6"))
                {
                    btnmapa.setVisibility(View.INVISIBLE);
                    lbtipser.setText("Por horas");
                }
                else if(tipser.equals("7"))
                {
                    btnmapa.setVisibility(View.INVISIBLE);
                    lbtipser.setText("Reservado");
                }
                else if(tipser.equals("5"))
                {
                    btnmapa.setVisibility(View.INVISIBLE);
                    lbtipser.setText("Calle");
                }
                else if(tipser.equals("4"))
                {
                    btnmapa.setVisibility(View.INVISIBLE);
                    lbtipser.setText("Sin tarifa");
                }
                else
                {
                    // An unknown or reset type re-fetches the service details.
                    recuperar();
                }

                // datos[8] mirrors availability, so the availability button stays right during a
                // service.
                if(datos[8].equals("0"))
                {
                    dispobtn.setImageResource(R.drawable.disp);
                }
                else
                {
                    dispobtn.setImageResource(R.drawable.nodisp);
                }
                lbtiemser.setText(datos[4]);
                lbkilser.setText(datos[6]+" km");
            }
            else if(acc==6)
            {
                // datos[0] is the state just reached: 4 or 7 polls again, and 5 asks for the
                // rating on the final panel.
                if(datos[0].equals("4"))
                {
                    Toast.makeText(this,"Iniciado correctamente!",Toast.LENGTH_LONG).show();
                    consultar();
                }
                else if(datos[0].equals("7"))
                {
                    Toast.makeText(this,"Puerta correctamente!",Toast.LENGTH_LONG).show();
                    consultar();
                }
                else if(datos[0].equals("5"))
                {
                    Toast.makeText(this,"Por favor califique al usuario!",Toast.LENGTH_LONG).show();
                    imgasig.setImageResource(R.drawable.ser);
                    ver_layers(2);
                }


            }
            else if(acc==7)
            {
                preferencias.setPreferences("condacep","0");
                preferencias.setPreferences("servact","0");
                preferencias.setPreferences("celser","");
                preferencias.setPreferences("nomser","");
                preferencias.setPreferences("dirser","");
                preferencias.setPreferences("destser","");
                preferencias.setPreferences("valser","0");
                preferencias.setPreferences("latori","");
                preferencias.setPreferences("lonori","");
                preferencias.setPreferences("latdes","");
                preferencias.setPreferences("londes","");
                preferencias.setPreferences("uni","0");
                preferencias.setPreferences("valuni","0");
                preferencias.setPreferences("codigo","");
                preferencias.setPreferences("base","0");
                preferencias.setPreferences("rec1","0");
                preferencias.setPreferences("recnom1","");
                preferencias.setPreferences("rec2","0");
                preferencias.setPreferences("recnom2","");
                preferencias.setPreferences("minima","0");
                preferencias.setPreferences("tippag","0");
                preferencias.setPreferences("tiposer","0");
                preferencias.setPreferences("condacep","0");

                // Service finished: poll every 30 ticks, restart the timer and look for new
                // services.
                ciclo=30;
                iniciar_timer();
                consultar();

            }
            else if(acc==8)
            {
                // "No" in datos[1] means the history is empty; the current panel stays as it is.
                if(!datos[1].equals("No"))
                {
                    HistoList.clear();
                    String lista=datos[1];
                    String[] array = lista.split("!");

                    for (int i = 0; i < array.length; i++) {
                        String item[] = array[i].split(";");

                        // Fields 1 and 2 go to ItemHisto's constructor in swapped order: item[2]
                        // second, item[1] third.
                        ItemHisto itemHisto = new ItemHisto(item[0],
                                item[2],
                                item[1],
                                item[3],
                                item[4]);

                        HistoList.add(itemHisto);
                    }

                    // A copy is submitted, so later changes to HistoList do not touch the list the
                    // adapter holds.
                    histoAdapter.submitList(new ArrayList<>(HistoList));
                    ver_layers(3);
                    if (HistoList.size() == 0) {
                        tvhis_empty.setVisibility(View.VISIBLE);
                    } else
                    {
                        tvhis_empty.setVisibility(View.GONE);
                    }
                    // Polling stays paused while history is shown; the refresh button resumes it
                    // through consultar.
                    pausar_timer();
                }
                else
                {
                    Toast.makeText(InicioActivity.this, "No hay historico! ", Toast.LENGTH_SHORT).show();

                }

            }

            else if(acc==9)
            {
                if(!datos[1].equals("No"))
                {
                    String lista=datos[1];
                    String[] array = lista.split("!");

                    for (int i = 0; i < array.length; i++) {
                        String item[] = array[i].split(";");

                        // Each message entry needs two ';'-separated fields.
                        ItemMens itemMens = new ItemMens(item[0],
                                item[1]);

                        MensList.add(itemMens);
                    }

                    mensAdapter.submitList(MensList);
                    ver_layers(4);
                    if (MensList.size() == 0) {
                        tvmens_empty.setVisibility(View.VISIBLE);
                    } else {
                        tvmens_empty.setVisibility(View.GONE);
                    }
                    pausar_timer();
                }
                else
                {
                    Toast.makeText(InicioActivity.this, "No hay mensajes! ", Toast.LENGTH_SHORT).show();

                }

            }

            else if(acc==10)
            {
                // datos[0] echoes the slot 1 to 8 that was sent as the upload type, and datos[1]
                // is the stored file name, saved under that slot's key.
                if(datos[0].equals("1"))
                {
                    preferencias.setPreferences("fotcond",datos[1]);
                }
                else if(datos[0].equals("2"))
                {
                preferencias.setPreferences("fotveh",datos[1]);
                }
                else if(datos[0].equals("3"))
                {
                preferencias.setPreferences("fotced1",datos[1]);
                }
                else if(datos[0].equals("4"))
                {
                preferencias.setPreferences("fotced2",datos[1]);
                }
                else if(datos[0].equals("5"))
                {
                preferencias.setPreferences("fotlic",datos[1]);
                }
                else if(datos[0].equals("6"))
                {
                preferencias.setPreferences("fotprop",datos[1]);
                }
                else if(datos[0].equals("7"))
                {
                preferencias.setPreferences("fotope",datos[1]);
                }
                else if(datos[0].equals("8"))
                {
                preferencias.setPreferences("fotsoat",datos[1]);
                }
                else
                {
                preferencias.setPreferences("",datos[1]);
                }


                Toast.makeText(InicioActivity.this, "Subida correctamente.. ", Toast.LENGTH_SHORT).show();
            }


            else if(acc==11)
            {

             // Recovered details use a shorter layout than action 4. extid stays at 0, contact and
             // coordinates sit at 1 to 8, and tariff details at 10 to 21, with tippag at 19 and
             // tiposer at 20.
             preferencias.setPreferences("extid",datos[0]);
             preferencias.setPreferences("celser",datos[1]);
             preferencias.setPreferences("nomser",datos[2]);
             preferencias.setPreferences("dirser",datos[3]);
             preferencias.setPreferences("valser",datos[4]);
             preferencias.setPreferences("latori",datos[5]);
             preferencias.setPreferences("lonori",datos[6]);
             preferencias.setPreferences("latdes",datos[7]);
             preferencias.setPreferences("londes",datos[8]);
                    preferencias.setPreferences("uni",datos[10]);
                    preferencias.setPreferences("valuni",datos[11]);
                    preferencias.setPreferences("codigo",datos[12]);
                    preferencias.setPreferences("base",datos[13]);
                    preferencias.setPreferences("rec1",datos[14]);
                    preferencias.setPreferences("recnom1",datos[15]);
                    preferencias.setPreferences("rec2",datos[16]);
                    preferencias.setPreferences("recnom2",datos[17]);
                    preferencias.setPreferences("minima",datos[18]);
                preferencias.setPreferences("tiposer",datos[20]);
                preferencias.setPreferences("destser",datos[21]);
             preferencias.setPreferences("tippag",datos[19]);

                // Polls again, so the service panel is redrawn with the recovered type.
                consultar();
            }
            else if(acc==12)
            {
                Toast.makeText(this,"Aceptado correctamente.. ",Toast.LENGTH_SHORT).show();
                preferencias.setPreferences("servact",datos[1]);
                preferencias.setPreferences("extid",datos[0]);
                preferencias.setPreferences("celser",datos[3]);
                preferencias.setPreferences("nomser",datos[4]);
                preferencias.setPreferences("dirser",datos[5]);
                preferencias.setPreferences("valser",datos[6]);
                preferencias.setPreferences("latori",datos[7]);
                preferencias.setPreferences("lonori",datos[8]);
                preferencias.setPreferences("latdes",datos[9]);
                preferencias.setPreferences("londes",datos[10]);
                preferencias.setPreferences("uni",datos[12]);
                preferencias.setPreferences("valuni",datos[13]);
                preferencias.setPreferences("codigo",datos[14]);
                preferencias.setPreferences("base",datos[15]);
                preferencias.setPreferences("rec1",datos[16]);
                preferencias.setPreferences("recnom1",datos[17]);
                preferencias.setPreferences("rec2",datos[18]);
                preferencias.setPreferences("recnom2",datos[19]);
                preferencias.setPreferences("minima",datos[20]);
                preferencias.setPreferences("tippag",datos[21]);
                preferencias.setPreferences("tiposer",datos[22]);
                preferencias.setPreferences("destser",datos[23]);
                preferencias.setPreferences("unidadesserv","-1");
                preferencias.setPreferences("disest","3");

                // Origin latitude is kept for the navigation prompt below.
                String orilat=datos[7];
                // When datos[3] is not "0", the destination is stored again and the route button
                // is shown.
                if(!datos[3].equals("0")){
                    preferencias.setPreferences("latdes",datos[9]);
                    preferencias.setPreferences("londes",datos[10]);
                    btnmapa.setVisibility(View.VISIBLE);
                }

                // "condacep" lets the origin prompt appear once per service: it goes to "1" here
                // and back to "0" only in the reset blocks. An empty or "0.0E0" origin gets no
                // prompt.
                if(preferencias.getPreferences("condacep").equals("0")||
                        preferencias.getPreferences("condacep")==null) {
                    preferencias.setPreferences("condacep","1");
                    if(!orilat.equals("")) {
                        if(!orilat.equals("0.0E0")) {
                            showconfir(1);
                        }
                    }
                }

                consultar();
            }
            else if(acc==13)
            {
                // datos[0] is the ';'-separated ad list that revpub cycles through.
                preferencias.setPreferences("publi",datos[0]);
            }
        }
        else
        {
            Toast.makeText(this, "Error: ", Toast.LENGTH_SHORT).show();
        }
        // Reached by every non-null reply, including error codes.
        progress.dismiss();

    }


    /**
     * Plays a raw sound resource for service events: a cancellation, a redirect, a new assignment
     * or an open-service list.
     */
    private void reproducir(int sonido) {
        // A one-shot sound: its player is released when it ends.
        MediaPlayer player=MediaPlayer.create(InicioActivity.this,sonido);
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }

    /**
     * Uploads mImageFile as multipart part "recFile", with the driver id and fotoproc as form
     * fields. Action 10 stores the returned name under that slot's key. The body is built before
     * the network check, so mImageFile must already be set by onActivityResult.
     */
    private void subirarchivo(){
        RequestBody requestFile=RequestBody.create(MediaType.parse("image/*"),mImageFile);
        MultipartBody.Part part=MultipartBody.Part.createFormData("recFile",mImageFile.getName(),requestFile);
        String usrId=preferencias.getPreferences("usridcond");
        RequestBody usr=RequestBody.create(MultipartBody.FORM,usrId);
        RequestBody typ=RequestBody.create(MultipartBody.FORM,String.valueOf(fotoproc));

        boolean con=conexion();
        if(con)
        {
            ConectApiClient.WSServiceLogin service=ConectApiClient.getInstance().getService();

            progress.show();
            Log.d("MainVM",usr.toString());
            Log.d("MainVM",typ.toString());

            service.sendGuardarImagen(usr,typ,part).enqueue(new Callback<RespJSON>() {
                @Override
                public void onResponse(Call<RespJSON> call, Response<RespJSON> response) {
                    Log.d("MainVM",response.toString());
                    analizar(response.body(),10);
                }

                @Override
                public void onFailure(Call<RespJSON> call, Throwable t) {
                    progress.dismiss();
                    Log.d("Error",t.getMessage());
                }
            });
        }
        else
        {
            Log.d("MainVM","No hay conexion"+String.valueOf(con));
        }
    }


    /**
     * Shares a Maps link to the current position through the system chooser; it is refused before
     * the first fix.
     */
    private void compartir_ubica() {
        if(mCurrentLatLon!=null)
        {
            String mensaje = "Hola, esta es mi ubicación actual!, http://maps.google.com/?q=" + mCurrentLatLon.latitude + "," + mCurrentLatLon.longitude;
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, mensaje);
            share.setType("text/plain");
            startActivity(Intent.createChooser(share, null));
        }
        else
        {
            Toast.makeText(this,"La posición no es valida, no se puede compartir!",Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * ContextCompat uses startForegroundService on API 26 and above and startService before that.
     */
    private void starService(){
        Intent intent=new Intent(this, ForegroundService.class);
        ContextCompat.startForegroundService(this,intent);

    }

    /**
     * The inner call resolves to Context.stopService(Intent), not to this method, because of the
     * Intent argument.
     */
    private void stopService(){
        Intent intent = new Intent(this, ForegroundService.class);
        stopService(intent);
    }

    /**
     * A client with only the LocationServices API, enough for the settings check.
     */
    private GoogleApiClient googleApiClient(){
        return new GoogleApiClient.Builder(this).addApi(LocationServices.API).build();
    }

    /**
     * Asks Play services whether the device meets mLocationRequest. SUCCESS only shows a toast.
     * RESOLUTION_REQUIRED opens the system dialog, whose result reaches onActivityResult and,
     * through its else branch, calls this method again; it also requests fused updates if
     * permission is held. SETTINGS_CHANGE_UNAVAILABLE shows an error toast.
     */
    private void requestGPSSettings(){

        LocationSettingsRequest.Builder builder=new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);
        LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient,builder.build())
                .setResultCallback(new ResultCallback<LocationSettingsResult>() {
                    @Override
                    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                        Status status=locationSettingsResult.getStatus();
                        if(status.getStatusCode()==LocationSettingsStatusCodes.SUCCESS){
                            Toast.makeText(InicioActivity.this,"Ya tiene permisos de GPS",Toast.LENGTH_SHORT).show();
                        }else if(status.getStatusCode()==LocationSettingsStatusCodes.RESOLUTION_REQUIRED){
                            try {
                                status.startResolutionForResult(InicioActivity.this,LOCATION_REQUEST_CODE);
                                // Without either location permission the fused request is skipped,
                                // and the resolution dialog stays the only effect.
                                if (ActivityCompat.checkSelfPermission(InicioActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(InicioActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    return;
                                }
                                mFusedLocation.requestLocationUpdates(mLocationRequest,mLocationCallback, Looper.myLooper());


                            }catch (IntentSender.SendIntentException e){
                                Toast.makeText(InicioActivity.this,e.getMessage(),Toast.LENGTH_SHORT).show();
                            }
                        }else if(status.getStatusCode()==LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE){
                            Toast.makeText(InicioActivity.this,"Error en la configuracion del GPS",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }


    /**
     * Drops the fused callback and, if isDriverworking registered one, the Geofire listener. GPS
     * updates from locationListenergps keep running. The first fused fix calls this to finish the
     * hand-over to GPS.
     */
    private void detener(boolean key){

        String usrId=preferencias.getPreferences("usridcond");

        if (mLocationCallback!=null && mFusedLocation!=null){
            mFusedLocation.removeLocationUpdates(mLocationCallback);
            }
        if(mListener!=null){
                mGeoFireProvider.isDriverWorking(usrId).removeEventListener(mListener);
            }

    }

    /**
     * Cancels everything this activity registered: the fused callback, the poll task and the GPS
     * listener.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        detener(false);
        pausar_timer();
        removeLocation();

    }

    /**
     * Only the fused and Geofire listeners are dropped here; polling and GPS updates continue
     * while the activity is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        detener(false);

 }
    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Keeps a live listener on this driver's working node, stored so detener can remove it; the
     * callback only checks for existence.
     */
    private void isDriverworking(){
        String usrId=preferencias.getPreferences("usridcond");

        mListener=mGeoFireProvider.isDriverWorking(usrId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                snapshot.exists();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Saves the current position to Geofire under the driver id; tipo only appears in the log. It
     * does nothing before the first fix.
     */
    private void updateLocation(int tipo)
    {
        String usrId=preferencias.getPreferences("usridcond");
        Log.d("MainVM posi",String.valueOf(tipo));
        if(mCurrentLatLon!=null) {
            mGeoFireProvider.saveLocation(usrId, mCurrentLatLon);
            Log.d("MainVM","Act posicion ");
        }
    }

    /**
     * Goes offline: stops GPS and fused updates, clears mIsStarLocation so the next fused fix
     * restarts the hand-over, and removes the Geofire entry.
     */
    private void disconnect(){
        String usrId=preferencias.getPreferences("usridcond");

        removeLocation();
        mIsStarLocation=false;
        mFusedLocation.removeLocationUpdates(mLocationCallback);
        mGeoFireProvider.removeLocation(usrId);

    }

    /**
     * Requests fused updates when permission is held and GPS is on; otherwise it asks for GPS
     * settings or for the permission. Before API 23, permissions are granted at install time, so
     * only GPS is checked there.
     */
    private void startLocation()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (gpsActived()) {
                    Log.d("MainVM","Posicion inicial");
                    mFusedLocation.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                } else {
                    requestGPSSettings();
                }
            } else {
                checkLocationPermissions();
            }
        }
        else
        {
            if (gpsActived())
            {
                mFusedLocation.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
            }
            else
            {
                requestGPSSettings();
            }
        }

    }

    /**
     * Removes fused updates if both the callback and the client exist.
     */
    private void stopLocation()
    {
        if (mLocationCallback!=null && mFusedLocation!=null)
        {
            mFusedLocation.removeLocationUpdates(mLocationCallback);
        }
    }

    /**
     * GPS listener used after the hand-over. Every fix refreshes mCurrentLatLon and the
     * "lat"/"lon" strings that the other requests send. During an active service of type 1, 2, 6
     * or 7 it also pushes the position to Geofire.
     */
    LocationListener locationListenergps =new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mCurrentLatLon=new LatLng(location.getLatitude(),location.getLongitude());
            preferencias.setPreferences("lat",String.valueOf(location.getLatitude()));
            preferencias.setPreferences("lon",String.valueOf(location.getLongitude()));

            Log.d("MainVM","Pos 1");
            String servi=preferencias.getPreferences("servact");
            String tiposer=preferencias.getPreferences("tiposer");
            if(!servi.equals("0")&&!servi.isEmpty())
            {
                if(mCurrentLatLon!=null) {
                    if(tiposer.equals("2")||tiposer.equals("6")||tiposer.equals("7")||tiposer.equals("1"))
                    {
                        updateLocation(2);
                    }

                }
            }
        }
    };


    /**
     * Reacts only to the first fused fix, guarded by mIsStarLocation. It stores the fix, sets the
     * GPS icon, saves it to Geofire and polls. Then it registers GPS updates every 2000 ms or one
     * metre and removes this callback through detener. Later fixes in the same batch are skipped
     * by the flag.
     */
    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationresult) {
            for (Location location : locationresult.getLocations()) {
                if (getApplicationContext()!=null){
                    if(!mIsStarLocation){
                        mCurrentLatLon=new LatLng(location.getLatitude(),location.getLongitude());
                        mIsStarLocation=true;
                        imgGps.setImageResource(R.drawable.gpson);
                        preferencias.setPreferences("lat",String.valueOf(location.getLatitude()));
                        preferencias.setPreferences("lon",String.valueOf(location.getLongitude()));
                        updateLocation(3);
                        consultar();

                        // Without location permission it returns after polling, so the GPS
                        // listener is never registered and mCurrentLatLon stays at the first fix.
                        if (ActivityCompat.checkSelfPermission(InicioActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(InicioActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,2000,1,locationListenergps);
                        detener(true);
                    }
                }
            }
        }
    };

    /**
     * Local logout from the menu: goes offline and opens LoginActivity in a fresh task, without
     * telling the server or clearing the stored user id.
     */
    private void cerrarSesion(){
    disconnect();
    Intent intent=new Intent(InicioActivity.this,LoginActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(intent);
    finish();
    }

    /**
     * Result of the fine-location request. On a grant it starts fused updates or asks for GPS; on
     * a denial it asks again through checkLocationPermissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode==LOCATION_REQUEST_CODE){
            if(grantResults.length>0&& grantResults[0]==PackageManager.PERMISSION_GRANTED){
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    if (gpsActived()) {
                        mFusedLocation.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                    } else {
                        requestGPSSettings();
                    }
                } else {
                    checkLocationPermissions();
                }
            }else {
             checkLocationPermissions();
            }
        }
    }

    /**
     * Asks for fine location, first explaining why in a dialog when Android reports that a
     * rationale should be shown; the answer arrives in onRequestPermissionsResult.
     */
    private void checkLocationPermissions(){

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)){
                new AlertDialog.Builder(this)
                        .setTitle("Por favor conceda los permisos de ubicacion")
                        .setMessage("Esta aplicacion requiere permisos de ubicacion para poder funcionar")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(InicioActivity.this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},LOCATION_REQUEST_CODE);
                            }
                        })
                        .create()
                        .show();
            }else{
                ActivityCompat.requestPermissions(InicioActivity.this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},LOCATION_REQUEST_CODE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.driver_menu,menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Menu: logout, edit profile and booking history. The checks are separate ifs, and the super
     * call runs for every item.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item ){
        if(item.getItemId()==R.id.act_logout){
            cerrarSesion();
        }

        if(item.getItemId()==R.id.act_condedit){
            startActivity(new Intent(InicioActivity.this,UpdateProfileDriverActivity.class));
        }
        if(item.getItemId()==R.id.act_hiscond){
            startActivity(new Intent(InicioActivity.this,HistoryBookingDriverActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Three sources arrive here. The location-settings screen comes with SETTING_REQUEST_CODE, and
     * the gallery with GALLERY_REQUEST and RESULT_OK. Everything else, including a cancelled pick
     * and the GPS resolution dialog, leads back to requestGPSSettings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode==SETTING_REQUEST_CODE && gpsActived()){
            if (ActivityCompat.checkSelfPermission(InicioActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            imgGps.setImageResource(R.drawable.gpson);
            mFusedLocation.requestLocationUpdates(mLocationRequest,mLocationCallback, Looper.myLooper());
        } else if(requestCode==SETTING_REQUEST_CODE && !gpsActived()){
            showAlertDialogNOGPS();
        }
        else if (requestCode == GALLERY_REQUEST && resultCode == RESULT_OK) {
            try {
                Log.d("MainVM", data.getData().toString());
                // FileUtil.from turns the content Uri into a File that can be decoded for the
                // preview and sent in the upload.
                mImageFile = FileUtil.from(InicioActivity.this, data.getData());

                if(fotoproc==1){
                    capturcond.setImageBitmap(BitmapFactory.decodeFile(mImageFile.getAbsolutePath()));
                }
                else if(fotoproc==2){
                    capturvehic.setImageBitmap(BitmapFactory.decodeFile(mImageFile.getAbsolutePath()));
                }
                else if(fotoproc==3){
                    capturced1.setImageBitmap(BitmapFactory.decodeFile(mImageFile.getAbsolutePath()));
                }
                else if(fotoproc==4){
                    capturced2.setImageBitmap(BitmapFactory.decodeFile(mImageFile.getAbsolutePath()));
                }
                else if(fotoproc==5){
                    capturlic.setImageBitmap(BitmapFactory.decodeFile(mImageFile.getAbsolutePath()));
                }
                else if(fotoproc==6){
                    capturtarpro.setImageBitmap(BitmapFactory.decodeFile(mImageFile.getAbsolutePath()));
                }
                else if(fotoproc==7){
                    capturtarope.setImageBitmap(BitmapFactory.decodeFile(mImageFile.getAbsolutePath()));
                }
                else if(fotoproc==8){
                    captursoat.setImageBitmap(BitmapFactory.decodeFile(mImageFile.getAbsolutePath()));
                }

                // The preview is shown in the slot's view before the upload, whose reply (action
                // 10) saves the new file name.
                ver_layers(5);
                subirarchivo();

            }
            catch (Exception e)
            {
                Log.d("Error",String.valueOf(e.getMessage()));
                Toast.makeText(this,"No se pudo leer la imagen",Toast.LENGTH_SHORT).show();
                // Polling was paused in opengallery and is resumed here, since no upload follows.
                iniciar_timer();
            }
        }

        else requestGPSSettings();
    }

    /**
     * Sends the user to the system location settings; the result comes back with
     * SETTING_REQUEST_CODE.
     */
    private void showAlertDialogNOGPS(){
        new AlertDialog.Builder(this)
                .setMessage("Por favor active su ubicacion para continuar")
                .setPositiveButton("Configuraciones",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent=new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent,SETTING_REQUEST_CODE);
                    }
                }).create().show();
    }

    /**
     * True only when the GPS provider is enabled; network location alone counts as off.
     */
    private boolean gpsActived(){
        LocationManager locationManager=(LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            return true;
        }
        return false;
    }

    /**
     * Stops GPS updates from locationListenergps.
     */
    private void removeLocation()
    {
        if(locationListenergps!=null)
        {
            mLocationManager.removeUpdates(locationListenergps);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
