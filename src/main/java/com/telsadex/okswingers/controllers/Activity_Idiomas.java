/*
 * Lets the user pick one or more languages from a list fetched with WS.obtenerIdiomas, and returns
 * the picks to the calling activity as the "idioma" extra with RESULT_OK. A selection passed in
 * under the same "idioma" extra is restored once the list has loaded. The selectAll flag is shared
 * by the toolbar menu and the row clicks: comprobarBotonSelect recomputes it after each change,
 * and invalidateOptionsMenu makes onPrepareOptionsMenu relabel the select-all item. Leaving by
 * back or by Up both go through onBackPressed, which will not close while a loaded list has
 * nothing selected.
 */
package com.telsadex.okswingers.controllers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.android.volley.error.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.telsadex.okswingers.Aplicacion;
import com.telsadex.okswingers.R;
import com.telsadex.okswingers.adapters.AdapterIdioma;
import com.telsadex.okswingers.interfaces.OnVolleyCompletionListener;
import com.telsadex.okswingers.models.Idioma;
import com.telsadex.okswingers.utils.Helper;
import com.telsadex.okswingers.ws.WS;

import java.util.ArrayList;

public class Activity_Idiomas extends Activity_Base {

    private final String TAG = Activity_Idiomas.class.getSimpleName();

    private Toolbar toolbar;

    private RecyclerView lv;
    private AdapterIdioma adapter;
    private LinearLayoutManager mLayoutManager;

    /**
     * True when every loaded language is selected. It sets the menu item's label and decides
     * whether that item clears or fills the selection.
     */
    private boolean selectAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE blocks screenshots of this screen and hides its content in the recent-apps
        // preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_idiomas);
        setContext(this);

        initView();
    }

    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.idiomas));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lv = (RecyclerView) findViewById(R.id.lv);
        mLayoutManager = new LinearLayoutManager(this);
        lv.setLayoutManager(mLayoutManager);
        lv.setHasFixedSize(true);

        adapter = new AdapterIdioma();
        adapter.setOnItemClickListener(new AdapterIdioma.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The adapter keeps the selection itself; this only brings selectAll and the menu
                // label back in line after a click.
                comprobarBotonSelect();
            }
        });
        lv.setAdapter(adapter);

        // Starts false and is recomputed once the list has loaded.
        selectAll = false;
        obtenerIdiomas();
    }

    @Override
    protected void onResume() {
        super.onResume();

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("view_item", TAG);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        Tracker mTracker = Aplicacion.getInstance().getDefaultTracker();
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onBackPressed() {
        // With no list loaded there is nothing to pick, so back just leaves.
        if (adapter.getItemCount() == 0) {
            // No result is set on this path, so the caller receives RESULT_CANCELED and no
            // "idioma" extra.
            super.onBackPressed();
            return;
        }
        // A loaded list with nothing selected keeps the user here with a message; back cannot
        // return an empty choice.
        if (adapter.getSeleccionados().size() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.informacion))
                    .setMessage(getResources().getString(R.string.error_seleccioneIdiomasVacio))
                    .setPositiveButton(getResources().getString(R.string.aceptar), null)
                    .setIcon(R.drawable.logo_redondo);
            builder.create().show();
        } else {
            Intent i = new Intent();
            // The selection goes back under the same "idioma" key the caller can use to pass in a
            // previous selection.
            i.putExtra("idioma", adapter.getSeleccionados());
            setResult(RESULT_OK, i);
            finish();
        }
    }

    private void obtenerIdiomas() {
        WS.obtenerIdiomas(this, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object response) {
                if (response != null) {
                    if (response instanceof VolleyError) {
                        VolleyError error = (VolleyError) response;
                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Idiomas.this);

                        // Sin respuesta del servidor no hay código de estado
                        switch (error.networkResponse != null ? error.networkResponse.statusCode : 0) {
                            case 401:
                                builder.setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_authKey))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Helper.cerrarSesion(Activity_Idiomas.this);

                                                Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(i);
                                            }
                                        })
                                        .setIcon(R.drawable.logo_redondo);
                                builder.create().show();
                                break;

                            case 404:
                                builder.setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_usuarioNoEncontrado))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), null)
                                        .setIcon(R.drawable.logo_redondo);
                                builder.create().show();
                                break;

                            case 500:
                            // Any other status, including 0 when there was no server response,
                            // falls through to the server-error message.
                            default:
                                builder.setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_servidor))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), null)
                                        .setIcon(R.drawable.logo_redondo);
                                builder.create().show();
                                break;
                        }

                    } else {
                        ArrayList<Idioma> data = (ArrayList<Idioma>) response;
                        // The loaded data is shown first; the selection is restored afterwards and
                        // the adapter is notified again.
                        adapter.setData(data);
                        adapter.notifyDataSetChanged();

                        if (getIntent().hasExtra("idioma")) {
                            // Restores the caller's earlier choice; without the extra the
                            // selection starts empty.
                            adapter.setSeleccionados((ArrayList) getIntent().getSerializableExtra("idioma"));
                        } else {
                            adapter.setSeleccionados(new ArrayList<Idioma>());
                        }

                        adapter.notifyDataSetChanged();

                        comprobarBotonSelect();
                    }

                } else {
                    // A null response leaves the list empty, so back will simply leave this screen
                    // afterwards.
                    new AlertDialog.Builder(Activity_Idiomas.this)
                            .setTitle(getResources().getString(R.string.informacion))
                            .setMessage(getResources().getString(R.string.error_obtenerIdiomas))
                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(R.drawable.logo_redondo)
                            .show();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_idiomas, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (selectAll) {
            // Relabelled each time the menu is prepared, which invalidateOptionsMenu triggers
            // after every selection change.
            menu.findItem(R.id.actionSelectAll).setTitle(getResources().getString(R.string.deseleccionarTodo));
        } else {
            menu.findItem(R.id.actionSelectAll).setTitle(getResources().getString(R.string.seleccionarTodo));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes through onBackPressed so it follows the same rule against an empty
                // selection.
                onBackPressed();
                break;

            case R.id.actionSelectAll:
                onClickBtSelectDeselectAll();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Toggles on the current flag: clears the selection, or passes the adapter's whole data list
     * as the selection. The menu is then invalidated so its label flips.
     */
    private void onClickBtSelectDeselectAll() {
        if (selectAll) {
            adapter.setSeleccionados(new ArrayList<Idioma>());
            selectAll = false;
        } else {
            adapter.setSeleccionados(adapter.getData());
            selectAll = true;
        }
        adapter.notifyDataSetChanged();
        invalidateOptionsMenu();
    }

    private void comprobarBotonSelect() {
        // Compares counts only: 3 selected out of 3 loaded gives true. With nothing loaded, 0
        // equals 0 and the flag also becomes true.
        if (adapter.getSeleccionados().size() == adapter.getData().size()) {
            selectAll = true;
        } else {
            selectAll = false;
        }
        invalidateOptionsMenu();
    }

    @Override
    public void setContext(Context context) {
        // Stores the given context as the application's current context; onCreate calls it with
        // this activity.
        Aplicacion.getInstance().setCurrentContext(context);
    }
}
