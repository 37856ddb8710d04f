/*
 * RecyclerView adapter that lists users with avatar, name and locality and filters them by name.
 * usuariosCopy holds the full set given to the constructor or setData, and usuarios holds what is
 * shown. filter rebuilds usuarios from usuariosCopy and notifies the RecyclerView. Both lists are
 * new copies of the caller's list, so filtering never changes the caller's list. Row clicks pass
 * the adapter position, an index into the filtered list, to the optional OnItemClickListener.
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

public class AdapterBuscarAmigo extends RecyclerView.Adapter<AdapterBuscarAmigo.ViewHolder> {
	private ArrayList<Usuario> usuarios;
	private ArrayList<Usuario> usuariosCopy;
	private Context contexto;
	private OnItemClickListener listener;
	
	public AdapterBuscarAmigo(Context contexto, ArrayList<Usuario> usuarios){
		this.contexto = contexto;
		this.usuarios = new ArrayList<Usuario>(usuarios);
		this.usuariosCopy = new ArrayList<Usuario>(usuarios);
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
		holder.lblLocalidad.setText(usuario.getLocalidad().getNombre());
	}

	@Override
	public int getItemCount() {
		return usuarios.size();
	}

	@Override
    public long getItemId(int position) {
        // Position-based ids change each time filter replaces the shown list.
        return position;
    }
	
	/**
	 * add and remove only touch the shown list, so the next filter call drops added users and
	 * restores removed ones from usuariosCopy.
	 */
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
	 * Replaces both lists with fresh copies but does not notify the RecyclerView.
	 */
	public void setData(ArrayList<Usuario> usuarios){
		this.usuarios = new ArrayList<Usuario>(usuarios);
		this.usuariosCopy = new ArrayList<Usuario>(usuarios);
	}
	
	public ArrayList<Usuario> getData(){
		return usuarios;
	}
	
	public void setOnItemClickListener(OnItemClickListener l){
		listener = l;
	}
	
	/**
	 * An empty query restores the full list. Otherwise it keeps, in original order, the users
	 * whose name contains the query ignoring case. Example: the query "An" matches "ana" and
	 * "JUAN" but not "alba". Returns true when at least one user remains shown.
	 */
	public boolean filter(String text){
		if (text.isEmpty()) {
            usuarios.clear();
            usuarios.addAll(usuariosCopy);
        }
		else{
            //New array list that will hold the filtered data
            ArrayList<Usuario> result = new ArrayList<Usuario>();

            //Convert the searched text to lower case.
            // Makes the searches case-insensitive.
            String s = text.toLowerCase();

            //Search the current list of users.
            for(Usuario tmp : usuariosCopy) {
                if(tmp.getUsuario().toLowerCase().contains(s)){
                    result.add(tmp);
                }
            }

            //Clear the original list and add the filtered data list.
            usuarios.clear();
            usuarios.addAll(result);
        }

		notifyDataSetChanged();  // data set changed
		return usuarios.size() > 0;
	}
	
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
