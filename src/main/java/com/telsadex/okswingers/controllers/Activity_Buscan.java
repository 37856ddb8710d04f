/*
 * Lets the user pick from a list of options (Buscan items) that is fetched from the server, and
 * returns the picks to the calling screen. initView builds the list and starts the request through
 * WS.obtenerQueBuscan. The callback fills the adapter and restores any earlier selection passed in
 * the "busca" extra. The selectAll flag mirrors whether every row is selected and drives the title
 * of the select/deselect-all menu item. Back and the home arrow end with RESULT_OK and the
 * selection under the same "busca" key, but only when at least one item is picked.
 */
package com.telsadex.okswingers.controllers;

import android.app.Activity;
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
import com.telsadex.okswingers.adapters.AdapterBuscan;
import com.telsadex.okswingers.interfaces.OnVolleyCompletionListener;
import com.telsadex.okswingers.models.Buscan;
import com.telsadex.okswingers.utils.Helper;
import com.telsadex.okswingers.ws.WS;

import java.util.ArrayList;

public class Activity_Buscan extends Activity_Base {

    private final String TAG = Activity_Buscan.class.getSimpleName();
    private Toolbar toolbar;
    private RecyclerView lv;
    private LinearLayoutManager mLayoutManager;
    private AdapterBuscan adapter;
    /**
     * True when the selection is as large as the data, so the menu item offers "deselect all"; it
     * is kept in step by comprobarBotonSelect and onClickBtSelectDeselectAll.
     */
    private boolean selectAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE stops screenshots and screen recording of this screen, and blanks it in the
        // recent-apps view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_buscan);

        // Registers this activity as the application's current context, through the override at
        // the end of the class.
        setContext(this);

