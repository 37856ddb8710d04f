/*
 * Binds a list of Usuario entries to chat rows in a RecyclerView. Each row shows an avatar, a
 * name, the latest message text, a date label, an unread-count badge and a background that
 * reflects selection and unread state. Callers fill the list with add or setData, and
 * onBindViewHolder asks Helper for the stored last message and unread count keyed by the user's
 * codigo. Row taps and long presses go through ViewHolder to the listeners set on the adapter,
 * with the adapter position. Selection is a SparseBooleanArray keyed by position that callers
 * toggle and that binding reads to colour the row.
 */
package com.telsadex.okswingers.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telsadex.okswingers.R;
import com.telsadex.okswingers.models.Usuario;
import com.telsadex.okswingers.utils.Helper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AdapterChat extends RecyclerView.Adapter<AdapterChat.ViewHolder> {

    private final String TAG = AdapterChat.class.getSimpleName();
    /**
     * Taken from the parent in onCreateViewHolder, so it is set before any bind uses it for Glide,
     * resources and colours.
     */
    private Context contexto;
    private ArrayList<Usuario> usuarios;
    /**
     * Holds only selected positions, since toggleSelection stores true and deletes the key on
     * false.
     */
    private SparseBooleanArray selectedItemsIds;
    private AdapterChat.OnItemClickListener listener;
    private AdapterNotificacion.OnItemLongClickListener longClickListener;
    /**
     * Parses and formats the yyyy-MM-dd date part of message timestamps and today's date for
     * Helper.DifferenceDays.
     */
    private SimpleDateFormat format;

    public AdapterChat() {
        usuarios = new ArrayList<Usuario>();
        selectedItemsIds = new SparseBooleanArray();
        format = new SimpleDateFormat("yyyy-MM-dd");
    }

    @Override
    public AdapterChat.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        contexto = viewGroup.getContext();
        View view = LayoutInflater.from(contexto).
                inflate(R.layout.list_item_chat, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(AdapterChat.ViewHolder holder, int position) {
        Usuario usuario = usuarios.get(position);
        Glide.with(contexto)
                .load(usuario.getAvatar())
                .asBitmap()
                .placeholder(R.drawable.logo_redondo)
                .error(R.drawable.logo_redondo)
                .into(holder.imgFoto);
        holder.lblTitulo.setText(usuario.getUsuario());
        // A stored last message for this user's codigo takes priority; when it is empty the row
        // falls back to the message carried in the Usuario.
        String ultimoMensaje = Helper.loadUltimoMensaje(usuario.getCodigo());
        if (!ultimoMensaje.isEmpty()) {
            holder.lblSubtitulo.setText(ultimoMensaje);
        } else {
            holder.lblSubtitulo.setText(usuario.getMensaje().getMensaje());
        }
        // The timestamp is split on its first space, and the part before it is compared with
        // today's date in yyyy-MM-dd. The result picks the label: 0 shows the time, 1 shows the
        // uppercase ayer string, anything else shows a date.
        long dias = Helper.DifferenceDays(usuario.getMensaje().getFecha().split(" ")[0], format.format(Calendar.getInstance().getTime()), format);
        if (dias == 0) {
            // Same day: keeps the first five characters of the time part, so 14:05:33 becomes
            // 14:05.
            holder.lblFecha.setText(usuario.getMensaje().getFecha().split(" ")[1].substring(0, 5));
        } else if (dias == 1) {
            holder.lblFecha.setText(contexto.getResources().getString(R.string.ayer).toUpperCase());
        } else {
            // Any other value, including negative ones, shows the date as dd/MM/yy; on a parse
            // failure the label keeps whatever a recycled row last showed.
            Date myDate;
            try {
                myDate = format.parse(usuario.getMensaje().getFecha().split(" ")[0]);
                SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yy");
                holder.lblFecha.setText(formato.format(myDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        int cantidadMensajesNoLeidos = Helper.loadCantidadMensajesNoVistosUsuario(usuario.getCodigo());
        // With zero unread the badge text is cleared and the badge is made INVISIBLE, which keeps
        // its space in the layout.
        holder.badge.setText(cantidadMensajesNoLeidos > 0 ? String.valueOf(cantidadMensajesNoLeidos) : "");
        holder.badge.setVisibility(cantidadMensajesNoLeidos > 0 ? View.VISIBLE : View.INVISIBLE);
        // Every branch sets a background because rows are recycled. Selection wins over unread
        // state; otherwise unread rows are white and read rows use colorRosaClaro.
        if (selectedItemsIds.get(position)) {
            holder.itemView.setBackgroundColor(0x9934B5E4);
        } else {
            if (cantidadMensajesNoLeidos > 0) {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(contexto, R.color.white));
            } else {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(contexto, R.color.colorRosaClaro));
            }
        }
    }

    @Override
    public int getItemCount() {
        return usuarios.size();
    }

    /**
     * Ids are just positions, so an item's id changes when items before it are added or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Changes the list without notifying the RecyclerView; the caller triggers the redraw.
     */
    public void add(Usuario usuario) {
        usuarios.add(usuario);
    }

    public void remove(Usuario usuario) {
        usuarios.remove(usuario);
    }

    /**
     * Unlike the other mutators, this notifies the RecyclerView of the removal so the row is taken
     * out of the display.
     */
    public void remove(int position) {
        Usuario usuario = usuarios.get(position);
        if (usuarios.contains(usuario)) {
            usuarios.remove(position);
            notifyItemRemoved(position);
        }
    }

    public Usuario get(int position) {
        return usuarios.get(position);
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes the caller makes to it
     * appear here once the adapter is notified.
     */
    public void setData(ArrayList<Usuario> usuarios) {
        this.usuarios = usuarios;
    }

    public ArrayList<Usuario> getData() {
        return this.usuarios;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener {

        private TextView lblTitulo;
        private TextView lblSubtitulo;
        private TextView lblFecha;
        private TextView badge;
        private CircleImageView imgFoto;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            imgFoto = (CircleImageView) itemView.findViewById(R.id.imgFoto);
            lblTitulo = (TextView) itemView.findViewById(R.id.lblTitulo);
            lblSubtitulo = (TextView) itemView.findViewById(R.id.lblSubtitulo);
            lblFecha = (TextView) itemView.findViewById(R.id.lblFecha);
            badge = (TextView) itemView.findViewById(R.id.badge);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClick(v, getAdapterPosition());
            }
        }

        /**
         * Always returns true, consuming the long press so no click follows, even when no listener
         * is set.
         */
        @Override
        public boolean onLongClick(View v) {
            if (longClickListener != null) {
                longClickListener.onItemLongClick(v, getAdapterPosition());
            }
            return true;
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setOnItemLongClickListener(AdapterNotificacion.OnItemLongClickListener listener) {
        this.longClickListener = listener;
    }

    public SparseBooleanArray getSelectedIds() {
        return selectedItemsIds;
    }

    public void setSelectedItemsIds(SparseBooleanArray selectedItemsIds) {
        this.selectedItemsIds = selectedItemsIds;
    }

    /**
     * The row colour only changes on the next bind of that position.
     */
    public void toggleSelection(int position, boolean value) {
        if (value) {
            selectedItemsIds.put(position, value);
        } else {
            selectedItemsIds.delete(position);
        }
    }

    /**
     * Replaces the map rather than clearing it, so an array obtained earlier from getSelectedIds
     * keeps its old entries.
     */
    public void removeSelection() {
        selectedItemsIds = new SparseBooleanArray();
    }

    public interface OnItemClickListener {
        void onItemClick(View caller, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View caller, int position);
    }

}
