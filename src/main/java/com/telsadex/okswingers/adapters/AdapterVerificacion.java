/*
 * Lists Verificacion entries with avatar, user and message, and lets the user accept or reject the
 * pending ones. Rows whose approval value is "1" hide both buttons; on other rows each button
 * opens a dialog that asks for a message, and its accept button is enabled only while the text is
 * not empty. Accepting sends the message, the item's code and a reject flag through WS.verificar.
 * On a non-null result the dialog closes and onResponderVerificacionListener is told, so the owner
 * can reload the list. The Context captured when views are created is shared by binding, the
 * dialogs and the service call.
 */
package com.telsadex.okswingers.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telsadex.okswingers.R;
import com.telsadex.okswingers.interfaces.OnVolleyCompletionListener;
import com.telsadex.okswingers.models.Verificacion;
import com.telsadex.okswingers.ws.WS;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class AdapterVerificacion extends RecyclerView.Adapter<AdapterVerificacion.ViewHolder> {

    private final String TAG = AdapterVerificacion.class.getSimpleName();

    // Variables
    private ArrayList<Verificacion> verificaciones = new ArrayList<>();
    private OnItemClickListener listener;
    private onResponderVerificacionListener responderVerificacionListener;

    // Variables
    private Context contexto;

    public AdapterVerificacion() {
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stored for onBindViewHolder, showDialogVerificacion and verificar, which only run after
        // at least one holder has been created.
        contexto = parent.getContext();
        View view = LayoutInflater.from(contexto).inflate(R.layout.list_item_verificacion, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Final so the click listeners below can capture this row's item. The listeners are set
        // again on every bind, so a recycled holder never acts on an item it showed earlier.
        final Verificacion verificacion = verificaciones.get(position);

        // Cargamos la imagen de la foto
        Glide.with(contexto)
                .load(verificacion.getAvatar())
                .asBitmap()
                .placeholder(R.drawable.logo_redondo)
                .error(R.drawable.logo_redondo)
                .into(holder.imgFoto);

        // Asignamos los textos correspondientes
        holder.lblTitulo.setText(verificacion.getUsuario());
        holder.lblSubtitulo.setText(verificacion.getMensaje());

        // Both branches set visibility explicitly because holders are recycled: without the
        // VISIBLE branch, a row reused from an approved item would keep its buttons hidden. The
        // match ignores case, and any value other than "1" counts as pending.
        if (verificacion.getAprobado().equalsIgnoreCase("1")) {
            holder.btCancelar.setVisibility(View.GONE);
            holder.btAceptar.setVisibility(View.GONE);
        } else {
            holder.btCancelar.setVisibility(View.VISIBLE);
            holder.btAceptar.setVisibility(View.VISIBLE);

            holder.btCancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cancel button passes rechazar = true, so the reply goes out as a
                    // rejection.
                    showDialogVerificacion(true, verificacion.getCodigo());
                }
            });

            holder.btAceptar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The accept button passes rechazar = false, so the same dialog sends an
                    // approval.
                    showDialogVerificacion(false, verificacion.getCodigo());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return verificaciones.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not tied to a particular Verificacion.
        return position;
    }

    public void add(Verificacion item) {
        verificaciones.add(item);
    }

    public void remove(Verificacion item) {
        verificaciones.remove(item);
    }

    public Verificacion get(int pos) {
        return verificaciones.get(pos);
    }

    public void setData(ArrayList<Verificacion> items) {
        // Keeps the caller's list object rather than a copy, and it does not notify RecyclerView;
        // the caller has to do that.
        verificaciones = items;
    }

    public ArrayList<Verificacion> getData() {
        return verificaciones;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setOnResponderVerificacionListener(onResponderVerificacionListener listener) {
        this.responderVerificacionListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Called only after WS.verificar reports a non-null result; a null result never reaches it.
     */
    public interface onResponderVerificacionListener {
        void onResponderVerificacion();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private CircleImageView imgFoto;
        private TextView lblTitulo;
        private TextView lblSubtitulo;
        private ImageButton btCancelar;
        private ImageButton btAceptar;

        public ViewHolder(View itemView) {
            super(itemView);

            // Hacemos el link con los objetos
            itemView.setOnClickListener(this);

            // Vinculamos los métodos con las vistas
            imgFoto = (CircleImageView) itemView.findViewById(R.id.imgFoto);
            lblTitulo = (TextView) itemView.findViewById(R.id.lblTitulo);
            lblSubtitulo = (TextView) itemView.findViewById(R.id.lblSubtitulo);
            btCancelar = (ImageButton) itemView.findViewById(R.id.btCancelar);
            btAceptar = (ImageButton) itemView.findViewById(R.id.btAceptar);
        }

        @Override
        public void onClick(View v) {
            // Row taps go to the item listener only when one is set; the position can be
            // NO_POSITION (-1) while the row is being removed.
            if (listener != null) {
                listener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    /**
     * Builds the reply dialog around a fresh EditText. The positive button is first created with
     * an empty listener and later given its own View.OnClickListener. A listener set straight on
     * the button replaces the default handling that dismisses the dialog, so it stays open after a
     * tap until verificar gets a non-null result.
     */
    private void showDialogVerificacion(boolean rechazar, String codigo) {
        // Inflamos un editText y se lo asignamos al dialogo
        final EditText edittext = new EditText(contexto);
        edittext.setHint("");

        AlertDialog.Builder builder = new AlertDialog.Builder(contexto);

        builder.setTitle(contexto.getResources().getString(R.string.informacion))
                .setMessage(contexto.getResources().getString(R.string.dialogoVerificar))
                .setView(edittext)
                .setNegativeButton(contexto.getResources().getString(R.string.cancelar), null)
                .setPositiveButton(contexto.getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        final AlertDialog dialog = builder.create();
        // show() must come before the getButton calls below, because the dialog's buttons exist
        // only once it has been shown and getButton returns null before that.
        dialog.show();

        // Deshabilitamos el botón aceptar
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cogemos el mensaje sin espacios al inicio ni al final
                String mensaje = edittext.getText().toString().trim();
                // Each tap sends a new request with the trimmed text; for example "  ok " is sent
                // as "ok".
                verificar(dialog, mensaje, codigo, rechazar);
            }
        });

        // Añadimos un TextWatcher al editText para comprobar los cambios en el mismo
        edittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so clearing the field disables the button again and an
                // empty field can never be sent.
                if (TextUtils.isEmpty(s)) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });
    }

    /**
     * A non-null result closes the dialog and notifies responderVerificacionListener. A null
     * result leaves the dialog open, so the user can tap again.
     */
    private void verificar(final AlertDialog dialog, String mensaje, String codigo, boolean rechazar) {
        // The request runs asynchronously; the dialog is captured so the callback can close it
        // once the answer arrives.
        WS.verificar(contexto, mensaje, codigo, rechazar, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object o) {
                if (o != null) {
                    // Cerramos el dialogo
                    dialog.dismiss();

                    // LLamamos al listener de la verificación para recargar los datos
                    if (responderVerificacionListener != null) {
                        responderVerificacionListener.onResponderVerificacion();
                    }
                }
            }
        });
    }
}
