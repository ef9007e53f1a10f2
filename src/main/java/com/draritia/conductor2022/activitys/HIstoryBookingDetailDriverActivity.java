/*
 * Shows one finished trip to the driver in two chained reads. onCreate binds the five text views,
 * takes the history id from the launching intent and calls getHistoryBooking. That read fills
 * origin, destination and both ratings from the HistoryBooking record. Only after that record
 * arrives does it call getClientInfo with the record's client id, which reads the Clients node and
 * fills the name. If either record is missing or a read is cancelled, the views it would fill keep
 * their layout text and nothing else happens.
 */
package com.draritia.conductor2022.activitys;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.draritia.conductor2022.R;
import com.draritia.conductor2022.includes.ToolBar;
import com.draritia.conductor2022.models.HistorialBooking;
import com.draritia.conductor2022.providers.ClientProvider;
import com.draritia.conductor2022.providers.HistoryBookingProvider;

/**
 * Details of one HistoryBooking record, keyed by the "idHisBooking" extra: origin, destination,
 * both ratings and the client's name.
 */
public class HIstoryBookingDetailDriverActivity extends AppCompatActivity {

    private TextView mTvNombre;
    private TextView mTvOrigen;
    private TextView mTvDestino;
    private TextView mTvCalifClient;
    private TextView mTvCalifCond;
    private String mExtraId;
    private HistoryBookingProvider mHistoryBookingProvider;
    private ClientProvider mClientProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_booking_detail_driver);

        ToolBar.Mostrar(this, "Detalle", true);

        mTvNombre = findViewById(R.id.tv_nomdetail);
        mTvOrigen = findViewById(R.id.tv_oridetail);
        mTvDestino = findViewById(R.id.tv_desdetail);
        mTvCalifClient = findViewById(R.id.tv_califclidetail);
        mTvCalifCond = findViewById(R.id.tv_califconddetail);

        // Key of the HistoryBooking child to read; it is set once here and used only by
        // getHistoryBooking.
        mExtraId = getIntent().getStringExtra("idHisBooking");
        mHistoryBookingProvider = new HistoryBookingProvider();
        mClientProvider = new ClientProvider();

        getHistoryBooking();
    }

    private void getHistoryBooking() {
        // A single read, not a live listener: the screen shows the record as it was on opening and
        // does not follow later changes such as a new rating.
        mHistoryBookingProvider.getHistoryBooking(mExtraId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    HistorialBooking historialBooking = snapshot.getValue(HistorialBooking.class);
                    mTvOrigen.setText(historialBooking.getOrigen());
                    mTvDestino.setText(historialBooking.getDestino());
                    // String.valueOf hands setText the rating's text form rather than a number.
                    mTvCalifClient.setText(String.valueOf(historialBooking.getCalifClient()));
                    mTvCalifCond.setText(String.valueOf(historialBooking.getCalifCond()));
                    // The name is not in the history record, so a second read keyed by the client
                    // id follows; it never starts when the first record is absent.
                    getClientInfo(historialBooking.getIdclient());
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void getClientInfo(String idclient) {
        mClientProvider.getcliente(idclient).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    String nombre = snapshot.child("nombre").getValue().toString();
                    mTvNombre.setText(nombre);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }
}
