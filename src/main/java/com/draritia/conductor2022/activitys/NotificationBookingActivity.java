/*
 * Shows an incoming ride request to the driver over the lock screen, with a looping alert sound
 * and a 25-second countdown. The origin, destination, time and distance arrive as intent extras
 * and are only displayed, while the client id drives every database call. The screen closes when
 * the driver accepts, when the driver rejects, when the countdown hits zero, or when the client's
 * booking record disappears. Accepting or rejecting writes a status to the client's booking and
 * removes notification 2, and accepting also takes this driver out of the driver_active locations.
 */
package com.draritia.conductor2022.activitys;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.draritia.conductor2022.R;
import com.draritia.conductor2022.providers.AuthProvider;
import com.draritia.conductor2022.providers.ClientBookingProvider;
import com.draritia.conductor2022.providers.GeofireProvider;

public class NotificationBookingActivity extends AppCompatActivity {

    private TextView mTvDestinoNotif;
    private TextView mTvOrigenNotif;
    private TextView mTvTiemNotif;
    private TextView mTvDistNotif;
    private Button mBtnAcepnotif;
    private Button mBtnRechnotif;

    private String mExtraIdcliente;
    private String mExtraOri;
    private String mExtraDes;
    private String mExtraMin;
    private String mExtraDist;
    private MediaPlayer mediaPlayer;
    private ClientBookingProvider clientBookingProvider;
    private Handler mHandler;
    private TextView mTvCount;
    /**
     * Seconds left on the countdown; the runnable decrements before displaying, so the first tick
     * shows 24 and the 25th tick shows 0 and rejects the request.
     */
    private int mcount = 25;
    private AuthProvider mAuthprovider;
    private GeofireProvider geofireProvider;
    private ValueEventListener mListener;

    // cuenta regresiva: al llegar a cero se rechaza el servicio
    Runnable runnable= new Runnable() {
        @Override
        public void run() {

            mcount= mcount-1;
            mTvCount.setText(String.valueOf(mcount));
            // Reschedules only while time remains, so at most one post is pending at a time and
            // cancelar runs once when the count reaches 0.
            if(mcount>0){
                initTimer();
            }
            else{
                cancelar();
            }
        }
    };

    private void initTimer(){
        // A new Handler is created on each tick; since the previous post has already run, the only
        // pending callback sits on the Handler now held in mHandler, which is the one every stop
        // path calls removeCallbacks on.
        mHandler= new Handler();
        mHandler.postDelayed(runnable,1000);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_booking);

        mTvDestinoNotif=findViewById(R.id.tv_desnoticond);
        mTvOrigenNotif=findViewById(R.id.tv_orinotifcond);
        mTvTiemNotif   =findViewById(R.id.tv_tiemnotif);
        mTvDistNotif   =findViewById(R.id.tv_distnotif);

        mBtnAcepnotif=findViewById(R.id.btn_acepnotif);
        mBtnRechnotif=findViewById(R.id.btn_rechnotif);
        mTvCount=findViewById(R.id.tv_countnotif);

        // recibir los datos del intent
        mExtraIdcliente= getIntent().getStringExtra("idcliente");
        mExtraOri= getIntent().getStringExtra("origen");
        mExtraDes= getIntent().getStringExtra("destino");
        mExtraMin= getIntent().getStringExtra("tiempo");
        mExtraDist= getIntent().getStringExtra("distancia");


        // a variable mediaplayer le asignamos el archivo llamado servicio
        mediaPlayer = MediaPlayer.create(this,R.raw.servicio);
        // Looping keeps the alert sounding until the screen is left; playback itself starts in
        // onResume, which runs after onCreate.
        mediaPlayer.setLooping(true);
        clientBookingProvider = new ClientBookingProvider();

        mTvDistNotif.setText(mExtraDist);
        mTvTiemNotif.setText(mExtraMin);
        mTvOrigenNotif.setText(mExtraOri);
        mTvDestinoNotif.setText(mExtraDes);

