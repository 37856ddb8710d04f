/*
 * Lets the user edit their own profile. On creation it fetches the country list and the profile
 * from the web service and fills the buttons and switches from the profile. The loaded Usuario is
 * the one object that every later edit updates and that the save menu action sends back.
 * Languages, Para, Buscan, location and perfiles are edited in child activities started for
 * result, and onActivityResult copies their answers into usuario; the country is picked in a
 * dialog over the fetched list. Saving first checks that languages, Buscan and Para are non-empty,
 * back navigation reports whether list edits were made, and logout closes the session on the
 * server before finishing.
 */
package com.telsadex.okswingers.controllers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.error.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.telsadex.okswingers.Aplicacion;
import com.telsadex.okswingers.R;
import com.telsadex.okswingers.interfaces.OnVolleyCompletionListener;
import com.telsadex.okswingers.models.Buscan;
import com.telsadex.okswingers.models.Idioma;
import com.telsadex.okswingers.models.Localidad;
import com.telsadex.okswingers.models.Pais;
import com.telsadex.okswingers.models.Para;
import com.telsadex.okswingers.models.Usuario;
import com.telsadex.okswingers.utils.Helper;
import com.telsadex.okswingers.ws.WS;

import java.util.ArrayList;

/**
 * Registered in initView as the click listener for every button and for the btFotosWeb switch.
 * onClick has no case for that switch, so its state only matters when actualizarPerfil reads it,
 * and btActualizarPosicion gets no listener at all.
 */
public class Activity_Editar_Perfil extends Activity_Base implements View.OnClickListener {
    private final String TAG = Activity_Editar_Perfil.class.getSimpleName();
    /**
     * Thumbnail size, 80 by 80, passed unchanged with every save request in actualizarPerfil.
     */
    private final int ANCHO_MINIATURA = 80;
    private final int ALTO_MINIATURA = 80;
    private Toolbar toolbar;

    /**
     * Its trimmed text is copied into usuario as the password each time actualizarPerfil runs,
     * whatever it holds.
     */
    private EditText tbPass;
    private Button btFotos;
    private SwitchCompat btFotosWeb;
    private Button btPais;
    private Button btLocalidad;
    private Button btPerfiles;
    private Button btIdiomas;
    private Button btPara;
    private Button btBuscan;
    private Button btListaVerificaciones;
    private Button btListaBloqueados;
    private Button btCodigoBloqueo;
    private Button btWeb;
    private Button btLogout;

    /**
     * Set from the stored preference when the profile loads, and written back to that preference
     * only after a save succeeds.
     */
    private SwitchCompat btActualizarPosicion;

    //Array que contiene todos los paises que se puede seleccionar
    private ArrayList<Pais> paises;
    //Entero que incluye que pais se ha seleccionado
    private int paisSeleccionado;
    //boolean que indica si se ha cambiado algo
    private boolean cambiado;

