/*
 * Shows nearby users as avatar dots around the user's own avatar, with a distance slider, pinch
 * zoom and a sideways list of the dots under a tap. Tapping the large avatar checks location
 * permission; a grant runs buscarGenteCerca, which asks WS for users within radioGPS, stores or
 * merges them into the shared list from Aplicacion.getUsuariosRadar, and hands that list to
 * renderUsersOnRadar, which makes a Dot per new user through crearPunto. A dot's angle is the
 * compass bearing from the user's position, and its distance from the centre grows with the user's
 * distance compared with the farthest user. Slider release, pinch end and touch release turn the
 * slider progress into a kilometre filter for filtrarUsuariosCercaPorDistancia, which animates the
 * dots to new offsets and fades out those beyond it. A list tap loads the profile through
 * comprobarBloqueo before Activity_Datos_Usuario opens, with isLoadingVC blocking a second load
 * while one is pending.
 */
package com.telsadex.okswingers.controllers;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.telsadex.okswingers.Aplicacion;
import com.telsadex.okswingers.R;
import com.telsadex.okswingers.adapters.AdapterRadar;
import com.telsadex.okswingers.interfaces.OnVolleyCompletionListener;
import com.telsadex.okswingers.models.Usuario;
import com.telsadex.okswingers.utils.Helper;
import com.telsadex.okswingers.views.Dot;
import com.telsadex.okswingers.views.RadarView;
import com.telsadex.okswingers.ws.WS;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

/**
 * Hosted in Activity_Main. Views are looked up in initView, so every view field below stays null
 * until onViewCreated has run.
 */
public class Fragment_Radar extends Fragment {

    //region INITS
    private final String TAG = Fragment_Radar.class.getSimpleName();

    /**
     * Componente radar
     */
    private RadarView radar;

    /**
     * Listview de usuarios cercanos
     */
    private RecyclerView lv;

    /**
     * Pulsator con círculos animados padre
     */
    private PulsatorLayout pulsator;

    /**
     * Holds the small centre avatar and every Dot. Its size is not measured: initView computes it
     * from the screen size into widthParentContainerRadar and heightParentContainerRadar.
     */
    private RelativeLayout containerRadar;

    /**
     * Imágenes a visualizar en el radar como puntos
     */
    private ArrayList<Dot> dots;
    /**
     * Imágenes que al hacer click mostrará al usuario en la lista de puntos
     */
    private ArrayList<Dot> usuariosPulsados;

    /**
     * Variable global de usuario
     */
    private ArrayList<Usuario> usuarios;

    /**
     * Slider de distancia máxima
     */
    private SeekBar distanceSlider;

    /**
     * Built in the constructor. On a grant it marks a search as running, requests nearby users and
     * restarts the pulse. A denial does nothing here; the denied texts set in initView are passed
     * to TedPermission.
     */
    PermissionListener permissionlistener;

    /**
     * Etiquetas
     */
    private TextView lblRadio, lblActualizar, lblInfo;

    /**
     * distancia en GPS
     */
    private int radioGPS = 100;

    /**
     * Controla si el usuario está buscando perfiles
     */
    private boolean buscando;

    /**
     * Indica si es la primera vez o no de búsqueda de usuarios
     */
    private boolean primeraVez;

    /**
     * Avatar del usuario
     */
    private CircleImageView imgAvatar, imgAvatarSmall;

    /**
     * Dimensiones del container
     */
    private int heightParentContainerRadar, widthParentContainerRadar;

    /**
     * Fed by touch events from the container and from each dot. Its listener moves the slider four
     * steps per scale event and applies the filter when the pinch ends.
     */
    private ScaleGestureDetector scaleGestureDetector;

    private ScaleGestureDetector mScaleDetector;

    /**
     * Side in pixels of each user dot, read from icon_size_perfiles_radar in initView before any
     * dot is created.
     */
    private float dp;
    /**
     * Side in pixels of the small centre avatar, read from icon_size_avatar_radar. Half of it,
     * rounded, is the pixel step per radar line in the offset formula of crearPunto and
     * filtrarUsuariosCercaPorDistancia.
     */
    private float overflowPunto;

    /**
     * Número de separación que tendrán los avatares con respecto al centro
     */
    private final int SEPARACION_AVATAR = 35;

    /**
     * Set in onAttach only when the host is an Activity_Main. Some dialogs and intents in
     * cargarUsuario and comprobarBloqueo are built on it; others use Aplicacion.getActivityMain.
     */
    private Activity_Main activity;

    /**
     * Number shown in lblRadio. renderUsersOnRadar sets it to the full user count;
     * filtrarUsuariosCercaPorDistancia resets it to 0, and translateDot adds one for each dot
     * within the filter.
     */
    private int usuariosVisibles = 0;

    /**
     * True while the list is slid up. buscarGenteCerca and the refresh label check it before
     * calling hideScrollRadar, which moves the list down by its height on every call.
     */
    public boolean scrollVisible;

    /**
     * Tiempo y duración de la animación
     */
    private final int ANIMATION_SCROLL = 100;
    /**
     * Duration in ms of each dot's combined move and fade in translateDot. ANIMATION_SCROLL times
     * the list slide.
     */
    private final int ANIMATION_DOT = 300;

    /**
     * Shows every dot after a search, or only the dots gathered by a tap (usuariosPulsados). Items
     * are Dot views, and getUser gives each profile.
     */
    private AdapterRadar adapter;
    /**
     * Horizontal, so the users under a tap scroll sideways along the bottom.
     */
    private LinearLayoutManager mLayoutManager;

    /**
     * {@value} ms de margen de tiempo de actualización
     */
    private static final long RADAR_DELAY = 3000;

    /**
     * Almacena el último valor que la barra de seleccionar distancia obtuvo en la acción táctil
     */
    private int ultimoValorSlider;

    /**
     * Previene de ausencia de peticiones de apertura de ventana en caso de que se hagan varias peticiones
     */
    private boolean isLoadingVC;

    /**
     * Creates the fragment without arguments. All view setup happens later, in onViewCreated.
     */
    public static Fragment_Radar newInstance() {
        Fragment_Radar fragment = new Fragment_Radar();
        return fragment;
    }