        // permitir tomar control de la pantalla cuando el celular este bloqueado
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );


        mBtnAcepnotif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aceptar();
            }
        });

        mBtnRechnotif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelar();
            }
        });





        // The countdown and the booking listener start only after the views and extras are set,
        // because the runnable writes to mTvCount and the listener needs mExtraIdcliente.
        initTimer();
        checkifclientbooking();
    }

    // verificar si el cliente no cancelo el servicio antes de aceptarlo el conductor
    private void checkifclientbooking(){

        // The listener stays registered until onDestroy; it fires once with the current value and
        // again on each change, and a missing snapshot means the client's booking is gone.
        mListener=clientBookingProvider.getClientBooking(mExtraIdcliente).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if(!snapshot.exists()){
                    // cancelar el contador
                    if(mHandler != null){
                        // Stopping the timer first keeps the countdown from later calling
                        // cancelar, which would write NoAcep for a booking that no longer exists.
                        mHandler.removeCallbacks(runnable);

                    }
                    Toast.makeText(NotificationBookingActivity.this, "El cliente ha cancelado el servicio",Toast.LENGTH_SHORT).show();
                    Intent intent =new Intent(NotificationBookingActivity.this, InicioActivity.class);
                    startActivity(intent);
                    finish();

                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

    }


    /**
     * Rejects the request, whether from the button or from the countdown reaching 0: stops the
     * timer so it cannot fire again, marks the booking NoAcep, clears notification 2 and returns
     * to InicioActivity.
     */
    private void cancelar(){


        if(mHandler != null){
            mHandler.removeCallbacks(runnable);

        }

        clientBookingProvider.updateStatus(mExtraIdcliente,"NoAcep");

        // cerrar la notificacion
        NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(2);

        Intent intent =new Intent(NotificationBookingActivity.this, InicioActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Accepts the request: stops the countdown, marks the booking Aceptado, removes this driver's
     * location from driver_active, clears notification 2 and opens MapDriverBookingActivity with
     * the client id.
     */
    private void aceptar(){

        if(mHandler != null){
            mHandler.removeCallbacks(runnable);

        }

        geofireProvider = new GeofireProvider("driver_active");
        mAuthprovider = new AuthProvider();

        clientBookingProvider= new ClientBookingProvider();

        clientBookingProvider.updateStatus(mExtraIdcliente,"Aceptado");


        // el conductor deja de estar disponible
        geofireProvider.removeLocation(mAuthprovider.getId());

        // cerrar la notificacion
        NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(2);

        Intent intent =new Intent(NotificationBookingActivity.this,MapDriverBookingActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the task before the map screen starts, so Back
        // does not return here even though finish is not called.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setAction(Intent.ACTION_RUN);
        // pasar el id del cliente a la activity MapDriverbookingActivity
        intent.putExtra("idcliente",mExtraIdcliente);
        startActivity(intent);
    }

    // al salir o minimizar la app, pausar el sonido
    @Override
    protected void onPause() {
        super.onPause();
        if (mediaPlayer != null && mediaPlayer.isPlaying()){
            mediaPlayer.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the player only if it was still playing when the activity stopped.
        if (mediaPlayer != null && mediaPlayer.isPlaying()){
            mediaPlayer.release();
        }
    }

    // revive el sonido
    @Override
    protected void onResume() {
        super.onResume();
        // Starts the looping sound whenever the screen becomes visible, including the first time
        // right after onCreate.
        if (mediaPlayer != null && !mediaPlayer.isPlaying()){
            mediaPlayer.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // al cerrar la activity, se cierra el contador
        if(mHandler != null){
            mHandler.removeCallbacks(runnable);

        }

        // onPause has already paused it: the player is released here.
        if (mediaPlayer != null){
            mediaPlayer.release();
        }

        // Detaching the listener keeps later booking changes from opening InicioActivity after
        // this screen is gone.
        if(mListener != null){
            clientBookingProvider.getClientBooking(mExtraIdcliente).removeEventListener(mListener);

        }

    }
}
