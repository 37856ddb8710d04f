/*
 * The Aplicacion singleton carries the state shared with other screens: the club list saved by
 * each successful load, which the search filter reads, the selected club handed to
 * Activity_Datos_Club, and the impersonated user that drives the banner. Loading runs at start and
 * on pull-to-refresh. The two adapters, AdapterClub and AdapterBuscarClub, swap on the
 * RecyclerView depending on whether the filter text is empty. Opening a club is guarded by
 * isLoadingVC, so only one detail request is pending at a time. Both requests route server errors
 * through mostrarError.
 */
package com.telsadex.okswingers.controllers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.android.volley.error.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.telsadex.okswingers.Aplicacion;
import com.telsadex.okswingers.R;
import com.telsadex.okswingers.adapters.AdapterBuscarClub;
import com.telsadex.okswingers.adapters.AdapterClub;
import com.telsadex.okswingers.interfaces.OnVolleyCompletionListener;
import com.telsadex.okswingers.models.Club;
import com.telsadex.okswingers.models.Usuario;
import com.telsadex.okswingers.utils.Helper;
import com.telsadex.okswingers.ws.WS;

import java.util.ArrayList;

/**
 * Lists the clubs from WS.obtenerClubs. A tap loads the club's details, keeps it as the selected
 * club in Aplicacion and opens Activity_Datos_Club. Its search field filters the clubs kept in
 * Aplicacion by name, as Activity_Buscar_Amigo does with the friends.
 */
public class Activity_Clubs extends Activity_Base implements SearchView.OnQueryTextListener {

    /**
     * Screen name that onResume sends to Firebase Analytics and to the Google Analytics tracker.
     */
    private final String TAG = Activity_Clubs.class.getSimpleName();

    private RelativeLayout lyEmpty;
    private SwipeRefreshLayout pullToRefresh;
    private RecyclerView lv;
    private AdapterClub adapter;
    private AdapterBuscarClub adapterBuscar;

    /**
     * Set in abrirClub and cleared in the detail request's callback whatever its outcome.
     */
    private boolean isLoadingVC; // Para evitar que suceda más de un evento VC a la vez

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // Reuses the activity_eventos layout; it must provide the toolbar, lyEmpty, pullToRefresh,
        // lv and snackbarSuplantando ids used here.
        setContentView(R.layout.activity_eventos);
        setContext(this);