    /**
     * Only builds the permission listener. The views do not exist yet, and buscarGenteCerca does
     * nothing until initView has set lblInfo.
     */
    public Fragment_Radar() {
        permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                // Marks the search as running before the request starts; the response callback
                // clears the flag.
                buscando = true;
                buscarGenteCerca();
                mostrarPulsator();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> arrayList) {

            }
        };
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity_Main) {
            activity = ((Activity_Main) context);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout must contain every id that initView looks up.
        return inflater.inflate(R.layout.fragment_radar, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs here because the view now exists and initView reads every widget through getView.
        initView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Volley's cancelAll(Object) cancels queued requests whose tag equals this fragment.
        Aplicacion.getInstance().getRequest().cancelAll(this);
    }


    //endregion

    //region initView
    private void initView() {
        // Every lookup goes through getView, so this works only from onViewCreated onward.
        radar = (RadarView) getView().findViewById(R.id.radar);
        lv = (RecyclerView) getView().findViewById(R.id.lv);
        pulsator = (PulsatorLayout) getView().findViewById(R.id.pulsator);

        imgAvatar = (CircleImageView) getView().findViewById(R.id.imgAvatar);
        containerRadar = (RelativeLayout) getView().findViewById(R.id.containerRadar);
        distanceSlider = (SeekBar) getView().findViewById(R.id.distanceSlider);
        lblRadio = (TextView) getView().findViewById(R.id.lblRadio);
        lblActualizar = (TextView) getView().findViewById(R.id.lblActualizar);
        lblInfo = (TextView) getView().findViewById(R.id.lblInfo);

        // Falls back to the activity held by Aplicacion when the fragment has no activity yet. The
        // same fallback is used for the bar dimension below.
        if (getActivity() != null)
            scaleGestureDetector = new ScaleGestureDetector(getActivity(), new simpleOnScaleGestureListener());
        else {
            scaleGestureDetector = new ScaleGestureDetector(Aplicacion.getInstance().getActivityMain(),
                    new simpleOnScaleGestureListener());
        }

        // Resets the flags. primeraVez makes the first answer replace the shared user list; later
        // answers are merged into it.
        buscando = false;
        primeraVez = true;
        isLoadingVC = false;

        usuarios = new ArrayList<>();

        float dimensionBarra;
        if (getActivity() != null) {
            dimensionBarra = getResources().getDimension(R.dimen.height60);
        } else {
            dimensionBarra = Aplicacion.getInstance().getActivityMain().getResources().getDimension(R.dimen.height60);
        }

        /**
         * Instanciamos las dimensiones de ancho y alto
         */
        widthParentContainerRadar = Helper.getScreenWidth();
        // The height is computed, not measured: screen height minus the height60 bar and the
        // status bar. For a 1920 px screen, a 168 px bar and a 72 px status bar it is 1680, so the
        // radar centre is 840 px down.
        heightParentContainerRadar = Math.round(Helper.getScreenHeight() -
                dimensionBarra -
                Helper.getStatusBarHeight(Aplicacion.getInstance().getActivityMain()));

        /**
         * Ponemos el listView fuera de la vista
         */
        lv.setY(heightParentContainerRadar);

        // Loads only imgAvatar here. imgAvatarSmall is still null and gets its image in
        // crearImagenAvatar.
        actualizarAvatar();

        mLayoutManager = new LinearLayoutManager(Aplicacion.getInstance().getActivityMain(), LinearLayoutManager.HORIZONTAL, false);
        lv.setLayoutManager(mLayoutManager);
        lv.setHasFixedSize(true);

        // Clicks in the list open profiles. The adapter data is swapped between all dots and the
        // tapped dots, so positions refer to whichever list is current.
        adapter = new AdapterRadar();
        adapter.setOnItemClickListener(new AdapterRadar.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Clicks are ignored while a profile load is pending. isLoadingVC is set before
                // the request and cleared when comprobarBloqueo's callback receives any answer.
                if (position >= 0 && !isLoadingVC) {
                    // Guards against a stale position after setData has swapped in a shorter list.
                    if (position < adapter.getData().size()) {
                        isLoadingVC = true;
                        Usuario usuario = adapter.get(position).getUser();
                        comprobarBloqueo(adapter.get(position).getUser().getCodigo(), usuario);
                    }
                }
            }
        });
        lv.setAdapter(adapter);

        isLoadingVC = false;
        scrollVisible = false;

        dots = new ArrayList<>();

        usuariosPulsados = new ArrayList<>();

        // Touches on empty radar space are handled here. Dots have their own listener that
        // consumes their touches.
        containerRadar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Releasing a touch hides the list and reapplies the slider's current value as a
                // filter. Every other event goes to the scale detector so a pinch can move the
                // slider.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                        hideScrollRadar();
                        double maxDistancia = obtenerMaximaDistancia(Aplicacion.getInstance().getUsuariosRadar());
                        // Progress maps linearly onto 0 to the farthest user. At progress 50 of a
                        // max of 100, with the farthest user at 8 km, the filter is 4 km; anything
                        // under 1 km is raised to 1.
                        double filtroDistancia = (distanceSlider.getProgress() * maxDistancia) / distanceSlider.getMax();
                        if (filtroDistancia < 1)
                            filtroDistancia = 1;

                        filtrarUsuariosCercaPorDistancia(filtroDistancia);

                        lblRadio.setVisibility(View.VISIBLE);
                        distanceSlider.setVisibility(View.VISIBLE);

                        break;
                    default:
                        scaleGestureDetector.onTouchEvent(event);
                        break;

                }
                // Consumes every event so the gesture stays with the container and the detector.
                return true;
            }
        });

        dp = Aplicacion.getInstance().getActivityMain().getResources().getDimension(R.dimen.icon_size_perfiles_radar);
        overflowPunto = Aplicacion.getInstance().getActivityMain().getResources().getDimension(R.dimen.icon_size_avatar_radar);
        // 0 means the slider has not been released yet. renderUsersOnRadar then shows every user
        // instead of reapplying a stored filter.
        ultimoValorSlider = 0;
        distanceSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Keeps progress at 1 or more. setProgress calls this listener again with 1, and
                // that call takes the label branch.
                if (i < 1) {
                    distanceSlider.setProgress(1);
                } else {
                    double maxDistancia = obtenerMaximaDistancia(Aplicacion.getInstance().getUsuariosRadar());
                    double filtroDistancia = (i * maxDistancia) / seekBar.getMax();
                    if (filtroDistancia < 1)
                        filtroDistancia = 1;
                    // Only the label changes while dragging; the dots move when the finger lifts
                    // in onStopTrackingTouch. String.format uses the default locale, so the
                    // decimal separator may be a comma.
                    lblRadio.setText(String.format("%.1f", filtroDistancia) + " km");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Remembered so the next search reapplies this filter in renderUsersOnRadar.
                ultimoValorSlider = seekBar.getProgress();
                double maxDistancia = obtenerMaximaDistancia(Aplicacion.getInstance().getUsuariosRadar());
                double filtroDistancia = (seekBar.getProgress() * maxDistancia) / seekBar.getMax();
                if (filtroDistancia < 1)
                    filtroDistancia = 1;
                filtrarUsuariosCercaPorDistancia(filtroDistancia);
            }
        });

        // The refresh label searches again without the permission check and first slides away any
        // open list.
        lblActualizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (scrollVisible)
                    hideScrollRadar();
                buscarGenteCerca();
            }
        });

        // Starts at full range, so the first filter covers the farthest user. If the value
        // changes, onProgressChanged fires and writes the km label.
        distanceSlider.setProgress(distanceSlider.getMax());

        // Must follow the dimension setup above, because it centres the small avatar from
        // widthParentContainerRadar, heightParentContainerRadar and overflowPunto.
        crearImagenAvatar();
        imgAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for fine and coarse location. A grant reaches permissionlistener, which
                // starts the search and the pulse.
                TedPermission.with(Aplicacion.getInstance().getApplicationContext())
                        .setPermissionListener(permissionlistener)
                        .setDeniedTitle(getResources().getString(R.string.error_permisoDenegado))
                        .setDeniedMessage(getResources().getString(R.string.error_textoPermisoDenegado))
                        .setGotoSettingButtonText(getResources().getString(R.string.opciones))
                        .setDeniedCloseButtonText(getResources().getString(R.string.cerrar))
                        .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                        .check();
            }
        });

        // The pulse runs until a search response stops and hides it.
        mostrarPulsator();
    }

    @Override
    public void onResume() {
        super.onResume();

        String textview_name = TAG;
        // Reports the screen to Firebase Analytics as a view_item event carrying the class name,
        // and to the Google Analytics tracker as a screen view.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(Aplicacion.getInstance().getActivityMain());
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Event.VIEW_ITEM, textview_name);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        Tracker mTracker = Aplicacion.getInstance().getDefaultTracker();
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pauses the application-scoped Glide manager that actualizarAvatar and crearPunto load
        // images through.
        Glide.with(Aplicacion.getInstance().getApplicationContext()).pauseRequests();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Acts only when the page is shown and the fragment is resumed: the action bar turns
        // transparent and takes the radar title.
        if (isVisibleToUser && isResumed()) {
            Aplicacion.getInstance().getActivityMain().getSupportActionBar()
                    .setBackgroundDrawable(new ColorDrawable(
                            ContextCompat.getColor(
                                    Aplicacion.getInstance().getActivityMain(), android.R.color.transparent)));
            Aplicacion.getInstance().getActivityMain().getSupportActionBar().setTitle(getResources().getString(R.string.radar));
        }
    }

    /**
     * Restarts the pulse rings with four rings, a 5000 ms cycle and the accent colour, and makes
     * them visible. buscarGenteCerca's callback stops and hides them.
     */
    private void mostrarPulsator() {
        pulsator.start();
        pulsator.setCount(4);
        pulsator.setDuration(5000);
        pulsator.setColor(ContextCompat.getColor(Aplicacion.getInstance().getActivityMain(), R.color.colorAccent));
        pulsator.setInterpolator(2);
        pulsator.setVisibility(View.VISIBLE);
    }
    //endregion

    //region WebService
    public void buscarGenteCerca() {
        // Does nothing until initView has set lblInfo. Each call starts the field list afresh
        // before the request.
        if (lblInfo != null) {
            usuarios = new ArrayList<>();
            // Searches around the position stored in Aplicacion with radius radioGPS. The callback
            // gets a VolleyError, a list of Usuario or null, and each case is handled below.
            WS.buscarGenteCerca(Aplicacion.getInstance().getActivityMain(), Aplicacion.getInstance().getMiPosicion(), radioGPS, new OnVolleyCompletionListener() {
                @Override
                public void onVolleyComplete(Object result) {
                    // Every answer clears the searching flag and hides the info label before the
                    // result is inspected.
                    buscando = false;
                    lblInfo.setVisibility(View.INVISIBLE);
                    if (result != null) {

                        //region ERROR
                        if (result instanceof VolleyError) {
                            VolleyError error = (VolleyError) result;

                            //region Error 401, 404, 500
                            if (error.networkResponse != null) {
                                switch (error.networkResponse.statusCode) {
                                    //region ERROR 401
                                    case 401:
                                        // Dialogs are skipped while the activity is finishing,
                                        // because showing a window on a finishing activity can
                                        // fail.
                                        if (!Aplicacion.getInstance().getActivityMain().isFinishing()) {
                                            AlertDialog.Builder builder401 = new AlertDialog.Builder(Aplicacion.getInstance().getActivityMain());
                                            builder401.setTitle(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.informacion))
                                                    .setMessage(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.error_authKey))
                                                    .setPositiveButton(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // On confirmation an auth error logs the user out
                                                            // and relaunches the app through its launch intent
                                                            // with CLEAR_TOP.
                                                            Helper.cerrarSesion(Aplicacion.getInstance().getActivityMain());

                                                            Intent i = Aplicacion.getInstance().getActivityMain().getBaseContext().getPackageManager()
                                                                    .getLaunchIntentForPackage(Aplicacion.getInstance().getActivityMain().getBaseContext().getPackageName());
                                                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                            Aplicacion.getInstance().getActivityMain().startActivity(i);
                                                        }
                                                    })
                                                    .setIcon(R.drawable.logo_redondo);

                                            AlertDialog dialog401 = builder401.create();
                                            if (!dialog401.isShowing())
                                                dialog401.show();
                                        }
                                        break;
//endregion

                                    //region ERROR 404
                                    case 404:
                                        if (!Aplicacion.getInstance().getActivityMain().isFinishing()) {
                                            AlertDialog.Builder builder404 = new AlertDialog.Builder(Aplicacion.getInstance().getActivityMain());
                                            builder404.setTitle(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.informacion))
                                                    .setMessage(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.error_usuarioNoEncontrado))
                                                    .setPositiveButton(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.aceptar), null)
                                                    .setIcon(R.drawable.logo_redondo);
                                            builder404.create().show();
                                        }
                                        break;
                                    //endregion

                                    //region ERROR 500
                                    case 500:
                                        if (!Aplicacion.getInstance().getActivityMain().isFinishing()) {
                                            AlertDialog.Builder builder500 = new AlertDialog.Builder(Aplicacion.getInstance().getActivityMain());
                                            builder500.setTitle(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.informacion))
                                                    .setMessage(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.error_servidor))
                                                    .setPositiveButton(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.aceptar), null)
                                                    .setIcon(R.drawable.logo_redondo);
                                            builder500.create().show();
                                        }
                                        break;
