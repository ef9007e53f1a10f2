/*
 * Shows the signed-in driver's trip history as a list. onCreate only sets the toolbar and the
 * layout manager. onStart builds a live FirebaseUI query on "HistoryBooking", filtered to records
 * whose idDriver equals the current user id, and starts the adapter; onStop stops it, so the list
 * receives updates only while the screen is visible.
 */
package com.draritia.conductor2022.activitys;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.draritia.conductor2022.R;
import com.draritia.conductor2022.adapters.HistoryBookingDriverAdapter;
import com.draritia.conductor2022.includes.ToolBar;
import com.draritia.conductor2022.models.HistorialBooking;
import com.draritia.conductor2022.providers.AuthProvider;

public class HistoryBookingDriverActivity extends AppCompatActivity {
    private HistoryBookingDriverAdapter mHisAdapter;
    private RecyclerView mReciclerView;
    private AuthProvider mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_booking_driver);

        ToolBar.Mostrar(this, "Historial", true);

        mReciclerView = findViewById(R.id.rc_hiscond);
        LinearLayoutManager llm = new LinearLayoutManager(HistoryBookingDriverActivity.this);
        mReciclerView.setLayoutManager(llm);
    }

    @Override
    protected void onStart() {
        super.onStart();

        mAuth = new AuthProvider();
        // A new AuthProvider and query are built on every onStart, so the user id is read again
        // each time the screen returns.
        Query query = FirebaseDatabase.getInstance().getReference().child("HistoryBooking").orderByChild("idDriver").equalTo(mAuth.getId());
        FirebaseRecyclerOptions<HistorialBooking> options = new FirebaseRecyclerOptions.Builder<HistorialBooking>()
                .setQuery(query, HistorialBooking.class).build();
        mHisAdapter = new HistoryBookingDriverAdapter(options, HistoryBookingDriverActivity.this);
        mReciclerView.setAdapter(mHisAdapter);
        mHisAdapter.startListening();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with startListening in onStart; onStop always follows an onStart, so mHisAdapter
        // is set by this point.
        mHisAdapter.stopListening();
    }
}
