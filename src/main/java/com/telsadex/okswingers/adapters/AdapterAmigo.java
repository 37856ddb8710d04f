/*
 * RecyclerView adapter that shows users, each row with a circular avatar loaded by Glide, the user
 * name and the locality name. onCreateViewHolder inflates rows from list_item_amigo and also
 * captures the parent's Context for later Glide loads, so binding relies on that call having run
 * first. Row clicks go through ViewHolder.onClick to the optional OnItemClickListener with the
 * adapter position. add, remove and setData change the backing list without notifying the
 * RecyclerView, so callers must call a notify method themselves.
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
import com.telsadex.okswingers.models.Usuario;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class AdapterAmigo extends RecyclerView.Adapter<AdapterAmigo.ViewHolder> {
	private ArrayList<Usuario> usuarios;
	private Context contexto;
	private OnItemClickListener listener;
	
	private final String TAG = AdapterAmigo.class.getSimpleName();
	
	public AdapterAmigo(){
		usuarios = new ArrayList<Usuario>();
	}
	
	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
		private CircleImageView imgFoto;
		private TextView lblNombre;
		private TextView lblLocalidad;
		
		public ViewHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);
			imgFoto = (CircleImageView)itemView.findViewById(R.id.imgFoto);
			lblNombre = (TextView)itemView.findViewById(R.id.lblNombre);
			lblLocalidad = (TextView)itemView.findViewById(R.id.lblLocalidad);
		}
		
		@Override
		public void onClick(View v) {
			if(listener != null)
				listener.onItemClick(v, getAdapterPosition());
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		contexto = parent.getContext();
		View view = LayoutInflater.from(contexto).inflate(R.layout.list_item_amigo, parent, false);
		ViewHolder viewHolder = new ViewHolder(view);
		
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		Usuario usuario = usuarios.get(position);
		
		Glide.with(contexto)
		.load(usuario.getAvatar())
		.asBitmap()
		.placeholder(R.drawable.logo_redondo)
		.error(R.drawable.logo_redondo)
		.into(holder.imgFoto);
		
		holder.lblNombre.setText(usuario.getUsuario());
		// getLocalidad() must be non-null for every bound user, since its name is read directly.
		holder.lblLocalidad.setText(usuario.getLocalidad().getNombre());
	}

	@Override
	public int getItemCount() {
		return usuarios.size();
	}

	@Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever items are inserted or removed before
        // them.
        return position;
    }
	
	public void add(Usuario usuario){
		usuarios.add(usuario);
	}
	
	public void remove(Usuario usuario){
		usuarios.remove(usuario);
	}
	
	public Usuario get(int position){
		return usuarios.get(position);
	}
	
	/**
	 * Keeps the caller's list itself, not a copy, so later changes to that list show up here.
	 */
	public void setData(ArrayList<Usuario> usuarios){
		this.usuarios = usuarios;
	}
	
	public ArrayList<Usuario> getData(){
		return usuarios;
	}
	
	public void setOnItemClickListener(OnItemClickListener l){
		listener = l;
	}
	
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
