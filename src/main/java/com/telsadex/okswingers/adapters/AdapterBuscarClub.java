/*
 * RecyclerView adapter that lists clubs with avatar, name and town, filters them by name, and
 * inflates rows from list_item_club using the Context given to the constructor. clubsCopy keeps
 * the full set from the constructor or setData, and clubs holds the rows on screen. filter
 * rebuilds clubs from clubsCopy and notifies the RecyclerView. Both lists are copies of the
 * caller's list, so filtering never changes it. Row clicks pass the adapter position, an index
 * into the filtered clubs list, to the optional OnItemClickListener.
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

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class AdapterBuscarClub extends RecyclerView.Adapter<AdapterBuscarClub.ViewHolder> {
	private ArrayList<Club> clubs;
	private ArrayList<Club> clubsCopy;
	private Context contexto;
	private OnItemClickListener listener;
	
	public AdapterBuscarClub(Context contexto, ArrayList<Club> clubs){
		this.contexto = contexto;
		this.clubs = new ArrayList<Club>(clubs);
		this.clubsCopy = new ArrayList<Club>(clubs);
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
		View view = LayoutInflater.from(contexto).inflate(R.layout.list_item_club, parent, false);
		ViewHolder viewHolder = new ViewHolder(view);
		
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		Club club = clubs.get(position);
		
		Glide.with(contexto)
		.load(club.getAvatar())
		.asBitmap()
		.placeholder(R.drawable.logo_redondo)
		.error(R.drawable.logo_redondo)
		.into(holder.imgFoto);
		
		// The club's getUsuario value is both the shown name and the field that filter searches.
		holder.lblNombre.setText(club.getUsuario());
		holder.lblLocalidad.setText(club.getPoblacion());
	}

	@Override
	public int getItemCount() {
		return clubs.size();
	}

	@Override
    public long getItemId(int position) {
        return position;
    }
	
	/**
	 * add and remove change only the shown list and send no notification, so a later filter call
	 * rebuilds from clubsCopy and undoes them.
	 */
	public void add(Club club){
		clubs.add(club);
	}
	
	public void remove(Club club){
		clubs.remove(club);
	}
	
	public Club get(int position){
		return clubs.get(position);
	}
	
	public void setData(ArrayList<Club> clubs){
		this.clubs = new ArrayList<Club>(clubs);
		this.clubsCopy = new ArrayList<Club>(clubs);
	}
	
	public ArrayList<Club> getData(){
		return clubs;
	}
	
	public void setOnItemClickListener(OnItemClickListener l){
		listener = l;
	}
	
	/**
	 * An empty query restores every club. Otherwise it keeps, in clubsCopy order, the clubs whose
	 * name contains the query ignoring case. Example: "sol" keeps "Club Sol" and "Solaris" but not
	 * "Luna". Returns true when at least one club remains.
	 */
	public boolean filter(String text){		
		 if (text.isEmpty()) {
	            clubs.clear();
	            clubs.addAll(clubsCopy);
	     }
	     else {
	        	//New array list that will hold the filtered data
	        	ArrayList<Club> result = new ArrayList<Club>();
	        	
	        	//Convert the searched text to lower case.
	        	//Makes the searches case-insensitive.
	        	String s = text.toLowerCase();

	        	//Search the current list of clubs.
	            for(Club tmp : clubsCopy){
	                if(tmp.getUsuario().toLowerCase().contains(s)){
	                	result.add(tmp);
	                }
	            }

	            //Clear the original list and add the filtered data list.
	            clubs.clear();
	            clubs.addAll(result);
	        }
		 
		 notifyDataSetChanged();  // data set changed
		 return clubs.size() > 0;
	}
	
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
