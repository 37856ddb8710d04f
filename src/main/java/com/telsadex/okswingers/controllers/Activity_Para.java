/*
 * Lets the user pick one or more Para entries from a list loaded through the web service, and
 * returns the picks to the caller in the result intent under the key "para". A selection passed in
 * under the same key is restored once the list arrives, so a caller can send back an earlier
 * result to edit it. The selectAll flag records whether every loaded item is selected. It is
 * recomputed after each item click and after each load, and it is flipped by the toolbar action.
 * The flag drives that action's title through invalidateOptionsMenu and onPrepareOptionsMenu.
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
import com.telsadex.okswingers.adapters.AdapterPara;
import com.telsadex.okswingers.interfaces.OnVolleyCompletionListener;
import com.telsadex.okswingers.models.Para;
import com.telsadex.okswingers.utils.Helper;
import com.telsadex.okswingers.ws.WS;

import java.util.ArrayList;

public class Activity_Para extends Activity_Base {

    private final String TAG = Activity_Para.class.getSimpleName();
    private Toolbar toolbar;
    private RecyclerView lv;
    private LinearLayoutManager mLayoutManager;
    private AdapterPara adapter;
    private boolean selectAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE is set before inflating the layout, so the list never appears in screenshots
        // or the recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_para);
        setContext(this);
        initView();
    }

    private void initView() {
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar can be used here only because setSupportActionBar ran on the line
        // before.
        getSupportActionBar().setTitle(getResources().getString(R.string.para));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lv = (RecyclerView)findViewById(R.id.lv);

        mLayoutManager = new LinearLayoutManager(this);
        lv.setLayoutManager(mLayoutManager);
        lv.setHasFixedSize(true);

        adapter = new AdapterPara();
        adapter.setOnItemClickListener(new AdapterPara.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // After each item click selectAll is recalculated, so the menu title stays in step
                // with the selection the adapter now holds.
                comprobarBotonSelect();
            }
        });

        lv.setAdapter(adapter);
        // The flag starts false while nothing is loaded. comprobarBotonSelect sets its real value
        // once obtenerParaQue has filled the adapter.
        selectAll = false;
        obtenerParaQue();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Obtain the FirebaseAnalytics instance.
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
        // With no selection from a loaded list the activity does not finish. It only shows a
        // dialog. The toolbar home button goes through here too. With no list loaded there is
        // nothing to pick, so back just leaves.
        if (adapter.getItemCount() == 0) {
            // No setResult call happens on this path, so the caller gets RESULT_CANCELED and no
            // intent data.
            super.onBackPressed();
            return;
        }
        if (adapter.getSeleccionados().size() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.informacion))
                    .setMessage(getResources().getString(R.string.error_paraQueVacio))
                    .setPositiveButton(getResources().getString(R.string.aceptar), null);
            builder.create().show();
        } else {
            Intent i = new Intent();
            // The selection goes back under the same "para" key that obtenerParaQue reads from the
            // incoming intent. Passing this result back in restores the selection.
            i.putExtra("para", adapter.getSeleccionados());
            setResult(RESULT_OK, i);
            finish();
        }
    }

    private void obtenerParaQue() {
        WS.obtenerParaQue(this, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object response) {

                if (response != null) {
                    if (response instanceof VolleyError) {
                        VolleyError error = (VolleyError)response;
                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Para.this);
                        // Code 0 means there was no networkResponse. It gets the server's
                        // message, as any status without a case does.
                        switch (error.networkResponse != null ? error.networkResponse.statusCode : 0) {
                            case 401:
                                //Auth Key incorrecto -> Salir de la aplicación
                                builder.setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_authKey))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                Helper.cerrarSesion(Activity_Para.this);
                                                //Salir de la app
                                                Intent intent = getBaseContext().getPackageManager()
                                                        .getLaunchIntentForPackage(getBaseContext().getPackageName());
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                            }
                                        }).setIcon(R.drawable.logo_redondo);
                                builder.create().show();
                                break;
                            case 404:
                                builder.setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_usuarioNoEncontrado))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), null).setIcon(R.drawable.logo_redondo);
                                builder.create().show();
                                break;
                            case 500:
                            default:
                                builder.setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_servidor))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), null).setIcon(R.drawable.logo_redondo);
                                builder.create().show();
                                break;
                        }
                    } else {
                        // This is an unchecked cast: any non-error, non-null response is treated
                        // as an ArrayList<Para>.
                        ArrayList<Para> arrayPara = (ArrayList<Para>) response;
                        adapter.setData(arrayPara);
                        adapter.notifyDataSetChanged();

                        //Comprobar si llegan seleccionados previos
                        if (getIntent().hasExtra("para")) {
                            // The selection is set only after setData, so it is applied to the
                            // freshly loaded list rather than to an empty adapter.
                            adapter.setSeleccionados((ArrayList<Para>)getIntent().getSerializableExtra("para"));
                        } else {
                            //Inicializar
                            adapter.setSeleccionados(new ArrayList<Para>());
                        }

                        // A second notify redraws the rows with the selection marks that were just
                        // applied.
                        adapter.notifyDataSetChanged();
                        // For example, if a caller passes back 2 of 5 loaded entries, selectAll
                        // becomes false and the action reads as "select all".
                        comprobarBotonSelect();
                    }
                } else {
                    // A null response gets its own generic message, separate from the status-based
                    // VolleyError dialogs.
                    new AlertDialog.Builder(Activity_Para.this)
                            .setTitle(getResources().getString(R.string.informacion))
                            .setMessage(getResources().getString(R.string.error_obtenerParaQue))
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
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_para, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // This runs after each invalidateOptionsMenu call, so the single action item's title
        // always reflects the current selectAll value.
        if (selectAll) {
            menu.findItem(R.id.actionSelectAll).setTitle(getResources().getString(R.string.deseleccionarTodo));
        } else {
            menu.findItem(R.id.actionSelectAll).setTitle(getResources().getString(R.string.seleccionarTodo));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home goes through onBackPressed, so the up arrow also shows the empty-selection
            // dialog instead of leaving the screen.
            case android.R.id.home: onBackPressed(); break;
            case R.id.actionSelectAll: onClickBtSelectDeselectAll(); break;
            default: break;
        }
        // The superclass result is returned even for the two handled items.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Método para seleccionar/deseleccionar todos los items del adapter
     */
    private void onClickBtSelectDeselectAll() {
        // Toggles from the flag, not from the actual selection. The flag is kept accurate by
        // comprobarBotonSelect after every click and load.
        if (selectAll) {
            //Deseleccionar todos
            adapter.setSeleccionados(new ArrayList<Para>());
            selectAll = false;
        } else {
            //Seleccionar todos
            adapter.setSeleccionados(adapter.getData());
            selectAll = true;
        }

        adapter.notifyDataSetChanged();
        // Forces onPrepareOptionsMenu to run again, which swaps the action title between select
        // all and deselect all.
        invalidateOptionsMenu();
    }

    /**
     * Método que comprueba si todos los items están seleccionados
     */
    private void comprobarBotonSelect() {
        // The check compares counts only. For example, 4 selected of 4 loaded sets the flag to
        // true. An empty list with an empty selection also gives 0 == 0, so the flag is true.
        if (adapter.getSeleccionados().size() == adapter.getData().size()) {
            selectAll = true;
        } else {
            selectAll = false;
        }

        invalidateOptionsMenu();
    }

    @Override
    public void setContext(Context context) {
        Aplicacion.getInstance().setCurrentContext(context);
    }
}
