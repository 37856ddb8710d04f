/*
 * Lists languages as checkable rows and tracks which ones are checked in a map keyed by the
 * language object. add and remove keep the list and the map in step. setSeleccionados marks
 * entries by matching ids against a given list, and getSeleccionados reads back the checked ones.
 * Tapping a row's label flips its check, stores the new state, then passes the click to the
 * optional listener.
 */
package com.telsadex.okswingers.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.telsadex.okswingers.R;
import com.telsadex.okswingers.models.Idioma;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AdapterIdioma extends RecyclerView.Adapter<AdapterIdioma.ViewHolder> {

    private final String TAG = AdapterIdioma.class.getSimpleName();
    private Context contexto;
    private ArrayList<Idioma> idiomas = new ArrayList<>();
    /**
     * Holds the check state for each language, so lookups depend on Idioma's equals and hashCode.
     * Every item in idiomas needs an entry here before it is bound.
     */
    private HashMap<Idioma,Boolean> seleccionados = new HashMap<>();
    private AdapterIdioma.OnItemClickListener listener;

    @Override
    public AdapterIdioma.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        contexto = parent.getContext();
        View view = LayoutInflater.from(contexto).inflate(R.layout.list_item_idioma, parent, false);
        AdapterIdioma.ViewHolder viewHolder = new AdapterIdioma.ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final AdapterIdioma.ViewHolder holder, final int position) {
        final Idioma idioma = idiomas.get(position);
        holder.lblIdioma.setText(idioma.getNombre());
        holder.lblIdioma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label is toggled before storing, so the map holds the state the user now
                // sees. The click is then routed through the holder so the listener also fires.
                holder.lblIdioma.toggle();
                seleccionados.put(idioma, holder.lblIdioma.isChecked());
                holder.onClick(view);
            }
        });
        // Unboxing a missing entry throws NullPointerException, so items supplied through setData
        // need entries from setSeleccionados before binding.
        holder.lblIdioma.setChecked(seleccionados.get(idioma));
    }

    @Override
    public int getItemCount() {
        return idiomas.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private CheckedTextView lblIdioma;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            lblIdioma = (CheckedTextView) itemView.findViewById(R.id.lblIdioma);
        }

        @Override
        public void onClick(View v) {
            if ( listener != null )
                listener.onItemClick(v, getAdapterPosition());
        }

    }

    public void setOnItemClickListener(AdapterIdioma.OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Neither add nor remove notifies the RecyclerView, so the caller has to.
     */
    public void add(Idioma obj) {
        idiomas.add(obj);
        seleccionados.put(obj, false);
    }

    public void remove(Idioma obj) {
        idiomas.remove(obj);
        seleccionados.remove(obj);
    }

    public Idioma get(int position) {
        return idiomas.get(position);
    }

    /**
     * Only the list is replaced. The map keeps its old entries and gets none for the new items.
     */
    public void setData(ArrayList<Idioma> data) {
        this.idiomas = data;
    }

    public ArrayList<Idioma> getData() {
        return idiomas;
    }

    /**
     * Rebuilds the state of each current item by id. For example, items with ids 1, 2, 3 and an
     * argument holding id 2 give 1:false, 2:true, 3:false.
     */
    public void setSeleccionados(ArrayList<Idioma> idiomas) {
        for (Idioma tmp : this.idiomas) {
            boolean seleccionado = false;
            for (Idioma tmp2 : idiomas) {
                if ( tmp.getId() == tmp2.getId() ) {
                    seleccionado = true;
                    break;
                }
            }
            seleccionados.put(tmp, seleccionado);
        }
    }

    /**
     * The result follows HashMap iteration order, not the row order.
     */
    public ArrayList<Idioma> getSeleccionados() {
        ArrayList<Idioma> idiomas = new ArrayList<>();
        for (Map.Entry<Idioma,Boolean> tmp : seleccionados.entrySet()) {
            if ( tmp.getValue() ) {
                idiomas.add(tmp.getKey());
            }
        }
        return idiomas;
    }

}