        initView();
    }

    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.buscan));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lv = (RecyclerView) findViewById(R.id.lv);
        mLayoutManager = new LinearLayoutManager(this);
        lv.setLayoutManager(mLayoutManager);
        // Lets the RecyclerView skip relayout when adapter changes do not alter its own size.
        lv.setHasFixedSize(true);
        adapter = new AdapterBuscan();
        adapter.setOnItemClickListener(new AdapterBuscan.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Runs after each row click so the flag and the menu title follow the new
                // selection, for example switching to "deselect all" once the last unselected row
                // is picked.
                comprobarBotonSelect();
            }
        });
        lv.setAdapter(adapter);
        // Starts false; the real value is set once the asynchronous load in obtenerQueBuscan
        // completes and calls comprobarBotonSelect.
        selectAll = false;
        obtenerQueBuscan();
    }

    @Override
    public void onBackPressed() {
        // Back is refused with a dialog while nothing is selected from a loaded list. Only a
        // non-empty selection finishes with RESULT_OK.
        // With no list loaded there is nothing to pick, so back just leaves.
        if (adapter.getItemCount() == 0) {
            super.onBackPressed();
            return;
        }
        if (adapter.getSeleccionados().size() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.informacion))
                    .setMessage(getResources().getString(R.string.error_queBuscanVacio))
                    .setPositiveButton(getResources().getString(R.string.aceptar), null)
                    .setIcon(R.drawable.logo_redondo);
            AlertDialog dialog = builder.create();
            dialog.show();
        }else {
            Intent i = new Intent();
            // Uses the same "busca" key that the load callback reads, so a caller can pass this
            // result back in later to preselect the same items.
            i.putExtra("busca", adapter.getSeleccionados());
            setResult(Activity.RESULT_OK, i);
            finish();
        }
    }

    /**
     * Loads the options asynchronously; every outcome is handled inside the callback. A
     * VolleyError shows a dialog chosen by status code, a null result shows a generic load error,
     * and anything else is taken as the list of items.
     */
    private void obtenerQueBuscan() {
        WS.obtenerQueBuscan(this, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object result) {
                if (result != null) {
                    if (result instanceof VolleyError) {
                        VolleyError error = (VolleyError) result;
                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Buscan.this);
                        // Errors without a server response (e.g. no connection) have no status code
                        switch (error.networkResponse != null ? error.networkResponse.statusCode : 0) {
                            // 401 and 404 show their own dialog. Any other status, including 0,
                            // shows the server's.
                            case 401:
                                builder.setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_authKey))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                Helper.cerrarSesion(Activity_Buscan.this);
                                                // After the session is closed, the app's launch
                                                // intent is started with FLAG_ACTIVITY_CLEAR_TOP, so
                                                // activities above an existing launch screen are
                                                // removed from the stack.
                                                Intent intent = getBaseContext().getPackageManager()
                                                        .getLaunchIntentForPackage(getBaseContext().getPackageName());
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                            }
                                        }).setIcon(R.drawable.logo_redondo);

                                AlertDialog dialog = builder.create();
                                dialog.show();
                                break;

                            case 404:
                                builder.setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_usuarioNoEncontrado))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), null)
                                        .setIcon(R.drawable.logo_redondo);

                                AlertDialog dialog404 = builder.create();
                                dialog404.show();
                                break;

                            case 500:
                            default:
                                builder.setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_servidor))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), null)
                                        .setIcon(R.drawable.logo_redondo);

                                AlertDialog dialog500 = builder.create();
                                dialog500.show();
                                break;
                        }

                    } else {
                        // An unchecked cast: any non-null result that is not a VolleyError is
                        // assumed to be an ArrayList of Buscan.
                        ArrayList<Buscan> arrayBuscan = (ArrayList<Buscan>) result;
                        adapter.setData(arrayBuscan);
                        adapter.notifyDataSetChanged();

                        // The selection is applied only after the data is set, so that
                        // comprobarBotonSelect compares it with the loaded list. Example: 5 items
                        // loaded and 5 passed in gives selectAll true; 2 of 5 gives false.
                        if(getIntent().hasExtra("busca")){
                            adapter.setSeleccionados((ArrayList<Buscan>)getIntent().getSerializableExtra("busca"));
                        }else{
                            adapter.setSeleccionados(new ArrayList<Buscan>());
                        }
                        adapter.notifyDataSetChanged();
                        comprobarBotonSelect();

                    }
                }else{
                    // A null result means the request produced nothing usable; the dialog only
                    // closes, and the list stays empty.
                    new AlertDialog.Builder(Activity_Buscan.this)
                            .setTitle(Activity_Buscan.this.getResources().getString(R.string.informacion))
                            .setMessage(Activity_Buscan.this.getResources().getString(R.string.error_obtenerBuscan))
                            .setPositiveButton(R.string.aceptar,new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setIcon(R.drawable.logo_redondo).show();
                }

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume logs a VIEW_ITEM event to Firebase Analytics with this class name as the
        // "view_item" parameter, then sends a screen view to the application's default Analytics
        // tracker.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putString("view_item", TAG);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);

        //Tracker
        Tracker mTracker = Aplicacion.getInstance().getDefaultTracker();
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_buscan, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The title offers the opposite of the current state: "deselect all" when everything is
        // selected, "select all" otherwise.
        if(selectAll){
            menu.findItem(R.id.actionSelectAll).setTitle(getResources().getString(R.string.deseleccionarTodo));
        }else {
            menu.findItem(R.id.actionSelectAll).setTitle(getResources().getString(R.string.seleccionarTodo));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow goes through onBackPressed, so the same empty-selection check
                // applies before leaving.
                onBackPressed();
                break;

            case R.id.actionSelectAll:
                onClickBtSelectDeselectAll();
                break;
        }

        // The superclass result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Toggles between an empty selection and a selection of the adapter's whole data list, then
     * refreshes the rows.
     */
    private void onClickBtSelectDeselectAll() {
        if(selectAll){
            //Deseleccionar todo
            adapter.setSeleccionados(new ArrayList<Buscan>());
            selectAll = false;
        }else {
            //Seleccionar todo
            adapter.setSeleccionados(adapter.getData());
            selectAll = true;
        }
        adapter.notifyDataSetChanged();
        // Invalidating the menu makes the system call onPrepareOptionsMenu again, which swaps the
        // item title.
        invalidateOptionsMenu();
    }

    private void comprobarBotonSelect() {
        // Only sizes are compared, not the items themselves. With no data and no selection, 0
        // equals 0, so selectAll becomes true.
        if(adapter.getSeleccionados().size() == adapter.getData().size()){
            selectAll = true;
        }else{
            selectAll = false;
        }
        invalidateOptionsMenu();
    }

    /**
     * Define el contexto
     */
    @Override
    public void setContext(Context context) {
        // Stores the given context in the Aplicacion singleton as its current context.
        Aplicacion.getInstance().setCurrentContext(context);
    }
}