        initView();
    }

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.clubs));

        lyEmpty = (RelativeLayout) findViewById(R.id.lyEmpty);
        pullToRefresh = (SwipeRefreshLayout) findViewById(R.id.pullToRefresh);
        lv = (RecyclerView) findViewById(R.id.lv);
        isLoadingVC = false;

        RelativeLayout snackbarSuplantando = (RelativeLayout) findViewById(R.id.snackbarSuplantando);
        Button btVolver = (Button) snackbarSuplantando.findViewById(R.id.btVolver);
        btVolver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Putting a fresh Usuario in place of the impersonated user ends impersonation;
                // the banner check below tests that user's token.
                Aplicacion.getInstance().setUsuarioSuplantado(new Usuario());
                Intent intent = new Intent(Activity_Clubs.this, Activity_Main.class);
                intent.putExtra("suplantar", false);
                // If Activity_Main is already in the back stack, CLEAR_TOP closes this screen and
                // any above it and delivers "suplantar" false to it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        // The banner shows only while the impersonated user's token is non-empty.
        snackbarSuplantando.setVisibility(Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty() ? View.GONE : View.VISIBLE);

        pullToRefresh.setColorSchemeColors(getResources().getIntArray(R.array.swipeRefreshColors));
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                obtenerClubs();
            }
        });

        lv.setLayoutManager(new LinearLayoutManager(this));
        // Tells the RecyclerView that changes to its items do not change its own size, so it can
        // skip a full relayout.
        lv.setHasFixedSize(true);

        adapter = new AdapterClub();
        adapter.setOnItemClickListener(new AdapterClub.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The code of the tapped club is read from the main adapter's current data.
                abrirClub(adapter.get(position).getCodigo());
            }
        });
        lv.setAdapter(adapter);

        // This is the first load; later loads come only from pull-to-refresh.
        obtenerClubs();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_buscar_amigo, menu);
        ((SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.actionFiltrar))).setOnQueryTextListener(this);
        return true;
    }

    /**
     * A new AdapterBuscarClub is built on each change over the clubs saved by the last successful
     * obtenerClubs, and filter reports whether any club matched.
     */
    @Override
    public boolean onQueryTextChange(String filtro) {
        // An empty filter brings back the full list with its distances.
        adapterBuscar = new AdapterBuscarClub(this, Aplicacion.getInstance().getClubs());
        adapterBuscar.setOnItemClickListener(new AdapterBuscarClub.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A position of -1 is ignored rather than used as an index.
                if (position != -1) abrirClub(adapterBuscar.get(position).getCodigo());
            }
        });
        boolean hayClubs = adapterBuscar.filter(filtro);
        // An empty filter brings back the original adapter, whose data and click listener the
        // search never touches. Visibility below still follows hayClubs from the search adapter.
        lv.setAdapter(filtro.isEmpty() ? adapter : adapterBuscar);
        lv.setVisibility(hayClubs ? View.VISIBLE : View.GONE);
        lyEmpty.setVisibility(hayClubs ? View.GONE : View.VISIBLE);
        // Returning false lets the SearchView run its default handling too.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submit adds nothing, since onQueryTextChange has already filtered the list.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each time the screen comes to the foreground, it is logged as a VIEW_ITEM event in
        // Firebase and as a screen view in the tracker.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("view_item", TAG);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        Tracker mTracker = Aplicacion.getInstance().getDefaultTracker();
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void obtenerClubs() {
        WS.obtenerClubs(this, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object response) {
                // The spinner is stopped for every outcome; on the first load it is not showing,
                // so nothing changes.
                if (pullToRefresh.isRefreshing()) {
                    pullToRefresh.setRefreshing(false);
                }

                if (response instanceof VolleyError) {
                    mostrarError((VolleyError) response);
                } else if (response != null) {
                    // A response that is neither an error nor null is taken as the club list. It
                    // is saved in Aplicacion before the adapter, so the search filter works on the
                    // same data the list shows.
                    ArrayList<Club> clubs = (ArrayList<Club>) response;
                    Aplicacion.getInstance().setClubs(clubs);
                    adapter.setData(clubs);
                    adapter.notifyDataSetChanged();
                    // With zero clubs the list hides and lyEmpty shows instead.
                    lv.setVisibility(clubs.isEmpty() ? View.GONE : View.VISIBLE);
                    lyEmpty.setVisibility(clubs.isEmpty() ? View.VISIBLE : View.GONE);
                } else {
                    // A null response means the load gave nothing usable, and a generic
                    // load-failure dialog is shown.
                    new AlertDialog.Builder(Activity_Clubs.this)
                            .setTitle(getResources().getString(R.string.informacion))
                            .setMessage(getResources().getString(R.string.error_cargarUsuario))
                            .setPositiveButton(getResources().getString(R.string.aceptar), null)
                            .setIcon(R.drawable.logo_redondo)
                            .create().show();
                }
            }
        });
    }

    /** Opens the tapped club, one at a time. */
    private void abrirClub(String codigo) {
        // Taps that arrive while a detail request is pending are dropped, so a double tap opens
        // Activity_Datos_Club only once.
        if (!isLoadingVC) {
            isLoadingVC = true;
            obtenerInformacionClub(codigo);
        }
    }

    private void obtenerInformacionClub(String codigo) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getResources().getString(R.string.cargando));
        // Not cancelable, so the user stays on this dialog until the callback dismisses it.
        dialog.setCancelable(false);
        dialog.show();

        WS.obtenerInformacionClub(this, codigo, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object response) {
                // Cleared before the outcome is checked, so after an error or a null response a
                // new tap can try again.
                isLoadingVC = false;
                dialog.dismiss();

                if (response instanceof VolleyError) {
                    mostrarError((VolleyError) response);
                } else if (response != null) {
                    // The selected club travels through the Aplicacion singleton, not the Intent,
                    // so Activity_Datos_Club has to read it from there.
                    Aplicacion.getInstance().setClubSeleccionado((Club) response);
                    startActivity(new Intent(Activity_Clubs.this, Activity_Datos_Club.class));
                }
            }
        });
    }

    private void mostrarError(VolleyError error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.informacion))
                .setIcon(R.drawable.logo_redondo);
        // Errors with no network response, such as a timeout or no connection, map to 0. Like any
        // status other than 401, 404 or 500 (for example 503), they reach default and show no
        // dialog.
        switch (error.networkResponse != null ? error.networkResponse.statusCode : 0) {
            case 401:
                builder.setMessage(getResources().getString(R.string.error_authKey))
                        .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // After sign-out, the app's own launch intent is started with
                                // CLEAR_TOP to go back to its first screen.
                                Helper.cerrarSesion(Activity_Clubs.this);

                                Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                            }
                        });
                break;
            case 404:
                builder.setMessage(getResources().getString(R.string.error_usuarioNoEncontrado))
                        .setPositiveButton(getResources().getString(R.string.aceptar), null);
                break;
            case 500:
                builder.setMessage(getResources().getString(R.string.error_servidor))
                        .setPositiveButton(getResources().getString(R.string.aceptar), null);
                break;
            default:
                return;
        }
        builder.create().show();
    }

    @Override
    public void setContext(Context context) {
        // Makes this activity the current context held by the Aplicacion singleton.
        Aplicacion.getInstance().setCurrentContext(context);
    }
}
