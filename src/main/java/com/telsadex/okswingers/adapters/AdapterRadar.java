/*
 * Binds a list of Dot items to RecyclerView rows that each show only the avatar of the Dot's user,
 * loaded by Glide with the round logo as both placeholder and error image. The caller changes the
 * list through add, remove or setData, and must call a notify method itself, since none of these
 * do. A tap on a row goes to the registered OnItemClickListener together with the row's adapter
 * position.
 */
package com.telsadex.okswingers.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.telsadex.okswingers.R;
import com.telsadex.okswingers.models.Usuario;
import com.telsadex.okswingers.views.Dot;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class AdapterRadar extends RecyclerView.Adapter<AdapterRadar.ViewHolder> {

    private final String TAG = AdapterRadar.class.getSimpleName();

    // Variables
    private ArrayList<Dot> dots = new ArrayList<>();
    private OnItemClickListener listener;

    // Variables
    private Context contexto;


    public AdapterRadar() {
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The Context is taken from the parent here and reused by onBindViewHolder for Glide.
        // RecyclerView always creates a holder before it binds one, so the field is set by the
        // time it is read.
        contexto = parent.getContext();
        View view = LayoutInflater.from(contexto).inflate(R.layout.list_item_usuario_radar, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A position outside the list makes get throw IndexOutOfBoundsException, so the list must
        // not shrink without a matching notify call.
        Usuario usuario = dots.get(position).getUser();

        // Cargamos la imagen del usuario
        Glide.with(contexto)
                .load(usuario.getAvatar())
                .asBitmap()
                .placeholder(R.drawable.logo_redondo)
                .error(R.drawable.logo_redondo)
                .into(holder.imgFoto);
    }

    @Override
    public int getItemCount() {
        return dots.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void add(Dot item) {
        dots.add(item);
    }

    public void remove(Dot item) {
        dots.remove(item);
    }

    public Dot get(int pos) {
        return dots.get(pos);
    }

    /**
     * Keeps the caller's list object rather than a copy, so later edits to that list change what
     * the adapter shows, and getData returns that same object.
     */
    public void setData(ArrayList<Dot> items) {
        dots = items;
    }

    public ArrayList<Dot> getData() {
        return dots;
    }

    public void setOnItemClickListener(AdapterRadar.OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private CircleImageView imgFoto;

        public ViewHolder(View itemView) {
            super(itemView);

            // Hacemos el link con los objetos
            itemView.setOnClickListener(this);

            // Vinculamos los métodos con las vistas
            imgFoto = (CircleImageView) itemView.findViewById(R.id.imgFoto);
        }

        @Override
        public void onClick(View v) {
            // Taps made before a listener is set are dropped. getAdapterPosition can be
            // RecyclerView.NO_POSITION (-1) while a row is being removed, and that value is passed
            // on unchanged.
            if (listener != null) {
                listener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
