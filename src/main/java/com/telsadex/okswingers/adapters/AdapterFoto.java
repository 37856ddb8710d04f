/*
 * Shows photos as square cells in a RecyclerView grid, mixed with progress-bar rows.
 * getItemViewType returns 2 for a ProgressStub and 1 for anything else, and onCreateViewHolder
 * inflates the matching layout from that type. onBindViewHolder fills only photo holders. The cell
 * side is computed once in the constructor from the screen width, and taps are forwarded to an
 * optional listener with the adapter position.
 */
package com.telsadex.okswingers.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.telsadex.okswingers.R;
import com.telsadex.okswingers.models.Foto;
import com.telsadex.okswingers.models.ProgressStub;
import com.telsadex.okswingers.utils.RecyclerBaseAdapter;
import com.telsadex.okswingers.views.ProgressBarLayoutHolder;

import java.io.File;
import java.util.List;

public class AdapterFoto extends RecyclerBaseAdapter {

    /**
     * This is the same list handed to the superclass. Binding reads items through objects, and
     * getData returns this reference.
     */
    private List<Object> data;
    private Context context;
    private LayoutInflater inflater;
    private OnItemClickListener listener;
    private int imageSize;

    public AdapterFoto(@NonNull Context context, @NonNull List<Object> items, int columnCount, int unitMargin) {
        super(items);
        this.context = context;
        this.data = items;
        this.inflater = LayoutInflater.from(context);
        // The cell side is the screen width minus the gaps between columns, divided by the column
        // count with integer division. For example, 1080 px with 3 columns and margin 6 gives
        // (1080 - 2*6) / 3 = 356. columnCount must be non-zero or this throws ArithmeticException.
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        this.imageSize = (screenWidth - (columnCount - 1) * unitMargin) / columnCount;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // Type 1 gets a photo cell, and any other type gets the progress-bar row.
        if (viewType == 1) {
            FrameLayout itemView = (FrameLayout) inflater.inflate(R.layout.list_item_foto, parent, false);
            viewHolder = new AdapterFoto.ViewHolder(itemView);
        } else {
            FrameLayout itemView = (FrameLayout) inflater.inflate(R.layout.progressbar_item, parent, false);
            viewHolder = new ProgressBarLayoutHolder(itemView);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Progress rows need no binding. Any item that is not a ProgressStub must be a Foto, or
        // the cast below fails.
        if (holder instanceof ViewHolder) {
            Foto foto = (Foto) objects.get(position);
            AppCompatImageView photoImageView = ((ViewHolder) holder).imgFoto;
            // The view is resized on every bind so a recycled cell still matches the square grid
            // size.
            photoImageView.setLayoutParams(new FrameLayout.LayoutParams(imageSize, imageSize));
            // Sources are tried in order: the remote path from getArchivo, then the local file
            // path, then the add_picture drawable when both are empty. Both getters must return
            // non-null because isEmpty is called on them.
            if ( ! foto.getArchivo().isEmpty() ) {
                // The 'media/resize/400/400/0' segment of the remote path is swapped for
                // 'media/resize/400/400/1' before loading. override decodes the image at the cell
                // size, and the error drawable appears if loading fails.
                Glide.with(context)
                        .load(foto.getArchivo().replace("media/resize/400/400/0", "media/resize/400/400/1"))
                        .asBitmap()
                        .override(imageSize, imageSize)
                        .error(R.drawable.default_cabecera_original)
                        .into(photoImageView);
            } else if ( ! foto.getFotoLocal().isEmpty() ) {
                // The local path becomes a file Uri that Glide can load.
                Uri archivo = Uri.fromFile(new File(foto.getFotoLocal()));
                Glide.with(context)
                        .load(archivo)
                        .asBitmap()
                        .override(imageSize, imageSize)
                        .error(R.drawable.default_cabecera_original)
                        .into(photoImageView);
            } else {
                Glide.with(context)
                        .load(R.drawable.add_picture)
                        .asBitmap()
                        .override(imageSize, imageSize)
                        .error(R.drawable.default_cabecera_original)
                        .into(photoImageView);
            }

        }
    }

    @Override
    public void onBindViewHolder(AdapterListadoUsuariosEstadisticas.ViewHolder holder, int position) {}

    @Override
    public int getItemViewType(int position) {
        Object object = objects.get(position);
        if (object instanceof ProgressStub) {
            return 2;
        }
        return 1;
    }

    public List<Object> getData() {
        return data;
    }

    public final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final AppCompatImageView imgFoto;

        public ViewHolder(FrameLayout itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            imgFoto = (AppCompatImageView) itemView.findViewById(R.id.imgFoto);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while a row is being
            // removed, so listeners may receive it.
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
