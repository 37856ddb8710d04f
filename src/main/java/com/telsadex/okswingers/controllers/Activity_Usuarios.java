package com.telsadex.okswingers.controllers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.error.VolleyError;
import com.orhanobut.logger.Logger;
import com.telsadex.okswingers.Aplicacion;
import com.telsadex.okswingers.R;
import com.telsadex.okswingers.adapters.AdapterBuscarAmigo;
import com.telsadex.okswingers.interfaces.OnVolleyCompletionListener;
import com.telsadex.okswingers.models.Usuario;
import com.telsadex.okswingers.utils.Helper;
import com.telsadex.okswingers.ws.WS;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementación de una actividad para mostrar un listado de usuarios y seleccionar uno.<br>
 * Al seleccionar un usuario, se comprueba si hay bloqueo y se abre Activity_Datos_Usuario.<br>
 * Implementa el filtrado de usuarios por texto.
 */
public class Activity_Usuarios extends Activity_Base implements SearchView.OnQueryTextListener{
    private final String TAG = Activity_Usuarios.class.getSimpleName();

    //Si se está cargando un vol-complete
    private boolean isLoadingVC;
    //Controles de la vista
    private Toolbar toolbar;
    private RecyclerView lv;
    private RelativeLayout lyEmpty;
    //Atributos del RecyclerView
    private LinearLayoutManager mLayoutManager;
    //Atributos de las conexiones
    private ArrayList<Usuario> usuarios;
    private AdapterBuscarAmigo adapter;
    // The text of the latest filter request; answers to older texts are dropped.
    private String ultimoFiltro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Impide capturas de pantalla del contenido de la ventana
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_usuarios);

        // Registers this activity as the current context in the application instance. It runs
        // after setContentView and before any request is sent.
        setContext(this);

        initView();
    }

    /**
     * Inicializa las vistas y cargas los datos por defecto
     */
    private void initView() {
        isLoadingVC = false;

        usuarios = new ArrayList<>();

        //Listado inicial: los amigos guardados en la instancia de la aplicación
        usuarios = Aplicacion.getInstance().getAmigos();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        lv = (RecyclerView) findViewById(R.id.lv);
        lyEmpty = (RelativeLayout) findViewById(R.id.lyEmpty);

        setSupportActionBar(toolbar);
        // getSupportActionBar is not null here because the toolbar was just set as the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adapter = new AdapterBuscarAmigo(this, usuarios);
        adapter.setOnItemClickListener(new AdapterBuscarAmigo.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                //Ignora posiciones no válidas y clics mientras hay una petición en curso
                if (position != -1) {
                    if(!isLoadingVC){
                        isLoadingVC = true;
                        // The lock is set here and cleared only in the comprobarBloqueo callback,
                        // so only one profile request runs at a time and further taps are dropped
                        // until it answers.
                        comprobarBloqueo(adapter.get(position).getCodigo());
                    }
                }
            }
        });

        //1.- Aliamos el RecyclerView al Layout Manager.
        mLayoutManager = new LinearLayoutManager(this);
        lv.setLayoutManager(mLayoutManager);

        //2.- Modificamos alguna de las caracteristicas por defecto del RecyclerView:
        lv.setHasFixedSize(true); //Si sabemos que no se va a modificar el tamaño del Layout
        //ponemos a true esta opción para mejorar la eficiencia.

        //3.- Aliamos el Adaptador al RecyclerView.
        lv.setAdapter(adapter);

        //Cargamos los usuarios por defecto
        filtrarUsuarios("");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_buscar_amigo, menu);

        MenuItem searchItem = menu.findItem(R.id.actionFiltrar);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);
        // The search field opens already expanded instead of showing only its icon.
        searchView.setIconified(false);
        ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text this way does not submit it, but it still fires
                // onQueryTextChange, which reloads the list with the empty filter. Handling the
                // click here also keeps the field from collapsing.
                searchView.setQuery("", false);
            }
        });

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every text change sends its own request; only the response for the latest text replaces
        // the list, whatever order the responses come back in.
        filtrarUsuarios(newText);
        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** Tells the user that the tapped profile did not load. */
    private void avisarPerfilNoCargado() {
        new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.informacion))
                .setMessage(getResources().getString(R.string.error_cargarUsuario))
                .setPositiveButton(getResources().getString(R.string.aceptar), null)
                .setIcon(R.drawable.logo_redondo).show();
    }

    /**
     * Comprueba si la comunicación con el usuario seleccionado está bloqueada; si no lo está, abre sus datos.
     * @param codigo Código del usuario seleccionado.
     */
    private void comprobarBloqueo(String codigo) {
        WS.cargarPerfilUsuario(this, codigo, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object obj) {
                // The lock is cleared before the response is examined, so every outcome (error,
                // null or user) lets the next tap through.
                isLoadingVC = false;

                if (obj != null) {
                    if (obj instanceof VolleyError) {
                        VolleyError err = (VolleyError)obj;
                        if(err.networkResponse != null) {
                            if(err.networkResponse.data != null) {
                                try {
                                    // The body bytes are decoded with the platform default charset
                                    // before being parsed as JSON; a body that is not JSON logs a
                                    // stack trace and tells the user the profile did not load.
                                    String body_err_str = new String(err.networkResponse.data);
                                    JSONObject body_err = new JSONObject(body_err_str);
                                    // optString gives an empty string when "error" is missing, so
                                    // an error body without that key shows no dialog at all.
                                    if(!body_err.optString("error").isEmpty()){
                                        // optBoolean gives false for a missing or non-boolean key,
                                        // so any doubt about "bloqueado" or "pormi" falls to the
                                        // dialog saying the other user set the block.
                                        if ((body_err.optBoolean("bloqueado") == true) &&
                                                (body_err.optBoolean("pormi") == true)) {
                                            //Si el usuario actual ha bloqueado la comunicación, se muestra un aviso
                                            AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Usuarios.this);
                                            builder.setTitle(getResources().getString(R.string.informacion))
                                                    .setMessage(
                                                            getResources().getString(R.string.error_usuarioBloqueado))
                                                    .setNegativeButton(
                                                            getResources().getString(R.string.cancelar), null)
                                                    .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            Intent intent = new Intent(Activity_Usuarios.this, Activity_Lista_Bloqueados.class);
                                                            startActivity(intent);
                                                        }
                                                    }).setIcon(R.drawable.logo_redondo);
                                            builder.create().show();
                                        }else {
                                            //En otro caso, se muestra el aviso de bloqueo por parte del otro usuario
                                            AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Usuarios.this);
                                            builder.setTitle(getResources().getString(R.string.informacion))
                                                    .setMessage(getResources().getString(R.string.error_usuarioBloqueado2))
                                                    .setPositiveButton(
                                                            getResources().getString(R.string.aceptar), null)
                                                    .setIcon(R.drawable.logo_redondo);
                                            builder.create().show();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    avisarPerfilNoCargado();
                                }
                            }
                        } else {
                            // An error without a response (e.g. a timeout): the profile did not load.
                            avisarPerfilNoCargado();
                        }
                    } else {
                        Usuario user = (Usuario)obj;
                        //En la instancia de la aplicación se guarda el usuario que se va a mostrar en Activity_Datos_Usuario
                        Aplicacion.getInstance().setUsuarioSeleccionado(user);

                        Intent i = new Intent(Activity_Usuarios.this, Activity_Datos_Usuario.class);
                        // The profile opens for a result with request code 102 and this list stays
                        // open behind it, unlike cargarPerfilUsuario, which finishes this
                        // activity.
                        startActivityForResult(i, 102);
                    }
                } else {
                    avisarPerfilNoCargado();
                }
            }
        });
    }

    /**
     * Recoge los datos de un usuario seleccionado y abre Activity_Datos_Usuario, o muestra un error si no se cargaron.
     * @param codigo El código del usuario filtrado.
     */
    private void cargarPerfilUsuario(String codigo) {
        WS.cargarPerfilUsuario(this, codigo, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object obj) {

                if (obj != null) {
                    if (obj instanceof VolleyError) {
                        VolleyError error = (VolleyError)obj;
                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Usuarios.this);
                        //Sin respuesta del servidor no hay código de estado que comprobar
                        if (error.networkResponse != null) switch (error.networkResponse.statusCode) {
                            case 401: //No relogeo - no auth_key
                                builder.setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_authKey))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // The session is closed before the app restarts at
                                                // its launcher activity. CLEAR_TOP removes the
                                                // activities above that one if it is already in the
                                                // task.
                                                Helper.cerrarSesion(Activity_Usuarios.this);

                                                Intent intent = getBaseContext().getPackageManager()
                                                        .getLaunchIntentForPackage( getBaseContext().getPackageName() );
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                            }
                                        }).setIcon(R.drawable.logo_redondo);
                                builder.create().show();
                                break;
                            case 404: //Usuario no existe
                                builder.setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_usuarioNoEncontrado))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), null).setIcon(R.drawable.logo_redondo);
                                builder.create().show();
                                break;
                            case 500: //error del servidor
                                builder.setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_servidor))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), null).setIcon(R.drawable.logo_redondo);
                                builder.create().show();
                                break;
                        }
                    } else {
                        Usuario user = (Usuario)obj;
                        //En la instancia de la aplicación se guarda el usuario que se filtra
                        Aplicacion.getInstance().setUsuarioSeleccionado(user);

                        Intent i = new Intent(Activity_Usuarios.this, Activity_Datos_Usuario.class);
                        startActivity(i);
                        // This activity is finished so that going back from the profile does not
                        // return to the list.
                        finish();
                    }
                }else{
                    avisarPerfilNoCargado();
                }
            }
        });
    }

    /**
     * Asks the server for the users matching the text and shows them. It runs with "" at startup
     * and again whenever the search text is cleared.
     */
    private void filtrarUsuarios(final String textoFiltrado) {
        Logger.d("Filtrando usuarios por: "+ textoFiltrado);
        ultimoFiltro = textoFiltrado;
        WS.filtrarUsuarios(this, textoFiltrado, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object obj) {
                if (!textoFiltrado.equals(ultimoFiltro)) return;

                if (obj != null) {
                    if (obj instanceof VolleyError) {
                        VolleyError error = (VolleyError)obj;
                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Usuarios.this);
                        //Sin respuesta del servidor no hay código de estado que comprobar
                        if (error.networkResponse != null) switch (error.networkResponse.statusCode) {
                            case 401: //No relogeo - no auth_key
                                builder.setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_authKey))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // The session is closed before the app restarts at
                                                // its launcher activity, so the user must log in
                                                // again.
                                                Helper.cerrarSesion(Activity_Usuarios.this);

                                                Intent intent = getBaseContext().getPackageManager()
                                                        .getLaunchIntentForPackage( getBaseContext().getPackageName() );
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                            }
                                        }).setIcon(R.drawable.logo_redondo);
                                builder.create().show();
                                break;
                            case 404: //Usuario no existe
                                builder.setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_usuarioNoEncontrado))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), null).setIcon(R.drawable.logo_redondo);
                                builder.create().show();
                                break;
                            case 500: //error del servidor
                                builder.setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_servidor))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), null).setIcon(R.drawable.logo_redondo);
                                builder.create().show();
                                break;
                        }
                    } else {
                        ArrayList<Usuario> users = (ArrayList<Usuario>) obj;
                        // An empty result only swaps the list for the empty view; the adapter
                        // keeps its earlier data until a non-empty result arrives.
                        if(users.size() == 0){
                            lyEmpty.setVisibility(View.VISIBLE);
                            lv.setVisibility(View.GONE);
                        }else {
                            // The new list must be followed by notifyDataSetChanged, or the
                            // RecyclerView keeps drawing the old rows.
                            adapter.setData(users);
                            adapter.notifyDataSetChanged();
                            lv.setVisibility(View.VISIBLE);
                            lyEmpty.setVisibility(View.GONE);
                        }
                    }
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Usuarios.this);
                    builder.setTitle(getResources().getString(R.string.informacion))
                            .setMessage(getResources().getString(R.string.error_cargarAmigos))
                            .setPositiveButton(getResources().getString(R.string.aceptar), null).setIcon(R.drawable.logo_redondo);
                    builder.create().show();
                }
            }
        });
    }

    @Override
    public void setContext(Context context) {
        // Every instance records itself on creation, so the context last set is the most recently
        // created activity.
        Aplicacion.getInstance().setCurrentContext(context);
    }
}