//endregion
                                }
                            } else {
                                // Without a network response, such as a timeout or no connection,
                                // the server error is shown. The method returns early, so it stops
                                // the pulse here because the stop at the end is skipped.
                                AlertDialog.Builder builder = new AlertDialog.Builder(Aplicacion.getInstance().getActivityMain());
                                builder.setTitle(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.informacion))
                                        .setMessage(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.error_servidor))
                                        .setPositiveButton(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.aceptar), null)
                                        .setIcon(R.drawable.logo_redondo);
                                if (!Aplicacion.getInstance().getActivityMain().isFinishing())
                                    builder.create().show();
                                pulsator.stop();
                                pulsator.setVisibility(View.GONE);
                                return;
                            }
//endregion

                        }
                        //endregion

                        //region CORRECTO
                        else {
                            // This local shadows the field of the same name;
                            // Fragment_Radar.this.usuarios below refers to the field.
                            final ArrayList<Usuario> usuarios = (ArrayList<Usuario>) result;
                            if (usuarios.size() > 0) {


                                // Users were found: the large avatar gives way to the radar, the
                                // slider and its label.
                                imgAvatar.setVisibility(View.GONE);
                                containerRadar.setVisibility(View.VISIBLE);
                                lblRadio.setVisibility(View.VISIBLE);
                                distanceSlider.setVisibility(View.VISIBLE);

                                if (scrollVisible)
                                    hideScrollRadar();

                                // After the first search the shared list is merged. Each answered
                                // user is added, or replaced at its index when contains finds an
                                // equal one by Usuario's equals. Then every shared user missing
                                // from the answer is removed, looping over a copy so removing does
                                // not break the iteration.
                                if (!primeraVez) {
                                    for (Usuario tmp : usuarios) {
                                        Fragment_Radar.this.usuarios.add(tmp);
                                        if (!Aplicacion.getInstance().getUsuariosRadar().contains(tmp))
                                            Aplicacion.getInstance().getUsuariosRadar().add(tmp);
                                        else {
                                            Aplicacion.getInstance().getUsuariosRadar().set(Aplicacion.getInstance().getUsuariosRadar().indexOf(tmp), tmp);
                                        }
                                    }

                                    ArrayList<Usuario> copy = new ArrayList<>(Aplicacion.getInstance().getUsuariosRadar());
                                    for (Usuario tmp : copy) {
                                        if (!usuarios.contains(tmp))
                                            Aplicacion.getInstance().getUsuariosRadar().remove(Aplicacion.getInstance().getUsuariosRadar().indexOf(tmp));
                                    }

                                } else {
                                    // On the first answer the shared list is cleared and then
                                    // replaced by the answer list object itself.
                                    Fragment_Radar.this.usuarios = usuarios;
                                    Aplicacion.getInstance().getUsuariosRadar().clear();
                                    Aplicacion.getInstance().setUsuariosRadar(usuarios);
                                }

                                // Dots are built from the shared list. The adapter then shows
                                // every dot until a tap narrows it.
                                cargarUsuariosEnRadar();
                                adapter.setData(dots);
                                adapter.notifyDataSetChanged();
                            } else {
                                // No users: the large avatar returns, the filter controls hide,
                                // and every dot is removed from the container and from dots.
                                imgAvatar.setVisibility(View.VISIBLE);
                                containerRadar.setVisibility(View.VISIBLE);
                                lblRadio.setVisibility(View.INVISIBLE);
                                distanceSlider.setVisibility(View.INVISIBLE);

                                for (Dot tmp : dots) {
                                    containerRadar.removeView(tmp);
                                }
                                dots.clear();
                                if (!Aplicacion.getInstance().getActivityMain().isFinishing()) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(Aplicacion.getInstance().getActivityMain());
                                    builder.setTitle(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.informacion))
                                            .setMessage(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.noUsuarios))
                                            .setPositiveButton(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // Confirming keeps the filter controls hidden.
                                                    lblRadio.setVisibility(View.INVISIBLE);
                                                    distanceSlider.setVisibility(View.INVISIBLE);
                                                }
                                            })
                                            .setIcon(R.drawable.logo_redondo);
                                    AlertDialog dialog = builder.create();
                                    if (!dialog.isShowing())
                                        dialog.show();
                                }
                            }
                        }
                        //endregion

                    }
                    // Reached on every path except the early return above, including a null
                    // result.
                    pulsator.stop();
                    pulsator.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Adds the small avatar centred in the container. With a 1080 px width and a 120 px avatar, X
     * is 540 - 60 = 480. Dot positions are offsets from its X and Y, so it must exist before any
     * dot is placed.
     */
    private void crearImagenAvatar() {

        imgAvatarSmall = new CircleImageView(Aplicacion.getInstance().getActivityMain());

        imgAvatarSmall.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imgAvatarSmall.setBorderWidth(2);
        imgAvatarSmall.setBorderColor(Color.WHITE);
        float overflow = Aplicacion.getInstance().getActivityMain().getResources().getDimension(R.dimen.icon_size_avatar_radar);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Math.round(overflowPunto), Math.round(overflowPunto));
        imgAvatarSmall.setLayoutParams(lp);
        imgAvatarSmall.setX((widthParentContainerRadar / 2) - (overflowPunto / 2));
        imgAvatarSmall.setY((heightParentContainerRadar / 2) - (overflowPunto / 2));
        containerRadar.addView(imgAvatarSmall);

        // The call in initView ran before this view existed.
        actualizarAvatar();
    }

    /**
     * Always renders the shared list from Aplicacion, which after a merge can differ from the list
     * the callback received.
     */
    private void cargarUsuariosEnRadar() {
        if (Aplicacion.getInstance().getUsuariosRadar().size() > 0) {
            renderUsersOnRadar(Aplicacion.getInstance().getUsuariosRadar());
        }
    }

    /**
     * Adds dots for new users, drops dots for users who left, and then either reapplies the stored
     * filter or labels the full set.
     */
    private void renderUsersOnRadar(ArrayList<Usuario> usuarios) {
        if (usuarios.size() == 0)
            return;

        // Before any filter, every user counts as visible.
        usuariosVisibles = usuarios.size();

        //region Obtener distancia máxima
        double maxDistance = obtenerMaximaDistancia(usuarios);
        //endregion

        //region Eliminar puntos que ya no están en el radar
        ArrayList<Dot> copy = new ArrayList<>(dots);
        // Dots whose user is no longer in the shared list leave both the container and dots.
        // Looping over a copy allows removing from dots inside the loop.
        for (Dot tmp : copy) {
            if (!Aplicacion.getInstance().getUsuariosRadar().contains(tmp.getUser())) {
                containerRadar.removeView(tmp);
                dots.remove(dots.indexOf(tmp));
            }
        }
        //endregion

        //region Transformar usuarios en puntos en el radar
        for (Usuario tmp : usuarios) {
            // A user already on the radar, matched by code ignoring case, keeps its dot and
            // position. Only new users get a dot.
            boolean tienePunto = false;
            for (Dot mDot : dots) {
                if (mDot.getUser().getCodigo().equalsIgnoreCase(tmp.getCodigo())) {
                    tienePunto = true;
                    break;
                }
            }
            if (!tienePunto) {
                Dot dot = crearPunto(tmp, Aplicacion.getInstance().getMiPosicion(), maxDistance);
                dots.add(dot);
                containerRadar.addView(dot);
            }
        }
        //endregion

        imgAvatarSmall.bringToFront();
        // Keeps the centre avatar and the list above the dots just added.
        lv.bringToFront();

        // With ultimoValorSlider at 0, the label shows every user and the farthest distance
        // instead of reapplying a stored slider value and its filter.
        if (ultimoValorSlider > 0) {
            distanceSlider.setProgress(ultimoValorSlider);
            filtrarUsuariosCercaPorDistancia(Math.max(1, (ultimoValorSlider * maxDistance) / distanceSlider.getMax()));
        } else
            lblRadio.setText(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.personasRadioKM, usuariosVisibles, String.format("%.1f", maxDistance)));

        // From here on, search answers are merged into the shared list instead of replacing it.
        primeraVez = false;
    }

    /**
     * Hacemos que el listView se muestre con los usuarios correspondientes a la imagen/s pulsado/s
     *
     * @param dot imagen
     */
    private void onClickCirculoPulsado(Dot dot) {
        // Puts the list back below the container before collecting, so showScrollRadar slides it
        // up from there.
        lv.setY(heightParentContainerRadar);
        usuariosPulsados = new ArrayList<>();

        // Gathers every dot whose hit rectangle overlaps the tapped one, the tapped dot included,
        // so stacked avatars all reach the list. Zoom is turned off on every dot and back on for
        // the gathered ones.
        for (Dot tmp : dots) {
            if (tmp.isZoomEnabled())
                tmp.setZoomEnabled(false);
            Rect rc1 = new Rect();
            dot.getHitRect(rc1);

            Rect rc2 = new Rect();
            tmp.getHitRect(rc2);

            if (Rect.intersects(rc1, rc2)) {
                usuariosPulsados.add(tmp);

                adapter.notifyDataSetChanged();

                tmp.setZoomEnabled(true);
            }
        }
        // The gathered dots replace the adapter data and the slider makes way for the list. With
        // none gathered, the slider returns and the list hides.
        if (usuariosPulsados.size() > 0) {
            adapter.setData(usuariosPulsados);
            lblRadio.setVisibility(View.INVISIBLE);
            distanceSlider.setVisibility(View.INVISIBLE);
            showScrollRadar();
        } else {
            lblRadio.setVisibility(View.VISIBLE);
            distanceSlider.setVisibility(View.VISIBLE);
            hideScrollRadar();
        }
    }

    /**
     * Loads a profile only after a tap has gathered dots and no load is pending.
     */
    private void onClickPerfil(Usuario user) {
        if (usuariosPulsados.size() > 0) {
            if (!isLoadingVC) {
                cargarUsuario(user);
            }
        }
    }

    /**
     * An empty token on getUsuarioSuplantado selects the stored user's avatar; otherwise the
     * impersonated user's avatar is used. Each image view is loaded only once it exists, and a
     * failed load shows the round logo.
     */
    public void actualizarAvatar() {
        //region Permitir suplantar con token de usuario
        String avatar;
        if (Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty())
            avatar = Helper.LoadUsuario(Aplicacion.getInstance().getActivityMain()).getAvatar();
        else
            avatar = Aplicacion.getInstance().getUsuarioSuplantado().getAvatar();
        //endregion
        if (imgAvatar != null)
            Glide.with(Aplicacion.getInstance().getApplicationContext())
                    .load(avatar)
                    .asBitmap()
                    .error(R.drawable.logo_redondo)
                    .into(imgAvatar);
        if (imgAvatarSmall != null)
            Glide.with(Aplicacion.getInstance().getApplicationContext())
                    .load(avatar)
                    .asBitmap()
                    .error(R.drawable.logo_redondo)
                    .into(imgAvatarSmall);
    }

    /**
     * Public entry that lets the host refresh the radar.
     */
    public void actualizarPersonas() {
        buscarGenteCerca();
    }

    /**
     * Loads the full profile, copies the radar entry's distance onto it, stores it as the selected
     * user and opens Activity_Datos_Usuario for result 102. isLoadingVC stays set for the whole
     * request and is cleared after any answer.
     */
    private void cargarUsuario(final Usuario user) {
        isLoadingVC = true;
        WS.cargarPerfilUsuario(Aplicacion.getInstance().getActivityMain(), user.getCodigo(), new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object result) {
                //region Comprobación de resultado
                if (result != null) {
                    //region ERROR
                    if (result instanceof VolleyError) {
                        VolleyError error = (VolleyError) result;

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                        // A missing network response maps to 0 and lands in the default branch,
                        // which shows the server error like a 500.
                        switch (error.networkResponse != null ? error.networkResponse.statusCode : 0) {
                            //region ERROR 401
                            case 401:
                                builder.setTitle(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.informacion))
                                        .setMessage(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.error_authKey))
                                        .setPositiveButton(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Helper.cerrarSesion(activity);
                                                Intent i = Aplicacion.getInstance().getActivityMain().getBaseContext().getPackageManager()
                                                        .getLaunchIntentForPackage(Aplicacion.getInstance().getActivityMain().getBaseContext().getPackageName());
                                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(i);
                                            }
                                        })
                                        .setIcon(R.drawable.logo_redondo);
                                builder.create().show();
                                break;
//endregion

                            //region ERROR 404
                            case 404:
                                builder.setTitle(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.informacion))
                                        .setMessage(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.error_usuarioNoEncontrado))
                                        .setPositiveButton(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.aceptar), null)
                                        .setIcon(R.drawable.logo_redondo);
                                builder.create().show();
                                break;
