/*
 * Lists users with an avatar and a name in a RecyclerView, plus progress-bar rows for ProgressStub
 * items. When the list type equals the VERIFICACIONES value, each row also shows a verification
 * label. The tipo given at construction is checked in onCreateViewHolder, in the ViewHolder
 * constructor and in onBindViewHolder, so all three agree on which layout and views exist. Row
 * taps go to an optional listener with the adapter position.
 */
package com.telsadex.okswingers.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telsadex.okswingers.R;
import com.telsadex.okswingers.controllers.Activity_Listado_Usuarios_Estaditicas;
import com.telsadex.okswingers.models.ProgressStub;
import com.telsadex.okswingers.models.Usuario;
import com.telsadex.okswingers.utils.RecyclerBaseAdapter;
import com.telsadex.okswingers.views.ProgressBarLayoutHolder;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class AdapterListadoUsuariosEstadisticas extends RecyclerBaseAdapter {

    private final String TAG = AdapterListadoUsuariosEstadisticas.class.getSimpleName();
    private Context contexto;
    private List<Object> data;
    /**
     * tipo is compared case-insensitively with the VERIFICACIONES value and must be non-null,
     * since equalsIgnoreCase is called on it.
     */
    private String tipo;
    private LayoutInflater inflater;
    private OnItemClickListener listener;

    public AdapterListadoUsuariosEstadisticas(@NonNull Context context, String tipo, @NonNull List<Object> items) {
        super(items);
        this.contexto = context;
        this.tipo = tipo;
        this.data = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == 1) {
            View itemView;
                // Only the VERIFICACIONES type uses the second layout, and only then is
                // lblVerificacion looked up.
                if (tipo.equalsIgnoreCase(Activity_Listado_Usuarios_Estaditicas.Tipo.VERIFICACIONES.getValue()))
                    itemView = inflater.inflate(R.layout.list_item_usuarios_estaditicas2, parent, false);
                else
                    itemView = inflater.inflate(R.layout.list_item_usuarios_estaditicas, parent, false);
            viewHolder = new ViewHolder(itemView);
        } else {
            FrameLayout itemView = (FrameLayout) inflater.inflate(R.layout.progressbar_item, parent, false);
            viewHolder = new ProgressBarLayoutHolder(itemView);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Progress rows are left as inflated, and every other item must be a Usuario for the cast
        // below.
        if (holder instanceof ViewHolder) {
            ViewHolder mHolder = (ViewHolder) holder;
            Usuario usuario = (Usuario) objects.get(position);
            // The round logo appears while the avatar loads and stays if loading fails.
            Glide.with(contexto).load(usuario.getAvatar()).asBitmap().placeholder(R.drawable.logo_redondo).error(R.drawable.logo_redondo).into(mHolder.imgFoto);
            // The background is set to white on every bind, so a recycled row starts from that
            // color.
            mHolder.itemView.setBackgroundColor( ContextCompat.getColor(contexto, R.color.white));
            mHolder.lblNombre.setText(usuario.getUsuario());
            // lblVerificacion is null for other types, so it is only touched under the same check
            // that looked it up.
            if (tipo.equalsIgnoreCase(Activity_Listado_Usuarios_Estaditicas.Tipo.VERIFICACIONES.getValue()))
                mHolder.lblVerificacion.setText(usuario.getVerificacion());
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {}

    @Override
    public int getItemViewType(int position) {
        // A ProgressStub marks the loading row, and everything else is a user row.
        Object object = objects.get(position);
        if (object instanceof ProgressStub)
            return 2;
        return 1;
    }

    public List<Object> getData() {
        return data;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private CircleImageView imgFoto;
        private TextView lblNombre;
        private TextView lblVerificacion;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            imgFoto = (CircleImageView) itemView.findViewById(R.id.imgFoto);
            lblNombre = (TextView) itemView.findViewById(R.id.lblNombre);
            if (tipo.equalsIgnoreCase(Activity_Listado_Usuarios_Estaditicas.Tipo.VERIFICACIONES.getValue()))
                lblVerificacion = (TextView) itemView.findViewById(R.id.lblVerificacion);

        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed.
            if ( listener != null )
                listener.onItemClick(v, getAdapterPosition());
        }

    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

}
