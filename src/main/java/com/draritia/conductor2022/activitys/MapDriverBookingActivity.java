/*
 * Runs the driver's trip screen for one booking, keyed by the client id in the launching intent.
 * onCreate wires the finish button and reads the ClientBooking once to show origin and
 * destination. The button calls finishBooking, which writes the status and then the history link.
 * Only when that second write succeeds does it open CalificationClientActivity and close this
 * screen. The same client id keys every read and write here and is passed on to the rating screen.
 */
package com.draritia.conductor2022.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.draritia.conductor2022.R;
import com.draritia.conductor2022.models.ClientBooking;
import com.draritia.conductor2022.providers.ClientBookingProvider;

/**
 * Trip screen for an accepted booking, keyed by the "idcliente" extra. It shows where the trip
 * starts and ends; the button finishes it and opens the client rating screen.
 */
public class MapDriverBookingActivity extends AppCompatActivity {

    private TextView mTvOrigen;
    private TextView mTvDestino;
    private Button mBtnFinBooking;
    /**
     * Client id that keys the ClientBooking record; set once in onCreate and never changed.
     */
    private String mExtraIdcliente;
    private ClientBookingProvider mClientBookingProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_driver_booking);

        mTvOrigen = findViewById(R.id.tv_oribooking);
        mTvDestino = findViewById(R.id.tv_desbooking);
        mBtnFinBooking = findViewById(R.id.btn_finbooking);

        mExtraIdcliente = getIntent().getStringExtra("idcliente");
        mClientBookingProvider = new ClientBookingProvider();

        mBtnFinBooking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishBooking();
            }
        });

        getClientBooking();
    }

    /**
     * Single read: origin and destination do not change during the trip.
     */
    private void getClientBooking() {
        mClientBookingProvider.getClientBooking(mExtraIdcliente).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    ClientBooking clientBooking = snapshot.getValue(ClientBooking.class);
                    mTvOrigen.setText(clientBooking.getOrigen());
                    mTvDestino.setText(clientBooking.getDestino());
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * The booking is marked "Finalizado" and gets its history key. The rating screen opens only
     * once the key is written, since it builds the history record from the booking.
     */
    private void finishBooking() {
        // This write is started but not awaited; only the history write below decides when the
        // screen moves on.
        mClientBookingProvider.updateStatus(mExtraIdcliente, "Finalizado");
        // No failure listener is attached, so if this write fails the screen stays open and a
        // second press repeats both writes.
        mClientBookingProvider.updateHistoryBooking(mExtraIdcliente).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                Intent intent = new Intent(MapDriverBookingActivity.this, CalificationClientActivity.class);
                // The key is spelled "idCliente" here, unlike the "idcliente" this screen reads,
                // so the receiving screen has to read this spelling.
                intent.putExtra("idCliente", mExtraIdcliente);
                startActivity(intent);
                finish();
            }
        });
    }
}
