/*
 * Lists Para items as checkable rows and keeps each item's checked state in a map keyed by item,
 * so the state survives row recycling. add registers a new item as unchecked. A tap on the label
 * flips its check mark, records the new state, then forwards the tap to the item-click listener.
 * setSeleccionados marks items by matching ids against another list, and getSeleccionados returns
 * the checked items.
 */
package com.telsadex.okswingers.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.telsadex.okswingers.R;
import com.telsadex.okswingers.models.Para;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AdapterPara extends RecyclerView.Adapter<AdapterPara.ViewHolder>{
    private final String TAG = AdapterPara.class.getSimpleName();
    private Context contexto;
    private ArrayList<Para> arrayPara = new ArrayList<>();
    private OnItemClickListener listener;
    /**
     * Keyed by Para objects, so lookups rely on Para's equals and hashCode. add and remove keep
     * this map in step with arrayPara.
     */
    private HashMap<Para, Boolean> seleccionados;

    public static interface OnItemClickListener {
        public void onItemClick(View view , int position);
    }

    public AdapterPara() {
        seleccionados = new HashMap<>();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private CheckedTextView lblPara;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            lblPara = (CheckedTextView) itemView.findViewById(R.id.lblPara);
        }

        @Override
        public void onClick(View v) {
            if(listener != null) {
                listener.onItemClick(v , getAdapterPosition());
            }
        }
    }

    @Override
    public AdapterPara.ViewHolder onCreateViewHolder(ViewGroup parent , int viewType) {
        contexto = parent.getContext();
        View view = LayoutInflater.from(contexto).inflate(R.layout.list_item_para, parent, false);
        final ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(AdapterPara.ViewHolder holder, int position) {
        final Para para = arrayPara.get(position);
        holder.lblPara.setText(para.getNombre());

        // The check mark is flipped first and isChecked stored after, so the map holds the state
        // the user now sees; for example, a checked row that is tapped is stored as false. The tap
        // then goes to holder.onClick so the outer listener still fires.
        holder.lblPara.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.lblPara.toggle();
                seleccionados.put(para, holder.lblPara.isChecked());
                holder.onClick(view);
            }
        });

        // Restores the check mark from the map on every bind, because a recycled CheckedTextView
        // still shows the previous item's state.
        holder.lblPara.setChecked(seleccionados.get(para));
    }

    @Override
    public int getItemCount() {
        return arrayPara.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void add(Para para) {
        arrayPara.add(para);
        seleccionados.put(para, false);
    }

    public void remove(Para para) {
        arrayPara.remove(para);
        seleccionados.remove(para);
    }

    public Para get(int position) {
        return arrayPara.get(position);
    }

    public void setData(ArrayList<Para> arrayPara) {
        // Unlike add, this does not create entries in seleccionados. Binding reads an entry for
        // each item, and setSeleccionados is what provides them for items set here.
        this.arrayPara = arrayPara;
    }

    public ArrayList<Para> getData() {
        return arrayPara;
    }

    /**
     * Rebuilds the state of every current item: checked if some Para in paras has the same getId,
     * unchecked otherwise. Ids in paras that match no current item are ignored.
     */
    public void setSeleccionados(ArrayList<Para> paras) {
        for (Para p: arrayPara){
            boolean seleccionado = false;
            for (Para p1: paras){
                if (p.getId() == p1.getId()) {
                    seleccionado = true;
                    break;
                }
            }
            seleccionados.put(p, seleccionado);
        }
    }

    /**
     * The result follows HashMap iteration order, not row order.
     */
    public ArrayList<Para> getSeleccionados() {
        ArrayList<Para> seleccionadosArray = new ArrayList<>();
        for (Map.Entry<Para, Boolean> entry: seleccionados.entrySet()){
            if (entry.getValue()) {
                seleccionadosArray.add(entry.getKey());
            }
        }
        return seleccionadosArray;
    }

    public void setOnItemClickListener(AdapterPara.OnItemClickListener listener) {
        this.listener = listener;
    }
}
