/*
 * Shows ItemMens messages in a RecyclerView through ListAdapter, each row with its date and note.
 * The DiffUtil callback treats the date as the identity of a message and uses equals for content
 * changes. Taps go to the listener set by setOnItemClickListener.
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
import com.draritia.conductor2022.models.ItemMens;

public class MensAdapter extends ListAdapter<ItemMens, MensAdapter.ItemMensViewHolder> {
    public static final DiffUtil.ItemCallback<ItemMens> diffCallback=new DiffUtil.ItemCallback<ItemMens>() {
        @Override
        public boolean areItemsTheSame(@NonNull ItemMens oldItem, @NonNull ItemMens newItem) {
            // Identity is the fecha value alone, so two messages that share the same date string
            // count as the same item and only their contents are compared.
            return oldItem.getFecha().equals(newItem.getFecha());
        }

        @Override
        public boolean areContentsTheSame(@NonNull ItemMens oldItem, @NonNull ItemMens newItem) {
            return oldItem.equals(newItem);
        }
    };
    /**
     * Read at tap time, so setting a new listener affects rows already on screen.
     */
    private MensAdapter.OnitemClickListener itemClickListener;

    public interface OnitemClickListener{
        void onItemCLick(ItemMens itemMens);
    }
    public MensAdapter(){super(diffCallback);}

    public void setOnItemClickListener(MensAdapter.OnitemClickListener onitemClickListener) {
        this.itemClickListener = onitemClickListener;
    }


    @NonNull
    @Override
    public ItemMensViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mens,parent,false);
        return new ItemMensViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemMensViewHolder holder, int position) {
        holder.bind(getItem(position));
    }


    class ItemMensViewHolder extends RecyclerView.ViewHolder {
        private TextView mTvFec,mTvdesc;

        public ItemMensViewHolder(@NonNull View itemView) {
            super(itemView);
            mTvFec = itemView.findViewById(R.id.tv_rcmensfec);
            mTvdesc = itemView.findViewById(R.id.tv_rcmensdesc);
        }

        public void bind(ItemMens itemMens){
            mTvFec.setText("Fecha: "+itemMens.getFecha());
            mTvdesc.setText("Mensaje: "+itemMens.getNota());
            // Re-set on each bind so a recycled row passes on the message it currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemClickListener.onItemCLick(itemMens);
                }
            });
        }
    }
}
