/*
 * Shows a list of events, either taken from an "evento" extra passed by the caller or fetched from
 * the server with WS.obtenerEventos, and opens an event's detail screen when a row is tapped.
 * initView wires the views and picks the data source. A tap goes through obtenerInformacionEvento,
 * which fetches the full event and starts Activity_Evento with it. The isLoadingVC flag is shared
 * between the tap listener and that request's callback, so only one detail request runs at a time.
 * Server errors become dialogs chosen by HTTP status code, and a 401 closes the session and
 * restarts the app from its launch activity.
 */
package com.telsadex.okswingers.controllers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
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
import com.telsadex.okswingers.adapters.AdapterEvento;
import com.telsadex.okswingers.interfaces.OnVolleyCompletionListener;
import com.telsadex.okswingers.models.Evento;
import com.telsadex.okswingers.models.Usuario;
import com.telsadex.okswingers.utils.Helper;
import com.telsadex.okswingers.ws.WS;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Eventos extends Activity_Base {

    /**
     * The simple class name, sent as the screen name to both analytics services in onResume.
     */
    private final String TAG = Activity_Eventos.class.getSimpleName();

    private Toolbar toolbar;

    private RelativeLayout lyEmpty;
    private SwipeRefreshLayout pullToRefresh;
    private RecyclerView lv;
    private AdapterEvento adapter;
    private LinearLayoutManager mLayoutManager;

    /**
     * Banner shown while an impersonated user with a non-empty token is set; its btVolver button
     * ends the impersonation.
     */
    private RelativeLayout snackbarSuplantando;
    private Button btVolver;

    /**
     * Set to true by the row-click listener before the request starts and reset at the top of the
     * response callback, so taps made while a request is in flight are ignored.
     */
    private boolean isLoadingVC; // Para evitar que suceda más de un evento VC a la vez

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE blocks screenshots of this screen and hides its content in the recent-apps
        // preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_eventos);
        // Registers this activity as the application's current context before initView starts any
        // request.
        setContext(this);

        initView();
    }

    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lyEmpty = (RelativeLayout) findViewById(R.id.lyEmpty);

        pullToRefresh = (SwipeRefreshLayout) findViewById(R.id.pullToRefresh);

        lv = (RecyclerView) findViewById(R.id.lv);

        isLoadingVC = false;

        snackbarSuplantando = (RelativeLayout) findViewById(R.id.snackbarSuplantando);
        btVolver = (Button) snackbarSuplantando.findViewById(R.id.btVolver);
        btVolver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replacing the impersonated user with a fresh Usuario ends the impersonation
                // before returning to the main screen.
                Aplicacion.getInstance().setUsuarioSuplantado(new Usuario());
                Intent intent = new Intent(Activity_Eventos.this, Activity_Main.class);
                // Activity_Main receives suplantar set to false so it opens in the normal,
                // non-impersonating mode.
                intent.putExtra("suplantar", false);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Limpia la pila de actividades
                startActivity(intent);
            }
        });

        // An empty token on the impersonated user means no impersonation is active. Visibility is
        // decided only here, when the view is built, and not again on resume.
        if (Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty()) {
            snackbarSuplantando.setVisibility(View.GONE);
        } else {
            snackbarSuplantando.setVisibility(View.VISIBLE);
        }

        pullToRefresh.setColorSchemeColors(getResources().getIntArray(R.array.swipeRefreshColors));
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                obtenerEventos();
            }
        });

        mLayoutManager = new LinearLayoutManager(this);
        lv.setLayoutManager(mLayoutManager);
        // Tells the RecyclerView that adapter content changes do not change its own size, so it
        // can skip relayout on data updates.
        lv.setHasFixedSize(true);

        adapter = new AdapterEvento();
        adapter.setOnItemClickListener(new AdapterEvento.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Guard against double taps: a second tap before the first detail request answers
                // does nothing.
                if (!isLoadingVC) {
                    isLoadingVC = true;
                    // The position indexes the adapter's current data, and the event's code is the
                    // id sent to the server.
                    obtenerInformacionEvento(adapter.getData().get(position).getCodigo());
                }
            }
        });
        lv.setAdapter(adapter);

        // Caller-supplied mode: the list is shown as is and never reloaded, so pull-to-refresh is
        // disabled. The title uses the author of the first event, so the extra is expected to hold
        // at least one event by a single author.
        if (getIntent().hasExtra("evento")) {
            ArrayList<Evento> data = (ArrayList<Evento>) getIntent().getSerializableExtra("evento");
            getSupportActionBar().setTitle(String.format(getResources().getString(R.string.eventosDe), data.get(0).getAutor_usuario()));
            pullToRefresh.setEnabled(false);
            adapter.setData(data);
            adapter.notifyDataSetChanged();

        } else {
            getSupportActionBar().setTitle(getResources().getString(R.string.eventos));
            // Server mode: a generic title, then the first load; later reloads come from
            // pull-to-refresh.
            obtenerEventos();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes this screen; the item is still passed on to the superclass afterwards.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back from the detail screen logs another VIEW_ITEM event
        // and another screen view.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("view_item", TAG);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        Tracker mTracker = Aplicacion.getInstance().getDefaultTracker();
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Called once at creation in server mode and again on each pull-to-refresh. The callback
     * receives a VolleyError, an ArrayList of Evento, or null, and each case is handled below.
     */
    private void obtenerEventos() {
        WS.obtenerEventos(this, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object response) {
                // The refresh spinner is stopped first, whatever the outcome.
                if (pullToRefresh.isRefreshing()) {
                    pullToRefresh.setRefreshing(false);
                }

                if (response != null) {
                    if (response instanceof VolleyError) {
                        VolleyError error = (VolleyError) response;
                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Eventos.this);

                        // Sin respuesta del servidor no hay código de estado
                        switch (error.networkResponse != null ? error.networkResponse.statusCode : 0) {
                            // Only 401, 404 and 500 have a case; a missing status (0) or any other
                            // code matches none and shows no dialog.
                            case 401:
                                builder.setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_authKey))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The session is closed before the app restarts, so
                                                // the launch screen starts with no logged-in user.
                                                Helper.cerrarSesion(Activity_Eventos.this);

                                                // Launch intent of this app's own package; with
                                                // CLEAR_TOP it returns to the entry activity and
                                                // closes the activities above it.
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
                                builder.setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_servidor))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), null)
                                        .setIcon(R.drawable.logo_redondo);
                                builder.create().show();
                                break;
                        }

                    } else {
                        // Any non-null response that is not an error is treated as the event list.
                        ArrayList<Evento> data = (ArrayList<Evento>) response;

                        // Empty result: the empty layout replaces the list. The adapter is not
                        // updated, so it keeps any events from an earlier load.
                        if (data.size() == 0) {
                            lyEmpty.setVisibility(View.VISIBLE);
                            lv.setVisibility(View.GONE);

                        } else {
                            adapter.setData(data);
                            adapter.notifyDataSetChanged();
                            lv.setVisibility(View.VISIBLE);
                            lyEmpty.setVisibility(View.GONE);
                        }
                    }

                } else {
                    // A null response is shown as a generic load failure.
                    AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Eventos.this);
                    builder.setTitle(getResources().getString(R.string.informacion))
                            .setMessage(getResources().getString(R.string.error_cargarUsuario))
                            .setPositiveButton(getResources().getString(R.string.aceptar), null)
                            .setIcon(R.drawable.logo_redondo);
                    builder.create().show();
                }
            }
        });
    }

    private void obtenerInformacionEvento(String idEvento) {
        // The dialog cannot be cancelled by the user; it stays up until the request's callback
        // dismisses it.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getResources().getString(R.string.cargando));
        dialog.setCancelable(false);
        dialog.show();

        WS.obtenerInformacionEvento(this, idEvento, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object response) {
                // The flag and the dialog are cleared before the response is examined, so every
                // completed request, failed or not, frees the next tap.
                isLoadingVC = false;
                dialog.dismiss();

                if (response != null) {
                    if (response instanceof VolleyError) {
                        VolleyError error = (VolleyError) response;
                        // Only errors that carry a response body are examined. The body is parsed
                        // as JSON, and a dialog appears only when its "error" field is non-empty.
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            try {
                                String json = new String(error.networkResponse.data);
                                JSONObject jsonObject = new JSONObject(json);
                                if (!jsonObject.optString("error").isEmpty()) {
                                    // Both "bloqueado" and "pormi" true: the dialog offers to open
                                    // Activity_Lista_Bloqueados. Any other case gets the second
                                    // blocked-user message with only an accept button.
                                    if (jsonObject.optBoolean("bloqueado") && jsonObject.optBoolean("pormi")) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Eventos.this);
                                        builder.setTitle(getResources().getString(R.string.informacion))
                                                .setMessage(getResources().getString(R.string.error_usuarioBloqueado))
                                                .setNegativeButton(getResources().getString(R.string.cancelar), null)
                                                .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Intent i = new Intent(Activity_Eventos.this, Activity_Lista_Bloqueados.class);
                                                        startActivity(i);
                                                    }
                                                })
                                                .setIcon(R.drawable.logo_redondo);
                                        builder.create().show();

                                    } else {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Eventos.this);
                                        builder.setTitle(getResources().getString(R.string.informacion))
                                                .setMessage(getResources().getString(R.string.error_usuarioBloqueado2))
                                                .setPositiveButton(getResources().getString(R.string.aceptar), null)
                                                .setIcon(R.drawable.logo_redondo);
                                        builder.create().show();
                                    }
                                }
                            } catch (JSONException e) {
                                // A body that is not valid JSON is only logged, and the user sees
                                // nothing.
                                e.printStackTrace();
                            }
                        }

                    } else {
                        // Success: the full event is passed under the "evento" extra to the detail
                        // screen. A null response only closes the progress dialog.
                        Evento evento = (Evento) response;
                        Intent i = new Intent(Activity_Eventos.this, Activity_Evento.class);
                        i.putExtra("evento", evento);
                        startActivity(i);
                    }
                }
            }
        });
    }

    @Override
    public void setContext(Context context) {
        // Stores the given context as the application's current context; onCreate calls it with
        // this activity.
        Aplicacion.getInstance().setCurrentContext(context);
    }
}
