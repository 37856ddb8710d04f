/*
 * Shows a user's profile screen. The user picked elsewhere is read from the Aplicacion singleton,
 * and its name, type, distance, counters, avatar, a randomly chosen cover photo and ages are
 * written into a collapsing header above two tabs of profile fragments. Taps on buttons, counters
 * and menu items open confirmation or input dialogs that call WS methods. Their callbacks change
 * flags on the selected user held by Aplicacion and then redraw the like, mePone or friendship
 * button through the initBoton methods. Scrolling the app bar fades the toolbar title in and out.
 * On back the screen returns a "cambiado" flag taken from the edit-profile result, and it can also
 * start or end an impersonation session that sends the app back to Activity_Main.
 */
package com.telsadex.okswingers.controllers;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.orhanobut.logger.Logger;
import com.telsadex.okswingers.Aplicacion;
import com.telsadex.okswingers.R;
import com.telsadex.okswingers.adapters.AdapterViewPager;
import com.telsadex.okswingers.interfaces.OnVolleyCompletionListener;
import com.telsadex.okswingers.models.TipoUsuario;
import com.telsadex.okswingers.models.Usuario;
import com.telsadex.okswingers.utils.Helper;
import com.telsadex.okswingers.ws.WS;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;

/**
 * The activity is its own click listener and app bar offset listener, so onClick dispatches by
 * view id and onOffsetChanged drives the title fades. Most actions read the user through
 * Aplicacion.getInstance().getUsuarioSeleccionado() rather than the usuario field, so the two must
 * refer to the same user; onResume sets the selected user back to usuario for that reason.
 */
public class Activity_Datos_Usuario extends Activity_Base implements AppBarLayout.OnOffsetChangedListener, View.OnClickListener {
    /**
     * Used as the log tag and also as the screen name and view_item value sent to both analytics
     * services in onResume.
     */
    private final String TAG = Activity_Datos_Usuario.class.getSimpleName();
    // Textos del layout
    private TextView lblNombre, lblInfo, lblMeGusta, lblMePone, lblToolbar, lblAmigos, lblVerificaciones;
    // Texto con la edad de cada uno
    private TextView lblEdadElla,lblEdadEl;
    // LinearLayout de cada uno
    private LinearLayout lyEl, lyElla;
    // Botón flotante para abrir el chat
    private FloatingActionButton fabChat;
    // Controles para la parte superior
    private CoordinatorLayout coordinator;
    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    // Adaptador y controles para ver los fragments
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private AdapterViewPager adapter;
    // Usuario con la información del usuario que se desea ver
    private Usuario usuario;
    // Imágens de la portada y del avatar
    private ImageView imgPortada;
    /**
     * The avatar is raised above the other views in initView so it overlaps the cover image;
     * tapping it opens the avatar full screen.
     */
    private CircleImageView imgUsuario;
    /**
     * Holds the name, location and counters; handleAlphaOnTitle fades it back in when the app bar
     * is expanded again after a full collapse.
     */
    private LinearLayout lyInfoUsuario;
    // Indice del array fotos asociado a la posición de la foto que queremos mostrar de portada
    private int pos = 0;
    // Constante con el tamaño de la imagen de portada
    private final int TAMANO_PORTADA = 640;
    // Botones de me gusta y me pone
    private LinearLayout btMeGusta, btMePone;
    // LinearLayout de los estadísticos
    private LinearLayout lyMeGusta,lyMePone, lyVerificaciones, lyAmigos;
    // Boton para los amigos
    private Button btSolicitarAmistad;
    // Estados del Layout
    private boolean miPerfil = false, cambiado = false;
    // RelativeLayout parecido a un snackbar con un texto y un boton para indicar al usuario que está suplantando
    private RelativeLayout snackbarSuplantando;
    // Boton para indicar al usuario que está suplantando y se puede volver a su perfil
    private Button btVolver;


