/*
 * Screen that loads a list of users from WS.cargarAmigos into an AdapterAmigo with
 * pull-to-refresh, and opens a user's profile when a row is tapped. onCreate registers the
 * activity as the app's current Context, then initView wires the toolbar, the impersonation bar
 * and the list, and starts the first load. A row tap goes to comprobarBloqueo, which fetches the
 * profile and either shows a block message or stores the user in Aplicacion and starts
 * Activity_Datos_Usuario; isLoadingVC keeps a second tap from starting another request in the
 * meantime. Service errors become dialogs, and a 401 signs the user out and relaunches the app.
 */
package com.telsadex.okswingers.controllers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.android.volley.error.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.telsadex.okswingers.Aplicacion;
import com.telsadex.okswingers.R;
import com.telsadex.okswingers.adapters.AdapterAmigo;
import com.telsadex.okswingers.interfaces.OnVolleyCompletionListener;
import com.telsadex.okswingers.models.Usuario;
import com.telsadex.okswingers.utils.Helper;
import com.telsadex.okswingers.ws.WS;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Amigos extends Activity_Base {

    private final String TAG = Activity_Amigos.class.getSimpleName();

    // Variables de la interfaz
    private Toolbar toolbar;
    private RelativeLayout lyEmpty;
    /**
     * Bar shown only while the impersonated user in Aplicacion has a non-empty token; its button
     * leaves that profile and returns to Activity_Main.
     */
    private RelativeLayout snackbarSuplantando;
    private Button btVolver;
    private SwipeRefreshLayout pullToRefresh;
    private RecyclerView lv;

    private AdapterAmigo adapter;

    // Variables
    private boolean isLoadingVC;
    private LinearLayoutManager mLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView looks up its views, or every findViewById call
        // there would return null.
        setContentView(R.layout.activity_amigos);

        // Guardamos el Context de la clase activa
        setContext(this);

        // Inicializamos los elementos del layout
        initView();
    }

    private void initView() {
        // Vinculamos los métodos con las vistas
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar has to be installed as the action bar before getSupportActionBar is used, so
        // that the title and the up arrow below apply to it.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.amigos));
        // The up arrow reaches onOptionsItemSelected as android.R.id.home, which finishes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Comprobamos si estamos en un perfil suplantado
        snackbarSuplantando = (RelativeLayout) findViewById(R.id.snackbarSuplantando);
        btVolver = (Button) snackbarSuplantando.findViewById(R.id.btVolver);
        btVolver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storing a new Usuario in Aplicacion replaces the impersonated user before
                // leaving the screen.
                Aplicacion.getInstance().setUsuarioSuplantado(new Usuario());

                Intent i = new Intent(Activity_Amigos.this, Activity_Main.class);
                i.putExtra("suplantar", false);
                // With CLEAR_TOP, a running Activity_Main is brought back and the activities above
                // it, this one included, are closed; the extra suplantar is passed as false.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });
        // Checked only once, while the view is built, so the bar does not update if the
        // impersonated user changes while this screen stays open.
        if (Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty()) {
            snackbarSuplantando.setVisibility(View.GONE);
        } else {
            snackbarSuplantando.setVisibility(View.VISIBLE);
        }

        lyEmpty = (RelativeLayout) findViewById(R.id.lyEmpty);
        pullToRefresh = (SwipeRefreshLayout) findViewById(R.id.pullToRefresh) ;
        lv = (RecyclerView) findViewById(R.id.lv);

        // Inicializamos las variables con valor vacío
        isLoadingVC = false;

        // Asignamos el color del SwipeRefresh
        pullToRefresh.setColorSchemeColors(getResources().getIntArray(R.array.swipeRefreshColors));
        // A pull reloads the whole list through the same cargarAmigos call used on start.
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                cargarAmigos();
            }
        });

        mLayoutManager = new LinearLayoutManager(Activity_Amigos.this);
        lv.setLayoutManager(mLayoutManager);
        // setHasFixedSize tells RecyclerView that changes in its items do not change the size of
        // the list view itself, so it can skip a full layout pass.
        lv.setHasFixedSize(true);

        adapter = new AdapterAmigo();
        adapter.setOnItemClickListener(new AdapterAmigo.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Comprobamos que no se estén realizando llamadas al servicio
                if (!isLoadingVC) {
                    // Set before the request and cleared first thing in comprobarBloqueo's
                    // callback, so taps made while a profile check is pending are ignored; a
                    // double tap starts one request, not two.
                    isLoadingVC = true;

                    // El usuario ha pulsado un perfil de usuario, comprobamos si está bloqueado
                    comprobarBloqueo(adapter.get(position).getCodigo());
                }
            }
        });
        // The adapter starts with an empty list; rows appear only once cargarAmigos delivers data
        // and calls notifyDataSetChanged.
        lv.setAdapter(adapter);

        // Cargamos la lista de usuarios
        cargarAmigos();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.fragment_amigos, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // finish returns to the previous screen; the method still falls through to the
                // super call at the end.
                finish();
                break;
            case R.id.actionBuscar:
                // The current list is handed over through Aplicacion before startActivity, so it
                // is in place when the search screen starts; it is the adapter's own list object,
                // not a copy.
                Intent i = new Intent(this, Activity_Buscar_Amigo.class);

                // Guardamos la lista en una variable global de la env.
                Aplicacion.getInstance().setAmigos(adapter.getData());

                startActivity(i);
                break;
            default:
                break;
        }

        // Reached for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns the spinner on, requests the list and handles three outcomes in the callback: null
     * shows a generic load error, a VolleyError shows a dialog picked by status code, and any
     * other value is taken as the new list of users. The spinner is turned off at the end in every
     * case.
     */
    private void cargarAmigos() {
        pullToRefresh.setRefreshing(true);

        // Llamamos al webservice para cargar la lista de amigos
        WS.cargarAmigos(this, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object o) {
                if (o != null) {
                    if (o instanceof VolleyError) {
                        VolleyError error = (VolleyError) o;

                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Amigos.this);

                        // Sin respuesta del servidor no hay código de estado
                        switch (error.networkResponse != null ? error.networkResponse.statusCode : 0) {
                            // Codes other than 401, 404 and 500, and errors with no response (code
                            // 0), match no case and show nothing; only the spinner stops. For
                            // example a 403 leaves the old list and shows no dialog.
                            case HttpURLConnection.HTTP_UNAUTHORIZED : // Error 401: Unauthorized
                                // Le mostramos el mensaje
                                builder.setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_authKey))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Llamamos al método que realiza todas las limpiezas necesarias para cerrar sesión
                                                Helper.cerrarSesion(Activity_Amigos.this);

                                                // Reiniciamos la app
                                                Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                                                // The app's own launch Intent with CLEAR_TOP starts
                                                // it again from its entry screen once
                                                // Helper.cerrarSesion has run.
                                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(i);
                                            }
                                        });
                                builder.setIcon(R.drawable.logo_redondo);

                                AlertDialog alert = builder.create();
                                alert.show();
                                break;
                            // A 404 only informs the user; the adapter keeps whatever it showed
                            // before.
                            case HttpURLConnection.HTTP_NOT_FOUND : // Error 404: Usuario no encontrado
                                // Le mostramos el mensaje
                                builder.setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_usuarioNoEncontrado))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), null);

                                builder.setIcon(R.drawable.logo_redondo);

                                AlertDialog alert2 = builder.create();
                                alert2.show();
                                break;
                            case HttpURLConnection.HTTP_INTERNAL_ERROR : // Error 500: Internal Error
                                // Le mostramos el mensaje
                                builder.setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_servidor))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), null);

                                builder.setIcon(R.drawable.logo_redondo);

                                AlertDialog alert3 = builder.create();
                                alert3.show();
                                break;
                        }
                    } else {
                        // The callback must deliver an ArrayList<Usuario> here; any other type
                        // would throw ClassCastException at this cast.
                        ArrayList<Usuario> usuarios = (ArrayList<Usuario>) o;

                        // Comprobamos si ha encontrado algún usuario
                        if (usuarios.size() == 0) {
                            // An empty result still replaces the adapter data, so rows from an
                            // earlier load disappear, and the empty layout takes the list's place.
                            adapter.setData(usuarios);
                            adapter.notifyDataSetChanged();
                            lyEmpty.setVisibility(View.VISIBLE);
                            lv.setVisibility(View.GONE);
                        } else {
                            adapter.setData(usuarios);
                            adapter.notifyDataSetChanged();

                            // The list and the empty layout are always toggled together, so
                            // exactly one of them is visible after a load.
                            lv.setVisibility(View.VISIBLE);
                            lyEmpty.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // Se ha producido un error al obtener la información
                    AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Amigos.this);
                    builder.setTitle(getResources().getString(R.string.informacion))
                            .setMessage(getResources().getString(R.string.error_cargarAmigos))
                            .setPositiveButton(getResources().getString(R.string.aceptar), null);

                    builder.setIcon(R.drawable.logo_redondo);

                    AlertDialog alert = builder.create();
                    alert.show();
                }

                // Also ends the first load, because cargarAmigos turned the spinner on itself
                // rather than relying on a user's pull.
                if (pullToRefresh.isRefreshing()) {
                    pullToRefresh.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registrar screen hit en Google Analytics
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Runs every time the screen comes to the front, so coming back from a profile or a search
        // logs another view. Firebase and the Analytics tracker both get the class's simple name
        // as the screen name.
        Bundle bundle = new Bundle();
        bundle.putString("view_item", TAG);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        Tracker mTracker = Aplicacion.getInstance().getDefaultTracker();
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Fetches the profile for the tapped code and decides from the result: a VolleyError whose
     * body is JSON with a non-empty "error" shows a block message, and any other non-null value
     * opens the profile. Nothing is shown when the result is null, when the error has no response
     * or no body, or when the JSON's "error" is empty.
     */
    private void comprobarBloqueo(String codigo) {
        // Realizamos la llamada al Servicio Web para obtener todos los datos del usuario
        WS.cargarPerfilUsuario(this, codigo, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object o) {
                // Cleared before any branch, so the next tap is accepted whatever the outcome,
                // including the silent ones.
                isLoadingVC = false;

                if (o != null) {
                    if (o instanceof VolleyError) {
                        VolleyError error = (VolleyError) o;

                        if (error.networkResponse != null) {
                            if (error.networkResponse.data != null) {
                                try {
                                    // The body bytes are decoded with the platform's default
                                    // charset.
                                    String body = new String(error.networkResponse.data);

                                    JSONObject jso = new JSONObject(body);

                                    // Comprobamos los datos obtenidos
                                    if (!jso.optString("error").isEmpty()) {
                                        // For example {"error":"e","bloqueado":true,"pormi":true}
                                        // shows the blocked dialog, which can open
                                        // Activity_Lista_Bloqueados. If either flag is false or
                                        // missing, optBoolean gives false and
                                        // error_usuarioBloqueado2 is shown instead.
                                        if (jso.optBoolean("bloqueado") && jso.optBoolean("pormi")) {
                                            // El usuario está bloqueado, se le muestra el mensaje
                                            AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Amigos.this);
                                            builder.setTitle(getResources().getString(R.string.informacion))
                                                    .setMessage(getResources().getString(R.string.error_usuarioBloqueado))
                                                    .setNegativeButton(getResources().getString(R.string.cancelar), null)
                                                    .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Se abre la ventana con la lista de usuarios bloqueados
                                                            Intent i = new Intent(Activity_Amigos.this, Activity_Lista_Bloqueados.class);
                                                            startActivity(i);
                                                        }
                                                    });
                                            builder.setIcon(R.drawable.logo_redondo);

                                            AlertDialog alert = builder.create();
                                            alert.show();
                                        } else {
                                            // Se ha producido un error, avisamos al usuario
                                            AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Amigos.this);
                                            builder.setTitle(getResources().getString(R.string.informacion))
                                                    .setMessage(getResources().getString(R.string.error_usuarioBloqueado2))
                                                    .setPositiveButton(getResources().getString(R.string.aceptar), null);
                                            builder.setIcon(R.drawable.logo_redondo);

                                            AlertDialog alert = builder.create();
                                            alert.show();
                                        }
                                    }
                                } catch (JSONException e) {
                                    // A body that is not valid JSON, such as an HTML error page,
                                    // ends here with the generic load-user message.
                                    e.printStackTrace();
                                    new AlertDialog.Builder(Activity_Amigos.this).setTitle(getResources().getString(R.string.informacion))
                                            .setMessage(getResources().getString(R.string.error_cargarUsuario))
                                            .setPositiveButton(getResources().getString(R.string.aceptar), null)
                                            .setIcon(R.drawable.logo_redondo).show();
                                }
                            }
                        }
                    } else {
                        // El usuario no está bloqueado, podemos cargar el perfil
                        Usuario usuario = (Usuario) o;

                        // Cargamos la información del usuario seleccionado en la variable global
                        Aplicacion.getInstance().setUsuarioSeleccionado(usuario);

                        // Cargamos el activity de los datos de usuario
                        Intent i = new Intent(Activity_Amigos.this, Activity_Datos_Usuario.class);
                        // The profile is handed over through Aplicacion before the activity
                        // starts; 102 is the request code its result comes back under.
                        startActivityForResult(i, 102);
                    }
                }
            }
        });
    }

    /**
     * Same profile request as comprobarBloqueo but without the block check: errors are mapped by
     * status code as in cargarAmigos, null gives error_cargarUsuario, and a Usuario opens
     * Activity_Datos_Usuario. It leaves isLoadingVC untouched.
     */
    private void cargarPerfilUsuario(String codigo) {
        // Realizamos la llamada al Servicio Web para obtener todos los datos del usuario
        WS.cargarPerfilUsuario(this, codigo, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object o) {
                if (o != null) {
                    if (o instanceof VolleyError) {
                        VolleyError error = (VolleyError) o;

                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Amigos.this);

                        // Sin respuesta del servidor no hay código de estado
                        switch (error.networkResponse != null ? error.networkResponse.statusCode : 0) {
                            // As in cargarAmigos, only 401, 404 and 500 produce a dialog; other
                            // codes and missing responses show nothing.
                            case HttpURLConnection.HTTP_UNAUTHORIZED : // Error 401: Unauthorized
                                // Le mostramos el mensaje
                                builder.setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_authKey))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Llamamos al método que realiza todas las limpiezas necesarias para cerrar sesión
                                                Helper.cerrarSesion(Activity_Amigos.this);

                                                // Reiniciamos la app
                                                Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(i);
                                            }
                                        });
                                builder.setIcon(R.drawable.logo_redondo);

                                AlertDialog alert = builder.create();
                                alert.show();
                                break;
                            case HttpURLConnection.HTTP_NOT_FOUND : // Error 404: Usuario no encontrado
                                // Le mostramos el mensaje
                                builder.setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_usuarioNoEncontrado))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), null);

                                builder.setIcon(R.drawable.logo_redondo);

                                AlertDialog alert2 = builder.create();
                                alert2.show();
                                break;
                            case HttpURLConnection.HTTP_INTERNAL_ERROR : // Error 500: Internal Error
                                // Le mostramos el mensaje
                                builder.setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_servidor))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), null);

                                builder.setIcon(R.drawable.logo_redondo);

                                AlertDialog alert3 = builder.create();
                                alert3.show();
                                break;
                        }
                    } else {
                        // Any non-error value must be a Usuario, or this cast throws
                        // ClassCastException.
                        Usuario usuario = (Usuario) o;

                        // Cargamos la información del usuario seleccionado en la variable global
                        Aplicacion.getInstance().setUsuarioSeleccionado(usuario);

                        // Cargamos el activity de los datos de usuario
                        Intent i = new Intent(Activity_Amigos.this, Activity_Datos_Usuario.class);
                        startActivityForResult(i, 102);
                    }
                } else {
                    // Se ha producido un error
                    AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Amigos.this);
                    builder.setTitle(getResources().getString(R.string.informacion))
                            .setMessage(getResources().getString(R.string.error_cargarUsuario))
                            .setPositiveButton(getResources().getString(R.string.aceptar), null);

                    builder.setIcon(R.drawable.logo_redondo);

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });
    }

    @Override
    public void setContext(Context context) {
        // Stores the given Context in the Aplicacion singleton; onCreate passes this activity, so
        // it becomes the application's current Context.
        Aplicacion.getInstance().setCurrentContext(context);
    }
}
