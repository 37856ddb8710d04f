/*
 * Shows the signed-in user's photos in a three-column grid and hands the tapped photo back to the
 * activity that started this one. onCreate marks the window secure, registers this activity as the
 * application's current context, then builds the toolbar and grid and requests the photos through
 * WS.obtenerFotos. The asynchronous callback either fills the adapter or shows a dialog chosen by
 * the HTTP status, and a 401 signs the user out and restarts the app. A tap puts the chosen photo
 * in the result intent and finishes, while onResume reports a screen view to two analytics
 * services.
 */
package com.telsadex.okswingers.controllers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.android.volley.error.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.telsadex.okswingers.Aplicacion;
import com.telsadex.okswingers.R;
import com.telsadex.okswingers.adapters.AdapterFoto;
import com.telsadex.okswingers.interfaces.OnVolleyCompletionListener;
import com.telsadex.okswingers.models.Foto;
import com.telsadex.okswingers.utils.Helper;
import com.telsadex.okswingers.ws.WS;

import java.util.ArrayList;

/**
 * Meant to be started for a result: it only ever returns RESULT_OK with a "foto" extra, or closes
 * without calling setResult.
 */
public class Activity_Seleccionar_Fotos extends Activity_Base {

    /**
     * The simple class name doubles as the analytics item and screen name in onResume.
     */
    private final String TAG = Activity_Seleccionar_Fotos.class.getSimpleName();

    private Toolbar  toolbar;
    private RecyclerView lv;
    private GridLayoutManager mLayoutManager;
    private AdapterFoto adapter;
    int unitMargin = 0;
    /**
     * Used both as the grid's span count and as the adapter's column count, so the adapter's cell
     * sizing matches the layout.
     */
    private final int NUM_COL = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and hides the photos from the recent-apps thumbnail.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_seleccionar_fotos);

        // Runs before initView, so the current context already points at this activity when the
        // photo request is sent.
        setContext(this);

        initView();
    }

    private void initView()
    {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.perfilSwinger));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lv = (RecyclerView) findViewById(R.id.lv);
        mLayoutManager = new GridLayoutManager(this, NUM_COL);
        lv.setLayoutManager(mLayoutManager);
        lv.setHasFixedSize(true);
        // Converted to pixels here because the adapter takes a raw pixel margin.
        unitMargin = getResources().getDimensionPixelSize(R.dimen.padding2);
        // Starts with an empty list, so the grid is blank until the request's callback adds
        // photos.
        adapter = new AdapterFoto(
                this,
                new ArrayList<Object>(),
                NUM_COL,
                unitMargin);
        adapter.setOnItemClickListener(new AdapterFoto.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent i = new Intent();
                // The photo at the tapped position is cast to Parcelable so it can travel in the
                // intent; the caller reads it under "foto" in onActivityResult.
                i.putExtra("foto", (Parcelable) adapter.getData().get(position));
                setResult(RESULT_OK, i);
                finish();
            }
        });
        lv.setAdapter(adapter);

        obtenerFotos();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs on every return to the foreground, so each return logs another view event
        // and screen hit.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("view_item", TAG);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        Tracker mTracker = Aplicacion.getInstance().getDefaultTracker();
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void obtenerFotos()
    {
        // Keyed by the code of the user stored by Helper.LoadUsuario; the callback may run after
        // the activity has started closing.
        WS.obtenerFotos(this, Helper.LoadUsuario(this).getCodigo(), new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object data) {
                // Skipping finishing activities keeps dialogs from being shown on a window that is
                // going away; null data goes to the generic error dialog below.
                if (data != null && !isFinishing()) {
                    if (data instanceof VolleyError) {
                        VolleyError error = (VolleyError) data;
                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Seleccionar_Fotos.this);
                        // Errors without an HTTP response (e.g. no connection) fall through to default
                        switch (error.networkResponse != null ? error.networkResponse.statusCode : 0) {
                            // The server rejected the auth key: accepting the dialog clears the
                            // session and relaunches the app.
                            case 401:
                                builder
                                        .setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_authKey))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {

                                                Helper.cerrarSesion(Activity_Seleccionar_Fotos.this);

                                                // The package's launch intent points at the app's
                                                // entry activity; CLEAR_TOP removes activities
                                                // stacked above it, so the user does not come back
                                                // to this screen.
                                                Intent intent = getBaseContext()
                                                        .getPackageManager()
                                                        .getLaunchIntentForPackage(getBaseContext().getPackageName());
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                            }
                                        }).setIcon(R.drawable.logo_redondo);
                                builder.create().show();
                                break;
                            // The user code was not found: only a notice is shown, and the grid
                            // stays empty.
                            case 404:
                                builder
                                        .setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_usuarioNoEncontrado))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), null)
                                        .setIcon(R.drawable.logo_redondo);
                                builder.create().show();
                                break;
                            // Any other status, including 0 for no response, shows the server's
                            // message and leaves the grid empty.
                            case 500:
                            default:
                                builder
                                        .setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_servidor))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), null)
                                        .setIcon(R.drawable.logo_redondo);
                                builder.create().show();
                                break;
                        }
                    } else {
                        // Any non-error data is treated as a list of Foto; an empty list leaves
                        // the grid blank with no message.
                        ArrayList<Foto>fotos = (ArrayList<Foto>)data;
                        if (fotos.size() > 0)
                        {
                            for (Foto tmp: fotos)
                            {
                                adapter.add(tmp);
                            }
                            // A single full refresh after all adds, rather than one notification
                            // per photo.
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    // Reached for a null result, or for any result that arrives while the activity
                    // is finishing.
                    new AlertDialog.Builder(Activity_Seleccionar_Fotos.this)
                            .setTitle(getResources().getString(R.string.informacion))
                            .setMessage(getResources().getString(R.string.error_obtenerFotos))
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
    public void setContext(Context context) {
        // Stores the context in the Aplicacion singleton for code that needs the foreground
        // activity.
        Aplicacion.getInstance().setCurrentContext(context);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId()) {
            // The up arrow enabled in initView acts like back, so the activity closes without
            // setting a result and the caller receives RESULT_CANCELED.
            case android.R.id.home :
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
