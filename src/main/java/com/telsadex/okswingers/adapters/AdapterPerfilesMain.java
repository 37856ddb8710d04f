/*
 * Supplies card views for a list of users through the BaseAdapter pattern. Each card shows the
 * avatar, the user name, and a line with the user's category and distance. The first call for a
 * view inflates it and stores a ViewHolder as its tag, and later calls reuse that holder. The
 * context must be an Activity, because it is cast to get the layout inflater.
 */
package com.telsadex.okswingers.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telsadex.okswingers.R;
import com.telsadex.okswingers.models.TipoUsuario;
import com.telsadex.okswingers.models.Usuario;
import com.telsadex.okswingers.utils.Helper;

import java.util.ArrayList;

public class AdapterPerfilesMain extends BaseAdapter {
    private ArrayList<Usuario> usuarios = new ArrayList<>();
    private Context contexto;

    public AdapterPerfilesMain(Context contexto) {
        this.contexto = contexto;
    }

    public class ViewHolder {
        public ImageView imgFoto;
        public TextView lblUsuario, lblInfo;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Usuario usuario = usuarios.get(position);

        ViewHolder holder;
        // A null view means there is nothing to recycle, so the layout is inflated and the holder
        // attached with setTag; otherwise the stored holder is read back.
        if (view == null) {
            view = ((Activity)contexto).getLayoutInflater().inflate(R.layout.list_item_card, parent, false);

            holder = new ViewHolder();
            holder.imgFoto = (ImageView) view.findViewById(R.id.imgFoto);
            holder.lblUsuario = (TextView) view.findViewById(R.id.lblUsuario);
            holder.lblInfo = (TextView) view.findViewById(R.id.lblInfo);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Glide.with(contexto)
                .load(usuario.getAvatar().replace("media/resize/400/400/1", "media/resize/2000/2000/0"))
                .asBitmap()
                .placeholder(R.drawable.mdefault)
                .error(R.drawable.mdefault)
                .into(holder.imgFoto);

        holder.lblUsuario.setText(usuario.getUsuario());
        String tipo;
        // PAREJA and HOMBRE get their own labels; every other category is shown with the mujer
        // label.
        if (usuario.getTipo().getCategoria() == TipoUsuario.Categoria.PAREJA) {
            tipo = contexto.getResources().getString(R.string.pareja);
        } else if (usuario.getTipo().getCategoria() == TipoUsuario.Categoria.HOMBRE) {
            tipo = contexto.getResources().getString(R.string.hombre);
        } else {
            tipo = contexto.getResources().getString(R.string.mujer);
        }

        // Helper returns the distance in parts. With fewer than three parts, the first two fill
        // the format's two placeholders. With three parts, such as [a, b, c], the first
        // placeholder gets "a,b" and the second gets c.
        ArrayList<String> distanciaArray = Helper.obtenerDistanciaReal(usuario.getDistanciaReal());

        if (distanciaArray.size() < 3) {
            holder.lblInfo.setText(tipo + ", " + String.format(contexto.getResources().getString(R.string.aKMDeTi), distanciaArray.get(0), distanciaArray.get(1)));
        } else {
            holder.lblInfo.setText(tipo + ", " + String.format(contexto.getResources().getString(R.string.aKMDeTi),
                    distanciaArray.get(0) + "," + distanciaArray.get(1), distanciaArray.get(2)));
        }

        // Moves the info text to the top of its parent's drawing order, so it is drawn over
        // overlapping siblings such as the image.
        holder.lblInfo.bringToFront();

        return view;
    }

    @Override
    public int getCount() {
        return usuarios.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void add(Usuario object) {
        usuarios.add(object);
    }

    public void remove(Usuario object) {
        usuarios.remove(object);
    }

    public Usuario get(int position) {
        return usuarios.get(position);
    }

    public void setData(ArrayList<Usuario> usuarios) {
        // Keeps the caller's list itself, not a copy, and does not notify; the caller must call
        // notifyDataSetChanged.
        this.usuarios = usuarios;
    }

    public ArrayList<Usuario> getData() {
        return usuarios;
    }
}
