/*
 * Shows notifications in a RecyclerView, one row per Notificacion. Each row's background, title,
 * date label, subtitle and accept/reject buttons depend on the notification's seen flag, type and
 * date. Selected positions are held in a SparseBooleanArray that the owner fills through
 * toggleSelection or setSelectedItemsIds, and a selected row gets a selection colour instead of
 * its normal one. For unanswered friend requests, the two buttons call responderAmistad, which
 * sends the answer through WS. On success it deletes the notification through Helper and from the
 * list, then tells the OnPeticionRespondidaListener; failures are shown as alert dialogs.
 */
package com.telsadex.okswingers.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.bumptech.glide.Glide;
import com.telsadex.okswingers.R;
import com.telsadex.okswingers.interfaces.OnVolleyCompletionListener;
import com.telsadex.okswingers.models.Notificacion;
import com.telsadex.okswingers.utils.Helper;
import com.telsadex.okswingers.ws.WS;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AdapterNotificacion extends RecyclerView.Adapter<AdapterNotificacion.ViewHolder>{
    private final String TAG = AdapterNotificacion.class.getSimpleName();
    private Context contexto;
    /**
     * Holds the rows in display order. add, remove and setData change it without notifying the
     * RecyclerView, so the caller must call a notify method afterwards; only responderAmistad
     * notifies by itself.
     */
    private ArrayList<Notificacion> notificaciones = new ArrayList<>();
    /**
     * Maps adapter positions to selected. A position with no entry reads as false, which is why
     * toggleSelection(position, false) deselects by deleting the key instead of storing false.
     */
    private SparseBooleanArray selectedItemsIds = new SparseBooleanArray();
    private OnItemClickListener listener;
    private OnItemLongClickListener longClickListener;
    private OnPeticionRespondidaListener peticionRespondidaListener;
    /**
     * One pattern serves both the date part of getFecha and today's date, so both sides of the day
     * difference use the same yyyy-MM-dd form.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

    public static interface OnItemClickListener {
        public void onItemClick(View view , int position);
    }

    public static interface OnItemLongClickListener {
        public boolean onItemLongClick(View view , int position);
    }

    public static interface OnPeticionRespondidaListener {
        public void onPeticionRespondida();
    }

    public AdapterNotificacion() {
    }

    /**
     * Passes whole-row clicks and long clicks to the adapter's listeners, together with the row's
     * current adapter position.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private CircleImageView imgFoto;
        private TextView lblTitulo, lblSubtitulo, lblFecha;
        private ImageButton btCancelar, btAceptar;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            imgFoto = (CircleImageView) itemView.findViewById(R.id.imgFoto);
            lblTitulo = (TextView) itemView.findViewById(R.id.lblTitulo);
            lblSubtitulo = (TextView) itemView.findViewById(R.id.lblSubtitulo);
            lblFecha = (TextView) itemView.findViewById(R.id.lblFecha);
            btCancelar = (ImageButton) itemView.findViewById(R.id.btCancelar);
            btAceptar = (ImageButton) itemView.findViewById(R.id.btAceptar);
        }

        @Override
        public void onClick(View v) {
            if(listener != null) {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while a removal is
                // waiting for layout, so the listener may receive -1.
                listener.onItemClick(v , getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if(longClickListener != null) {
                longClickListener.onItemLongClick(v , getAdapterPosition());
            }

            // Returning true consumes the long press even when no listener is set, so the press is
            // never also handled as a normal click.
            return true;
        }
    }

    @Override
    public AdapterNotificacion.ViewHolder onCreateViewHolder(ViewGroup parent , int viewType) {
        // Saved here because binding, Glide and the responderAmistad callbacks all use this
        // context. RecyclerView creates a holder before it binds one, so the field is set before
        // onBindViewHolder runs.
        contexto = parent.getContext();
        View view = LayoutInflater.from(contexto).inflate(R.layout.list_item_notificacion, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(AdapterNotificacion.ViewHolder holder, int position) {
        final Notificacion notificacion = notificaciones.get(position);

        //pintamos el item si está pulsado para indicar la selección al usuario
        if (selectedItemsIds.get(position)) {
            // While the position is selected, this fixed colour literal replaces both the seen and
            // the unseen background.
            holder.itemView.setBackgroundColor(0x9934B5E4);
        } else {
            // When the row is not selected, a getVisto() of 0 gives white and any other value
            // gives the pink background.
            if (notificacion.getVisto() == 0) {//si no se ha visto la noti
                holder.itemView.setBackgroundColor(ContextCompat.getColor(contexto, R.color.white));
            } else{
                holder.itemView.setBackgroundColor(ContextCompat.getColor(contexto, R.color.colorRosaFondo));
            }
        }

        //definimos la imagen del usuario
        Glide.with(contexto)
                .load(notificacion.getImagen())
                .asBitmap()
                .placeholder(R.drawable.logo_redondo)
                .error(R.drawable.logo_redondo)
                .into(holder.imgFoto);

        //definimos el título
        if (notificacion.getTipo() != Notificacion.Tipo.GENERICA) {
            // Every type except GENERICA uses the sender's user name as the title; GENERICA uses
            // the notification's own title.
            holder.lblTitulo.setText(notificacion.getUsuario());
        } else {
            holder.lblTitulo.setText(notificacion.getTitulo());
        }

        //definimos la fecha
        long dias = Helper.DifferenceDays(notificacion.getFecha().split(" ")[0], format.format(Calendar.getInstance().getTime()), format);
        if (dias == 0) {
            //si es de hoy ponemos "hoy"
            holder.lblFecha.setText(contexto.getResources().getString(R.string.hoy).toUpperCase());
        } else if (dias == 1) {
            //si es de ayer ponemos "ayer"
            holder.lblFecha.setText(contexto.getResources().getString(R.string.ayer).toUpperCase());
        } else {
            //si es con más fecha se muestra la fecha en formato dd/MM/yy
            try {
                // If the date part does not parse, the exception is only printed, and lblFecha
                // keeps the text the recycled row showed before.
                Date myDate = format.parse(notificacion.getFecha().split(" ")[0]);
                SimpleDateFormat newFormat = new SimpleDateFormat("dd/MM/yy");
                holder.lblFecha.setText(newFormat.format(myDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        //según el tipo de notificación muestra un texto u otro y ciertas acciones
        switch (notificacion.getTipo()) {
            case LIKE:
                holder.lblSubtitulo.setText(contexto.getResources().getString(R.string.leGustaTuPerfil));
                // LIKE hides the buttons with GONE, which frees their space. The other types
                // without actions use INVISIBLE, which keeps the space the buttons take in the
                // layout.
                holder.btCancelar.setVisibility(View.GONE);
                holder.btAceptar.setVisibility(View.GONE);
                break;

            case ME_PONE:
                holder.lblSubtitulo.setText(contexto.getResources().getString(R.string.lePoneTuPerfil));
                holder.btCancelar.setVisibility(View.INVISIBLE);
                holder.btAceptar.setVisibility(View.INVISIBLE);
                break;

            case AMISTAD:
                holder.lblSubtitulo.setText(contexto.getResources().getString(R.string.quiereSerTuAmigo2));
                // The buttons appear only while getAmistadRespondida() is 0; a request answered
                // earlier shows no actions.
                if (notificacion.getAmistadRespondida() == 0) {
                    holder.btCancelar.setVisibility(View.VISIBLE);
                    holder.btAceptar.setVisibility(View.VISIBLE);

                    // New listeners are attached on every bind so that they capture this row's
                    // notificacion, not one left over from an earlier use of the recycled holder.
                    holder.btCancelar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Reject and accept both send the notification's getCodigo; only the
                            // boolean answer differs.
                            responderAmistad(notificacion, false, notificacion.getCodigo());
                        }
                    });
                    holder.btAceptar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            responderAmistad(notificacion, true, notificacion.getCodigo());
                        }
                    });
                } else {
                    // A recycled holder may still carry listeners from an earlier friend-request
                    // row; making the buttons invisible keeps those listeners from being pressed.
                    holder.btCancelar.setVisibility(View.INVISIBLE);
                    holder.btAceptar.setVisibility(View.INVISIBLE);
                }
                break;

            case AMISTAD_ACEPTADA:
                holder.lblSubtitulo.setText(contexto.getResources().getString(R.string.aceptoTuSolicitudDeAmistad));
                holder.btCancelar.setVisibility(View.INVISIBLE);
                holder.btAceptar.setVisibility(View.INVISIBLE);
                break;

            case VERIFICACION:
                holder.lblSubtitulo.setText(contexto.getResources().getString(R.string.teHaVerificado));
                holder.btCancelar.setVisibility(View.INVISIBLE);
                holder.btAceptar.setVisibility(View.INVISIBLE);
                break;

            case CUMPLEANOS:
                holder.lblSubtitulo.setText(contexto.getResources().getString(R.string.cumpleanosDe));
                holder.btCancelar.setVisibility(View.INVISIBLE);
                holder.btAceptar.setVisibility(View.INVISIBLE);
                break;

            case GENERICA:
                holder.lblSubtitulo.setText(notificacion.getSubtitulo());
                holder.btCancelar.setVisibility(View.INVISIBLE);
                holder.btAceptar.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return notificaciones.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an item's id changes whenever items before it are inserted or
        // removed.
        return position;
    }

    public void add(Notificacion notificacion) {
        notificaciones.add(notificacion);
    }

    public void remove(Notificacion notificacion) {
        notificaciones.remove(notificacion);
    }

    public Notificacion get(int position) {
        return notificaciones.get(position);
    }

    public void setData(ArrayList<Notificacion> notificaciones) {
        // Keeps the caller's list itself, not a copy, so changes made through either reference are
        // shared.
        this.notificaciones = notificaciones;
    }

    public ArrayList<Notificacion> getData() {
        return notificaciones;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setOnItemLongClickListener(AdapterNotificacion.OnItemLongClickListener listener) {
        this.longClickListener = listener;
    }

    public void setOnPeticionRespondidaListener(AdapterNotificacion.OnPeticionRespondidaListener listener) {
        this.peticionRespondidaListener = listener;
    }

    public SparseBooleanArray getSelectedIds() {
        return selectedItemsIds;
    }

    public void setSelectedItemsIds(SparseBooleanArray selectedItemsIds) {
        // The array passed in becomes the live selection store, shared with the caller in the same
        // way as setData.
        this.selectedItemsIds = selectedItemsIds;
    }

    public void toggleSelection(int position , boolean value) {
        if(value)
            selectedItemsIds.put(position , value);
        else
            selectedItemsIds.delete(position);
    }

    public void removeSelection() {
        // Replaces the array instead of clearing it, so a reference taken earlier from
        // getSelectedIds keeps its old entries.
        selectedItemsIds = new SparseBooleanArray();
    }

    /**
     * Sends the friend-request answer and acts on the reply. WS calls back once with either a
     * VolleyError or a result string; a null object is ignored.
     */
    private void responderAmistad(final Notificacion notificacion, boolean respuesta, String codigo) {
        WS.responderAmistad(contexto, respuesta, codigo, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object object) {
                if (object != null) {
                    if (object instanceof VolleyError) {
                        VolleyError error = (VolleyError) object;
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(contexto);
                        //sin respuesta del servidor (p. ej. sin conexión) no hay código de estado
                        int statusCode = error.networkResponse != null ? error.networkResponse.statusCode : 0;
                        // 404 shows the not-found message and 401 ends the session. 500, the 0
                        // used when there is no response, and every other code all share the
                        // generic server-error dialog.
                        switch (statusCode) {
                            case 404:
                                alertDialog.setTitle(contexto.getResources().getString(R.string.informacion)).setMessage(contexto.getResources().getString(R.string.error_usuarioNoEncontrado))
                                        .setPositiveButton(contexto.getResources().getString(R.string.aceptar), null)
                                        .setIcon(R.drawable.logo_redondo);
                                alertDialog.create().show();
                                break;
                            case 401: //usuario llave de autorización incorrecta
                                alertDialog.setTitle(contexto.getResources().getString(R.string.informacion)).setMessage(contexto.getResources().getString(R.string.error_authKey))
                                        .setPositiveButton(contexto.getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Runs only after the user presses the dialog
                                                // button. The casts below need contexto to be an
                                                // Activity; the app's own launch intent is then
                                                // started with CLEAR_TOP.
                                                Helper.cerrarSesion(contexto);

                                                //volvemos al inicio con un flag para que no pueda volver atrás a apartados anteriores
                                                Intent intent = ((Activity) contexto).getBaseContext().getPackageManager().getLaunchIntentForPackage(((Activity) contexto).getBaseContext().getPackageName());
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                contexto.startActivity(intent);
                                            }
                                        })
                                        .setIcon(R.drawable.logo_redondo);
                                alertDialog.create().show();
                                break;
                            case 500:
                            default:
                                alertDialog.setTitle(contexto.getResources().getString(R.string.informacion)).setMessage(contexto.getResources().getString(R.string.error_servidor))
                                        .setPositiveButton(contexto.getResources().getString(R.string.aceptar), null)
                                        .setIcon(R.drawable.logo_redondo);
                                alertDialog.create().show();
                                break;
                        }
                    } else {
                        // Any object that is not an error is cast to String. A string not matched
                        // by a case below falls through the switch and does nothing.
                        String result = (String) object;
                        switch(result) {
                            case "friends":
                            case "deleted":
                                //borramos la notificación
                                Helper.deleteNotificacion(notificacion);
                                notificaciones.remove(notificacion);
                                notifyDataSetChanged();

                                // The owner is told only after the list already reflects the
                                // removal.
                                if (peticionRespondidaListener != null) {
                                    peticionRespondidaListener.onPeticionRespondida();
                                }
                                break;

                            // A reply saying the request was sent needs no change to this list.
                            case "request-sended":
                                break;

                            case "error": //error
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(contexto);
                                alertDialog.setTitle(contexto.getResources().getString(R.string.informacion)).setMessage(contexto.getResources().getString(R.string.error_responderAmistad))
                                        .setPositiveButton(contexto.getResources().getString(R.string.aceptar), null)
                                        .setIcon(R.drawable.logo_redondo);
                                alertDialog.create().show();
                                break;

                            // This dialog is built and shown in one chain, with the same title,
                            // button and icon as the other dialogs.
                            case "limit-reached":
                                AlertDialog.Builder alertDialogMaxReached = new AlertDialog.Builder(contexto);
                                alertDialogMaxReached.setTitle(contexto.getResources().getString(R.string.informacion)).setMessage(contexto.getResources().getString(R.string.excedidoNumPeticionesAmistad))
                                        .setPositiveButton(contexto.getResources().getString(R.string.aceptar), null)
                                        .setIcon(R.drawable.logo_redondo)
                                        .create()
                                        .show();
                                break;
                        }
                    }
                }
            }
        });
    }
}
