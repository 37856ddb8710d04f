package com.telsadex.okswingers.utils;

import android.support.v7.widget.RecyclerView;

import com.telsadex.okswingers.adapters.AdapterListadoUsuariosEstadisticas;

import java.util.List;

/**
 * A RecyclerView adapter over a list of items of mixed kinds (rows and progress rows). add and
 * remove change the list passed in; callers notify once after their changes.
 */
public abstract class RecyclerBaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected List<Object> objects;

    public RecyclerBaseAdapter(List<Object> objects) {
        this.objects = objects;
    }

    public void add(Object object) {
        objects.add(object);
    }

    public void remove(Object object) {
        objects.remove(object);
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    public abstract void onBindViewHolder(AdapterListadoUsuariosEstadisticas.ViewHolder holder, int position);
}
