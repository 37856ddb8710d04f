/*
 * RecyclerView adapter for a checkable list of Buscan options, each row a CheckedTextView showing
 * the option name. Check state lives in the seleccionados map, keyed by Buscan object rather than
 * kept in the views, so recycled rows show the right state after rebinding. setSeleccionados marks
 * loaded options as checked by matching ids, and getSeleccionados returns the checked ones. Call
 * setData before setSeleccionados, since only options already in the list get entries.
 */
package com.telsadex.okswingers.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.telsadex.okswingers.R;
import com.telsadex.okswingers.models.Buscan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AdapterBuscan extends RecyclerView.Adapter<AdapterBuscan.ViewHolder> {
	private ArrayList<Buscan> buscan;
	private HashMap<Buscan, Boolean> seleccionados;
	private Context contexto;
	private OnItemClickListener listener;
	
	private final String TAG = AdapterBuscan.class.getSimpleName();
	
	public AdapterBuscan(){
		buscan = new ArrayList<Buscan>();
		seleccionados = new HashMap<Buscan, Boolean>();
	}
	
	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
		private CheckedTextView lblBusca;
		
		public ViewHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);
			lblBusca = (CheckedTextView)itemView.findViewById(R.id.lblBusca);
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
		View view = LayoutInflater.from(contexto).inflate(R.layout.list_item_buscan, parent, false);
		ViewHolder viewHolder = new ViewHolder(view);
		
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		final Buscan busca = buscan.get(position);
		holder.lblBusca.setText(busca.getNombre());
		
		// Toggles the view, then records its new state, keeping the map in step with the screen.
		// The click is then passed to holder.onClick so the item listener still fires.
		holder.lblBusca.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				holder.lblBusca.toggle();
				seleccionados.put(busca, holder.lblBusca.isChecked());
				
				holder.onClick(view);
			}
		});
		
		// seleccionados.get returns null for an option with no entry, and unboxing that into
		// setChecked throws, so every bound option needs an entry from setSeleccionados first.
		holder.lblBusca.setChecked(seleccionados.get(busca));
	}

	@Override
	public int getItemCount() {
		return buscan.size();
	}
	
	@Override
    public long getItemId(int position) {
        return position;
    }
	
	public void add(Buscan busca){
		buscan.add(busca);
	}
	
	public void remove(Buscan busca){
		buscan.remove(busca);
	}
	
	public Buscan get(int position){
		return buscan.get(position);
	}
	
	public void setData(ArrayList<Buscan> buscan){
		this.buscan = buscan;
	}
	
	public ArrayList<Buscan> getData(){
		return buscan;
	}
	
	/**
	 * Writes an entry for each option in the current data list: true if any passed item has the
	 * same id, else false. Example: data ids 1,2,3 with selection id 2 gives false, true, false.
	 */
	public void setSeleccionados(ArrayList<Buscan> seleccionados){
		for (Buscan tmp : buscan) {
			boolean encontrado = false;
			for (Buscan tmp2 : seleccionados) {
				if(tmp.getId() == tmp2.getId()){
					encontrado = true;
					break;
				}
			}
			
			this.seleccionados.put(tmp, encontrado);
		}
	}
	
	public ArrayList<Buscan> getSeleccionados(){
		ArrayList<Buscan> arrayBuscan = new ArrayList<Buscan>();
		
		// Result order follows HashMap iteration, not list order.
		for (Map.Entry<Buscan, Boolean> tmp : seleccionados.entrySet()) {
			if(tmp.getValue()){
				arrayBuscan.add(tmp.getKey());
			}
		}
		
		return arrayBuscan;
	}
	
	public void setOnItemClickListener(OnItemClickListener l){
		listener = l;
	}
	
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
