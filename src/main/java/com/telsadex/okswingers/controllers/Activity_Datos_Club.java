/*
 * Shows a club's profile: a header with name, town or distance, follower and event counts, avatar
 * and cover image, above a ViewPager with info, map and photo tabs. onCreate secures the window,
 * sets the layout, registers this activity as the current context and calls initView. initView
 * reads the selected club from Aplicacion, wires views, tabs and listeners, sets the follow button
 * state and fills the header through rellenarInformacion. The follow button and the block menu
 * item call WS, and their callbacks update the club field and the views. App bar scroll offsets
 * drive fades of the toolbar title, with two boolean flags so each fade only runs when the state
 * changes.
 */
package com.telsadex.okswingers.controllers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.telsadex.okswingers.Aplicacion;
import com.telsadex.okswingers.R;
import com.telsadex.okswingers.adapters.AdapterViewPager;
import com.telsadex.okswingers.interfaces.OnVolleyCompletionListener;
import com.telsadex.okswingers.models.Club;
import com.telsadex.okswingers.models.Usuario;
import com.telsadex.okswingers.utils.Helper;
import com.telsadex.okswingers.ws.WS;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * Esta actividad nos muestra la información de un club. Está compuesta por una cabecera y un ViewPager con tres Fragment.
 */
public class Activity_Datos_Club
        extends Activity_Base
        implements AppBarLayout.OnOffsetChangedListener, View.OnClickListener {

    /**
     * Used as the log tag and as the screen name sent to both analytics services in onResume.
     */
    private final String TAG = Activity_Datos_Club.class.getSimpleName();

    private int pos = 0;

    /**
     * Pixel size passed to Glide's override for both cover loads, so the cover bitmap is requested
     * at 640x640 whatever the source size.
     */
    private final int TAMANO_PORTADA = 640;

    // region Vars privadas

    private static final int DURACION_ANIMACION_ALPHA = 200;
    /**
     * A threshold of 1 means the title appears only when the app bar is fully collapsed: with a
     * scroll range of 300, offset -300 gives 1.0 and shows it, while offset -299 gives about 0.997
     * and keeps it hidden.
     */
    private static final float PORCENTAJE_PARA_MOSTRAR_TITULO_TOOLBAR = 1f;
    /**
     * Also 1, so the info container only changes state at full collapse and at the first offset
     * after leaving it.
     */
    private static final float PORCENTAJE_PARA_OCULTAR_INFO_USUARIO = 1f;

    /**
     * Set in initView from Aplicacion; the header fields, intent extras and WS calls all read it,
     * and the follow callback changes its follower flag and count.
     */
    private Club club;

    private Toolbar toolbar;
    private AppBarLayout appBarLayout;
    private CoordinatorLayout coordinator;
    private TextView lblToolbar;
    private LinearLayout lyInfoUsuario;
    private LinearLayout lySeguidores;
    private LinearLayout lyEventos;
    private Button btSolicitarAmistad;
    private TextView lblNombre;
    private TextView lblInfo;
    private TextView lblSeguidores;
    private TextView lblEventos;
    private ImageView imgPortada;
    private CircleImageView imgUsuario;
    private Button btVolver;
    private RelativeLayout snackbarSuplantando;

    // Tabs y fragments
    private AdapterViewPager adapter;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Starts false to match the zero-length fade-out of lblToolbar in initView; it keeps the fade
     * from restarting on every offset callback.
     */
    private boolean isTituloVisible = false;
    /**
     * Starts true because lyInfoUsuario is shown when the screen opens.
     */
    private boolean isContainerTituloVisible = true;

    // endregion

    // region Eventos del ciclo de vida de la activity

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE stops screenshots and screen recording of this window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_datos_club);

        // Goes through the override at the end of the class, which stores this activity as the
        // current context in Aplicacion.
        setContext(this);

        initView();
    }

    /**
     * Gestiona la vista de la activity: barra de herramientas con el botón de 'volver atrás', tabs y fragments, etc.
     */
    private void initView() {
        // Read first because initBotonSolicitarAmistad and rellenarInformacion both dereference
        // it; a null club would throw in initBotonSolicitarAmistad, which sits outside
        // rellenarInformacion's try block.
        club = Aplicacion.getInstance().getClubSeleccionado();

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // region Configuración de la barra de herramientas

        setSupportActionBar(toolbar);
        // The built-in title is blanked and disabled; the club name is shown in lblToolbar
        // instead, faded in by handleToolbarTitleVisibility.
        getSupportActionBar().setTitle("");
        // The up arrow arrives as android.R.id.home in onOptionsItemSelected, which calls
        // onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // endregion

        // region Lógica del snackBar para suplantar un usuario

        snackbarSuplantando = (RelativeLayout)findViewById(R.id.snackbarSuplantando);
        // Clearing replaces the impersonated user with a new empty Usuario, then opens
        // Activity_Main with suplantar false; FLAG_ACTIVITY_CLEAR_TOP removes the activities above
        // an existing Activity_Main in the task.
        btVolver = (Button)snackbarSuplantando.findViewById(R.id.btVolver);
        btVolver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // limpiar el usuario suplantado
                Aplicacion.getInstance().setUsuarioSuplantado(new Usuario());
                // refrescar la MainActivity y no suplantar
                Intent i = new Intent(Activity_Datos_Club.this, Activity_Main.class);
                i.putExtra("suplantar", false);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

        // The bar is shown only while the impersonated user has a non-empty token.
        if (Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty()) {
            snackbarSuplantando.setVisibility(View.GONE);
        } else {
            snackbarSuplantando.setVisibility(View.VISIBLE);
        }

        // endregion

        appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        coordinator = (CoordinatorLayout) findViewById(R.id.content);
        lblToolbar = (TextView) findViewById(R.id.lblToolbar);
        lyInfoUsuario = (LinearLayout) findViewById(R.id.lyInfoUsuario);
        lySeguidores = (LinearLayout) findViewById(R.id.lySeguidores);
        lyEventos = (LinearLayout) findViewById(R.id.lyEventos);
        btSolicitarAmistad = (Button) findViewById(R.id.btSolicitarAmistad);
        lblNombre = (TextView) findViewById(R.id.lblNombre);
        lblInfo = (TextView) findViewById(R.id.lblInfo);
        lblSeguidores = (TextView) findViewById(R.id.lblSeguidores);
        lblEventos = (TextView) findViewById(R.id.lblEventos);
        imgPortada = (ImageView) findViewById(R.id.imgPortada);
        imgUsuario = (CircleImageView) findViewById(R.id.imgUsuario2);

        // The order of addFragment fixes the tab indexes, 0 info, 1 map, 2 photos, which the icon
        // calls below rely on.
        adapter = new AdapterViewPager(getSupportFragmentManager());
        adapter.addFragment(new Fragment_Perfil1(), getResources().getString(R.string.info));
        adapter.addFragment(new Fragment_Mapa(), getResources().getString(R.string.localizacion));
        adapter.addFragment(new Fragment_Perfil3(), getResources().getString(R.string.fotos));

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Tabs are built from the adapter, so this must follow setAdapter; otherwise getTabAt
        // would find no tabs and the icon calls would throw.
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.getTabAt(0).setIcon(R.drawable.selector_tab_perfiles);
        tabLayout.getTabAt(1).setIcon(R.drawable.selector_tab_location);
        tabLayout.getTabAt(2).setIcon(R.drawable.selector_tab_images);

        // From here every scroll of the app bar calls onOffsetChanged.
        appBarLayout.addOnOffsetChangedListener(this);

        // Raises the avatar above its overlapping siblings so it is drawn over the cover.
        imgUsuario.bringToFront();

        //registrar los listeners de las acciones
        lySeguidores.setOnClickListener(this);
        lyEventos.setOnClickListener(this);
        btSolicitarAmistad.setOnClickListener(this);

        // A zero-length fade-out with fill-after hides the title at once without changing its
        // visibility property.
        startAlphaAnimation(lblToolbar, 0, View.INVISIBLE);

        // The button state is set before the header is filled, and both read the club loaded
        // above.
        initBotonSolicitarAmistad();

        rellenarInformacion();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from a child screen logs another view_item event and
        // screen view.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("view_item", TAG);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        // Analytics
        Tracker mTracker = Aplicacion.getInstance().getDefaultTracker();
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    // endregion

    // region Menú

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_datos_club, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; any other id is left to the superclass.
        boolean res = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.actionBloquear:
                showDialogBloquear();
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    // endregion

    // region Métodos heredados View.OnClickListener

    @Override
    public void onClick(View v) {
        // Only the three views registered in initView use this listener; any other id falls
        // through and does nothing.
        switch (v.getId()) {
            case R.id.btSolicitarAmistad:
                onClickBtSolicitarAmistad();
                break;
            case R.id.lySeguidores:
                onClickLySeguidores();
                break;
            case R.id.lyEventos:
                onClickLyEventos();
                break;
        }
    }

    // endregion

    // region Métodos privados

    private void initBotonSolicitarAmistad() {
        // Shows the following style (active background, white text) or the follow style (inactive
        // background, dark purple text); seguir calls it again after each successful toggle.
        if (club.getEsSeguidor()) {
            btSolicitarAmistad.setText(getResources().getString(R.string.siguiendo));
            btSolicitarAmistad.setBackground(ContextCompat.getDrawable(this, R.drawable.boton_amistad_activo));
            btSolicitarAmistad.setTextColor(ContextCompat.getColor(this, R.color.white));
        } else {
            btSolicitarAmistad.setText(getResources().getString(R.string.seguir));
            btSolicitarAmistad.setBackground(ContextCompat.getDrawable(this, R.drawable.boton_amistad_inactivo));
            btSolicitarAmistad.setTextColor(ContextCompat.getColor(this, R.color.colorMoradoOscuro));
        }
    }

    private void onClickLySeguidores() {
        // Opens the follower list only when the count is positive, passing the club code, the
        // SEGUIDORES type value and the total as the limit.
        if (club.getTotal_seguidores() > 0) {
            Intent i = new Intent(this, Activity_Listado_Usuarios_Estaditicas.class);
            i.putExtra("codigo", club.getCodigo());
            i.putExtra("tipo", Activity_Listado_Usuarios_Estaditicas.Tipo.SEGUIDORES.getValue());
            i.putExtra("limite", club.getTotal_seguidores());
            startActivity(i);
        }
    }

    private void onClickLyEventos() {
        // An empty event list does nothing; otherwise the list goes to Activity_Eventos under the
        // "evento" key.
        if (club.getEventos().size() > 0) {
            Intent i = new Intent(this, Activity_Eventos.class);
            i.putExtra("evento", club.getEventos());
            startActivity(i);
        }
    }

    private void onClickBtSolicitarAmistad() {
        // Unfollowing is confirmed first; following is sent immediately. In both cases the server
        // response decides the new state.
        if (club.getEsSeguidor()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The dialog is titled with the club name; cancel has no listener and only dismisses,
            // so seguir runs only from the confirm button.
            builder.setTitle(club.getUsuario())
                    .setNegativeButton(getResources().getString(R.string.cancelar), null)
                    .setPositiveButton(getResources().getString(R.string.dejarDeSeguir), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            seguir();
                        }
                    });
            builder.show();
        } else {
            seguir();
        }
    }

    private void rellenarInformacion() {
        // Every step of filling the header is inside this try, so any exception shows the load
        // error dialog, and views set before the failure keep their values.
        try {
            lblNombre.setText(club.getUsuario());
            lblToolbar.setText(club.getUsuario());
            LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // With GPS on but fine location not granted, lblInfo is left as the layout set it;
            // with GPS off only the town is shown.
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED) {
                    ArrayList<String> valores = Helper.obtenerDistanciaReal(club.getDistanciaReal());
                    // With fewer than three entries the first two fill the format's two slots;
                    // with three or more the first two are joined by a comma into the first slot
                    // and the third fills the second, so ["a","b","c"] gives "a,b" and "c". A list
                    // shorter than two throws and ends in the catch block.
                    if (valores.size() < 3)
                        lblInfo.setText(club.getPoblacion() + ", " + String.format(getResources().getString(R.string.aKMDeTi), valores.get(0), valores.get(1)));
                    else
                        lblInfo.setText(club.getPoblacion() + ", " + String.format(getResources().getString(R.string.aKMDeTi), valores.get(0) + "," + valores.get(1), valores.get(2)));
                }
            } else {
                lblInfo.setText(club.getPoblacion());
            }
            lblSeguidores.setText(String.valueOf(club.getTotal_seguidores()));
            lblEventos.setText(String.valueOf(club.getEventos().size()));
            // Tapping the cover opens the full-screen viewer with a one-item list at position 0,
            // and only when the main image URL is non-empty.
            imgPortada.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "PORTADA");
                    if (!club.getPrincipal().isEmpty()) {
                        ArrayList<String> fotos = new ArrayList<>();
                        fotos.add(club.getPrincipal());
                        Intent intent = new Intent(Activity_Datos_Club.this, Activity_FullScreenImage.class);
                        intent.putExtra("imagenes", fotos);
                        intent.putExtra("posicion", 0);
                        startActivity(intent);
                    }
                }
            });

            // Same as the cover, but for the avatar URL.
            imgUsuario.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "AVATAR");
                    if (!club.getAvatar().isEmpty()) {
                        ArrayList<String> fotos = new ArrayList<>();
                        fotos.add(club.getAvatar());
                        Intent intent = new Intent(Activity_Datos_Club.this, Activity_FullScreenImage.class);
                        intent.putExtra("imagenes", fotos);
                        intent.putExtra("posicion", 0);
                        startActivity(intent);
                    }
                }
            });

            // If the avatar fails to load, the round logo is shown instead.
            Glide.with(this).load(club.getAvatar())
                    .error(R.drawable.logo_redondo)
                    .into(imgUsuario);

            // With no main image the default header drawable is used; otherwise the URL's
            // "media/resize/400/400/1" segment is swapped for "media/resize/2000/2000/0", URLs
            // without that exact segment load unchanged, and a failed load falls back to the
            // default header.
            if (club.getPrincipal().isEmpty()) {
                Glide.with(this).load(R.drawable.default_cabecera_original).asBitmap().override(TAMANO_PORTADA, TAMANO_PORTADA).into(imgPortada);
            } else {
                Glide.with(this).load(club.getPrincipal().replace("media/resize/400/400/1", "media/resize/2000/2000/0")).asBitmap().error(R.drawable.default_cabecera_original).override(TAMANO_PORTADA, TAMANO_PORTADA).into(imgPortada);
            }
        } catch (Exception e) {
            // The trace goes to standard error, then a single-button information dialog reports
            // that the data could not be loaded.
            e.printStackTrace();
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.informacion))
                    .setMessage(getResources().getString(R.string.error_cargarUsuario))
                    .setPositiveButton(getResources().getString(R.string.aceptar), null)
                    .setIcon(R.drawable.logo_redondo);
            builder.create().show();
        }
    }

    private void showDialogBloquear() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Blocking happens only from the accept button; cancel just dismisses.
        builder.setTitle(getResources().getString(R.string.bloquear))
                .setMessage(getResources().getString(R.string.dialogoBloquear))
                .setNegativeButton(getResources().getString(R.string.cancelar), null)
                .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        bloquear();
                    }
                });
        builder.create().show();
    }

    private void seguir() {
        // The server answer sets the new state: "deleted" clears the follow flag and subtracts one
        // (10 becomes 9), "followed" sets it and adds one (10 becomes 11), and "error" shows a
        // dialog. A null or any other string changes nothing. The count is updated here rather
        // than reloaded.
        WS.seguir(this, club.getCodigo(), new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object response) {
                if (response != null) {
                    switch ((String) response) {
                        case "deleted":
                            club.setEsSeguidor(false);
                            club.setTotal_seguidores(club.getTotal_seguidores() - 1);
                            lblSeguidores.setText("");
                            lblSeguidores.setText(String.valueOf(club.getTotal_seguidores()));
                            initBotonSolicitarAmistad();
                            break;
                        case "followed":
                            club.setEsSeguidor(true);
                            club.setTotal_seguidores(club.getTotal_seguidores() + 1);
                            lblSeguidores.setText("");
                            lblSeguidores.setText(String.valueOf(club.getTotal_seguidores()));
                            initBotonSolicitarAmistad();
                            break;
                        case "error":
                            AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Datos_Club.this);
                            builder.setTitle(getResources().getString(R.string.informacion))
                                    .setMessage(getResources().getString(R.string.error_solicitarAmistad))
                                    .setPositiveButton(getResources().getString(R.string.aceptar), null);
                            builder.show();
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    private void bloquear() {
        // Any non-null response is treated as success; accepting the dialog finishes this
        // activity, and a null response shows nothing.
        WS.bloquear(this, club.getCodigo(), new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object response) {
                if (response != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Datos_Club.this);
                    builder.setTitle(getResources().getString(R.string.informacion))
                            .setMessage(getResources().getString(R.string.bloquearOK))
                            .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            });
                    builder.create().show();
                }
            }
        });
    }

    // region Cosas para animar el titulo en el AppBar y medio oculatar la foto de perfil

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        int maxScroll = appBarLayout.getTotalScrollRange();
        // The ratio is 0 when the bar is expanded and 1 when fully collapsed; with a scroll range
        // of 0 it becomes NaN, every threshold check is false, and both handlers take their
        // expanded branch.
        float percentage = (float) Math.abs(offset) / (float) maxScroll;

        handleAlphaOnTitle(percentage);
        handleToolbarTitleVisibility(percentage);
    }

    /**
     * The flag is flipped together with each fade, so only crossings of the threshold start an
     * animation.
     */
    private void handleToolbarTitleVisibility(float percentage) {
        if (percentage >= PORCENTAJE_PARA_MOSTRAR_TITULO_TOOLBAR) {
            if (!isTituloVisible) {
                startAlphaAnimation(lblToolbar, DURACION_ANIMACION_ALPHA, View.VISIBLE);
                isTituloVisible = true;
            }
        } else {
            if (isTituloVisible) {
                startAlphaAnimation(lblToolbar, DURACION_ANIMACION_ALPHA, View.INVISIBLE);
                isTituloVisible = false;
            }
        }
    }

    /**
     * At full collapse only the flag is cleared, with no fade-out; the fade-in of lyInfoUsuario
     * runs on the first offset below the threshold after that.
     */
    private void handleAlphaOnTitle(float percentage) {
        if (percentage >= PORCENTAJE_PARA_OCULTAR_INFO_USUARIO) {
            if (isContainerTituloVisible) {
                isContainerTituloVisible = false;
            }
        } else {
            if (!isContainerTituloVisible) {
                startAlphaAnimation(lyInfoUsuario, DURACION_ANIMACION_ALPHA, View.VISIBLE);
                isContainerTituloVisible = true;
            }
        }
    }

    /**
     * VISIBLE fades alpha from 0 to 1 and any other value from 1 to 0; fill-after keeps the end
     * alpha once the animation ends, while the view's visibility property is never changed.
     */
    public static void startAlphaAnimation(View v, long duration, int visibility) {
        AlphaAnimation alphaAnimation = (visibility == View.VISIBLE)
                ? new AlphaAnimation(0f, 1f)
                : new AlphaAnimation(1f, 0f);

        alphaAnimation.setDuration(duration);
        alphaAnimation.setFillAfter(true);
        v.startAnimation(alphaAnimation);
    }

    // endregion

    // endregion

    // getters y setters

    public Club getClub() {
        // Returns the club loaded in initView; it is null until onCreate has run.
        return club;
    }

    @Override
    public void setContext(Context context) {
        // Stores the given context in Aplicacion rather than in this activity.
        Aplicacion.getInstance().setCurrentContext(context);
    }
}
