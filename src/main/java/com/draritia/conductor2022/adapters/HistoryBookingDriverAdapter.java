/*
 * Binds HistorialBooking records from a FirebaseRecyclerAdapter query into cards that show origin,
 * destination, the driver rating and the client's name. The name is not part of the record; it
 * comes from a separate read of the client by idclient. A tap on a card starts
 * HIstoryBookingDetailDriverActivity through the stored Context, passing the record's database
 * key.
 */
package com.draritia.conductor2022.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.draritia.conductor2022.R;
import com.draritia.conductor2022.activitys.HIstoryBookingDetailDriverActivity;
import com.draritia.conductor2022.models.HistorialBooking;
import com.draritia.conductor2022.providers.ClientProvider;

public class HistoryBookingDriverAdapter extends FirebaseRecyclerAdapter<HistorialBooking, HistoryBookingDriverAdapter.viewHolder> {

    /**
     * One provider for all binds; each bind starts its own single read of a client through it.
     */
    private ClientProvider mCliProvider;
    /**
     * Used only to build and start the detail Intent, so it must be able to start activities.
     */
    private Context mContext;
    public HistoryBookingDriverAdapter(FirebaseRecyclerOptions<HistorialBooking> options, Context context) {
        super(options);
        this.mCliProvider = new ClientProvider();
        this.mContext = context;
    }

    @Override
    protected void onBindViewHolder(@NonNull viewHolder holder, int position, @NonNull HistorialBooking model) {
            // The database key of the record at this position; it serves both as the tag that
            // guards the name read and as the extra sent to the detail screen.
            String id = getRef(position).getKey();

        holder.tvOrig.setText(model.getOrigen());
        holder.tvDest.setText(model.getDestino());
        holder.tvCalif.setText(String.valueOf(model.getCalifCond()));
            // The client's name is read once per bind using idclient. It is written into tvName
            // only when the read returns, the client record exists and the row still shows this
            // booking; until then a recycled row shows no name.
            holder.tvName.setText("");
            holder.tvName.setTag(id);
            mCliProvider.getcliente(model.getIdclient()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // Example: a row bound to key A is scrolled and rebound to key B before A's
                    // read returns; the tag now holds B, so A's name is dropped.
                    if(snapshot.exists() && id.equals(holder.tvName.getTag())) {
                        String name = snapshot.child("nombre").getValue().toString();
                        holder.tvName.setText(name);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(mContext, HIstoryBookingDetailDriverActivity.class);
                // The detail screen receives only the key under "idHisBooking", not the record
                // itself.
                intent.putExtra("idHisBooking",id);
                mContext.startActivity(intent);
            }
        });
    }

    @NonNull
    @Override
    public viewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_hystory_booking,parent,false);
        return new viewHolder(view);
    }

    public class viewHolder extends RecyclerView.ViewHolder {

        private TextView tvName,tvOrig,tvDest,tvCalif;
        private ImageView imgImagen;
        private View rowView;

        public viewHolder(@NonNull View itemView) {
            super(itemView);
            // rowView is the whole card, so a tap anywhere on the row opens the details.
            rowView=itemView;
            tvName = itemView.findViewById(R.id.tv_rchisnom);
            tvOrig = itemView.findViewById(R.id.tv_rchisorig);
            tvDest = itemView.findViewById(R.id.tv_rchisdest);
            tvCalif = itemView.findViewById(R.id.tv_rchiscalif);
            imgImagen = itemView.findViewById(R.id.img_rchisimg);
        }
    }
}