    /**
     * Sets the secure window flag, inflates the layout, registers the context and only then builds
     * the views, because initView looks every control up by id in the inflated layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Impedimos capturas de pantalla
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // Must run before initView, since every findViewById there searches this layout and would
        // otherwise return null.
        setContentView(R.layout.activity_datos_usuario);
        // Goes to the override at the end of the class, which stores this activity as the
        // application's current context.
        setContext(this);

        // Inicializamos todos los componenets de la vista
        initView();
    }

    /**
     * The order of steps matters: usuario is read first because rellenarInformacion and several
     * click handlers use it, miPerfil is read before the initBoton methods because they branch on
     * it, and rellenarInformacion runs last once every view field is bound.
     */
    private void initView(){

        // Obtenemos el usuario con el que se ha hecho click
        usuario = Aplicacion.getInstance().getUsuarioSeleccionado();
        Helper.updateCumpleanos(usuario.getCodigo());
        // Añadimor el toolbar con el botón de volver
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The built-in title is emptied and hidden because lblToolbar shows the user name instead,
        // faded in only when the header is fully collapsed.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        // The up arrow arrives in onOptionsItemSelected as android.R.id.home and is routed to
        // onBackPressed, so it returns the same result as the back key.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Si existe el extra indica si estoy viendo mi perfil, no el de otro usuario
        if (getIntent().hasExtra("miPerfil")) {
            // The flag is true only when the extra is present and true; when the extra is missing,
            // miPerfil keeps its default of false and the screen treats the user as someone else.
            miPerfil = getIntent().getBooleanExtra("miPerfil", false);
        }

        snackbarSuplantando = (RelativeLayout) findViewById(R.id.snackbarSuplantando);
        // The return button is looked up inside the snackbar layout, not in the whole activity
        // view.
        btVolver = (Button) snackbarSuplantando.findViewById(R.id.btVolver);
        btVolver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends impersonation by storing a fresh Usuario as the impersonated user, then
                // opens Activity_Main with suplantar set to false. FLAG_ACTIVITY_CLEAR_TOP closes
                // the activities above an existing Activity_Main in the task, this one included.
                Aplicacion.getInstance().setUsuarioSuplantado(new Usuario());
                Intent i = new Intent(Activity_Datos_Usuario.this, Activity_Main.class);
                i.putExtra("suplantar", false);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

        // The impersonation banner is shown only while the impersonated user's token is non-empty.
        // getToken() is dereferenced here, so it must not return null.
        if (Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty()) {
            snackbarSuplantando.setVisibility(View.GONE);
        } else {
            snackbarSuplantando.setVisibility(View.VISIBLE);
        }

        // Controles de la parte superior y flotanto
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        // The coordinator is kept so that fabChat can be removed from it entirely when the profile
        // is the user's own.
        coordinator = (CoordinatorLayout) findViewById(R.id.content);
        lblToolbar = (TextView) findViewById(R.id.lblToolbar);
        fabChat = (FloatingActionButton) findViewById(R.id.fabChat);

        /* Estós componentes son para cuando se hace scroll y se va ocultando el layout con la información del usuario */
        lyInfoUsuario = (LinearLayout) findViewById(R.id.lyInfoUsuario); // Layout con el nombre, localización y los estadísticos
        lyEl = (LinearLayout) findViewById(R.id.lyEl); // Layout con su foto y la información de él
        lyElla = (LinearLayout) findViewById(R.id.lyElla); // Layout con su foto y la información de ella
        lblEdadEl = (TextView) findViewById(R.id.lblEdadEl);
        lblEdadElla = (TextView) findViewById(R.id.lblEdadElla);

        // Botones y LinearLayout de los estadísticos
        btMeGusta = (LinearLayout) findViewById(R.id.btMeGusta);
        btMePone = (LinearLayout) findViewById(R.id.btMePone);
        lyMeGusta = (LinearLayout) findViewById(R.id.lyMeGusta);
        lyMePone = (LinearLayout) findViewById(R.id.lyMePone);
        lyVerificaciones = (LinearLayout) findViewById(R.id.lyVerificaciones);
        lyAmigos = (LinearLayout) findViewById(R.id.lyAmigos);

        btSolicitarAmistad = (Button) findViewById(R.id.btSolicitarAmistad);

        // Label de las puntuaciones
        lblNombre = (TextView) findViewById(R.id.lblNombre);
        lblInfo = (TextView) findViewById(R.id.lblInfo);
        lblMeGusta = (TextView) findViewById(R.id.lblMeGusta);
        lblMePone = (TextView) findViewById(R.id.lblMePone);
        lblVerificaciones = (TextView) findViewById(R.id.lblVerificaciones);
        lblAmigos = (TextView) findViewById(R.id.lblAmigos);

        // Imágenes de portada y avatar
        imgPortada = (ImageView) findViewById(R.id.imgPortada);
        imgUsuario = (CircleImageView) findViewById(R.id.imgUsuario2);

        // When the profile was opened from a chat, the chat button is hidden, so a profile reached
        // from a conversation cannot open another conversation.
        if (getIntent().hasExtra("fromChat")) {
            fabChat.setVisibility(View.GONE);
        }

        if (miPerfil) {
            // On the user's own profile the button is taken out of the layout rather than hidden;
            // its click listener is still set later but can no longer fire.
            coordinator.removeView(fabChat);
        }

        // Inicializamos el adaptador y el ViewPager con los fragment
        adapter = new AdapterViewPager(getSupportFragmentManager());
        adapter.addFragment(new Fragment_Perfil2(), getResources().getString(R.string.perfiles));
        adapter.addFragment(new Fragment_Perfil3(), getResources().getString(R.string.fotos));
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // setupWithViewPager builds one tab per adapter page, so getTabAt(0) and getTabAt(1) exist
        // only because exactly two fragments were added above.
        tabLayout.setupWithViewPager(viewPager);
        // Ponemos iconos a las pestañas
        tabLayout.getTabAt(0).setIcon(R.drawable.selector_tab_perfiles);
        tabLayout.getTabAt(1).setIcon(R.drawable.selector_tab_images);

        // Escuchamos el desplazamiento del Layout superior para mostrar y ocultar componenets
        appBarLayout.addOnOffsetChangedListener(this);

        /***********************************************************************************
         * PONEMOS EL AVATAR POR ENCIMA DE LAS DEMÁS VISTAS
         ***********************************************************************************/
        imgUsuario.bringToFront();

        /***********************************************************************************
         * ENLAZAMOS LOS EVENTOS CLICK
         ***********************************************************************************/
        fabChat.setOnClickListener(this);
        // Every control shares this activity as its listener; onClick tells them apart by view id.
        btMeGusta.setOnClickListener(this);
        btMePone.setOnClickListener(this);
        lyMeGusta.setOnClickListener(this);
        lyMePone.setOnClickListener(this);
        lyVerificaciones.setOnClickListener(this);
        lyAmigos.setOnClickListener(this);
        btSolicitarAmistad.setOnClickListener(this);

        /***********************************************************************************
         * PONEMOS EL ALPHA DEL TITULO DE LA PARTE SUPERIOR A 0, ES DECIR, OCULTO
         ***********************************************************************************/
        startAlphaAnimation(lblToolbar, 0, View.INVISIBLE);

        /***********************************************************************************
         * PERSONALIZAMOS EL COLOR Y LA VISTA DE TODOS LOS COMPONENTES RELACIONADOS CON EL USUARIO
         ***********************************************************************************/
        // Antes de hacer ninguna operación, sabemos si es mi perfil o no, si soy yo, ocultamos los botones de meGusta y mePone, así como se pone el botón de amistad con el texto de editar perfil
        initBotonMeGusta();
        initBotonMePone();
        initBotonSolicitarAmistad();

        // Runs after the buttons are styled; it catches its own exceptions and shows an error
        // dialog instead of crashing the screen.
        rellenarInformacion();
    }

    @Override
    protected void onResume() {
        // Runs on first display and on every return from a screen opened here, so analytics are
        // logged each time the profile becomes visible again.
        super.onResume();

        // The user shown here is the selected one again, whichever profile was opened from it.
        Aplicacion.getInstance().setUsuarioSeleccionado(usuario);

        // Firebase Analytics
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Logs a Firebase VIEW_ITEM event whose view_item parameter is the activity's simple class
        // name, then sends a screen-view hit to the application's default Tracker under the same
        // name.
        Bundle bundle = new Bundle();
        bundle.putString("view_item", TAG);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        // Se obtiene el Tracker.
        Tracker mTracker = Aplicacion.getInstance().getDefaultTracker();

        // Establecemos el nombre de la pantalla.
        mTracker.setScreenName(TAG);

        // Enviamos el screen view hit.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * The block, verify, report and impersonate actions belong to this menu, so they are offered
     * only on other users' profiles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Solo creamos el menú si no se está viendo nuestro propio perfil, estamos viendo el de otro
        if (!miPerfil)
            getMenuInflater().inflate(R.menu.activity_datos_usuario, menu);

        // Returning true shows the menu even when nothing was inflated, which leaves the options
        // menu empty on the user's own profile.
        return true;
    }

    // Si se pulsa el botón de volver en la parte superior o el cuadro, se devuelve el resultado con el extra cambiado
    @Override
    public void onBackPressed() {
        // The launching intent is reused as the result data, so the caller gets its own extras
        // back plus "cambiado". That flag stays false unless the edit-profile screen reported a
        // change through onActivityResult.
        Intent i = getIntent();
        i.putExtra("cambiado", cambiado);
        setResult(RESULT_OK, i);

        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every case falls through to the superclass call after its own action; the home case
        // calls onBackPressed, which sets the result and finishes the activity.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.actionBloquear:
                showDialogBloquear();
                break;
            case R.id.actionVerificar:
                // The verified flag is read from the selected user; verificar sets it to true
                // after a successful request, so a second attempt shows the yaVerificado notice
                // instead of the input dialog.
                if (!Aplicacion.getInstance().getUsuarioSeleccionado().isVerificado()) {
                    showDialogVerificar();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Datos_Usuario.this);
                    builder.setTitle(getResources().getString(R.string.informacion))
                            .setMessage(getResources().getString(R.string.yaVerificado))
                            .setPositiveButton(getResources().getString(R.string.aceptar), null);

                    AlertDialog dialog1 = builder.create();
                    dialog1.show();
                }

