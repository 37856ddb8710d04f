/*
 * Builds the fixed side-menu list of six labels and six icons, kept index-aligned. Each row
 * reports its position to an optional listener when tapped. The labels are read from the
 * application's string resources when the adapter is constructed. The Context used for image
 * loading is captured when row views are created.
 */
package com.telsadex.okswingers.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telsadex.okswingers.Aplicacion;
import com.telsadex.okswingers.R;

import java.util.ArrayList;

public class AdapterMenu extends RecyclerView.Adapter<AdapterMenu.ViewHolder> {

    /**
     * Index i of textos pairs with index i of imagenes. The listener's position follows this
     * order, from miPerfil at 0 to cerrarSesion at 5.
     */
    private ArrayList<String> textos = new ArrayList<>();
    private ArrayList<Integer> imagenes;
    private Context contexto;
    private OnItemClickListener listener;

    public AdapterMenu() {
        // Aplicacion.getInstance() must already be available when the adapter is built.
        textos.add(Aplicacion.getInstance().getString(R.string.miPerfil));
        textos.add(Aplicacion.getInstance().getString(R.string.usuarios));
        textos.add(Aplicacion.getInstance().getString(R.string.clubs));
        textos.add(Aplicacion.getInstance().getString(R.string.eventos));
        textos.add(Aplicacion.getInstance().getString(R.string.verificacion));
        textos.add(Aplicacion.getInstance().getString(R.string.cerrarSesion));

        imagenes = new ArrayList<>();
        imagenes.add(R.drawable.ic_vector_perfil);
        imagenes.add(R.drawable.ic_vector_friends);
        imagenes.add(R.drawable.ic_vector_club);
        imagenes.add(R.drawable.ic_vector_event);
        imagenes.add(R.drawable.ic_vector_qr);
        imagenes.add(R.drawable.ic_vector_exit);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // This context is saved for onBindViewHolder, which RecyclerView calls only after a holder
        // has been created.
        contexto = parent.getContext();
        View view = LayoutInflater.from(contexto).inflate(R.layout.list_item_menu, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // An empty load always fails, so the menu icon is shown through the error drawable
        Glide.with(contexto)
                .load("")
                .error(imagenes.get(position)).into(holder.imgImagen);
        holder.lblTexto.setText(textos.get(position));
    }

    @Override
    public int getItemCount() {
        // The count comes from textos, so imagenes must have at least as many entries.
        return textos.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView imgImagen;
        public TextView lblTexto;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            imgImagen = (ImageView) itemView.findViewById(R.id.imgImagen);
            lblTexto = (TextView) itemView.findViewById(R.id.lblTexto);
        }

        @Override
        public void onClick(View v) {
            // The position can be RecyclerView.NO_POSITION (-1) if the row is being removed.
            if ( listener != null )
                listener.onItemClick(v, getAdapterPosition());
        }

    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

}
