/*
 * Lists Evento entries as RecyclerView rows showing an image, a title, an author, a description, a
 * distance, three attendance counts and a start-date label. Callers fill the list with add or
 * setData and set an OnItemClickListener, which ViewHolder calls with the adapter position on each
 * tap. In onBindViewHolder, distances come from Helper.obtenerDistanciaReal and the date label
 * from Helper.DifferenceDays against today.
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
import com.telsadex.okswingers.R;
import com.telsadex.okswingers.models.Evento;
import com.telsadex.okswingers.utils.Helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AdapterEvento extends RecyclerView.Adapter<AdapterEvento.ViewHolder> {

    private final String TAG = AdapterEvento.class.getSimpleName();
    private Context contexto;
    private ArrayList<Evento> eventos;
    private OnItemClickListener listener;
    /**
     * Reads and writes the yyyy-MM-dd date part of fechainicio and of today's date.
     */
    private SimpleDateFormat format;

    public AdapterEvento() {
        eventos = new ArrayList<Evento>();
        format = new SimpleDateFormat("yyyy-MM-dd");
    }

    @Override
    public AdapterEvento.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Set here so it is available to every later bind for Glide and resources.
        contexto = viewGroup.getContext();
        View view = LayoutInflater.from(contexto).
                inflate(R.layout.list_item_evento, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(AdapterEvento.ViewHolder holder, int position) {
        Evento evento = eventos.get(position);
        // No placeholder or error drawable is given for the event image.
        Glide.with(contexto)
                .load(evento.getAvatar())
                .asBitmap()
                .into(holder.imgEvento);
        holder.lblTitulo.setText(evento.getTitulo());
        holder.lblAutor.setText(evento.getAutor_usuario());
        holder.lblDescripcion.setText(evento.getDescripcion());
        // The aKM format gets two arguments. With fewer than three parts, the first two go in
        // directly. With three or more, the first two are joined with a comma and the third
        // becomes the second argument. A list with fewer than two parts throws.
        ArrayList<String> valores = Helper.obtenerDistanciaReal(evento.getDistanciaReal());
        if (valores.size() < 3) {
            holder.lblDistancia.setText(String.format(contexto.getResources().getString(R.string.aKM), valores.get(0), valores.get(1)));
        } else {
            holder.lblDistancia.setText(
                    String.format(contexto.getResources().getString(R.string.aKM),
                            valores.get(0) + "," + valores.get(1), valores.get(2)));
        }
        // The counts come from totals stored on the Evento, not from counting anything here.
        holder.lblSi.setText(String.valueOf(evento.getTotal_asisten()));
        holder.lblQuizas.setText(String.valueOf(evento.getTotal_quizas()));
        holder.lblInvitados.setText(String.valueOf(evento.getTotal_sin_respuesta()));
        // Only a result of 0 is special and shows the uppercase hoy string; every other value,
        // past or future, shows the start date.
        long dias = Helper.DifferenceDays(evento.getFechainicio().split(" ")[0], format.format(Calendar.getInstance().getTime()), format);
        if (dias == 0) {
            holder.lblFecha.setText(contexto.getResources().getString(R.string.hoy).toUpperCase());
        } else {
            Date myDate;
            try {
                myDate = format.parse(evento.getFechainicio().split(" ")[0]);
                SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yy");
                // Cutting dd/MM/yy to five characters keeps dd/MM and drops the year; if parsing
                // fails, the label keeps the text a recycled row last had.
                holder.lblFecha.setText(formato.format(myDate).substring(0, 5));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        return eventos.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions and change when the list changes.
        return position;
    }

    /**
     * Neither add, remove nor setData notifies the RecyclerView, so callers refresh it.
     */
    public void add(Evento evento) {
        eventos.add(evento);
    }

    public void remove(Evento evento) {
        eventos.remove(evento);
    }

    public Evento get(int position) {
        return eventos.get(position);
    }

    /**
     * Stores the caller's list without copying it.
     */
    public void setData(ArrayList<Evento> eventos) {
        this.eventos = eventos;
    }

    public ArrayList<Evento> getData() {
        return this.eventos;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView lblTitulo;
        private TextView lblAutor;
        private TextView lblDescripcion;
        private TextView lblFecha;
        private TextView lblDistancia;
        private TextView lblSi;
        private TextView lblQuizas;
        private TextView lblInvitados;
        private ImageView imgEvento;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            imgEvento = (ImageView) itemView.findViewById(R.id.imgEvento);
            lblTitulo = (TextView) itemView.findViewById(R.id.lblTitulo);
            lblAutor = (TextView) itemView.findViewById(R.id.lblAutor);
            lblDescripcion = (TextView) itemView.findViewById(R.id.lblDescripcion);
            lblFecha = (TextView) itemView.findViewById(R.id.lblFecha);
            lblDistancia = (TextView) itemView.findViewById(R.id.lblDistancia);
            lblSi = (TextView) itemView.findViewById(R.id.lblSi);
            lblQuizas = (TextView) itemView.findViewById(R.id.lblQuizas);
            lblInvitados = (TextView) itemView.findViewById(R.id.lblInvitados);
        }

        @Override
        public void onClick(View v) {
            // A tap made before a listener is set is ignored.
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