                break;
            case R.id.actionDenunciar:
                showDialogDenunciar();
                break;
            case R.id.actionSuplantar:
                suplantar();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks the server for a session as the viewed user and, on success, stores that user with the
     * returned token as the impersonated user before restarting Activity_Main in impersonation
     * mode. The progress dialog cannot be cancelled and stays up until the callback runs.
     */
    private void suplantar() {
        if (Helper.isInternetDisponible(this)) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getResources().getString(R.string.iniciando_sesion));
            dialog.setCancelable(false);
            dialog.show();

            // The result is either a VolleyError or the session token as a String. A null result
            // skips both branches but still navigates to the main screen below; an error stays here.
            WS.suplantar(this, usuario.getCodigo(), new OnVolleyCompletionListener() {
                @Override
                public void onVolleyComplete(Object result) {
                    if (result != null) {
                        if (result instanceof VolleyError) {
                            VolleyError volleyError = (VolleyError) result;
                            AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Datos_Usuario.this);

                            // 404 and 401 get their own message; any other status code, or none,
                            // gets the server's.
                            switch (volleyError.networkResponse != null ? volleyError.networkResponse.statusCode : 0) {
                                case 404:
                                    // A 404 only shows the user-not-found message and leaves the
                                    // screen as it is.
                                    builder.setTitle(getResources().getString(R.string.informacion))
                                            .setMessage(getResources().getString(R.string.error_usuarioNoEncontrado))
                                            .setPositiveButton(getResources().getString(R.string.aceptar), null)
                                            .setIcon(R.drawable.logo_redondo);
                                    builder.create().show();
                                    break;
                                case 500:
                                default:
                                    builder.setTitle(getResources().getString(R.string.informacion))
                                            .setMessage(getResources().getString(R.string.error_servidor))
                                            .setPositiveButton(getResources().getString(R.string.aceptar), null)
                                            .setIcon(R.drawable.logo_redondo);
                                    builder.create().show();
                                    break;
                                // A 401 shows the auth-key message; accepting it closes the
                                // session through Helper.cerrarSesion and restarts the app from
                                // its launcher intent with FLAG_ACTIVITY_CLEAR_TOP.
                                case 401:
                                    builder.setTitle(getResources().getString(R.string.informacion))
                                            .setMessage(getResources().getString(R.string.error_authKey))
                                            .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Cerramos la sesión y reiniciamos la aplicación
                                                    Helper.cerrarSesion(Activity_Datos_Usuario.this);

                                                    Intent i = getBaseContext().getPackageManager()
                                                            .getLaunchIntentForPackage(getBaseContext().getPackageName());
                                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(i);
                                                }
                                            }).setIcon(R.drawable.logo_redondo);
                                    builder.create().show();
                                    break;
                            }
                        } else {
                            // On success the viewed user object is registered as impersonated, and
                            // the token string is then set on the object Aplicacion returns as
                            // impersonated; the banner check in initView reads that token.
                            Aplicacion.getInstance().setUsuarioSuplantado(usuario);
                            Aplicacion.getInstance().getUsuarioSuplantado().setToken((String) result);
                        }
                    }

                    // The progress dialog is dismissed before the early return, so it is closed
                    // for every result, including errors that keep the user on this screen.
                    dialog.dismiss();
                    if (result instanceof VolleyError) return;
                    Intent i = new Intent(Activity_Datos_Usuario.this, Activity_Main.class);
                    // Activity_Main receives suplantar=true, while the return button in initView
                    // sends false.
                    i.putExtra("suplantar", true);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
            });
        } else {
            // Without a connection no request is made; only an information dialog is shown.
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.informacion))
                    .setMessage(getResources().getString(R.string.error_noInternet))
                    .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(R.drawable.logo_redondo)
                    .show();
        }
    }

    /***********************************************************************************
     * EVENTOS
     ***********************************************************************************/
    @Override
    public void onClick(View v) {
        // Any view id without a case, such as a control registered elsewhere, is ignored.
        switch (v.getId()) {
            case R.id.btSolicitarAmistad:
                onClickBtSolicitarAmistad();
                break;
            case R.id.fabChat:
                abrirChat();
                break;
            case R.id.btMeGusta:
                onClickMeGusta();
                break;
            case R.id.btMePone:
                onClickMePone();
                break;
            case R.id.lyMeGusta:
                onClickLyMeGusta();
                break;
            case R.id.lyMePone:
                onClickLyMePone();
                break;
            case R.id.lyVerificaciones:
                onClickLyVerificaciones();
                break;
            case R.id.lyAmigos:
                onClickLyAmigos();
                break;
        }
    }

    /**
     * Metodo que se ejecuta cuando estás haciendo un offset a la vista superior
     * Esta vista superior es un AppbarLayout que contiene:
     *  -   Avatar
     *  -   Nombre del usuario
     *  -   Ubicación
     *  -   Información de los estadísticos
     *
     *
     * @param appBarLayout Layout que contiene toda la información mencionada anteriormente
     * @param offset   Valor de lo que se ha hecho scroll
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // The offset from AppBarLayout runs from 0 when fully expanded to minus the total scroll
        // range when fully collapsed.
        int maxScroll = appBarLayout.getTotalScrollRange();

        // Converts the offset into a collapse fraction. With a range of 300, an offset of -150
        // gives 0.5 and an offset of -300 gives 1.0. With a range of 0 and an offset of 0, the
        // float division yields NaN, every >= comparison is false, and the header counts as not
        // collapsed.
        float percentage = (float)Math.abs(offset) / (float)maxScroll;

        // Both handlers receive the same fraction and each keeps its own visibility flag, so their
        // order here does not matter.
        handleAlphaOnTitle(percentage);
        handleToolbarTitleVisibility(percentage);
    }

    /**
     * At 1F only a fully collapsed header counts; any partial scroll, such as 0.99, keeps the user
     * info shown and the toolbar title hidden.
     */
    private static final float PORCENTAJE_PARA_OCULTAR_INFO_USUARIO = 1F;
    private static final float PORCENTAJE_PARA_MOSTRAR_TITULO_TOOLBAR = 1F;
    /**
     * Fade duration in milliseconds passed to AlphaAnimation.setDuration.
     */
    private static final int DURACION_ANIMACION_ALPHA = 200;
    /**
     * Tracks the toolbar title's last faded state, so a fade starts only when the state changes
     * and not on every offset callback. It starts false because initView hides the title at once.
     */
    private boolean isTituloVisible = false;
    /**
     * Starts true because the user info layout is visible when the screen opens.
     */
    private boolean isContainerTituloVisible = true;

    /**
     * Metodo que pone el texto del toolbar con el nombre del usuario
     *
     * @param percentage  Porcentaje de scroll respecto al rango total
     */
    private void handleToolbarTitleVisibility(float percentage) {
        // Si se ha hecho scroll completo, mostramos el título en el toolbar
        if (percentage >= PORCENTAJE_PARA_MOSTRAR_TITULO_TOOLBAR) {
            // Fades the title in only on the transition into full collapse; further callbacks at
            // 1.0 do nothing.
            if(!isTituloVisible) {
                startAlphaAnimation(lblToolbar, DURACION_ANIMACION_ALPHA, View.VISIBLE);
                isTituloVisible = true;
            }
        } else { // Si no llegamos a hacer el scroll total, ocultamos el título del toolbar
            // Fades the title out as soon as the fraction drops below the threshold after having
            // been shown.
            if (isTituloVisible) {
                startAlphaAnimation(lblToolbar, DURACION_ANIMACION_ALPHA, View.INVISIBLE);
                isTituloVisible = false;
            }
        }
    }

    /**
     * Metodo que marca el title container (Layout con el Avatar, nombre, etc) como oculto
     * en el caso de que se haya hecho scroll un porcentaje igual o mayor al que se ha definido
     * en la constante llamada PORCENTAJE_PARA_OCULTAR_INFO_USUARIO, y lo muestra de nuevo al volver
     *
     * @param percentage  Valor de lo que se ha hecho hasta llegar al offset
     */
    private void handleAlphaOnTitle(float percentage) {
        // Si en el scroll alcanzamos el máximo, marcamos el Layout con la información del usuario como oculto
        if (percentage >= PORCENTAJE_PARA_OCULTAR_INFO_USUARIO) {
            // At full collapse only the flag is cleared and no fade is started here; the layout
            // keeps its current alpha while the app bar scrolls it out of view.
            if(isContainerTituloVisible) {
                isContainerTituloVisible = false;
            }
        } else { // Si se hace scroll hacia arriba, mostramos el Layout con la información del usuario
            if (!isContainerTituloVisible) {
                // On the first callback below full collapse after the flag was cleared, the info
                // layout is faded in from alpha 0 to 1.
                startAlphaAnimation(lyInfoUsuario, DURACION_ANIMACION_ALPHA, View.VISIBLE);
                isContainerTituloVisible = true;
            }
        }
    }

    /**
     * Redraws the like button from the selected user's getMeGusta flag. It runs at start and again
     * after each like toggle or friendship reply, so the button always follows the stored flag. On
     * the user's own profile it is made INVISIBLE, which keeps its space in the layout.
     */
    private void initBotonMeGusta() {
        if (miPerfil) {
            btMeGusta.setVisibility(View.INVISIBLE);
        } else {
            if (!Aplicacion.getInstance().getUsuarioSeleccionado().getMeGusta()) {
                // Cambiamos el boton para que se vea como que no está activado
                btMeGusta.setBackground(ContextCompat.getDrawable(this, R.drawable.corner_botones_megusta_mepone_inactivo));
            } else {
                // Cambiamos el boton para que se vea como que está activado
                btMeGusta.setBackground(ContextCompat.getDrawable(this, R.drawable.corner_botones_megusta_mepone_activo));
            }
        }
    }

    /**
     * Same pattern as initBotonMeGusta, driven by getMePone; it is called again from mePone after
     * the server reports the new state.
     */
    private void initBotonMePone() {
        if (miPerfil) {
            btMePone.setVisibility(View.INVISIBLE);
        } else {
            if (!Aplicacion.getInstance().getUsuarioSeleccionado().getMePone()) {
                // Cambiamos el boton para que se vea como que no está activado
                btMePone.setBackground(ContextCompat.getDrawable(this, R.drawable.corner_botones_megusta_mepone_inactivo));
            } else {
                // Cambiamos el boton para que se vea como que está activado
                btMePone.setBackground(ContextCompat.getDrawable(this, R.drawable.corner_botones_megusta_mepone_activo));
            }
        }
    }

    /**
     * Chooses the friendship button's text and colours from the selected user's flags in priority
     * order: own profile shows edit profile, then friends, then request sent, then request
     * received, then a plain request. If both sent and received were true, the sent branch wins
     * and the button offers to cancel.
     */
    private void initBotonSolicitarAmistad() {
        if (miPerfil) {
            // Cambiamos el texto del botón a editar perfil
            btSolicitarAmistad.setText(getResources().getString(R.string.editarPerfil));
            btSolicitarAmistad.setBackground(ContextCompat.getDrawable(this, R.drawable.boton_amistad_inactivo));
            btSolicitarAmistad.setTextColor(ContextCompat.getColor(this, R.color.colorMoradoOscuro));
        } else {
            // Comprobamos si el usuario es mi amigo o no
            if (Aplicacion.getInstance().getUsuarioSeleccionado().getEsAmigo()) {
                btSolicitarAmistad.setText(getResources().getString(R.string.soisAmigos));
                btSolicitarAmistad.setBackground(ContextCompat.getDrawable(this, R.drawable.boton_amistad_activo));
                btSolicitarAmistad.setTextColor(ContextCompat.getColor(this, R.color.white));
            } else {
                // Sent is checked before received, so only one of the two texts is ever shown;
                // both use the inactive style.
                if (Aplicacion.getInstance().getUsuarioSeleccionado().getSolicitudEnviada()) {
                    btSolicitarAmistad.setText(getResources().getString(R.string.cancelarSolicitudAmistad));
                } else if (Aplicacion.getInstance().getUsuarioSeleccionado().getSolicitudRecibida()){
                    btSolicitarAmistad.setText(getResources().getString(R.string.aceptarSolicitudAmistad));
                } else {
                    btSolicitarAmistad.setText(getResources().getString(R.string.solicitarAmistad));
                }
                btSolicitarAmistad.setBackground(ContextCompat.getDrawable(this, R.drawable.boton_amistad_inactivo));
                btSolicitarAmistad.setTextColor(ContextCompat.getColor(this, R.color.colorMoradoOscuro));
            }
        }
    }

    /**
     * Método que abre la actividad que se ocupa de mostrar el chat
     *
     */
    private void abrirChat() {
        // Opens the conversation with request code 103. onActivityResult has no case for 103, so
        // whatever the chat returns is ignored here.
        Intent i = new Intent(this, Activity_Conversacion.class);
        startActivityForResult(i, 103);
    }

    private void onClickLyMeGusta() {
        // The list opens only when the counter is above zero; a count of 0 makes the tap do
        // nothing. The user code and the count passed as "limite" come from the usuario field,
        // which matches the selected user checked here.
        if (Aplicacion.getInstance().getUsuarioSeleccionado().getTotal_meGusta() > 0) {
            Intent i = new Intent(this, Activity_Listado_Usuarios_Estaditicas.class);
            i.putExtra("codigo", usuario.getCodigo());
            i.putExtra("tipo", Activity_Listado_Usuarios_Estaditicas.Tipo.ME_GUSTA.getValue());
            i.putExtra("limite", usuario.getTotal_meGusta());
            startActivity(i);
        }
    }

    private void onClickLyMePone() {
        // Same as the likes list, with the ME_PONE type and the mePone total as the limit.
        if (Aplicacion.getInstance().getUsuarioSeleccionado().getTotal_mePone() > 0) {
            Intent i = new Intent(this, Activity_Listado_Usuarios_Estaditicas.class);
            i.putExtra("codigo", usuario.getCodigo());
            i.putExtra("tipo", Activity_Listado_Usuarios_Estaditicas.Tipo.ME_PONE.getValue());
            i.putExtra("limite", usuario.getTotal_mePone());
            startActivity(i);
        }
    }

    private void onClickLyVerificaciones() {
        // Opens the verifications list only when that count is positive; the total is passed as
        // the list limit.
        if (Aplicacion.getInstance().getUsuarioSeleccionado().getTotal_verificaciones() > 0) {
            Intent i = new Intent(this, Activity_Listado_Usuarios_Estaditicas.class);
            i.putExtra("codigo", usuario.getCodigo());
            i.putExtra("tipo", Activity_Listado_Usuarios_Estaditicas.Tipo.VERIFICACIONES.getValue());
            i.putExtra("limite", usuario.getTotal_verificaciones());
            startActivity(i);
        }

    }

    private void onClickLyAmigos() {
        // Opens the friends list only when the friend count is positive.
        if (Aplicacion.getInstance().getUsuarioSeleccionado().getTotal_amigos() > 0) {
            Intent i = new Intent(this, Activity_Listado_Usuarios_Estaditicas.class);
            i.putExtra("codigo", usuario.getCodigo());
            i.putExtra("tipo", Activity_Listado_Usuarios_Estaditicas.Tipo.AMIGOS.getValue());
            i.putExtra("limite", usuario.getTotal_amigos());
            startActivity(i);
        }
    }

    private void onClickMeGusta() {
        String texto;
        // The positive button is labelled with the action that will happen: an existing like
        // offers noMeGusta, otherwise meGusta. meGusta itself only flips the flag, so the label
        // and the result agree.
        if (Aplicacion.getInstance().getUsuarioSeleccionado().getMeGusta()) {
            texto = getResources().getString(R.string.noMeGusta);
        } else {
            texto = getResources().getString(R.string.meGusta);
        }

        // The dialog is titled with the viewed user's name; cancel does nothing, and the positive
        // button sends the toggle request.
        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Datos_Usuario.this);
        builder.setTitle(usuario.getUsuario())
                .setNegativeButton(getResources().getString(R.string.cancelar), null)
                .setPositiveButton(texto, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog1, int which) {
                        meGusta();
                    }
                });

        AlertDialog dialog1 = builder.create();
        dialog1.show();
    }

    private void onClickMePone() {
        String texto;
        // Same label rule as onClickMeGusta, based on the current getMePone flag.
        if (Aplicacion.getInstance().getUsuarioSeleccionado().getMePone()) {
            texto = getResources().getString(R.string.noMePone);
        } else {
            texto = getResources().getString(R.string.mePone);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Datos_Usuario.this);
        builder.setTitle(usuario.getUsuario())
                .setNegativeButton(getResources().getString(R.string.cancelar), null)
                .setPositiveButton(texto, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mePone();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * On the user's own profile the button edits the profile, using request code 106, which
     * onActivityResult handles. Otherwise an existing friend gets a remove-friend confirmation,
     * and anyone else gets a dialog asking for an optional message to send with the request.
     */
    private void onClickBtSolicitarAmistad() {
        if (miPerfil) {
            Intent i = new Intent(this, Activity_Editar_Perfil.class);
            startActivityForResult(i, 106);
        } else {
            // Removing a friend goes through the same solicitarAmistad request with an empty
            // message; the server's "deleted" reply then clears the local flags.
            if (Aplicacion.getInstance().getUsuarioSeleccionado().getEsAmigo()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Datos_Usuario.this);
                builder.setTitle(usuario.getUsuario())
                        .setNegativeButton(getResources().getString(R.string.cancelar), null)
                        .setPositiveButton(getResources().getString(R.string.eliminarAmistad), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // Pasamos texto vacío como mensaje
                                solicitarAmistad("");
                            }
                        });
                AlertDialog dialog1 = builder.create();
                dialog1.show();
            } else {
                // Input field placed in the dialog for the optional text sent with the friendship
                // request.
                final EditText edittext = new EditText(this);
                edittext.setHint(getResources().getString(R.string.escribirMensaje));

                AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Datos_Usuario.this);
                builder.setTitle(getResources().getString(R.string.informacion))
                        .setMessage(getResources().getString(R.string.dialogoSolicitarAmistad, Aplicacion.getInstance().getUsuarioSeleccionado().getUsuario()))
                        .setView(edittext)
                        .setNegativeButton(getResources().getString(R.string.cancelar), null)
                        .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // The listener given to the builder does not handle the click: it
                                // is replaced on the shown dialog's button below, so the text
                                // actually sent comes from that replacement.
                                solicitarAmistad("" + edittext.toString());
                            }
                        });

                final AlertDialog dialog1 = builder.create();
                // The dialog must be shown before getButton is called, because AlertDialog creates
                // its buttons only when shown and getButton returns null before that.
                dialog1.show();

                // Sobreescribimos el metodo del boton positivo para enviar el texto escrito
                dialog1.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Surrounding spaces are removed from the text; an empty field still sends
                        // a request, with an empty message.
                        String mensaje = edittext.getText().toString().trim();
                        dialog1.dismiss();

                        solicitarAmistad(mensaje);
                    }
                });
            }
        }
    }

    /**
     * Método que rellena toda la interfaz con la información del usuario con el que hemos hecho click
     *
     */
    private void rellenarInformacion() {
        // Everything is filled inside one try block. Any exception, for example a couple with
        // fewer than two profiles, stops filling at that point and shows the error_cargarUsuario
        // dialog, while the values already set stay on screen.
        try {
            lblNombre.setText(usuario.getUsuario());
            lblToolbar.setText(usuario.getUsuario());
            String tipo;
            // Any category other than PAREJA or HOMBRE is labelled with the mujer string.
            if (usuario.getTipo().getCategoria() == TipoUsuario.Categoria.PAREJA) {
                tipo = getResources().getString(R.string.pareja);
            } else if (usuario.getTipo().getCategoria() == TipoUsuario.Categoria.HOMBRE) {
                tipo = getResources().getString(R.string.hombre);
            } else {
                tipo = getResources().getString(R.string.mujer);
            }

            // Comprobamos si tenemos el GPS activado, para saber si podemos obtener la ubicación
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE) ;
            // The distance is added only when the GPS provider is enabled, fine location is
            // granted and the profile is someone else's; in every other case lblInfo shows only
            // the type.
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // Comprobamos que tenemos permiso de localización
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)  == PackageManager.PERMISSION_GRANTED && !miPerfil) {
                    // The distance value is split by Helper.obtenerDistanciaReal into a list that
                    // fills the two placeholders of the aKMDeTi format.
                    ArrayList<String> valores = Helper.obtenerDistanciaReal(usuario.getDistanciaReal());
                    // With fewer than three entries, the first two go straight into the format.
                    // With three entries a, b and c, the arguments become "a,b" and c, so the
                    // first two entries are joined with a comma.
                    if (valores.size() < 3) {
                        lblInfo.setText(tipo + ", " + String.format(getResources().getString(R.string.aKMDeTi), valores.get(0), valores.get(1)));
                    } else {
                        lblInfo.setText(tipo + ", " +
                                String.format(getResources().getString(R.string.aKMDeTi), valores.get(0) + "," + valores.get(1), valores.get(2)));
                    }
                }
                else {
                    lblInfo.setText(tipo);
                }
            }
            else {
                lblInfo.setText(tipo);
            }

            // When the user has app verifications, lblInfo gets " | ", the count and the symbol in
            // the string literal appended, after the type and distance.
            if (usuario.getTotal_verificaciones_app() > 0) {
                lblInfo.setText(lblInfo.getText() + " | " +  usuario.getTotal_verificaciones_app() + " \uD83E\uDD33");
            }

            // Counter labels are filled from usuario; their containers open the statistics lists
            // only when the matching total is above zero.
            lblMeGusta.setText(String.valueOf(usuario.getTotal_meGusta()));
            lblMePone.setText(String.valueOf(usuario.getTotal_mePone()));
            lblVerificaciones.setText(String.valueOf(usuario.getTotal_verificaciones()));
            lblAmigos.setText(String.valueOf(usuario.getTotal_amigos()));

            // Tapping the cover opens the photo currently used as the cover full screen, as a
            // single-image list.
            imgPortada.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "PORTADA");
                    // The image opens only when a real photo is selected and the list is not
                    // empty. pos is -1 when the default header is shown, and it stays 0 with no
                    // cover loaded when there are no photos.
                    if (pos != -1 && !usuario.getFotos().isEmpty()) {
                        // pos is drawn from the current photo list, so this check only matters if
                        // the list shrank after the draw.
                        if (pos >= usuario.getFotos().size()) {
                            /* La posición no existe */
                            Logger.d("Index not exists");
                        } else {
                            if (!usuario.getFotos().get(pos).getArchivo().isEmpty()) {
                                ArrayList<String> fotos = new ArrayList<>();
                                // Only the chosen photo is passed, so the full-screen viewer
                                // starts at index 0 of a list of one.
                                fotos.add(usuario.getFotos().get(pos).getArchivo());

                                Intent intent = new Intent(Activity_Datos_Usuario.this, Activity_FullScreenImage.class);
                                intent.putExtra("imagenes", fotos);
                                intent.putExtra("posicion", 0);

                                startActivity(intent);
                            }
                        }
                    }
                }
            });

            imgUsuario.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "AVATAR");
                    // The avatar opens full screen only when its URL is non-empty.
                    if (!usuario.getAvatar().isEmpty()){
                        ArrayList<String> fotos = new ArrayList<>();
                        fotos.add(usuario.getAvatar());

                        Intent intent = new Intent(Activity_Datos_Usuario.this, Activity_FullScreenImage.class);
                        intent.putExtra("imagenes", fotos);
                        intent.putExtra("posicion", 0);

                        startActivity(intent);
                    }
                }
            });

            // Avatar actualizamos con Glide
            Glide.with(this)
                    .load(usuario.getAvatar())
                    .error(R.drawable.logo_redondo)
                    .into(imgUsuario);

            // Source for the random choice of cover photo among the user's photos.
            Random r = new Random();
            // With photos present, a random index is drawn repeatedly until the photo's file name,
            // the text after the last "/", differs from the avatar's file name, ignoring case. For
            // example, with photos a.jpg, b.jpg and c.jpg and avatar .../B.jpg, a draw of 1 is
            // rejected and a draw of 2 keeps c.jpg. With no photos, no cover is loaded by this
            // method.
            if (usuario.getFotos().size() > 0) {
                /**
                 * Comprobamos que la foto seleccionada aleatoriamente no sea la que se está utilizando
                 * de avatar
                 */
                do {
                    // Si solo tiene una foto, no tenemos opción por lo que mostramos la cabecera por defecto
                    if (usuario.getFotos().size() == 1) {
                        // With only one photo there is nothing else to choose, so -1 marks the
                        // default header image and the loop is left.
                        pos = -1;
                        break;
                    } else
                        pos = r.nextInt(usuario.getFotos().size());
                } while (usuario.getAvatar().substring(usuario.getAvatar().lastIndexOf("/") + 1).equalsIgnoreCase(usuario.getFotos().get(pos).getArchivo().substring(usuario.getFotos().get(pos).getArchivo().lastIndexOf("/") + 1)));

                /**
                 * Procedemos a buscar de la lista de fotos la posición que hemos seleccionado aleatoriamente
                 */
                if (pos == -1) {
                    // The bundled default header is decoded as a bitmap resized to TAMANO_PORTADA
                    // on each side.
                    Glide.with(this)
                            .load(R.drawable.default_cabecera_original)
                            .asBitmap()
                            .override(TAMANO_PORTADA, TAMANO_PORTADA)
                            .into(imgPortada);
                } else {
                    // The photo URL has the resize path segment it contains swapped for the other
                    // one before loading; a URL without that segment is loaded unchanged. The
                    // default header is shown if the load fails, and the bitmap is resized to 640
                    // by 640.
                    Glide.with(this)
                            .load(usuario.getFotos().get(pos).getArchivo().replace("media/resize/400/400/1", "media/resize/2000/2000/0"))
                            .asBitmap()
                            .error(R.drawable.default_cabecera_original)
                            .override(TAMANO_PORTADA, TAMANO_PORTADA)
                            .into(imgPortada);
                }
            }

            /* Dependiendo del tipo de usuario, tenemos un LinearLayout visible o otro, de tal manera que
            * si mostramos un hombre, el linear de la mujer se oculta y el del hombre se hace visible, así
            * se va ocultando dependiendo el usuario visible. */
            switch (usuario.getTipo().getCategoria()) {
                // A man uses perfiles[0] for lblEdadEl and hides the woman's layout with
                // INVISIBLE, which keeps its space; a woman mirrors this with perfiles[0] in
                // lblEdadElla.
                case HOMBRE:
                    lyEl.setVisibility(View.VISIBLE);
                    lyElla.setVisibility(View.INVISIBLE);

                    lblEdadEl.setText(String.valueOf(usuario.getPerfiles().get(0).getEdad()) + " " + getResources().getString(R.string.anos));
                    lblEdadElla.setText("");
                    break;
                case MUJER:
                    lyEl.setVisibility(View.INVISIBLE);
                    lyElla.setVisibility(View.VISIBLE);

                    lblEdadEl.setText("");
                    lblEdadElla.setText(String.valueOf(usuario.getPerfiles().get(0).getEdad()) + " " + getResources().getString(R.string.anos));
                    break;
                case PAREJA:
                    lyEl.setVisibility(View.VISIBLE);
                    lyElla.setVisibility(View.VISIBLE);

                    lblEdadEl.setText(String.valueOf(usuario.getPerfiles().get(0).getEdad()) + " " + getResources().getString(R.string.anos));
                    // A couple needs at least two profiles: index 0 fills his age and index 1
                    // hers. With only one profile, get(1) throws and the catch below shows the
                    // load error.
                    lblEdadElla.setText(String.valueOf(usuario.getPerfiles().get(1).getEdad()) + " " + getResources().getString(R.string.anos));
                    break;
            }

        } catch (Exception ex) {
            // Besides printing the stack trace, the user is told the profile could not be loaded;
            // the activity stays open with whatever was already filled in.
            ex.printStackTrace();
            AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Datos_Usuario.this);
            builder.setTitle(getResources().getString(R.string.informacion))
                    .setMessage(getResources().getString(R.string.error_cargarUsuario))
                    .setPositiveButton(getResources().getString(R.string.aceptar), null)
                    .setIcon(R.drawable.logo_redondo);
            builder.create().show();
        }
    }

    /***********************************************************************************
     * DIALOGOS
     ***********************************************************************************/
    private void showDialogVerificar(){
        // Asks for a verification text. The accept button starts disabled, is enabled by a text
        // watcher while the field has any characters, and is rewired so that a click calls
        // verificar without closing the dialog.
        final EditText edittext = new EditText(this);
        edittext.setHint(getResources().getString(R.string.escribeVerificacion));

        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Datos_Usuario.this);
        builder.setTitle(getResources().getString(R.string.informacion))
                .setMessage(getResources().getString(R.string.dialogoVerificar))
                .setView(edittext)
                .setNegativeButton(getResources().getString(R.string.cancelar), null)
                .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                    // An empty listener is still given so that the builder creates a positive
                    // button, which is then disabled and rewired once the dialog is shown.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        // Shown before getButton, because the buttons exist only after show.
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Inicialmente deshabilitamos el boton positivo
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

        // Sobreescribimos el metodo del boton positivo para que no se cierre el dialog al clicar
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text and the dialog are handed to verificar, which dismisses the
                // dialog only when the server returns a non-null result.
                String texto = edittext.getText().toString().trim();
                verificar(dialog, texto);
            }
        });

        // Only afterTextChanged does any work: it ties the button's enabled state to whether the
        // field is empty, so clearing the text disables it again.
        edittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s))
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                else
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }
        });
    }

    /**
     * Simple confirmation; accepting calls bloquear, which on success closes this screen.
     */
    private void showDialogBloquear() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Datos_Usuario.this);
        builder.setTitle(getResources().getString(R.string.bloquear))
                .setMessage(getResources().getString(R.string.dialogoBloquear))
                .setNegativeButton(getResources().getString(R.string.cancelar), null)
                .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        bloquear();
                    }
                });
        builder.create().show();
    }

    /**
     * Same input-dialog pattern as showDialogVerificar, for a report text.
     */
    private void showDialogDenunciar(){
        final EditText edittext = new EditText(this);
        edittext.setHint(getResources().getString(R.string.escribeDenuncia));

        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Datos_Usuario.this);
        builder.setTitle(getResources().getString(R.string.informacion))
                .setMessage(getResources().getString(R.string.dialogoDenunciar))
                .setView(edittext)
                .setNegativeButton(getResources().getString(R.string.cancelar), null)
                .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Inicialmente deshabilitamos el boton positivo
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

        // Sobreescribimos el metodo del boton positivo para que no se cierre el dialog al clicar
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String texto = edittext.getText().toString().trim();
                // The untrimmed field text is sent, and the input dialog is not dismissed here;
                // denunciar shows its result in a separate dialog.
                denunciar(edittext.getText().toString());
            }
        });

        edittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s))
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                else
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }
        });
    }

    /***********************************************************************************
     * METODOS REFERENTES A LLAMADAS AL SERVIDOR SOBRE ESTADISTICAS, ETC
     ***********************************************************************************/
    private void solicitarAmistad(String mensaje){
        // Sends a friendship action for the selected user with an optional message. The server's
        // String reply decides how the local friend flags change, and the friendship button is
        // redrawn from them.
        if (Helper.isInternetDisponible(this)) {
            WS.solicitarAmistad(this, Aplicacion.getInstance().getUsuarioSeleccionado().getCodigo(), mensaje, new OnVolleyCompletionListener() {
                        @Override
                        public void onVolleyComplete(Object object) {
                            if (object != null) {
                                if (object instanceof String) {
                                    String estado = (String) object;
                                    switch (estado) {
                                        // A request was sent or withdrawn. The friend flag is
                                        // cleared and the sent flag is toggled, so sending again
                                        // on a pending request turns it off, matching the cancel
                                        // text on the button.
                                        case "request-sended":
                                            Aplicacion.getInstance().getUsuarioSeleccionado().setEsAmigo(false);
                                            if (Aplicacion.getInstance().getUsuarioSeleccionado().getSolicitudEnviada()) {
                                                Aplicacion.getInstance().getUsuarioSeleccionado().setSolicitudEnviada(false);
                                            }
                                            else {
                                                Aplicacion.getInstance().getUsuarioSeleccionado().setSolicitudEnviada(true);
                                            }
                                            initBotonSolicitarAmistad();
                                            break;
                                        // Known failure reply: shows the error dialog and changes
                                        // no flags.
                                        case "error":
                                            AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Datos_Usuario.this);
                                            builder.setTitle(getResources().getString(R.string.informacion))
                                                    .setMessage(getResources().getString(R.string.error_solicitarAmistad))
                                                    .setPositiveButton(getResources().getString(R.string.aceptar), null);

                                            builder.show();
                                            break;
                                        // The server refused because of a request limit; the flags
                                        // are left unchanged.
                                        case "limit-reached":
                                            AlertDialog.Builder builder1 = new AlertDialog.Builder(Activity_Datos_Usuario.this);
                                            builder1.setTitle(getResources().getString(R.string.informacion))
                                                    .setMessage(getResources().getString(R.string.excedidoNumPeticionesAmistad))
                                                    .setPositiveButton(getResources().getString(R.string.aceptar), null);

                                            builder1.show();
                                            break;
                                        // Friendship confirmed, for example when accepting a
                                        // received request: friend is set and both pending flags
                                        // are cleared.
                                        case "friends":
                                            Aplicacion.getInstance().getUsuarioSeleccionado().setEsAmigo(true);
                                            Aplicacion.getInstance().getUsuarioSeleccionado().setSolicitudEnviada(false);
                                            Aplicacion.getInstance().getUsuarioSeleccionado().setSolicitudRecibida(false);
                                            initBotonSolicitarAmistad();
                                            break;
                                        // Friendship removed or request dropped; the received flag
                                        // is not touched here.
                                        case "deleted":
                                            Aplicacion.getInstance().getUsuarioSeleccionado().setEsAmigo(false);
                                            Aplicacion.getInstance().getUsuarioSeleccionado().setSolicitudEnviada(false);
                                            initBotonSolicitarAmistad();
                                            break;
                                    }
                                    // Runs for every String reply, including ones no case matches,
                                    // so the like button is redrawn even when nothing changed.
                                    initBotonMeGusta();
                                } else {
                                    // A non-String, non-null result shows the error text on the
                                    // button label; isFinishing guards against showing a dialog on
                                    // a closing activity. A null result does nothing.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Datos_Usuario.this);
                                    builder.setTitle(getResources().getString(R.string.informacion))
                                            .setMessage(getResources().getString(R.string.informacion))
                                            .setPositiveButton(getResources().getString(R.string.error_solicitarAmistad), null);

                                    if (!isFinishing())
                                        builder.show();
                                }
                            }
                        }
                    }
            );
        } else {
            // No connection means no request and no flag change.
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.informacion))
                    .setMessage(getResources().getString(R.string.error_noInternet))
                    .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(R.drawable.logo_redondo)
                    .show();
        }
    }

    /**
     * Toggles the like on the selected user. Any non-null callback result, of whatever type, flips
     * the local flag and redraws the button, while null leaves both unchanged.
     */
    private void meGusta(){
        if (Helper.isInternetDisponible(this)) {
            WS.meGusta(this, Aplicacion.getInstance().getUsuarioSeleccionado().getCodigo(), false, new OnVolleyCompletionListener() {
                @Override
                public void onVolleyComplete(Object object) {
                    if (object != null) {
                        // The new state is derived locally by negating the stored flag, not read
                        // from the result.
                        Aplicacion.getInstance().getUsuarioSeleccionado().setMeGusta(!Aplicacion.getInstance().getUsuarioSeleccionado().getMeGusta());
                        initBotonMeGusta();
                    }
                }
            });
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.informacion))
                    .setMessage(getResources().getString(R.string.error_noInternet))
                    .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(R.drawable.logo_redondo)
                    .show();
        }
    }

    private void mePone(){
        if (Helper.isInternetDisponible(this)) {
            // Unlike meGusta, the reply is inspected: a Boolean tells whether the mePone mark
            // already existed before the request.
            WS.mePone(this, Aplicacion.getInstance().getUsuarioSeleccionado().getCodigo(), new OnVolleyCompletionListener() {
                @Override
                public void onVolleyComplete(Object object) {
                    if (object != null) {
                        if (object instanceof Boolean) {
                            boolean existia = (Boolean) object;
                            // true means an existing mark was removed, so the flag becomes false;
                            // false means a new mark was created, so it becomes true.
                            if (existia) {
                                Aplicacion.getInstance().getUsuarioSeleccionado().setMePone(false);
                            } else {
                                Aplicacion.getInstance().getUsuarioSeleccionado().setMePone(true);
                            }
                            initBotonMePone();
                        } else if (object instanceof JSONException){
                            new AlertDialog.Builder(Activity_Datos_Usuario.this)
                                    .setTitle(getResources().getString(R.string.informacion))
                                    .setMessage(getResources().getString(R.string.error_JSON))
                                    .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setIcon(R.drawable.logo_redondo)
                                    .show();
                        } else {
                            // Any other non-null type is treated as a server error; a null result
                            // shows nothing.
                            new AlertDialog.Builder(Activity_Datos_Usuario.this)
                                    .setTitle(getResources().getString(R.string.informacion))
                                    .setMessage(getResources().getString(R.string.error_servidor))
                                    .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setIcon(R.drawable.logo_redondo)
                                    .show();
                        }
                    }
                }
            });
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.informacion))
                    .setMessage(getResources().getString(R.string.error_noInternet))
                    .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(R.drawable.logo_redondo)
                    .show();
        }
    }

    /**
     * Sends the verification text for the selected user. Only a non-null result dismisses the
     * input dialog, marks the user verified and confirms; with a null result the input dialog
     * stays open so the user can retry.
     */
    private void verificar(final AlertDialog dialog, String texto){
        if (Helper.isInternetDisponible(this)) {
            WS.verificar(this, texto, Aplicacion.getInstance().getUsuarioSeleccionado().getCodigo(), false, new OnVolleyCompletionListener() {
                @Override
                public void onVolleyComplete(Object object) {
                    if (object != null) {
                        dialog.dismiss();
                        // Setting the flag makes the next verify menu action show the
                        // already-verified notice.
                        Aplicacion.getInstance().getUsuarioSeleccionado().setVerificado(true);

                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Datos_Usuario.this);
                        builder.setTitle(getResources().getString(R.string.informacion))
                                .setMessage(getResources().getString(R.string.verificarUsuarioOK))
                                .setPositiveButton(getResources().getString(R.string.aceptar), null);
                        builder.create().show();
                    }
                }
            });
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.informacion))
                    .setMessage(getResources().getString(R.string.error_noInternet))
                    .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(R.drawable.logo_redondo)
                    .show();
        }
    }

    /**
     * Blocks the selected user. A non-null result shows a confirmation whose accept button
     * finishes this activity, so the blocked profile is closed.
     */
    private void bloquear(){
        if (Helper.isInternetDisponible(this)) {
            WS.bloquear(this, Aplicacion.getInstance().getUsuarioSeleccionado().getCodigo(), new OnVolleyCompletionListener() {
                @Override
                public void onVolleyComplete(Object object) {
                    if (object != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Datos_Usuario.this);
                        builder.setTitle(getResources().getString(R.string.informacion))
                                .setMessage(getResources().getString(R.string.bloquearOK))
                                .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cerramos la actividad
                                        finish();
                                    }
                                });
                        builder.create().show();
                    }
                }
            });
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.informacion))
                    .setMessage(getResources().getString(R.string.error_noInternet))
                    .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(R.drawable.logo_redondo)
                    .show();
        }
    }

    /**
     * Reports the selected user with the given text; a non-null result is cast to boolean to
     * choose between the success and the error message.
     */
    private void denunciar(String denuncia){
        if (Helper.isInternetDisponible(this)) {
            WS.denunciar(this, denuncia,Aplicacion.getInstance().getUsuarioSeleccionado().getCodigo(), new OnVolleyCompletionListener() {
                @Override
                public void onVolleyComplete(Object object) {
                    if (object != null) {
                        if ((boolean) object) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Datos_Usuario.this);
                            builder.setTitle(getResources().getString(R.string.informacion))
                                    .setMessage(getResources().getString(R.string.denunciarOK))
                                    .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.create().show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Datos_Usuario.this);
                            builder.setTitle(getResources().getString(R.string.informacion))
                                    .setMessage(getResources().getString(R.string.error_denunciar))
                                    .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.create().show();
                        }
                    }
                }
            });
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.informacion))
                    .setMessage(getResources().getString(R.string.error_noInternet))
                    .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(R.drawable.logo_redondo)
                    .show();
        }
    }

    /***********************************************************************************
     * METODOS DE LA CLASE PENSADOS PARA LIMPIAR EL CODIGO PRINCIPAL
     ***********************************************************************************/
    public static void startAlphaAnimation (View v, long duration, int visibility) {
        // Only the direction depends on visibility: View.VISIBLE fades from 0 to 1 and any other
        // value fades from 1 to 0. The view's own visibility property is never changed.
        AlphaAnimation alphaAnimation = (visibility == View.VISIBLE)
                ? new AlphaAnimation(0f, 1f)
                : new AlphaAnimation(1f, 0f);

        alphaAnimation.setDuration(duration);
        // setFillAfter keeps the final alpha after the animation ends; with a duration of 0, as in
        // initView, the view is hidden at once.
        alphaAnimation.setFillAfter(true);
        v.startAnimation(alphaAnimation);
    }

    /***********************************************************************************
     * METODOS PARA RESULTADOS DE ACTIVITY
     ***********************************************************************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 106, the edit-profile screen, is handled; the chat's code 103 and any
        // other codes are ignored.
        switch (requestCode) {
            // Cuando se vuelve de editar el perfil
            case 106:
                if (data != null) {
                    // An extra whose key is the text "110" makes this screen pass the edit result
                    // unchanged to its own caller and close. Otherwise the "cambiado" flag is
                    // stored and returned later by onBackPressed.
                    if (data.hasExtra(String.valueOf(110))) {
                        setResult(RESULT_OK, data);
                        finish();
                    } else if (data.hasExtra("cambiado")) {
                        Logger.d("Tiene el extra de cambiado");
                        // Defaults to false when the value cannot be read, so only an explicit
                        // true marks the profile as changed.
                        cambiado = data.getBooleanExtra("cambiado", false);
                    }
                }
                break;
        }
    }

    @Override
    public void setContext(Context context) {
        // Stores this activity in the Aplicacion singleton as the current context; onCreate calls
        // it right after the layout is set.
        Aplicacion.getInstance().setCurrentContext(context);
    }
}