//endregion

                            //region ERROR 500
                            case 500:
                            default:
                                builder.setTitle(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.informacion))
                                        .setMessage(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.error_servidor))
                                        .setPositiveButton(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.aceptar), null)
                                        .setIcon(R.drawable.logo_redondo);
                                builder.create().show();
                                break;
//endregion
                        }
                    }
                    //endregion

                    //region CORRECTO
                    else {
                        Usuario usuario = (Usuario) result;
                        // The loaded profile takes its distance from the radar entry.
                        usuario.setDistancia(user.getDistancia());
                        Aplicacion.getInstance().setUsuarioSeleccionado(usuario);
                        Intent i = new Intent(activity, Activity_Datos_Usuario.class);
                        startActivityForResult(i, 102);
                    }
                    //endregion
                }
                //endregion

                //region ERROR DESCONOCIDO
                else {
                    // A null result shows the generic load error.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    builder.setTitle(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.informacion))
                            .setMessage(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.error_cargarUsuario))
                            .setPositiveButton(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.aceptar), null)
                            .setIcon(R.drawable.logo_redondo);
                    builder.create().show();
                }
                isLoadingVC = false;
                //endregion
            }
        });
    }

    /**
     * Opens a profile through the same request as cargarUsuario, but reads an error body as JSON
     * to tell the block cases apart. The flag is cleared as soon as any answer arrives.
     */
    private void comprobarBloqueo(final String codigo, final Usuario usuario) {
        WS.cargarPerfilUsuario(Aplicacion.getInstance().getActivityMain(), codigo, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object result) {
                isLoadingVC = false;
                if (result != null) {
                    if (result instanceof VolleyError) {
                        VolleyError error = (VolleyError) result;
                        if (error.networkResponse != null) {
                            if (error.networkResponse.data != null) {
                                try {
                                    // The error bytes are decoded with the platform default
                                    // charset before parsing.
                                    String data = new String(error.networkResponse.data);
                                    JSONObject json = new JSONObject(data);

                                    // Acts only when the body has a non-empty error field. With
                                    // tipo true it shows the type message; with bloqueado and
                                    // pormi both true it offers the blocked-users list; otherwise
                                    // it shows the second block message. A body without an error
                                    // field shows nothing.
                                    if (!json.optString("error").isEmpty()) {
                                        if (json.optBoolean("tipo")) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(Aplicacion.getInstance().getActivityMain());
                                            builder.setTitle(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.informacion))
                                                    .setMessage(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.error_usuarioBloqueadoTipo))
                                                    .setPositiveButton(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.aceptar), null)
                                                    .setIcon(R.drawable.logo_redondo);
                                            builder.create().show();
                                        } else if (json.optBoolean("bloqueado") && json.optBoolean("pormi")) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                            builder.setTitle(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.informacion))
                                                    .setMessage(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.error_usuarioBloqueado))
                                                    .setNegativeButton(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.cancelar), null)
                                                    .setPositiveButton(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            Intent i = new Intent(Aplicacion.getInstance().getActivityMain(), Activity_Lista_Bloqueados.class);
                                                            startActivity(i);
                                                        }
                                                    })
                                                    .setIcon(R.drawable.logo_redondo);
                                            builder.create().show();
                                        } else {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(Aplicacion.getInstance().getActivityMain());
                                            builder.setTitle(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.informacion))
                                                    .setMessage(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.error_usuarioBloqueado2))
                                                    .setPositiveButton(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.aceptar), null)
                                                    .setIcon(R.drawable.logo_redondo);
                                            builder.create().show();
                                        }
                                    }
                                } catch (JSONException e) {
                                    // A body that is not valid JSON shows the generic load error.
                                    e.printStackTrace();
                                    new AlertDialog.Builder(activity).setTitle(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.informacion))
                                            .setMessage(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.error_cargarUsuario))
                                            .setPositiveButton(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.aceptar), null)
                                            .setIcon(R.drawable.logo_redondo).show();
                                }
                            }
                        }
                    } else {
                        // Started from Aplicacion's activity, so result 102 reaches that
                        // activity's onActivityResult and not this fragment's.
                        Usuario mUsuario = (Usuario) result;
                        mUsuario.setDistancia(usuario.getDistancia());
                        Aplicacion.getInstance().setUsuarioSeleccionado(mUsuario);
                        Intent i = new Intent(Aplicacion.getInstance().getActivityMain(), Activity_Datos_Usuario.class);
                        Aplicacion.getInstance().getActivityMain().startActivityForResult(i, 102);
                    }
                }
            }
        });
    }
    //endregion

    //region Auxiliares
    private double obtenerMinimaDistancia(ArrayList<Usuario> usuarios) {
        // Starts at 1, so it returns the smallest distance when that is under 1 km and 1
        // otherwise, including for an empty list.
        double minimaDistancia = 1;
        for (Usuario tmp : usuarios) {
            if (tmp.getDistancia().floatValue() < minimaDistancia) {
                minimaDistancia = tmp.getDistancia().floatValue();
            }
        }
        return minimaDistancia;
    }

    /**
     * Starts at 1, so the result is never below 1. Users at 0.4, 3 and 7.5 give 7.5; an empty list
     * or all users under 1 km give 1, which keeps divisions by this value away from zero.
     */
    private double obtenerMaximaDistancia(ArrayList<Usuario> usuarios) {
        double maximaDistancia = 1;
        for (Usuario tmp : usuarios) {
            if (tmp.getDistancia().floatValue() > maximaDistancia) {
                maximaDistancia = tmp.getDistancia().floatValue();
            }
        }
        return maximaDistancia;
    }

    /**
     * Builds one Dot: it starts centred, gets its avatar through Glide, stores its bearing and
     * offset, and is then moved into place by rotarPunto.
     */
    private Dot crearPunto(Usuario tmp, LatLng myLoc, double maxDistance) {
        Dot dot = new Dot(Aplicacion.getInstance().getActivityMain());
        dot.setVisibility(View.INVISIBLE);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Math.round(dp), Math.round(dp));
        dot.setLayoutParams(lp);
        dot.setX((widthParentContainerRadar / 2) - (dp / 2));
        dot.setY((heightParentContainerRadar / 2) - (dp / 2));

        dot.setColision(false);
        dot.setNumColisiones(0);

        // An empty avatar loads the round logo directly; a failed download falls back to the same
        // logo.
        if (!tmp.getAvatar().isEmpty()) {
            Glide.with(Aplicacion.getInstance().getApplicationContext()).load(tmp.getAvatar())
                    .error(R.drawable.logo_redondo)
                    .into(dot);
        } else {
            Glide.with(Aplicacion.getInstance().getApplicationContext()).load(R.drawable.logo_redondo)
                    .into(dot);
        }
        dot.setVisibility(View.VISIBLE);
        dot.setUser(tmp);

        // The user's coordinates come from the latitude and longitude in the search answer. The
        // bearing is measured from the position stored in Aplicacion.
        LatLng userLoc = new LatLng(tmp.getLatitud(), tmp.getLongitud());

        double bearing = getHeadingForDirectionFromCoordinate(Aplicacion.getInstance().getMiPosicion(), userLoc);
        dot.setBearing(bearing);

        //region Set coordinates
        double distance = Math.max(
                SEPARACION_AVATAR * Aplicacion.getInstance().getActivityMain().getResources().getDisplayMetrics().density,
                (tmp.getDistancia() * radar.getLines() * Math.round(overflowPunto / 2)) / maxDistance);
        //endregion

        dot.setUserDistance(tmp.getDistancia());
        // The offset above is the user's share of maxDistance, times radar.getLines(), times half
        // the avatar size rounded, but never under 35 dp. With 3 lines, a 120 px avatar (step 60),
        // a user at 5 km and the farthest at 10 km it is 5*3*60/10 = 90 px. A user at 1 km gets 18
        // px, raised to 105 px at density 3.
        dot.setDistance(distance);

        // Clickable but not focusable, so the first tap goes straight to the touch listener.
        dot.setZoomEnabled(true);
        dot.setClickable(true);
        dot.setFocusable(false);
        dot.setFocusableInTouchMode(false);
        // The per-dot clickable flag records whether the current gesture used a second finger.
        dot.setOnTouchListener(new View.OnTouchListener() {
            private boolean clickable = true;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i(TAG, "" + event.getActionMasked());
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // A second finger makes this a pinch, not a tap, and the pinch goes on
                        // to the scale detector.
                        clickable = false;
                        scaleGestureDetector.onTouchEvent(event);
                        break;
                    case MotionEvent.ACTION_UP:
                        // A lift counts as a tap only for a one-finger gesture on a fully opaque
                        // dot. A dot faded out or mid-fade, or the end of a pinch, reapplies the
                        // slider's current filter instead.
                        if (clickable && v.getAlpha() == 1) {
                            Dot dot = (Dot) v;
                            onClickCirculoPulsado(dot);
                        } else {
                            double maxDistancia = obtenerMaximaDistancia(Aplicacion.getInstance().getUsuariosRadar());
                            double filtroDistancia = (Fragment_Radar.this.distanceSlider.getProgress() * maxDistancia) / Fragment_Radar.this.distanceSlider.getMax();
                            if (filtroDistancia < 1)
                                filtroDistancia = 1;
                            filtrarUsuariosCercaPorDistancia(filtroDistancia);
                        }
                        // Re-armed after every lift for the next gesture.
                        clickable = true;
                        break;
                    default:
                        scaleGestureDetector.onTouchEvent(event);
                        break;

                }
                Log.i(TAG, "----");
                // Consumes every event so the container's listener does not also handle it.
                return true;
            }
        });

        //region Set rotación punto
        rotarPunto(dot, 0, bearing, distance);
        //endregion

        dot.bringToFront();
        return dot;
    }

    /**
     * Places the dot at the given distance along the screen angle, measured from the small
     * avatar's top-left corner. With degrees -90 and distance 90, cos gives 0 and sin gives -1, so
     * the dot sits 90 px straight above that corner.
     */
    private void rotarPunto(Dot dot, float angle, double degrees, double distance) {
        int x = (int) (Math.cos(Helper.degreesToRadians(degrees)) * distance + imgAvatarSmall.getX());
        int y = (int) (Math.sin(Helper.degreesToRadians(degrees)) * distance + imgAvatarSmall.getY());
        dot.setX(x);
        dot.setY(y);
    }

    /**
     * Initial great-circle bearing from fromLoc to toLoc, clockwise from north, between -180 and
     * 180. It is the atan2 of the east and north components.
     */
    private double getHeadingForDirectionFromCoordinate(LatLng fromLoc, LatLng toLoc) {
        double fLat = Helper.degreesToRadians(fromLoc.latitude);
        double fLng = Helper.degreesToRadians(fromLoc.longitude);
        double tLat = Helper.degreesToRadians(toLoc.latitude);
        double tLng = Helper.degreesToRadians(toLoc.longitude);

        double degree = Helper.radiansToDegrees(Math.atan2(
                Math.sin(tLng - fLng) * Math.cos(tLat),
                Math.cos(fLat) * Math.sin(tLat) - Math.sin(fLat) * Math.cos(tLat) * Math.cos(tLng - fLng)));

        // Turns the clockwise compass bearing into a screen angle, where 0 points right and -90
        // up: 0 (north) becomes -90, 90 (east) 0, 180 (south) 90 and -90 (west) -180. rotarPunto
        // and translateDot feed this value straight into cos and sin.
        return degree - 90;
    }

    /**
     * Each scale event moves the slider four steps. Spreading the fingers (factor above 1) lowers
     * progress and narrows the filter; pinching raises it.
     */
    public class simpleOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();
            // Rounds through a string to two decimals; replace turns a locale comma into a dot so
            // parseFloat accepts it. 1.004 becomes "1.00" and then 1.0, so tiny jitter changes
            // nothing.
            factor = Float.parseFloat(String.format("%.2f", factor).replace(",", "."));

            int product;
            if (factor > 1) {
                product = -4;
            } else if (factor == 1) {
                product = 0;
            } else {
                product = 4;
            }

            // The SeekBar clamps progress to its range, and onProgressChanged pushes a result
            // below 1 back to 1.
            distanceSlider.setProgress(distanceSlider.getProgress() + product);

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            Log.i(TAG, "ON SCALE END");

            // When the pinch ends the value is remembered and its filter applied, as
            // onStopTrackingTouch does for a drag.
            ultimoValorSlider = Fragment_Radar.this.distanceSlider.getProgress();
            double maxDistancia = obtenerMaximaDistancia(Aplicacion.getInstance().getUsuariosRadar());
            double filtroDistancia = (Fragment_Radar.this.distanceSlider.getProgress() * maxDistancia) / Fragment_Radar.this.distanceSlider.getMax();
            if (filtroDistancia < 1)
                filtroDistancia = 1;
            filtrarUsuariosCercaPorDistancia(filtroDistancia);
        }
    }

    /**
     * Recomputes each dot's offset against the filter instead of the farthest user, so a smaller
     * filter spreads the nearer dots outward, then animates each dot there. With a 5 km filter and
     * 3 lines, a user at 5 km lands at the third line and one at 10 km twice as far out, faded.
     */
    private void filtrarUsuariosCercaPorDistancia(final double maxDistance) {

        // Reset here; translateDot then counts each dot within the filter.
        usuariosVisibles = 0;

        for (Dot tmp : dots) {
            //region Set coordinates
            double distance = Math.max(
                    SEPARACION_AVATAR * Aplicacion.getInstance().getActivityMain().getResources().getDisplayMetrics().density,
                    (tmp.getUserDistance() * radar.getLines() * Math.round(overflowPunto / 2)) / maxDistance);
            //endregion

            translateDot(tmp, tmp.getBearing(), distance, maxDistance);
        }
    }

    /**
     * Animates the dot's translation from its current X and Y to the target point, and its alpha
     * toward 0 or 1, together over ANIMATION_DOT ms.
     */
    private void translateDot(final Dot dot, double degrees, double distance, final double maxDistancia) {
        int x = (int) (Math.cos(Helper.degreesToRadians(degrees)) * distance + imgAvatarSmall.getX());
        int y = (int) (Math.sin(Helper.degreesToRadians(degrees)) * distance + imgAvatarSmall.getY());

        ValueAnimator animX = ValueAnimator.ofFloat(dot.getX(), x);
        animX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                dot.setTranslationX(value);
            }
        });

        ValueAnimator animY = ValueAnimator.ofFloat(dot.getY(), y);
        animY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                dot.setTranslationY(value);
            }
        });

        animY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                dot.setTranslationY(value);
            }
        });

        ValueAnimator animAlfa;

        // A dot fades out once its user is farther than the filter: with a 10 km filter a user at
        // 12 km is hidden. Only dots fading in are counted in usuariosVisibles.
        if (dot.getUserDistance() > maxDistancia) {
            animAlfa = ValueAnimator.ofFloat(dot.getAlpha(), 0f);
        } else {
            animAlfa = ValueAnimator.ofFloat(dot.getAlpha(), 1f);
            ++usuariosVisibles;
        }

        animAlfa.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                dot.setAlpha(value);
            }
        });

        // Playing the three animators together keeps the move and the fade in step.
        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.playTogether(animX, animY, animAlfa);
        animSetXY.setInterpolator(new LinearInterpolator());
        animSetXY.setDuration(ANIMATION_DOT);
        animSetXY.start();

        // onPostExecute runs on the main thread after the empty background step, by which time the
        // whole filter loop has finished counting. Every call therefore writes the final count and
        // filter to the label.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                lblRadio.setText(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.personasRadioKM, usuariosVisibles, String.format("%.1f", maxDistancia)));
            }
        }.execute();


    }

    /**
     * Sets scrollVisible at once and animates the list's Y up by its own height over
     * ANIMATION_SCROLL ms.
     */
    private void showScrollRadar() {
        scrollVisible = true;

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(lv.getY(), lv.getY() - lv.getHeight());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                lv.setTranslationY(value);
            }
        });
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.setDuration(ANIMATION_SCROLL);
        valueAnimator.start();
    }

    /**
     * The reverse of showScrollRadar. It clears scrollVisible before the animation ends and moves
     * the list down by its height.
     */
    public void hideScrollRadar() {
        scrollVisible = false;
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(lv.getY(), lv.getY() + lv.getHeight());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                lv.setTranslationY(value);
            }
        });
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.setDuration(ANIMATION_SCROLL);
        valueAnimator.start();
    }

    //endregion

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only request code 301 is acted on: a granted first permission starts the search, and any
        // other result does nothing.
        switch (requestCode) {
            case 301:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    buscarGenteCerca();
                }
                break;
        }
    }

}
