/*
 * Lets the driver rate a client after a trip and records that rating in two places. onCreate reads
 * the client id from the "idCliente" intent extra, links the rating bar to mCalifClient and calls
 * getclientbooking(), which loads the client booking asynchronously and builds mHistoryBooking
 * from it. calificate() needs both a positive rating and that built record. It writes the rating
 * to the client booking, then either updates the existing history node or creates it, and finally
 * returns to InicioActivity.
 */
package com.draritia.conductor2022.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.draritia.conductor2022.R;
import com.draritia.conductor2022.models.ClientBooking;
import com.draritia.conductor2022.models.HistorialBooking;
import com.draritia.conductor2022.providers.ClientBookingProvider;
import com.draritia.conductor2022.providers.HistoryBookingProvider;

import java.util.Date;

public class CalificationClientActivity extends AppCompatActivity {

    /**
     * Origin and destination labels, filled only when the booking read finds an existing node.
     */
    private TextView tvOrigen, tvDestino;
    private RatingBar rtBarCli;
    private Button mBtnCalifCli;
    /**
     * Client id from the launching intent, used as the key for the client booking read, the rating
     * update and the delete.
     */
    private String mExtIdClient;
    private HistoryBookingProvider mHistoryBookingProvider;
    private ClientBookingProvider mClientBookinProvider;
    /**
     * Stays null until getclientbooking() receives an existing node, which is why calificate()
     * checks it before writing.
     */
    private HistorialBooking mHistoryBooking;

    /**
     * Holds the latest rating bar value and stays 0 until the bar moves; calificate() treats 0 as
     * "no rating chosen".
     */
    private float mCalifClient = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calification_client);

        mExtIdClient = getIntent().getStringExtra("idCliente");


        tvOrigen = findViewById(R.id.tv_oricalcli);
        tvDestino = findViewById(R.id.tv_descalcli);
        rtBarCli = findViewById(R.id.rtbar_cliente);
        mBtnCalifCli = findViewById(R.id.btn_calcli);

        mClientBookinProvider = new ClientBookingProvider();
        mHistoryBookingProvider = new HistoryBookingProvider();

        mBtnCalifCli.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calificate();

            }
        });

        rtBarCli.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Stored on every change, because fromUser is ignored.
                mCalifClient = rating;
            }
        });

        // Only starts the read; the record that calificate() needs is assigned later, in the
        // callback.
        getclientbooking();
    }

    private void calificate() {
        if (mCalifClient > 0) {
            // The booking read has not answered yet, or the booking node is missing.
            if (mHistoryBooking == null) {
                Toast.makeText(this, "No se encontro el servicio del cliente", Toast.LENGTH_SHORT).show();
                return;
            }

            // The client booking rating is sent first, without waiting for its result, so it goes
            // out whatever happens to the history write below.
            mClientBookinProvider.updatecalifcliente(mExtIdClient, mCalifClient);

            // Rating and a timestamp in epoch milliseconds are set only on the local record; they
            // are stored whole only by create() in the missing-node branch, while the update
            // branch passes just the id and rating.
            mHistoryBooking.setCalifClient(mCalifClient);
            mHistoryBooking.setTimestamp(new Date().getTime());

            // A single read checks whether a history node already exists under the booking's
            // history id, which decides between updating it and creating it.
            mHistoryBookingProvider.getHistoryBooking(mHistoryBooking.getIdHistoryBooking())
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            if (snapshot.exists()) {
                                mHistoryBookingProvider.updatecalifcliente(mHistoryBooking.getIdHistoryBooking(), mCalifClient).addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void unused) {
                                        // The client booking is deleted only on this update path,
                                        // after the update succeeds; the create path leaves it in
                                        // place.
                                        mClientBookinProvider.delete(mExtIdClient);
                                        Toast.makeText(CalificationClientActivity.this, "Se guardo la calificacion correctamente", Toast.LENGTH_SHORT).show();
                                        Intent intent = new Intent(CalificationClientActivity.this, InicioActivity.class);
                                        // Extra "connec", passed true on both
                                        // success paths.
                                        intent.putExtra("connec", true);
                                        startActivity(intent);
                                        // finish() removes this screen, so Back does not return to
                                        // the rating form.
                                        finish();
                                    }
                                });
                            }else {
                                // Writes the whole record built in getclientbooking(), now
                                // carrying the rating and the timestamp.
                                mHistoryBookingProvider.create(mHistoryBooking).addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void unused) {
                                        Toast.makeText(CalificationClientActivity.this, "Se guardo la calificacion correctamente", Toast.LENGTH_SHORT).show();
                                        Intent intent = new Intent(CalificationClientActivity.this, InicioActivity.class);
                                        intent.putExtra("connec", true);
                                        startActivity(intent);
                                        finish();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {
                            // Reports only a failed existence read; the update and create calls
                            // above register success listeners only.
                            Toast.makeText(CalificationClientActivity.this, "No se pudo guardar la calificacion", Toast.LENGTH_SHORT).show();
                        }
                    });

        } else {
            // Reached when the bar was never moved or was set back to 0.
            Toast.makeText(this, "Debe seleccionar una calificacion", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the client booking once. It fills origin and destination and builds the history record
     * that calificate() relies on. If the node does not exist, mHistoryBooking is never assigned and
     * calificate() refuses.
     */
    private void getclientbooking() {
        mClientBookinProvider.getClientBooking(mExtIdClient).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    ClientBooking clientBooking = snapshot.getValue(ClientBooking.class);
                    tvOrigen.setText(clientBooking.getOrigen());
                    tvDestino.setText(clientBooking.getDestino());

                    // The history id is copied from the client booking, so the existence check,
                    // the update and the create all target the same key.
                    mHistoryBooking = new HistorialBooking(
                            clientBooking.getIdclient(),
                            clientBooking.getIdDriver(),
                            clientBooking.getDestino(),
                            clientBooking.getOrigen(),
                            clientBooking.getTime(),
                            clientBooking.getKm(),
                            clientBooking.getOrilat(),
                            clientBooking.getOrilon(),
                            clientBooking.getDeslat(),
                            clientBooking.getDeslon(),
                            clientBooking.getStatus(),
                            clientBooking.getIdHistoryBooking()
                    );

                }
            }

            // A cancelled read leaves the labels empty and mHistoryBooking null, the same outcome
            // as a missing node.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }
}
