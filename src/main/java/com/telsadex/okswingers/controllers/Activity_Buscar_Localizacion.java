/*
 * Lets the user type a place name and pick one match to hand back to the caller. Each change or
 * submit of the search text calls buscar. buscar asks the Geocoder on a background thread, drops
 * repeated names into a local list, and then swaps them into localidades on the UI thread. The
 * inline RecyclerView adapter reads localidades directly, so the rows show whichever search
 * finished most recently. A tap wraps that row's name in a Localidad and finishes the activity.
 */
package com.telsadex.okswingers.controllers;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsadex.okswingers.Aplicacion;
import com.telsadex.okswingers.R;
import com.telsadex.okswingers.models.Localidad;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Searches a town or city by name with the Geocoder; the chosen one goes back as the Parcelable
 * "localizacion" extra (a Localidad) with RESULT_OK.
 */
public class Activity_Buscar_Localizacion extends Activity_Base implements SearchView.OnQueryTextListener {

    /**
     * Upper bound on the Geocoder matches asked for per query; once repeated names are merged,
     * fewer rows may show.
     */
    private static final int MAX_RESULTADOS = 10;

    /**
     * Written only inside runOnUiThread and read by the adapter, so the list and
     * notifyDataSetChanged stay in step.
     */
    private final ArrayList<String> localidades = new ArrayList<>();
    private RecyclerView lv;
    private RelativeLayout lyEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this window out of screenshots and the recent-apps thumbnail.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // Reuses the activity_usuarios layout, which must provide the toolbar, lyEmpty and lv ids
        // looked up below.
        setContentView(R.layout.activity_usuarios);
        setContext(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        lyEmpty = (RelativeLayout) findViewById(R.id.lyEmpty);
        lv = (RecyclerView) findViewById(R.id.lv);
        lv.setLayoutManager(new LinearLayoutManager(this));
        lv.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
                return new RecyclerView.ViewHolder(view) { };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(localidades.get(position));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Localidad localidad = new Localidad();
                        // getAdapterPosition is read at click time, not the position captured at
                        // bind time, so the row's current index picks the name.
                        localidad.setNombre(localidades.get(holder.getAdapterPosition()));
                        Intent data = new Intent();
                        data.putExtra("localizacion", localidad);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });
            }

            @Override
            public int getItemCount() {
                return localidades.size();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_buscar_amigo, menu);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.actionFiltrar));
        searchView.setOnQueryTextListener(this);
        // Opens the search field already expanded, so the user can type at once.
        searchView.setIconified(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        buscar(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Searches on every change of the text, not only on submit. Each call starts its own
        // thread, and whichever thread finishes last fills the list.
        buscar(newText);
        return true;
    }

    /**
     * The Geocoder blocks, so it runs on its own thread. Each locality appears once.
     */
    private void buscar(final String texto) {
        // Blank or whitespace-only text leaves the current rows untouched and starts no thread.
        if (texto.trim().isEmpty()) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<String> encontradas = new ArrayList<>();
                try {
                    List<Address> direcciones = new Geocoder(Activity_Buscar_Localizacion.this).getFromLocationName(texto, MAX_RESULTADOS);
                    for (Address direccion : direcciones) {
                        // Uses the locality when there is one and falls back to the feature name;
                        // addresses with neither are skipped. For example, three addresses in the
                        // same town give one row.
                        String nombre = direccion.getLocality() != null ? direccion.getLocality() : direccion.getFeatureName();
                        if (nombre != null && !encontradas.contains(nombre)) encontradas.add(nombre);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The list and the views are changed only on the UI thread, because the
                // RecyclerView must not see its data change from another thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        localidades.clear();
                        localidades.addAll(encontradas);
                        lv.getAdapter().notifyDataSetChanged();
                        lyEmpty.setVisibility(encontradas.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
            }
        }).start();
    }

    @Override
    public void setContext(Context context) {
        // Records this activity as the current context in the Aplicacion singleton; onCreate calls
        // it.
        Aplicacion.getInstance().setCurrentContext(context);
    }
}
