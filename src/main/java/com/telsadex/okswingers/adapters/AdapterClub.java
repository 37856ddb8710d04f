/*
 * Shows a list of Club entries as RecyclerView rows with an avatar, a name, a town and a distance
 * label built from Helper.obtenerDistanciaReal. Callers fill the list through add or setData and
 * register an OnItemClickListener, which ViewHolder calls with the adapter position on each row
 * tap.
 */
package com.telsadex.okswingers.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telsadex.okswingers.R;
import com.telsadex.okswingers.models.Club;
import com.telsadex.okswingers.utils.Helper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class AdapterClub extends RecyclerView.Adapter<AdapterClub.ViewHolder> {

    private final String TAG = AdapterClub.class.getSimpleName();
    private Context contexto;
    private ArrayList<Club> clubs;
    private OnItemClickListener listener;

    public AdapterClub() {
        clubs = new ArrayList<Club>();
    }

    @Override
    public AdapterClub.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Captured here so onBindViewHolder has a context for Glide and string resources.
        contexto = viewGroup.getContext();
        View view = LayoutInflater.from(contexto).
                inflate(R.layout.list_item_club, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(AdapterClub.ViewHolder holder, int position) {
        Club club = clubs.get(position);
        // The round logo drawable stands in while the avatar loads and when loading fails.
        Glide.with(contexto)
                .load(club.getAvatar())
                .asBitmap()
                .placeholder(R.drawable.logo_redondo)
                .error(R.drawable.logo_redondo)
                .into(holder.imgFoto);
        holder.lblNombre.setText(club.getUsuario());
        holder.lblLocalidad.setText(club.getPoblacion());
        // The split distance fills the aKMDeTi format's two arguments. With fewer than three
        // parts, the first two go in as they are, and fewer than two throws. With three or more,
        // the first two are joined with a comma into the first argument, the third fills the
        // second, and any extra parts are ignored.
        ArrayList<String> valores = Helper.obtenerDistanciaReal(club.getDistanciaReal());
        if (valores.size() < 3) {
            holder.lblDistancia.setText(String.format(contexto.getResources().getString(R.string.aKMDeTi), valores.get(0), valores.get(1)));
        } else {
            holder.lblDistancia.setText(String.format(contexto.getResources().getString(R.string.aKMDeTi),
                    valores.get(0) + "," + valores.get(1), valores.get(2)));
        }
    }

    @Override
    public int getItemCount() {
        return clubs.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when the list changes.
        return position;
    }

    /**
     * Neither add nor remove notifies the RecyclerView; callers refresh it themselves.
     */
    public void add(Club club) {
        clubs.add(club);
    }

    public void remove(Club club) {
        clubs.remove(club);
    }

    public Club get(int position) {
        return clubs.get(position);
    }

    /**
     * Stores the caller's list without copying it.
     */
    public void setData(ArrayList<Club> clubs) {
        this.clubs = clubs;
    }

    public ArrayList<Club> getData() {
        return this.clubs;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {
        private TextView lblNombre;
        private TextView lblLocalidad;
        private TextView lblDistancia;
        private CircleImageView imgFoto;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            imgFoto = (CircleImageView) itemView.findViewById(R.id.imgFoto);
            lblNombre = (TextView) itemView.findViewById(R.id.lblNombre);
            lblLocalidad = (TextView) itemView.findViewById(R.id.lblLocalidad);
            lblDistancia = (TextView) itemView.findViewById(R.id.lblDistancia);
        }

        @Override
        public void onClick(View v) {
            // Taps are dropped while no listener is set.
            if (listener != null) {
                listener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View caller, int position);
    }
}
