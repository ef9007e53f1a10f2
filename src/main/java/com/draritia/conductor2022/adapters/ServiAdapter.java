/*
 * Lists ItemServi services in a RecyclerView through ListAdapter. The DiffUtil callback matches
 * entries by id and compares contents with equals. Each row shows the description and the minutes
 * with a unit suffix, and tapping the row sends the service to the listener set by
 * setOnItemClickListener.
 */
package com.draritia.conductor2022.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.draritia.conductor2022.R;
import com.draritia.conductor2022.models.ItemServi;

public class ServiAdapter extends ListAdapter<ItemServi, ServiAdapter.ItemServiViewHolder> {
    public static final DiffUtil.ItemCallback<ItemServi> diffCallback=new DiffUtil.ItemCallback<ItemServi>() {
        @Override
        public boolean areItemsTheSame(@NonNull ItemServi oldItem, @NonNull ItemServi newItem) {
            // Matching by id means an edited description or time is shown as an update of the same
            // row rather than a new one.
            return oldItem.getId().equals(newItem.getId());
        }

        @Override
        public boolean areContentsTheSame(@NonNull ItemServi oldItem, @NonNull ItemServi newItem) {
            return oldItem.equals(newItem);
        }
    };
    /**
     * Read when a row is tapped, not when it is bound, so it can be set or replaced at any time.
     */
    private ServiAdapter.OnitemClickListener itemClickListener;

    public interface OnitemClickListener{
        void onItemCLick(ItemServi itemServi);
    }
    public ServiAdapter(){super(diffCallback);}

    public void setOnItemClickListener(ServiAdapter.OnitemClickListener onitemClickListener) {
        this.itemClickListener = onitemClickListener;
    }


    @NonNull
    @Override
    public ItemServiViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_servicio,parent,false);
        return new ItemServiViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemServiViewHolder holder, int position) {
        holder.bind(getItem(position));
    }


    class ItemServiViewHolder extends RecyclerView.ViewHolder {
        private TextView mTvdescri,mTvminu;
        private ImageView mBtntomar;

        public ItemServiViewHolder(@NonNull View itemView) {
            super(itemView);
            mTvdescri = itemView.findViewById(R.id.txtdescri);
            mTvminu = itemView.findViewById(R.id.txtminu);
            mBtntomar = itemView.findViewById(R.id.tomarbtn);
        }

        public void bind(ItemServi itemServi){
            mTvdescri.setText(itemServi.getDesc());
            // String concatenation adds the unit, so a value of 15 shows as "15 min.".
            mTvminu.setText(itemServi.getMinutos()+" min.");
            // Re-set on each bind so a recycled row forwards the service it currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemClickListener.onItemCLick(itemServi);
                }
            });
        }
    }
}
