/*
 * Shows one club's profile as a list. The first row is the club's about text under a fixed
 * heading, and each later row is one key-value pair from the club's extra data. The row count is
 * the extra data's size plus one, and rows after the first follow the map's iteration order.
 */
package com.telsadex.okswingers.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telsadex.okswingers.R;
import com.telsadex.okswingers.models.Club;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdapterPerfil1 extends RecyclerView.Adapter<AdapterPerfil1.ViewHolder> {
    private final String TAG = AdapterPerfil1.class.getSimpleName();
    private Context contexto;
    /**
     * setClub replaces this object without notifying the RecyclerView, so the caller must refresh
     * the list.
     */
    private Club club = new Club();

    public AdapterPerfil1() {
    }

    public static interface OnItemClickListener {
        public void onItemClick(View view , int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView lblTitulo, lblNombre;

        public ViewHolder(View itemView) {
            super(itemView);

            lblTitulo = (TextView) itemView.findViewById(R.id.lblTitulo);
            lblNombre = (TextView) itemView.findViewById(R.id.lblNombre);
        }
    }

    @Override
    public AdapterPerfil1.ViewHolder onCreateViewHolder(ViewGroup parent , int viewType) {
        contexto = parent.getContext();
        View view = LayoutInflater.from(contexto).inflate(R.layout.list_item_perfil1, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(AdapterPerfil1.ViewHolder holder, int position) {
        if (position == 0) {
            holder.lblTitulo.setText(contexto.getResources().getString(R.string.informacionSobreClub));
            holder.lblNombre.setText(club.getSobre_mi());
        } else {
            // The entry set is copied into a list on every bind so it can be indexed. With 3
            // entries the adapter has 4 rows, and position 2 shows the entry at index 1.
            List<Map.Entry<String, String>> indexedList = new ArrayList<Map.Entry<String, String>>(club.getDatos_adicionales().entrySet());
            Map.Entry<String, String> valor = indexedList.get(position - 1);
            holder.lblTitulo.setText(valor.getKey());
            holder.lblNombre.setText(valor.getValue());
        }
    }

    @Override
    public int getItemCount() {
        // The extra row is the about section at position 0.
        return club.getDatos_adicionales().size() + 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public Club getClub() {
        return club;
    }

    public void setClub(Club club) {
        this.club = club;
    }
}
