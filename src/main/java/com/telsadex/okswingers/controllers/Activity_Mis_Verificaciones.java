/*
 * Shows the signed-in user's verifications in a pull-to-refresh list and reloads them from the web
 * service on create, on each swipe, and whenever the adapter reports that a verification was
 * answered. cargarMisVerificaciones turns the spinner on and asks WS for the list using the stored
 * user's code. Its callback either shows a dialog chosen by HTTP status or hands the list to the
 * adapter and switches between the list and the empty layout. The spinner is turned off at the
 * end. The activity registers itself as the application's current context on create, and it logs a
 * screen view to Firebase and to the app tracker on every resume.
 */
package com.telsadex.okswingers.controllers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.android.volley.error.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.telsadex.okswingers.Aplicacion;
import com.telsadex.okswingers.R;
import com.telsadex.okswingers.adapters.AdapterVerificacion;
import com.telsadex.okswingers.interfaces.OnVolleyCompletionListener;
import com.telsadex.okswingers.models.Usuario;
import com.telsadex.okswingers.models.Verificacion;
import com.telsadex.okswingers.utils.Helper;
import com.telsadex.okswingers.ws.WS;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Mis_Verificaciones extends Activity_Base {

    private final String TAG = Activity_Mis_Verificaciones.class.getSimpleName();
    private Toolbar toolbar;
    private RecyclerView lv;
    private LinearLayoutManager mLayoutManager;
    private RelativeLayout lyEmpty;
    private AdapterVerificacion adapter;
    private SwipeRefreshLayout pullToRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window's contents out of screenshots and the recent-apps preview.
        // It is set before the layout is inflated, so it already applies when the screen first
        // draws.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_mis_verificaciones);
        // Stores this activity in the Aplicacion singleton as the current context. This happens
        // only in onCreate, not again on resume.
        setContext(this);
        initView();
    }

    private void initView() {
        //Toolbar
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because setSupportActionBar ran on the line
        // above. The up arrow reaches onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.verificaciones));

        lv = (RecyclerView)findViewById(R.id.lv);
        pullToRefresh = (SwipeRefreshLayout)findViewById(R.id.pullToRefresh);
        lyEmpty = (RelativeLayout)findViewById(R.id.lyEmpty);

        // The spinner colours come from an int array resource, so the colour set can change
        // without touching this code.
        pullToRefresh.setColorSchemeColors(getResources().getIntArray(R.array.swipeRefreshColors));
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                cargarMisVerificaciones();
            }
        });

        //Recyclerview Options
        mLayoutManager = new LinearLayoutManager(this);
        lv.setLayoutManager(mLayoutManager);
        // The list's own size does not depend on its items, so adapter changes skip a full
        // relayout of the RecyclerView. notifyDataSetChanged still rebinds the rows.
        lv.setHasFixedSize(true);

        adapter = new AdapterVerificacion();
        adapter.setOnItemClickListener(new AdapterVerificacion.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
            }
        });

        // After the user answers a verification, the whole list is fetched again, so the rows show
        // the server's current state instead of patched local data.
        adapter.setOnResponderVerificacionListener(new AdapterVerificacion.onResponderVerificacionListener() {
            @Override
            public void onResponderVerificacion() {
                cargarMisVerificaciones();
            }
        });

        lv.setAdapter(adapter);
        // Starts the first load right away. cargarMisVerificaciones turns the spinner on itself,
        // so this load shows it even though no swipe happened.
        cargarMisVerificaciones();
    }

    /**
     * Runs on every resume, so coming back from another screen logs the screen view again under
     * TAG to both analytics services.
     */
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
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar up arrow behaves exactly like the system back button.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    ////////////////////////
    //////WEB SERVICES//////
    ////////////////////////

    /**
     * Método para obtener todas las verificaciones del usuario
     */
    private void cargarMisVerificaciones() {
        // The spinner is set here, not only by the swipe gesture, so loads started from onCreate
        // or after an answer also show progress. The callback always clears it.
        pullToRefresh.setRefreshing(true);

        // The callback receives a single Object. It is either a VolleyError, which leads to a
        // dialog, or the loaded list. A null response skips both branches and only stops the
        // spinner.
        WS.cargarMisVerificaciones(this, Helper.LoadUsuario(this).getCodigo(), new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object response) {
                if (response != null) {
                    if (response instanceof VolleyError) {
                        VolleyError error = (VolleyError)response;
                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Mis_Verificaciones.this);
                        // A missing networkResponse maps to status 0. Only 401, 404 and 500 have
                        // cases, so 0 or a status such as 403 shows no dialog and only stops the
                        // spinner.
                        switch(error.networkResponse != null ? error.networkResponse.statusCode : 0) {
                            case 401:
                                //Auth Key Incorrecta -> Salir de la aplicación
                                builder.setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_authKey))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Closes the session first. The app's launch intent
                                                // with FLAG_ACTIVITY_CLEAR_TOP then returns to the
                                                // launcher activity and closes any activities above
                                                // it in the task.
                                                Helper.cerrarSesion(Activity_Mis_Verificaciones.this);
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
                                //No se encuentra el usuario
                                builder.setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_usuarioNoEncontrado))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), null).setIcon(R.drawable.logo_redondo);
                                builder.create().show();
                                break;
                            case 500:
                                //Error en el servidor
                                builder.setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_servidor))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), null).setIcon(R.drawable.logo_redondo);
                                builder.create().show();
                                break;
                        }
                    } else {
                        // This is an unchecked cast: any non-error response is treated as an
                        // ArrayList<Verificacion>. An object of another type would throw
                        // ClassCastException at this line.
                        ArrayList<Verificacion> verificaciones = (ArrayList<Verificacion>)response;
                        adapter.setData(verificaciones);
                        adapter.notifyDataSetChanged();

                        // Exactly one of the list and the empty layout is visible after each
                        // successful load. For example, zero verifications hides the RecyclerView
                        // and shows lyEmpty.
                        if (!verificaciones.isEmpty()) {
                            lyEmpty.setVisibility(View.GONE);
                            lv.setVisibility(View.VISIBLE);
                        } else {
                            lv.setVisibility(View.GONE);
                            lyEmpty.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // This check sits outside the response branches, so the spinner stops after
                // errors, after null responses and after successful loads alike.
                if (pullToRefresh.isRefreshing()) {
                    pullToRefresh.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Método que comprueba si el usuario seleccionado ha
     * bloqueado o está bloqueado por el usuario
     * @param codigo Código del usuario a Comprobar
     */
    private void comprobarBloqueo(final String codigo, final Usuario usuario) {
        WS.cargarPerfilUsuario(this, codigo, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object response) {
                if (response != null) {
                    if (response instanceof VolleyError) {
                        VolleyError error = (VolleyError)response;

                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            try {
                                String jsonError = new String(error.networkResponse.data);
                                JSONObject jObj = new JSONObject(jsonError);

                                if (!jObj.optString("error").isEmpty()) {
                                    if (jObj.optBoolean("bloqueado") && jObj.optBoolean("pormi")) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Mis_Verificaciones.this);
                                        builder.setTitle(getResources().getString(R.string.informacion))
                                                .setMessage(getResources().getString(R.string.error_usuarioBloqueado))
                                                .setNegativeButton(getResources().getString(R.string.cancelar), null)
                                                .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        Intent intent = new Intent(Activity_Mis_Verificaciones.this, Activity_Lista_Bloqueados.class);
                                                        startActivity(intent);
                                                    }
                                                }).setIcon(R.drawable.logo_redondo);
                                        builder.create().show();
                                    } else {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Mis_Verificaciones.this);
                                        builder.setTitle(getResources().getString(R.string.informacion))
                                                .setMessage(getResources().getString(R.string.error_usuarioBloqueado2))
                                                .setPositiveButton(getResources().getString(R.string.aceptar), null).setIcon(R.drawable.logo_redondo);
                                        builder.create().show();
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Aplicacion.getInstance().setUsuarioSeleccionado(usuario);
                        Intent i = new Intent(Activity_Mis_Verificaciones.this, Activity_Datos_Usuario.class);
                        startActivityForResult(i, 102);
                    }
                }
            }
        });
    }

    /**
     * Método que llama al WS para cargar el perfil de un usuario al hacer click en el avatar
     * @param codigo Código del usuario
     */
    private void cargarUsuario(String codigo) {
        WS.cargarPerfilUsuario(this, codigo, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object response) {
                if (response != null) {
                    Usuario usuario = (Usuario)response;
                    Aplicacion.getInstance().setUsuarioSeleccionado(usuario);
                    Intent i = new Intent(Activity_Mis_Verificaciones.this, Activity_Datos_Usuario.class);
                    startActivityForResult(i, 102);
                }
            }
        });
    }

    /**
     * Método para mostrar el Perfil del usuario seleccionado
     * @param user Usuario seleccionado
     */
    private void onClickPerfil(final Usuario user) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                cargarUsuario(user.getCodigo());
                return null;
            }
        }.execute();
    }

    /**
     * Overrides the Activity_Base hook and stores the given context in the Aplicacion singleton.
     */
    @Override
    public void setContext(Context context) {
        Aplicacion.getInstance().setCurrentContext(context);
    }
}
