/*
 * Shows the user's friends list, taken from the Aplicacion singleton, and filters it live from a
 * SearchView in the toolbar, switching between the list and an empty-state layout. Tapping a
 * friend fetches that user's profile through WS.cargarPerfilUsuario. On success the profile is
 * stored as the selected user and Activity_Datos_Usuario opens for a result. An error response
 * whose JSON body reports a block shows one of two dialogs, and one of them can open the
 * blocked-users list. The isLoadingVC flag lets only one profile request run at a time.
 */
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

public class Activity_Buscar_Amigo extends Activity_Base implements SearchView.OnQueryTextListener {

    private final String TAG = Activity_Buscar_Amigo.class.getSimpleName();
    private Toolbar toolbar;
    private RecyclerView lv;
    private LinearLayoutManager mLayoutManager;
    private AdapterBuscarAmigo adapter;
    /**
     * The friends list shared through the Aplicacion singleton, and also the list the adapter is
     * built over.
     */
    private ArrayList<Usuario> usuarios;
    /**
     * Layout shown in place of the list when the filter matches nothing.
     */
    private RelativeLayout lyEmpty;
    /**
     * True from a row tap until the profile callback runs; taps in between are ignored.
     */
    private boolean isLoadingVC;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_buscar_amigo);

        setContext(this);

        initView();
    }

    private void initView() {
        isLoadingVC = false;

        usuarios = new ArrayList<>();

        usuarios = Aplicacion.getInstance().getAmigos();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        lv = (RecyclerView) findViewById(R.id.lv);
        lyEmpty = (RelativeLayout) findViewById(R.id.lyEmpty);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adapter = new AdapterBuscarAmigo(this, usuarios);
        adapter.setOnItemClickListener(new AdapterBuscarAmigo.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A position of -1 is RecyclerView's NO_POSITION, for example a row that is being
                // removed. The flag also blocks double taps while a request is pending.
                if(position != -1 && !isLoadingVC){
                    isLoadingVC = true;
                    comprobarBloqueo(adapter.get(position).getCodigo());
                }
            }
        });

        mLayoutManager = new LinearLayoutManager(this);
        lv.setLayoutManager(mLayoutManager);
        lv.setHasFixedSize(true);
        lv.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_buscar_amigo, menu);

        MenuItem searchItem = menu.findItem(R.id.actionFiltrar);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);
        // Expands the search field as soon as the menu is built, instead of showing only the
        // search icon.
        searchView.setIconified(false);

        ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);

        // Replaces the close button's default handling, so it only empties the query; the empty
        // text reaches onQueryTextChange and clears the filter.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setQuery("", false);
            }
        });
        return true;
    }

    @Override
    public boolean onQueryTextChange(String filtro) {
        // The filter runs on every keystroke. A true result from the adapter shows the list, false
        // shows the empty layout.
        if (adapter.filter(filtro)) {
            lv.setVisibility(View.VISIBLE);
            lyEmpty.setVisibility(View.GONE);
        }else {
            lyEmpty.setVisibility(View.VISIBLE);
            lv.setVisibility(View.GONE);
        }
        // Returning false leaves the SearchView's default behaviour in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submit does nothing extra, because filtering already happened as the text changed.
        return false;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                // The up arrow is consumed here; every other item goes to the superclass.
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Fetches the tapped friend's profile. Only a VolleyError that carries a response body is
     * examined, and the body must be JSON with a non-empty "error" field. Other errors, bodies
     * without that field, and a null result close no loop and show nothing. They only re-enable
     * taps.
     */
    private void comprobarBloqueo(String codigo) {
        WS.cargarPerfilUsuario(this, codigo, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object result) {
                // Cleared first so that every outcome, including silent ones and parse failures,
                // lets the next tap through.
                isLoadingVC = false;
                if (result != null) {
                    if (result instanceof VolleyError) {
                        VolleyError error = (VolleyError) result;
                        if(error.networkResponse != null && error.networkResponse.data != null){
                            try {
                                // The body bytes are decoded with the platform's default charset.
                                String respuestaStr = new String(error.networkResponse.data);
                                JSONObject json = new JSONObject(respuestaStr);
                                if (!json.optString("error").isEmpty()){
                                    // Both flags true gives a message plus the choice to open the
                                    // blocked-users list. Any other combination gets the plain
                                    // error_usuarioBloqueado2 message.
                                    if (json.optBoolean("bloqueado") && json.optBoolean("pormi")) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Buscar_Amigo.this);
                                        builder.setTitle(getResources().getString(R.string.informacion))
                                                .setMessage(getResources().getString(R.string.error_usuarioBloqueado))
                                                .setNegativeButton(getResources().getString(R.string.cancelar), null)
                                                .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        Intent intent = new Intent(Activity_Buscar_Amigo.this, Activity_Lista_Bloqueados.class);
                                                        startActivity(intent);
                                                    }
                                                }).setIcon(R.drawable.logo_redondo);

                                        AlertDialog dialog404 = builder.create();
                                        dialog404.show();
                                    } else {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Buscar_Amigo.this);
                                        builder.setTitle(getResources().getString(R.string.informacion))
                                                .setMessage(getResources().getString(R.string.error_usuarioBloqueado2))
                                                .setPositiveButton(getResources().getString(R.string.aceptar), null)
                                                .setIcon(R.drawable.logo_redondo);

                                        AlertDialog dialog404 = builder.create();
                                        dialog404.show();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    } else {
                        Usuario usuario = (Usuario)result;
                        // The profile is shared through the Aplicacion singleton rather than the
                        // intent, and the next screen opens for a result with request code 102
                        // while this one stays on the stack.
                        Aplicacion.getInstance().setUsuarioSeleccionado(usuario);
                        Intent i = new Intent(Activity_Buscar_Amigo.this, Activity_Datos_Usuario.class);
                        startActivityForResult(i, 102);
                    }
                }

            }
        });
    }

    /**
     * Fetches a profile the same way, but maps errors by status code. 401 closes the session and
     * relaunches the app, 404 reports the user as not found, and 500 reports a server error. Any
     * other status, including 0 for no response, falls through the switch and shows no dialog. On
     * success this activity finishes after opening the profile, and a null result shows
     * error_cargarUsuario.
     */
    private void cargarPerfilUsuario(String codigo) {
        WS.cargarPerfilUsuario(this, codigo, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object result) {
                if (result != null) {
                    if (result instanceof VolleyError) {
                        VolleyError error = (VolleyError) result;
                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Buscar_Amigo.this);
                        // Errors without a server response (e.g. no connection) have no status code
                        switch (error.networkResponse != null ? error.networkResponse.statusCode : 0) {
                            case 401:
                                builder.setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_authKey))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                Helper.cerrarSesion(Activity_Buscar_Amigo.this);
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
                                builder.setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_servidor))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), null)
                                        .setIcon(R.drawable.logo_redondo);

                                AlertDialog dialog500 = builder.create();
                                dialog500.show();
                                break;
                        }

                    } else {
                        Usuario usuario = (Usuario)result;
                        Aplicacion.getInstance().setUsuarioSeleccionado(usuario);
                        Intent i = new Intent(Activity_Buscar_Amigo.this, Activity_Datos_Usuario.class);
                        startActivity(i);
                        finish();
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Buscar_Amigo.this);
                    builder.setTitle(getResources().getString(R.string.informacion))
                            .setMessage(getResources().getString(R.string.error_cargarUsuario))
                            .setPositiveButton(getResources().getString(R.string.aceptar), null)
                            .setIcon(R.drawable.logo_redondo);

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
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
