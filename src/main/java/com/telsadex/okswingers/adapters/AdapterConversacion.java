/*
 * Renders a conversation's Mensaje list as chat bubbles in one of four row layouts.
 * getItemViewType chooses the layout from whether the message has a file and whether it is the
 * user's own. onCreateViewHolder inflates the matching layout into a text holder or an image
 * holder, and onBindViewHolder fills whichever kind it gets after colouring the row from the
 * selection map. Both holders report taps through OnItemClickListener.onClickImage and long
 * presses through OnItemLongClickListener, with the adapter position. Selection is a
 * position-keyed SparseBooleanArray that callers toggle and binding reads.
 */
package com.telsadex.okswingers.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telsadex.okswingers.R;
import com.telsadex.okswingers.models.Mensaje;

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import me.himanshusoni.chatmessageview.ChatMessageView;

public class AdapterConversacion extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder.
     */
    private static final int LEFT_MSG = 1;
    private static final int RIGHT_MSG = 0;
    private static final int RIGHT_MSG_IMG = 2;
    private static final int LEFT_MSG_IMG = 3;

    private Context contexto;
    private ArrayList<Mensaje> mensajes;
    private SparseBooleanArray selectedItemsIds;
    private AdapterConversacion.OnItemClickListener listener;
    private AdapterConversacion.OnItemLongClickListener longClickListener;
    private SimpleDateFormat format;
    /**
     * Width and height in pixels passed to Glide's override for attached images.
     */
    private final int SIZE_IMAGE = 100;

    /**
     * The context comes from the caller rather than from the parent view, and onBindViewHolder
     * loads images with it.
     */
    public AdapterConversacion(Context contexto) {
        this.contexto = contexto;
        mensajes = new ArrayList<Mensaje>();
        selectedItemsIds = new SparseBooleanArray();
        format = new SimpleDateFormat("yyyy-MM-dd");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View Vista;
        // The final else takes LEFT_MSG_IMG and any unrecognised type, so every type except 0 and
        // 1 gets an image holder.
        if (viewType == RIGHT_MSG) {
            Vista = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_mensaje_mio, parent, false);
            viewHolder = new ViewHolderMensaje(Vista);
        } else if (viewType == LEFT_MSG) {
            Vista = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_mensaje_suyo, parent, false);
            viewHolder = new ViewHolderMensaje(Vista);
        } else if (viewType == RIGHT_MSG_IMG) {
            Vista = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_mensaje_imagen_mio, parent, false);
            viewHolder = new ViewHolderImagen(Vista);
        } else {
            Vista = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_mensaje_imagen_suyo, parent, false);
            viewHolder = new ViewHolderImagen(Vista);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final Mensaje mensaje = mensajes.get(position);
        // Selected rows get the fixed highlight colour; others are reset to transparent, which a
        // recycled row needs in order to drop an earlier highlight.
        if (selectedItemsIds.get(position)) {
            holder.itemView.setBackgroundColor(0x9934B5E4);
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }
        // The time label takes the part after the first space in the timestamp and keeps five
        // characters, so 09:41:07 shows as 09:41; a timestamp without that part throws.
        if (holder instanceof ViewHolderMensaje) {
            ((ViewHolderMensaje) holder).lblMensaje.setText(mensaje.getMensaje());
            ((ViewHolderMensaje) holder).lblFecha.setText(mensaje.getFecha().split(" ")[1].substring(0, 5));
        } else if (holder instanceof ViewHolderImagen) {
            // The attached image is loaded at SIZE_IMAGE square, with a default drawable on
            // failure and no placeholder.
            Glide.with(contexto)
                    .load(mensaje.getArchivo())
                    .override(SIZE_IMAGE,SIZE_IMAGE)
                    .error(R.drawable.default_cabecera_original)
                    .into(((ViewHolderImagen) holder).imgArchivo);
            ((ViewHolderImagen) holder).lblFecha.setText(mensaje.getFecha().split(" ")[1].substring(0, 5));
        }
    }

    @Override
    public int getItemViewType(int position) {
        Mensaje mensaje = mensajes.get(position);
        // A non-empty archivo means an image row, and Tipo.Mio then picks the right-hand side. For
        // example, an empty archivo from Mio gives RIGHT_MSG and the list_item_mensaje_mio layout,
        // while a file from the other party gives LEFT_MSG_IMG.
        return (!mensaje.getArchivo().isEmpty() ? (mensaje.getTipo() == Mensaje.Tipo.Mio ? RIGHT_MSG_IMG : LEFT_MSG_IMG) : (mensaje.getTipo() == Mensaje.Tipo.Mio ? RIGHT_MSG : LEFT_MSG));
    }

    @Override
    public int getItemCount() {
        return mensajes.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they change whenever earlier items are added or removed.
        return position;
    }

    /**
     * add, remove and setData do not notify the RecyclerView; the caller refreshes it after
     * changing the list.
     */
    public void add(Mensaje mensaje) {
        mensajes.add(mensaje);
    }

    public void remove(Mensaje mensaje) {
        mensajes.remove(mensaje);
    }

    public Mensaje get(int position) {
        return mensajes.get(position);
    }

    /**
     * Keeps the caller's list itself, not a copy.
     */
    public void setData(ArrayList<Mensaje> mensajes) {
        this.mensajes = mensajes;
    }

    public ArrayList<Mensaje> getData() {
        return this.mensajes;
    }

    public class ViewHolderMensaje extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView lblFecha;
        EmojiconTextView lblMensaje;
        ChatMessageView contentMensaje;

        public ViewHolderMensaje(View Item) {
            super(Item);
            contentMensaje = (ChatMessageView) Item.findViewById(R.id.contentMensaje);
            // Clicks and long presses are attached to the bubble view rather than the whole row,
            // so touches outside the bubble do nothing.
            contentMensaje.setOnClickListener(this);
            contentMensaje.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returns the listener's answer, so the listener decides whether the press is
                    // consumed; without a listener it returns false and the press is not consumed.
                    if (longClickListener != null) {
                        return longClickListener.onItemLongClick(v, getAdapterPosition());
                    }
                    return false;
                }
            });
            lblFecha = (TextView) Item.findViewById(R.id.lblFecha);
            lblMensaje = (EmojiconTextView) Item.findViewById(R.id.lblMensaje);
        }

        @Override
        public void onClick(View view) {
            // Text bubbles also report through onClickImage, the only method the click listener
            // has.
            if (listener != null) {
                listener.onClickImage(view, getAdapterPosition());
            }
        }
    }

    public class ViewHolderImagen extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView lblFecha;
        ImageView imgArchivo;
        ChatMessageView contentMensaje;

        public ViewHolderImagen(View Item) {
            super(Item);
            contentMensaje = (ChatMessageView) Item.findViewById(R.id.contentMensaje);
            contentMensaje.setOnClickListener(this);
            contentMensaje.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (longClickListener != null) {
                        return longClickListener.onItemLongClick(v, getAdapterPosition());
                    }
                    return false;
                }
            });
            lblFecha = (TextView) Item.findViewById(R.id.lblFecha);
            imgArchivo = (ImageView) Item.findViewById(R.id.imgArchivo);
            // The image and its bubble share one handler, so both produce the same onClickImage
            // call.
            imgArchivo.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onClickImage(view, getAdapterPosition());
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setOnItemLongClickListener(AdapterConversacion.OnItemLongClickListener listener) {
        this.longClickListener = listener;
    }

    public SparseBooleanArray getSelectedIds() {
        return selectedItemsIds;
    }

    public void setSelectedItemsIds(SparseBooleanArray selectedItemsIds) {
        this.selectedItemsIds = selectedItemsIds;
    }

    /**
     * Stores true or deletes the key, so the map holds only selected positions; the highlight
     * appears on the next bind.
     */
    public void toggleSelection(int position, boolean value) {
        if (value) {
            selectedItemsIds.put(position, value);
        } else {
            selectedItemsIds.delete(position);
        }
    }

    /**
     * Swaps in a new map, leaving any array previously taken from getSelectedIds unchanged.
     */
    public void removeSelection() {
        selectedItemsIds = new SparseBooleanArray();
    }

    private CharSequence converteTimestamp(String mileSegundos) {
        // Reads the string as milliseconds since the epoch and returns a relative span such as "5
        // minutes ago", measured against now with seconds as the smallest unit. A non-numeric
        // string throws NumberFormatException.
        return DateUtils.getRelativeTimeSpanString(Long.parseLong(mileSegundos), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
    }

    public interface OnItemClickListener {
        void onClickImage(View caller, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View caller, int position);
    }
}
