/*
 * Shows a paged list of users tied to one statistic (likes, friends, attendees and similar) of the
 * item whose code arrives in the "codigo" intent extra, and opens the profile of a tapped user.
 * onCreate calls initView, which reads the extras, wires the RecyclerView, adapter and scroll
 * listener, sets the title and requests the first page through cargarListado. Each successful
 * response appends users and advances pagina, so the next onLoadMore asks for the following page
 * while the adapter holds fewer than limite items. A tap runs comprobarBloqueo, which fetches the
 * full profile and either shows a block dialog or opens the profile screen; isLoadingVC lets only
 * one such request run at a time.
 */
package com.telsadex.okswingers.controllers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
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
import com.telsadex.okswingers.adapters.AdapterListadoUsuariosEstadisticas;
import com.telsadex.okswingers.interfaces.EndlessScrollListener;
import com.telsadex.okswingers.interfaces.OnVolleyCompletionListener;
import com.telsadex.okswingers.models.ProgressStub;
import com.telsadex.okswingers.models.Usuario;
import com.telsadex.okswingers.utils.Helper;
import com.telsadex.okswingers.ws.WS;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Listado_Usuarios_Estaditicas extends Activity_Base implements EndlessScrollListener.OnLoadMoreListener {
    /**
     * Static, so it is shared by every instance of this screen; here it only posts the delayed
     * page load from onLoadMore.
     */
    private static Handler handler = new Handler();
    private final String TAG = Activity_Listado_Usuarios_Estaditicas.class.getSimpleName();
    /**
     * Milliseconds that onLoadMore waits before it requests the next page; the progress row stays
     * visible during this wait.
     */
    private final int LOAD_DELAY = 2000;
    private Toolbar toolbar;
    private RecyclerView lv;
    private LinearLayoutManager mLayoutManager;
    private EndlessScrollListener scrollListener;
    private String codigo;
    private AdapterListadoUsuariosEstadisticas adapter;
    private String tipo;
    /**
     * Total number of users for this statistic, read from the "limite" extra with a default of 0.
     * With 0, onLoadMore never requests more, so only the page loaded by initView appears.
     */
    private int limite;
    /**
     * Set on a tap and cleared when the profile response arrives, so repeated taps before that
     * send no extra profile requests.
     */
    private boolean isLoadingVC;
    /**
     * Page number of the next list request, starting at 1. It advances only on a successful
     * response, so after a failure the next load asks for the same page again.
     */
    private int pagina;

    /**
     * Maps each statistic kind to the string the caller passes as "tipo". initView compares that
     * extra against these values without regard to case to pick the toolbar title; the raw extra
     * goes to the adapter and to WS.
     */
    public enum Tipo {
        ME_GUSTA("likes"),
        ME_PONE("hornies"),
        VERIFICACIONES("verifications"),
        AMIGOS("friends"),
        SEGUIDORES("followers"),
        ASISTEN("si"),
        QUIZAS_ASISTEN("quizas"),
        INVITADOS("invitados");

        private String value;

        Tipo(String numValue) {
            this.value = numValue;
        }

        public String getValue() {
            return value;
        }
    }

    @Override
    public void setContext(Context context) {
        Aplicacion.getInstance().setCurrentContext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE stops screenshots of this window and keeps its content off non-secure
        // displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_listado_usuarios_estadisticas);
        // Registers this activity as the application's current context through the setContext
        // override above.
        setContext(this);

        initView();
    }

    private void initView() {
        // The caller must supply "tipo": it is dereferenced without a null check in the title
        // selection below.
        codigo = getIntent().getStringExtra("codigo");
        tipo = getIntent().getStringExtra("tipo");
        limite = getIntent().getIntExtra("limite", 0);
        isLoadingVC = false;
        pagina = 1;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lv = (RecyclerView) findViewById(R.id.lv);
        mLayoutManager = new LinearLayoutManager(this);
        // The scroll listener reports back through onLoadMore of this activity, which it is given
        // on the next line.
        scrollListener = new EndlessScrollListener(1, mLayoutManager);
        scrollListener.setOnLoadMoreListener(this);
        lv.setLayoutManager(mLayoutManager);
        lv.setHasFixedSize(true);

        lv.addOnScrollListener(scrollListener);

        // The adapter starts with an empty list; cargarListado later adds users straight into the
        // list returned by getData().
        adapter = new AdapterListadoUsuariosEstadisticas(this, tipo, new ArrayList<>());
        adapter.setOnItemClickListener(new AdapterListadoUsuariosEstadisticas.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // A position of -1 is ignored, so no profile request is sent for it.
                if (position != -1) {
                    final Usuario usuario = (Usuario) adapter.getData().get(position);

                    // The flag is set before the request is sent and cleared in the
                    // comprobarBloqueo callback.
                    if (!isLoadingVC) {
                        isLoadingVC = true;

                        comprobarBloqueo(usuario.getCodigo(), usuario);
                    }
                }
            }
        });
        lv.setAdapter(adapter);

        // Any "tipo" value that matches none of the Tipo values leaves the toolbar title
        // unchanged.
        if (tipo.equalsIgnoreCase(Tipo.ME_GUSTA.getValue()))
            getSupportActionBar().setTitle(getResources().getString(R.string.meGusta));
        else if (tipo.equalsIgnoreCase(Tipo.ME_PONE.getValue()))
            getSupportActionBar().setTitle(getResources().getString(R.string.mePone));
        else if (tipo.equalsIgnoreCase(Tipo.VERIFICACIONES.getValue()))
            getSupportActionBar().setTitle(getResources().getString(R.string.verificaciones));
        else if (tipo.equalsIgnoreCase(Tipo.AMIGOS.getValue()))
            getSupportActionBar().setTitle(getResources().getString(R.string.amigos));
        else if (tipo.equalsIgnoreCase(Tipo.SEGUIDORES.getValue()))
            getSupportActionBar().setTitle(getResources().getString(R.string.seguidores));
        else if (tipo.equalsIgnoreCase(Tipo.ASISTEN.getValue()))
            getSupportActionBar().setTitle(getResources().getString(R.string.asisten));
        else if (tipo.equalsIgnoreCase(Tipo.QUIZAS_ASISTEN.getValue()))
            getSupportActionBar().setTitle(getResources().getString(R.string.quizas));
        else if (tipo.equalsIgnoreCase(Tipo.INVITADOS.getValue()))
            getSupportActionBar().setTitle(getResources().getString(R.string.invitados));

        // First page request; pagina is 1 at this point, and later pages come only through
        // onLoadMore.
        cargarListado(tipo);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each time the screen resumes, a view event goes to Firebase and a screen view to the
        // Analytics tracker, both tagged with the class's simple name.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Event.VIEW_ITEM, TAG);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        Tracker mTracker = Aplicacion.getInstance().getDefaultTracker();
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onLoadMore(int currentPage) {
        // Example: with limite 45 and 40 users in the list, another page is requested; once the
        // list holds 45 or more, nothing further is fetched.
        if (adapter.getData().size() < limite) {
            final ProgressStub progressStub = new ProgressStub();

            // A progress row is shown only for later pages, not for the first. It is removed just
            // before the request is sent, so it covers only the delay and not the network wait.
            if (currentPage > 1)
                adapter.add(progressStub);

            // The load runs 2000 ms later on the handler; currentPage is used only to decide
            // whether a progress row was added.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (currentPage > 1)
                        adapter.remove(progressStub);

                    cargarListado(tipo);
                }
            }, LOAD_DELAY);
        }
    }

    private void cargarListado(final String tipo) {
        // Requests page pagina of this statistic. The callback receives either a VolleyError, a
        // list of users, or null.
        WS.cargarListado(this, codigo, tipo, pagina, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object result) {
                if (result != null) {
                    if (result instanceof VolleyError) {
                        VolleyError error = (VolleyError) result;
                        // A dialog is shown only for errors that carry a response body and a
                        // status of 401, 404 or 500; any other error shows nothing.
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Listado_Usuarios_Estaditicas.this);

                            switch (error.networkResponse.statusCode) {
                                case 401:
                                    // On 401, pressing accept clears the session through
                                    // Helper.cerrarSesion and restarts the app's launch activity
                                    // with FLAG_ACTIVITY_CLEAR_TOP.
                                    builder.setTitle(getResources().getString(R.string.informacion))
                                            .setMessage(getResources().getString(R.string.error_authKey))
                                            .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    Helper.cerrarSesion(Activity_Listado_Usuarios_Estaditicas.this);

                                                    Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                                                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(mStartActivity);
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
                                    builder.setTitle(getResources().getString(R.string.informacion))
                                            .setMessage(getResources().getString(R.string.error_servidor))
                                            .setPositiveButton(getResources().getString(R.string.aceptar), null)
                                            .setIcon(R.drawable.logo_redondo);

                                    builder.create().show();
                                    break;
                            }
                        }
                    } else {
                        // Success: pagina moves forward even when the page is empty.
                        // notifyDataSetChanged then redraws the whole list instead of only the
                        // added range.
                        ArrayList<Usuario> usuarios = (ArrayList<Usuario>) result;
                        pagina++;
                        if (!usuarios.isEmpty())
                            adapter.getData().addAll(usuarios);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // A null result shows a generic failure message that closes when accept is
                    // pressed.
                    new AlertDialog.Builder(Activity_Listado_Usuarios_Estaditicas.this)
                            .setTitle(getResources().getString(R.string.informacion))
                            .setMessage(getResources().getString(R.string.error_obtenerUsuarios))
                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setIcon(R.drawable.logo_redondo).show();
                }
            }
        });
    }

    /**
     * Runs cargarUsuario on a background thread through AsyncTask. cargarUsuario only hands the
     * request to WS; the profile opens from its callback.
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
     * Fetching the profile also works as the block check: an error body with a non-empty "error"
     * field leads to one of two block dialogs, and a Usuario result opens the profile.
     */
    private void comprobarBloqueo(final String codigo, final Usuario usuario) {
        WS.cargarPerfilUsuario(this, codigo, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object result) {
                // Cleared before any branch runs, so every outcome, including errors that show no
                // dialog, allows another tap.
                isLoadingVC = false;

                if (result != null) {
                    if (result instanceof VolleyError) {
                        VolleyError error = (VolleyError) result;
                        if (error.networkResponse != null && error.networkResponse.data != null) {

                            try {
                                // The error body is parsed as JSON; if parsing fails, the stack
                                // trace is printed and no dialog appears.
                                String responseString = new String(error.networkResponse.data);
                                JSONObject jsonObj = new JSONObject(responseString);
                                if (!jsonObj.optString("error").isEmpty()) {
                                    // When both "bloqueado" and "pormi" are true, the dialog
                                    // offers accept, which opens Activity_Lista_Bloqueados, and
                                    // cancel. Otherwise a different message appears with only
                                    // accept.
                                    if (jsonObj.optBoolean("bloqueado") && jsonObj.optBoolean("pormi")) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Listado_Usuarios_Estaditicas.this);

                                        builder.setTitle(getResources().getString(R.string.informacion))
                                                .setMessage(getResources().getString(R.string.error_usuarioBloqueado))
                                                .setNegativeButton(getResources().getString(R.string.cancelar), null)
                                                .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialogo, int id) {
                                                        Intent intent = new Intent(Activity_Listado_Usuarios_Estaditicas.this, Activity_Lista_Bloqueados.class);
                                                        startActivity(intent);
                                                    }
                                                }).setIcon(R.drawable.logo_redondo);
                                        builder.create().show();
                                    } else {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Listado_Usuarios_Estaditicas.this);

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
                        Usuario user = (Usuario) result;
                        // The freshly loaded profile takes its distance value from the tapped list
                        // row before it is stored as the selected user.
                        user.setDistancia(usuario.getDistancia());
                        Aplicacion.getInstance().setUsuarioSeleccionado(user);

                        Intent i = new Intent(Activity_Listado_Usuarios_Estaditicas.this, Activity_Datos_Usuario.class);

                        // The profile's code is compared, ignoring case, with the stored logged-in
                        // user's code; a match adds "miPerfil" so the profile screen knows it
                        // shows the user's own data.
                        if (user.getCodigo().equalsIgnoreCase(Helper.LoadUsuario(Activity_Listado_Usuarios_Estaditicas.this).getCodigo())) {
                            i.putExtra("miPerfil", true);
                        }

                        // The selected user travels through Aplicacion rather than the intent; 102
                        // is the request code.
                        startActivityForResult(i, 102);
                    }
                }
            }
        });
    }

    /**
     * Unlike comprobarBloqueo, this opens the profile without parsing block errors, copying the
     * distance or using the isLoadingVC guard.
     */
    private void cargarUsuario(final String codigo) {
        WS.cargarPerfilUsuario(this, codigo, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object result) {
                if (result != null) {
                    Usuario user = (Usuario) result;
                    Aplicacion.getInstance().setUsuarioSeleccionado(user);

                    Intent i = new Intent(Activity_Listado_Usuarios_Estaditicas.this, Activity_Datos_Usuario.class);
                    startActivityForResult(i, 102);
                }
            }
        });
    }
}
