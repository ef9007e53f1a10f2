/*
 * Lists history entries of type ItemHisto in a RecyclerView through ListAdapter. The DiffUtil
 * callback matches entries by codigo and compares their contents with equals. Each row shows date,
 * code, origin, responsible and a status label, and a tap hands the entry to the listener given to
 * setOnItemClickListener.
 */
package com.draritia.conductor2022.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.draritia.conductor2022.R;
import com.draritia.conductor2022.models.ItemHisto;

public class HistoAdapter extends ListAdapter<ItemHisto, HistoAdapter.ItemHistoViewHolder> {
    /**
     * Two entries with the same codigo count as the same row, so a change to any other field is
     * shown as an update of that row rather than a removal and insertion. Content comparison
     * relies on ItemHisto.equals.
     */
    public static final DiffUtil.ItemCallback<ItemHisto> diffCallback=new DiffUtil.ItemCallback<ItemHisto>() {
        @Override
        public boolean areItemsTheSame(@NonNull ItemHisto oldItem, @NonNull ItemHisto newItem) {
            return oldItem.getCodigo().equals(newItem.getCodigo());
        }

        @Override
        public boolean areContentsTheSame(@NonNull ItemHisto oldItem, @NonNull ItemHisto newItem) {
            return oldItem.equals(newItem);
        }
    };
    /**
     * Shared by every row; the click in bind forwards to whichever listener is stored here at the
     * moment of the tap.
     */
    private HistoAdapter.OnitemClickListener itemClickListener;

    public interface OnitemClickListener{
        void onItemCLick(ItemHisto itemHisto);
    }
    public HistoAdapter(){super(diffCallback);}

    public void setOnItemClickListener(HistoAdapter.OnitemClickListener onitemClickListener) {
        this.itemClickListener = onitemClickListener;
    }


    @NonNull
    @Override
    public ItemHistoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_histo,parent,false);
        return new ItemHistoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHistoViewHolder holder, int position) {
        holder.bind(getItem(position));
    }


    class ItemHistoViewHolder extends RecyclerView.ViewHolder {
        private TextView mTvFec,mTvcod,mTvOri,mTvResp,mTvEsta;

        public ItemHistoViewHolder(@NonNull View itemView) {
            super(itemView);
            mTvFec = itemView.findViewById(R.id.tv_rchisfec);
            mTvcod = itemView.findViewById(R.id.tv_rchiscod);
            mTvOri = itemView.findViewById(R.id.tv_rchisorig);
            mTvResp = itemView.findViewById(R.id.tv_rchisresp);
            mTvEsta = itemView.findViewById(R.id.tv_rchisesta);
        }

        public void bind(ItemHisto itemHisto){
            mTvFec.setText("Fecha: "+itemHisto.getFecha());
            mTvcod.setText("Codigo: "+itemHisto.getCodigo());
            mTvOri.setText("Origen: "+itemHisto.getOrigen());
            mTvResp.setText("Responsable: "+itemHisto.getRespon());
            // Only two codes are mapped: "6" shows "Estado: Cancelado" and "5" shows "Estado:
            // Finalizado". Any other value, for example "3", leaves just "Estado: " with nothing
            // after it.
            String esta="";
            if(itemHisto.getEstado().equals("6")){
                esta="Cancelado";
            }else if(itemHisto.getEstado().equals("5")){
                esta="Finalizado";
            }
            mTvEsta.setText("Estado: "+esta);
            // Set again on each bind so that a recycled row reports the entry it shows now, not
            // the one it held before.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemClickListener.onItemCLick(itemHisto);
                }
            });
        }
    }
}