    //usuario cuyo perfil se edita y se envia al actualizar el perfil
    private Usuario usuario;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Evita que se pueda hacer capturas de pantalla en esta activity
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_editar_perfil);

        setContext(this);

        initView();
    }

    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title comes from the user stored by Helper.LoadUsuario, not from the profile fetched
        // below, so it is shown before any request completes.
        getSupportActionBar().setTitle(Helper.LoadUsuario(this).getUsuario());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tbPass = (EditText) findViewById(R.id.tbPass);
        btFotos = (Button) findViewById(R.id.btFotos);
        btFotosWeb = (android.support.v7.widget.SwitchCompat) findViewById(R.id.btFotosWeb);
        btPais = (Button) findViewById(R.id.btPais);
        btLocalidad = (Button) findViewById(R.id.btLocalidad);
        btPerfiles = (Button) findViewById(R.id.btPerfiles);
        btIdiomas = (Button) findViewById(R.id.btIdiomas);
        btPara = (Button) findViewById(R.id.btPara);
        btBuscan = (Button) findViewById(R.id.btBuscan);
        btListaVerificaciones = (Button) findViewById(R.id.btListaVerificaciones);
        btListaBloqueados = (Button) findViewById(R.id.btListaBloqueados);
        btCodigoBloqueo = (Button) findViewById(R.id.btCodigoBloqueo);
        btWeb = (Button) findViewById(R.id.btWeb);
        btLogout = (Button) findViewById(R.id.btLogout);
        btActualizarPosicion = (android.support.v7.widget.SwitchCompat) findViewById(R.id.btActualizarPosicion);

        // Each listener routes to onClick, which dispatches on the view id.
        btFotos.setOnClickListener(this);
        btFotosWeb.setOnClickListener(this);
        btPais.setOnClickListener(this);
        btLocalidad.setOnClickListener(this);
        btPerfiles.setOnClickListener(this);
        btIdiomas.setOnClickListener(this);
        btPara.setOnClickListener(this);
        btBuscan.setOnClickListener(this);
        btListaVerificaciones.setOnClickListener(this);
        btListaBloqueados.setOnClickListener(this);
        btCodigoBloqueo.setOnClickListener(this);
        btWeb.setOnClickListener(this);
        btLogout.setOnClickListener(this);

        // State is reset before the two requests start; usuario is an empty placeholder until the
        // profile response replaces it whole.
        paisSeleccionado = 0;
        cambiado = false;
        usuario = new Usuario();
        paises = new ArrayList<>();

        // Both requests are asynchronous and their responses may arrive in either order. paises
        // stays empty until the country request succeeds, and the profile response overwrites
        // usuario, replacing any edits made to the placeholder meanwhile.
        obtenerPaises();
        obtenerMiPerfil();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Se envía un evento de visualizacion de esta activity a Firebase
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        // The activity's simple class name is the item logged, and the same name is used as the
        // Google Analytics screen name below.
        bundle.putString("view_item", TAG);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        //Envia la visualizacion de la pantalla al analytics de Google
        Tracker mTracker = Aplicacion.getInstance().getDefaultTracker();
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_editar_perfil, menu);
        // Returning true shows the inflated menu, whose actionGuardarPerfil item triggers the
        // save.
        return true;
    }

    @Override
    public void onBackPressed(){
        // The caller receives cambiado under the key "cambiado". It becomes true only after a
        // languages, Para or Buscan result, so country, location and perfiles changes leave it
        // false.
        Intent i = new Intent();
        i.putExtra("cambiado", cambiado);
        // RESULT_OK is returned whether or not anything changed; the flag carries the difference.
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // onBackPressed finishes the activity, yet the call still falls through to super
                // below.
                onBackPressed();
                break;

            case R.id.actionGuardarPerfil:
                //Se ejecuta cuando se hace click sobre el boton guardar perfil. Es el que realiza la actualizacion del perfil
                onClickBtGuardarPerfil();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Ids without a case, including btFotosWeb, are ignored.
        switch (view.getId()){

            case R.id.btCodigoBloqueo:
                //Se ejecuta cuando se hace click sobre el boton codigo de bloqueo
                onClickBtCodigoBloqueo();
                break;
            case R.id.btFotos:
                //Se ejecuta cuando se hace click sobre el boton fotos
                onClickBtFotos();
                break;
            case R.id.btPais:
                //Se ejecuta cuando se hace click sobre el boton Pais
                onClickBtPais();
                break;
            case R.id.btLocalidad:
                //Se ejecuta cuando se hace click sobre el boton localidad
                onClickBtLocalidad();
                break;
            case R.id.btPerfiles:
                //Se ejecuta cuando se hace click sobre el boton perfiles
                onClickBtPerfiles();
                break;
            case R.id.btIdiomas:
                //Se ejecuta cuando se hace click sobre el boton idiomas
                onClickBtIdiomas();
                break;
            case R.id.btBuscan:
                //Se ejecuta cuando se hace click sobre el boton buscan
                onClickBtBuscan();
                break;
            case R.id.btPara:
                //Se ejecuta cuando se hace click sobre el boton Para
                onClickBtPara();
                break;
            case R.id.btListaBloqueados:
                //Se ejecuta cuando se hace click sobre el boton lista de bloqueados
                onClickBtListaBloqueados();
                break;
            case R.id.btListaVerificaciones:
                //Se ejecuta cuando se hace click sobre el boton lista de verificaciones
                onClickBtListaVerificaciones();
                break;
            case R.id.btWeb:
                //Se ejecuta cuando se hace click sobre el boton de web
                onClickBtWeb();
                break;
            case R.id.btLogout:
                //Se ejecuta cuando se hace click sobre el boton de cerrar sesion
                onClickBtLogout();
                break;
        }
    }

    private void onClickBtGuardarPerfil() {
        // Checks run in the order languages, Buscan, Para, and only the first empty list is
        // reported. The request is sent only when all three hold at least one item. For example,
        // no languages and no Buscan shows only the languages message.
        if(usuario.getIdiomas().size() == 0){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.informacion)).setMessage(getResources().getString(R.string.error_seleccioneIdiomasVacio)).setPositiveButton(getResources().getString(R.string.aceptar), null);

            builder.create().show();
        }else if(usuario.getBuscan().size() == 0){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.informacion)).setMessage(getResources().getString(R.string.error_queBuscanVacio)).setPositiveButton(getResources().getString(R.string.aceptar), null);

            builder.create().show();
        }else if(usuario.getPara().size() == 0){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.informacion)).setMessage(getResources().getString(R.string.error_paraQueVacio)).setPositiveButton(getResources().getString(R.string.aceptar), null);

            builder.create().show();
        }else {
            // Reached only when all three lists are non-empty.
            actualizarPerfil();
        }
    }

    private void onClickBtFotos() {
        //Abre la seleccion de imagenes del perfil
        Intent i = new Intent(this, Activity_Seleccionar_Imagenes.class);
        // Started without a request code, so nothing returned from image selection reaches
        // onActivityResult.
        startActivity(i);
    }

    private void onClickBtPais() {
        // Does nothing until obtenerPaises has stored a non-empty list, so taps before the
        // countries load, or after that request failed, are ignored.
        if(paises.size()>0) {
            showDialogPaises();
        }
    }

    private void onClickBtLocalidad() {
        Intent i = new Intent(this, Activity_Buscar_Localizacion.class);
        // Request code 112 pairs with the onActivityResult branch that reads a Localidad from the
        // "localizacion" extra.
        startActivityForResult(i, 112);
    }

    private void onClickBtPerfiles() {
        Intent i = new Intent(this, Activity_Perfiles.class);
        // The whole usuario goes to the child screen, but the 113 result only replaces the
        // perfiles list, so other fields changed there are not taken back.
        i.putExtra("usuario", usuario);
        startActivityForResult(i, 113);
    }

    private void onClickBtIdiomas() {
        Intent i = new Intent(this, Activity_Idiomas.class);
        // The current languages list is sent under "idioma" and read back under the same key for
        // request 107.
        i.putExtra("idioma", usuario.getIdiomas());
        startActivityForResult(i, 107);
    }

    private void onClickBtPara() {
        Intent i = new Intent(this, Activity_Para.class);
        // Sent and read back under "para"; 108 pairs with the matching onActivityResult case.
        i.putExtra("para", usuario.getPara());
        startActivityForResult(i, 108);
    }

    private void onClickBtBuscan() {
        Intent i = new Intent(this, Activity_Buscan.class);
        // Sent and read back under "busca"; 109 pairs with the matching onActivityResult case.
        i.putExtra("busca", usuario.getBuscan());
        startActivityForResult(i, 109);
    }

    private void onClickBtListaVerificaciones() {
        Intent i = new Intent(this, Activity_Mis_Verificaciones.class);
        // Opened without a request code; nothing it returns is read here, and the same holds for
        // the blocked list and lock code screens below.
        startActivity(i);
    }

    private void onClickBtListaBloqueados() {
        Intent i = new Intent(this, Activity_Lista_Bloqueados.class);
        startActivity(i);
    }

    private void onClickBtCodigoBloqueo() {
        Intent i = new Intent(this, Activity_Codigo_Bloqueo2.class);
        startActivity(i);
    }

    private void onClickBtWeb() {
        // Opens the site in whichever app handles ACTION_VIEW for that address.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("http://www.sitio-web.example/"));
        startActivity(i);
    }

    private void onClickBtLogout() {
        // Only the positive button calls cerrarSesionServer. The negative button's listener does
        // nothing, so the dialog just closes.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.informacion)).setMessage(getResources().getString(R.string.dialogCerrarSesion)).setPositiveButton(getResources().getString(R.string.aceptar),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Cierra la sesion en el servidor
                        cerrarSesionServer();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

        builder.create().show();
    }

    private void showDialogPaises() {

        // Rebuilt on every tap from the current paises, so the list always reflects the last
        // fetched countries.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("");
        // paisSeleccionado starts at 0 and is not set from the loaded profile's country, so the
        // first entry is marked until the user picks one in this dialog.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);
        // Names are added in list order, so a position in the dialog is also the index into paises
        // that the click handler uses.
        for (Pais tmp : paises) {
            adapter.add(tmp.getNombre());
        }
        // Visualiza el item seleccionado al abrir el Dialog
        dialog.setSingleChoiceItems(adapter, paisSeleccionado, null);

        // define el listener al pulsar sobre un pais
        dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The choice becomes the profile's country, which the save sends as zona_id.
                paisSeleccionado = which;
                btPais.setText(paises.get(which).getNombre());
                usuario.setPais(paises.get(which));
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void obtenerPaises() {
        // The callback receives a VolleyError, the country list, or null, and each case is handled
        // below.
        WS.obtenerPaises(this, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object respuesta) {
                if (respuesta != null) {
                    if(respuesta instanceof VolleyError) {
                        VolleyError error = (VolleyError) respuesta;
                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Editar_Perfil.this);

                        //Sin respuesta del servidor se trata como error del servidor
                        switch (error.networkResponse != null ? error.networkResponse.statusCode : 500) {
                            // Only 401 and 500 have a dialog. Any other status code shows nothing
                            // and leaves paises as it was, so the country button stays inert if it
                            // was empty.
                            case 401:
                                builder.setTitle(getResources().getString(R.string.informacion)).setMessage(getResources().getString(R.string.error_authKey))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                //Cierra la sesion y relanza la aplicacion
                                                Helper.cerrarSesion(Activity_Editar_Perfil.this);
                                                // Launch intent for this app's own package;
                                                // FLAG_ACTIVITY_CLEAR_TOP clears the activities
                                                // above the entry activity if it is already in the
                                                // task, so the app restarts after the stored session
                                                // is cleared.
                                                Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                            }
                                        });

                                builder.create().show();
                                break;

                            case 500:
                                builder.setTitle(getResources().getString(R.string.informacion)).setMessage(getResources().getString(R.string.error_servidor))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), null);

                                builder.create().show();
                                break;
                        }
                    }else {
                        // Any non-null response that is not a VolleyError is cast to the country
                        // list.
                        paises = (ArrayList<Pais>) respuesta;
                    }
                } else {

                    // A null response gets its own message, distinct from the server error shown
                    // for 500.
                    AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Editar_Perfil.this);
                    builder.setTitle(getResources().getString(R.string.informacion)).setMessage(getResources().getString(R.string.error_obtenerPaises))
                            .setPositiveButton(getResources().getString(R.string.aceptar), null);

                    builder.create().show();
                }
            }
        });
    }

    private void obtenerMiPerfil() {
        // The code sent is the one from getUsuarioSuplantado() when it is non-empty, otherwise the
        // code of the user stored by Helper. A non-empty code there makes this screen load that
        // profile instead of the signed-in one.
        WS.cargarPerfilUsuario(this, Aplicacion.getInstance().getUsuarioSuplantado().getCodigo().isEmpty() ? Helper.LoadUsuario(this).getCodigo():Aplicacion.getInstance().getUsuarioSuplantado().getCodigo(), new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object respuesta) {
                if (respuesta != null) {
                    if(respuesta instanceof VolleyError) {
                        VolleyError error = (VolleyError) respuesta;
                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Editar_Perfil.this);

                        //Sin respuesta del servidor se trata como error del servidor
                        switch (error.networkResponse != null ? error.networkResponse.statusCode : 500) {
                            // Compared with obtenerPaises, this adds 404 with a user-not-found
                            // message; other codes still show nothing.
                            case 401:
                                builder.setTitle(getResources().getString(R.string.informacion)).setMessage(getResources().getString(R.string.error_authKey))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Same session-closing restart as in obtenerPaises.
                                                Helper.cerrarSesion(Activity_Editar_Perfil.this);
                                                Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                            }
                                        });

                                builder.create().show();
                                break;

                            case 404:
                                builder.setTitle(getResources().getString(R.string.informacion)).setMessage(getResources().getString(R.string.error_usuarioNoEncontrado))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), null);

                                builder.create().show();
                                break;

                            case 500:
                                builder.setTitle(getResources().getString(R.string.informacion)).setMessage(getResources().getString(R.string.error_servidor))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), null);

                                builder.create().show();
                                break;
                        }
                    }else{
                        // The fetched object replaces the placeholder, and from here every edit
                        // and the save act on it.
                        usuario = (Usuario) respuesta;

                        // Zero leaves the switch unchecked, and any other value checks it.
                        if(usuario.getIncluirFotosWeb() == 0){
                            btFotosWeb.setChecked(false);
                        }else{
                            btFotosWeb.setChecked(true);
                        }
                        // Country and location names become the button labels.
                        btPais.setText(usuario.getPais().getNombre());
                        btLocalidad.setText(usuario.getLocalidad().getNombre());

                        // Names are joined with commas and no spaces. For languages named A and B
                        // the text grows to A, then A,B, and the label is set after each step, so
                        // it ends as A,B.
                        String texto = "";
                        for(int i = 0; i < usuario.getIdiomas().size(); i++){
                            if(i > 0)
                                texto += ",";
                            texto += usuario.getIdiomas().get(i).getNombre();

                            if(usuario.getIdiomas().size() == 0)
                                btIdiomas.setText(getResources().getString(R.string.seleccionar));
                            else
                                btIdiomas.setText(texto);
                        }

                        // Same comma join for the Buscan names.
                        texto = "";
                        for(int i = 0; i < usuario.getBuscan().size(); i++){
                            if(i > 0)
                                texto += ",";
                            texto += usuario.getBuscan().get(i).getNombre();

                            if(usuario.getBuscan().size() == 0)
                                btBuscan.setText(getResources().getString(R.string.seleccionar));
                            else
                                btBuscan.setText(texto);
                        }

                        // Same comma join for the Para names; the extra branch sets an empty label
                        // when the names joined so far are empty.
                        texto = "";
                        for(int i = 0; i < usuario.getPara().size(); i++){
                            if(i > 0)
                                texto += ",";
                            texto += usuario.getPara().get(i).getNombre();

                            if(usuario.getPara().size() == 0)
                                btPara.setText(getResources().getString(R.string.seleccionar));
                            else if(texto == null || texto.isEmpty()){
                                btPara.setText("");
                            }else
                                btPara.setText(texto);
                        }

                        // The switch reflects the locally stored preference, not a profile field.
                        btActualizarPosicion.setChecked(Helper.loadActualizarPosicion(Activity_Editar_Perfil.this));
                    }

                } else {

                    // Shown when the profile callback gets null.
                    AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Editar_Perfil.this);
                    builder.setTitle(getResources().getString(R.string.informacion)).setMessage(getResources().getString(R.string.error_obtenerDatosMiPerfil))
                            .setPositiveButton(getResources().getString(R.string.aceptar), null);

                    builder.create().show();
                }
            }
        });
    }

    private void actualizarPerfil(){
        // Password and photos-web flag are copied into usuario just before sending, so their final
        // on-screen state wins.
        usuario.setPass(tbPass.getText().toString().trim());
        // A checked switch maps to 1 and an unchecked one to 0, the same encoding read back in
        // obtenerMiPerfil. The checked state is also passed separately to WS.actualizarPerfil.
        if(btFotosWeb.isChecked()){
            usuario.setIncluirFotosWeb(1);
        }else{
            usuario.setIncluirFotosWeb(0);
        }
        //envia el usuario junto con el ancho y el alto de la miniatura
        WS.actualizarPerfil(this, usuario, ANCHO_MINIATURA, ALTO_MINIATURA, btFotosWeb.isChecked(), new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object respuesta) {
                if (respuesta != null) {
                    if(respuesta instanceof VolleyError) {
                        VolleyError error = (VolleyError) respuesta;
                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Editar_Perfil.this);
                        // Here a missing network response shows the server error directly, and the
                        // default branch below also turns every unlisted status into the server
                        // error, unlike the two loading requests.
                        if(error.networkResponse == null) {
                            builder.setTitle(getResources().getString(R.string.informacion)).setMessage(getResources().getString(R.string.error_servidor))
                                    .setPositiveButton(getResources().getString(R.string.aceptar), null);

                            builder.create().show();
                        }else {
                            switch (error.networkResponse.statusCode) {
                                case 401:
                                    builder.setTitle(getResources().getString(R.string.informacion)).setMessage(getResources().getString(R.string.error_authKey))
                                            .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    //Cierra la sesion y relanza la aplicacion
                                                    Helper.cerrarSesion(Activity_Editar_Perfil.this);
                                                    Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(intent);
                                                }
                                            });

                                    builder.create().show();
                                    break;

                                case 404:
                                    builder.setTitle(getResources().getString(R.string.informacion)).setMessage(getResources().getString(R.string.error_usuarioNoEncontrado))
                                            .setPositiveButton(getResources().getString(R.string.aceptar), null);

                                    builder.create().show();
                                    break;

                                case 500:
                                default:
                                    builder.setTitle(getResources().getString(R.string.informacion)).setMessage(getResources().getString(R.string.error_servidor))
                                            .setPositiveButton(getResources().getString(R.string.aceptar), null);

                                    builder.create().show();
                                    break;
                            }
                        }
                    }else {
                        // A non-empty response string counts as success and becomes the stored
                        // user's new code; an empty one shows the update error.
                        if(!respuesta.toString().isEmpty()) {
                            //Actualiza el usuario
                            Usuario usuario = Helper.LoadUsuario(Activity_Editar_Perfil.this);
                            usuario.setCodigo(String.valueOf(respuesta));
                            Helper.saveUsuario(Activity_Editar_Perfil.this, usuario);

                            //Guardamos la variable actualizar posicion
                            Helper.saveActualizarPosicion(Activity_Editar_Perfil.this, btActualizarPosicion.isChecked());

                            AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Editar_Perfil.this);
                            builder.setTitle(getResources().getString(R.string.informacion)).setMessage(getResources().getString(R.string.perfilActualizado))
                                    .setPositiveButton(getResources().getString(R.string.aceptar), null);

                            builder.create().show();
                        }else{
                            AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Editar_Perfil.this);
                            builder.setTitle(getResources().getString(R.string.informacion)).setMessage(getResources().getString(R.string.error_actualizarPerfil))
                                    .setPositiveButton(getResources().getString(R.string.aceptar), null);

                            builder.create().show();
                        }
                    }

                } else {

                    // A null response shows the same message as an empty one.
                    AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Editar_Perfil.this);
                    builder.setTitle(getResources().getString(R.string.informacion)).setMessage(getResources().getString(R.string.error_actualizarPerfil))
                            .setPositiveButton(getResources().getString(R.string.aceptar), null);

                    builder.create().show();
                }
            }
        });
    }

    /**
     * The server is asked to close the session first; the local session is cleared only inside its
     * callback.
     */
    private void cerrarSesionServer() {
        WS.cerrarSesionServer(Activity_Editar_Perfil.this, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object respuesta) {
                // On a null response no local logout happens and the activity stays open.
                if (respuesta != null) {
                    //Cierra la sesion y devuelve el resultado a la activity que llamo
                    Helper.cerrarSesion(Activity_Editar_Perfil.this);
                    Intent i = new Intent();
                    // The extra's key is the string "110" and its value the int 110; cambiado is
                    // not included on this path.
                    i.putExtra(String.valueOf(110), 110);
                    setResult(RESULT_OK, i);
                    finish();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Each case matches a request code set in the onClickBt methods: 107 languages, 108 Para,
        // 109 Buscan, 112 location, 113 perfiles. Any result other than RESULT_OK, such as a
        // cancel, leaves usuario untouched.
        switch (requestCode){
            case 107:
                if(resultCode == RESULT_OK){
                    // Read under the same key it was sent with; the list replaces usuario's
                    // languages wholesale.
                    ArrayList<Idioma> idiomas = (ArrayList<Idioma>) data.getSerializableExtra("idioma");
                    // Marks the profile as changed for the result returned by onBackPressed.
                    cambiado = true;

                    String texto = "";
                    for(int i = 0; i < idiomas.size(); i++){
                        if(i > 0)
                            texto += ",";
                        texto += idiomas.get(i).getNombre();
                    }

                    // An empty list resets the label to the select prompt, and usuario still
                    // stores it, so a later save stops at the languages check.
                    if(idiomas.size() == 0)
                        btIdiomas.setText(getResources().getString(R.string.seleccionar));
                    else
                        btIdiomas.setText(texto);
                    usuario.setIdiomas(idiomas);
                }
                break;
            case 108:
                if(resultCode == RESULT_OK){
                    // Same handling for Para: join the names, set the label, then store the list.
                    ArrayList<Para> arrayPara = (ArrayList<Para>) data.getSerializableExtra("para");

                    cambiado = true;

                    String texto = "";
                    for(int i = 0; i < arrayPara.size(); i++){
                        if(i > 0)
                            texto += ",";
                        texto += arrayPara.get(i).getNombre();
                    }

                    if(arrayPara.size() == 0)
                        btPara.setText(getResources().getString(R.string.seleccionar));
                    else
                        btPara.setText(texto);
                    usuario.setPara(arrayPara);
                }
                break;
            case 109:
                if(resultCode == RESULT_OK){
                    // Same handling for Buscan; storing an empty list here makes a later save stop
                    // at the Buscan check.
                    ArrayList<Buscan> buscan = (ArrayList<Buscan>) data.getSerializableExtra("busca");

                    cambiado = true;

                    String texto = "";
                    for(int i = 0; i < buscan.size(); i++){
                        if(i > 0)
                            texto += ",";
                        texto += buscan.get(i).getNombre();
                    }

                    if(buscan.size() == 0)
                        btBuscan.setText(getResources().getString(R.string.seleccionar));
                    else
                        btBuscan.setText(texto);
                    usuario.setBuscan(buscan);
                }
                break;
            case 112:
                if(resultCode == RESULT_OK){
                    // Location changes do not set cambiado; the label is read back from usuario
                    // after the Localidad is stored.
                    Localidad localidad = data.getParcelableExtra("localizacion");
                    usuario.setLocalidad(localidad);
                    btLocalidad.setText(usuario.getLocalidad().getNombre());
                }
                break;
            case 113:
                // Only the perfiles list is taken back, as a raw ArrayList, and cambiado stays
                // false.
                if(resultCode == Activity_Editar_Perfil.RESULT_OK){
                    //Actualizamos los perfiles
                    usuario.setPerfiles((ArrayList) data.getSerializableExtra("perfiles"));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void setContext(Context context) {
        // Points the application-wide current context at this activity; onCreate calls it before
        // initView starts any request.
        Aplicacion.getInstance().setCurrentContext(context);
    }

}
