/*
 * The app's main screen. It first sends a logged-out user to the login activity, and only after a
 * successful result does initView build the toolbar, the five-tab bottom bar and the view pager
 * over AdapterBottomBar. A Handler, wrapped in a Messenger and stored on the Aplicacion singleton,
 * lets other components ask this screen to refresh badges, reload the notifications or chats tab,
 * or show a generic dialog. Once location permission is granted, fused location updates store each
 * fix in Aplicacion, send it to the server and re-run the nearby searches on the profile and radar
 * tabs. The class also turns an impersonation banner on and off, and shows the lock-code screen
 * when the app returns to the foreground.
 */
package com.telsadex.okswingers.controllers;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.error.VolleyError;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationViewPager;
import com.aurelhubert.ahbottomnavigation.notification.AHNotification;
import com.awesomedialog.blennersilva.awesomedialoglibrary.AwesomeInfoDialog;
import com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.Closure;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.iid.FirebaseInstanceId;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.orhanobut.logger.Logger;
import com.telsadex.okswingers.Aplicacion;
import com.telsadex.okswingers.R;
import com.telsadex.okswingers.adapters.AdapterBottomBar;
import com.telsadex.okswingers.interfaces.OnVolleyCompletionListener;
import com.telsadex.okswingers.models.Mensaje;
import com.telsadex.okswingers.models.Notificacion;
import com.telsadex.okswingers.models.Usuario;
import com.telsadex.okswingers.utils.Foreground;
import com.telsadex.okswingers.utils.Helper;
import com.telsadex.okswingers.utils.UberManager;
import com.telsadex.okswingers.ws.WS;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements Foreground.Listener and registers itself in initView, so the app moving to the
 * foreground or background calls onBecameForeground and onBecameBackground here.
 */
public class Activity_Main extends Activity_Base implements Foreground.Listener{

	private final String TAG = Activity_Main.class.getSimpleName();
	/**
	 * Set only in initView. Throughout the class, positions 0, 1, 3 and 4 are cast to
	 * Fragment_Perfiles_Main, Fragment_Radar, Fragment_Notificaciones and Fragment_Chats, so the
	 * adapter's page order must match those casts and the bottom-bar items.
	 */
	private AdapterBottomBar adapter;

	//PERMISOS
	PermissionListener permissionlistener = new PermissionListener() {
		@Override
		public void onPermissionGranted() {
			// Location updates start only from this callback; the denied branch does nothing, so
			// without permission no position is stored or sent.
			obtenerUltimaPosicionConocida();

		}
		@Override
		public void onPermissionDenied(ArrayList<String> deniedPermissions) {

		}
	};

	//HANDLER:
	private Handler hanlder = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// arg1 is checked on its own, before the obj checks below, so one message can both
			// refresh the badges and trigger one of the tab reloads.
			switch(msg.arg1) {
				case 200:
					actualizarBadges();
					break;
				default:
					break;
			}


			// The type of obj picks the action: a Notificacion reloads tab 3, a Mensaje reloads
			// the user list on tab 4, and an ArrayList is shown as a dialog, so it must hold the
			// six strings in the order mostrarModal reads them.
			if (msg.obj instanceof Notificacion) {
				Fragment_Notificaciones fragment = (Fragment_Notificaciones) adapter.getItem(3);
				if (fragment != null) {
					fragment.loadNotificaciones();
				}
			} else if (msg.obj instanceof Mensaje) {
				Fragment_Chats fragment = (Fragment_Chats) adapter.getItem(4);
				if (fragment != null) {
					fragment.listadoUsuarios();
				}
			}
			else if (msg.obj instanceof ArrayList) {
				//ES UNA NOTIFICACION GENERICA
                mostrarModal((ArrayList<String>)msg.obj);
            }
		}
	};

	//TOOLBAR
	private LinearLayout lyGradienteToolbar;
	private Toolbar toolbar;

	//BOTTOMBAR, VIEWPAGER
	private AHBottomNavigation bottomBar;
	private AHBottomNavigationViewPager viewPager;
	private Fragment currentFragment;
	private CoordinatorLayout coordinatorLayout;
	/**
	 * These three are filled in obtenerUltimaPosicionConocida; a non-null mLocationCallback means
	 * updates were requested, which both onDestroy and a repeated start check before removing
	 * them.
	 */
	public FusedLocationProviderClient mFusedLocationClient;
    public LocationCallback mLocationCallback;
    public LocationRequest mLocationRequest;

	//SUPLANTANDO
	private RelativeLayout snackbarSuplantando;
	/**
	 * Leaves impersonation by storing an empty Usuario as the impersonated user, then hiding the
	 * banner and refreshing every tab through suplantar(false).
	 */
	private Button btVolver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// FLAG_SECURE makes the system block screenshots of this window and blank it in the
		// recent-apps view.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

		setContentView(R.layout.activity_main);

		// Stores this activity as the app's current context; mostrarModal builds its dialog on
		// that stored context.
		setContext(this);
		// Views are not built for a logged-out user. The login activity runs under request code
		// 101, and onActivityResult calls initView on RESULT_OK and finishes this activity
		// otherwise.
		if(!Helper.isLogin(this)) {
		    // no está logueado, mostramos la actividad de login
			Intent i = new Intent(Activity_Main.this, Activity_Login.class);
			startActivityForResult(i,101);
		}
		else {
            initView();
		}
	}


    private void initView(){
	    // The Firebase token is fetched here only to be logged.
	    String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

	    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Clears all of this app's status-bar notifications each time the main screen is set up.
		notificationManager.cancelAll();
		Foreground.get(this).addListener(this);
		Aplicacion.getInstance().setActivityMain(this);
		// Other components reach the handler above through this Messenger; onResume stores a new
		// one around the same handler each time.
		Aplicacion.getInstance().setMessenger(new Messenger(hanlder));
        // Asks for fine and coarse location. Granting calls obtenerUltimaPosicionConocida through
        // permissionlistener; denial shows a dialog with a button to the app's settings.
        TedPermission.with(this)
				.setPermissionListener(permissionlistener)
				.setDeniedTitle(getResources().getString(R.string.error_permisoDenegado))
				.setDeniedMessage(getResources().getString(R.string.error_textoPermisoDenegado))
				.setGotoSettingButtonText(getResources().getString(R.string.opciones))
				.setDeniedCloseButtonText(getResources().getString(R.string.cerrar))
				.setPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
				.check();

		snackbarSuplantando = (RelativeLayout)findViewById(R.id.snackbarSuplantando);
        btVolver = (Button) snackbarSuplantando.findViewById(R.id.btVolver);

        btVolver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Aplicacion.getInstance().setUsuarioSuplantado(new Usuario());
                suplantar(false);
            }
        });

		coordinatorLayout = (CoordinatorLayout)findViewById(R.id.coordinatorLayout);
		lyGradienteToolbar = (LinearLayout)findViewById(R.id.lyGradienteToolbar);
		toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setTitle(Aplicacion.getInstance().getString(R.string.app_name));

		bottomBar = (AHBottomNavigation)findViewById(R.id.bottomBar);
		viewPager = (AHBottomNavigationViewPager)findViewById(R.id.viewpager);

		// initView can run again after a later login result, so the bar is emptied first to keep
		// it at exactly five items.
		bottomBar.removeAllItems();

		// The order of these items sets the tab positions 0 to 4 (profiles, radar, menu,
		// notifications, chats) that the selection listener and the adapter casts rely on.
		bottomBar.addItem(new AHBottomNavigationItem(R.string.perfiles, R.drawable.ic_vector_cards, R.color.colorMoradoOscuro));
		bottomBar.addItem(new AHBottomNavigationItem(R.string.radar, R.drawable.ic_vector_radar, R.color.colorMoradoOscuro));
		bottomBar.addItem(new AHBottomNavigationItem(R.string.menu, R.drawable.ic_vector_menu, R.color.colorMoradoOscuro));
		bottomBar.addItem(new AHBottomNavigationItem(R.string.notificaciones, R.drawable.ic_vector_notifications, R.color.colorMoradoOscuro));
		bottomBar.addItem(new AHBottomNavigationItem(R.string.chats, R.drawable.ic_vector_chats, R.color.colorMoradoOscuro));

		bottomBar.setDefaultBackgroundColor(Color.parseColor("#FEFEFE"));
		bottomBar.restoreBottomNavigation(true);
		bottomBar.setBehaviorTranslationEnabled(false);

		bottomBar.setInactiveColor(Color.parseColor("#747474"));

		bottomBar.setForceTint(true);
		bottomBar.setForceTitlesDisplay(true);
		bottomBar.setForceTitlesHide(true);

		bottomBar.setColored(true);

		bottomBar.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
			@Override
			public boolean onTabSelected(int position, boolean wasSelected) {
				// Filled lazily in case the first tab event comes before currentFragment was set
				// at the end of initView.
				if (currentFragment == null) {
					currentFragment = adapter.getCurrentFragment();
				}

				// Tapping the current page tab again does nothing, but position 2 never changes
				// the pager, so every tap on it opens the dashboard dialog again.
				if (wasSelected && position != 2) {
					return true;
				}

				if (position == 2) {
					//IR AL FRAGMENT DASHBOARD:
					Fragment_Dashboard.newInstance().show(getSupportFragmentManager(), "dialog");
				} else {

					// Passing false switches page without the scroll animation; the fragment then
					// showing decides the toolbar. Profiles gets a transparent bar with no title,
					// radar a transparent bar with its title, and notifications and chats the
					// primary color with their titles.
					viewPager.setCurrentItem(position, false);

					currentFragment = adapter.getCurrentFragment();

					if (currentFragment instanceof Fragment_Perfiles_Main) {

						getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(Activity_Main.this, android.R.color.transparent)));
						getSupportActionBar().setTitle("");

					} else if (currentFragment instanceof Fragment_Radar) {

						getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(Activity_Main.this, android.R.color.transparent)));
						getSupportActionBar().setTitle(getResources().getString(R.string.radar));

					} else if (currentFragment instanceof Fragment_Notificaciones) {

						getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(Activity_Main.this, R.color.colorPrimary)));
						getSupportActionBar().setTitle(getResources().getString(R.string.notificaciones));

					}
					else if (currentFragment instanceof Fragment_Chats) {

						getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(Activity_Main.this, R.color.colorPrimary)));
						getSupportActionBar().setTitle(getResources().getString(R.string.chats));

					}
				}

				return true;
			}
		});

		bottomBar.setOnNavigationPositionListener(new AHBottomNavigation.OnNavigationPositionListener() {
			@Override
			public void onPositionChange(int y) {
			}
		});

		// Keeps up to five pages on each side of the current one alive instead of destroying them
		// as the user switches tabs.
		viewPager.setOffscreenPageLimit(5);
		adapter = new AdapterBottomBar(getSupportFragmentManager());

		viewPager.setAdapter(adapter);

		// Routes by launch extras: "notificacion" opens tab 3; a "tipo" of "default" stores and
		// shows a generic notification; no "tipo" opens the radar tab. A "tipo" with any other
		// value falls into neither branch, so no tab is chosen here.
		if (getIntent().hasExtra("notificacion")){
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(Activity_Main.this, R.color.colorPrimary)));
			getSupportActionBar().setTitle(getResources().getString(R.string.notificaciones));

			bottomBar.setCurrentItem(3);
			viewPager.setCurrentItem(3);

			if (getIntent().hasExtra("tipo") && getIntent().getStringExtra("tipo").equalsIgnoreCase("birthday")) {
				//ES UNA NOTIFICACION DE CUMPLEAÑOS:
				Fragment_Notificaciones fragment = (Fragment_Notificaciones) adapter.getItem(3);
				fragment.activity = this;
				// For a birthday notification, the "codigo" extra is handed straight to the
				// notifications fragment's comprobarBloqueo with 0 as its second argument.
				fragment.comprobarBloqueo(getIntent().getStringExtra("codigo"), 0);
			}

		}

		else{
			if (getIntent().hasExtra("tipo")){
				if (getIntent().getStringExtra("tipo").equalsIgnoreCase("default")){

                    Notificacion notificacion = new Notificacion();
                    notificacion.setTipo(Notificacion.Tipo.GENERICA);
                    // Each missing extra becomes an empty string, so the stored notification and
                    // the dialog never get null text.
                    notificacion.setTitulo(getIntent().hasExtra("titulo") ? getIntent().getStringExtra("titulo") : "");
                    notificacion.setSubtitulo(getIntent().hasExtra("subtitulo") ? getIntent().getStringExtra("subtitulo") : "");
                    notificacion.setBoton1(getIntent().hasExtra("boton1") ? getIntent().getStringExtra("boton1") : "");
                    notificacion.setBoton2(getIntent().hasExtra("boton2") ? getIntent().getStringExtra("boton2") : "");
                    notificacion.setImagen(getIntent().hasExtra("imagen") ? getIntent().getStringExtra("imagen") : "");
                    notificacion.setUrl(getIntent().hasExtra("url") ? getIntent().getStringExtra("url") : "");
                    // Read as an int; an absent extra gives 0.
                    notificacion.setTimestamp(getIntent().hasExtra("timestamp") ? getIntent().getIntExtra("timestamp", 0) : 0);

                    Calendar calendar = Calendar.getInstance();
                    // Calendar.MONTH counts from 0, so March (index 2) is written as 03; every
                    // field is zero-padded, giving yyyy-MM-dd HH:mm:ss in local time as the stored
                    // date.
                    String stringHoy = String.format("%04d-%02d-%02d %02d:%02d:%02d", calendar.get(Calendar.YEAR), (calendar.get(Calendar.MONTH) + 1), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));

                    notificacion.setFecha(stringHoy);

                    Helper.saveNotificacion(notificacion);

				    // The list order is the contract with mostrarModal: 0 title, 1 subtitle, 2
				    // positive button, 3 negative button, 4 drawable name, 5 URL.
				    ArrayList<String> valores = new ArrayList<>();
				    valores.add(notificacion.getTitulo());
				    valores.add(notificacion.getSubtitulo());
				    valores.add(notificacion.getBoton1());
				    valores.add(notificacion.getBoton2());
				    valores.add(notificacion.getImagen());
				    valores.add(notificacion.getUrl());

                    mostrarModal(valores);
                }
			}



			else {
				getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(Activity_Main.this, android.R.color.transparent)));
				getSupportActionBar().setTitle(getResources().getString(R.string.radar));

				bottomBar.setCurrentItem(1);
				viewPager.setCurrentItem(1);
			}
		}

		// Records the page chosen above so the first tab event has a fragment to compare against.
		currentFragment = adapter.getCurrentFragment();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Re-stored on every resume so messages sent while this screen is visible reach this
        // activity's handler.
        Aplicacion.getInstance().setMessenger(new Messenger(hanlder));
		UberManager.getInstance().setMainActivity(this);
		// Registered here and unregistered in onPause, so GPS changes are only handled while the
		// screen is in front.
		registerReceiver(gpsReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        // Badges are read only for a logged-in user, since before login the bottom bar has not
        // been built by initView.
        if (Helper.isLogin(this)) {
            actualizarBadges();
        }

		if (Aplicacion.getInstance().getNeedUpdateApplication()){
			Helper.startUpdater(this);
		}
    }

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(gpsReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Checked against the callback because location updates exist only after permission was
		// granted.
		if (mLocationCallback != null) mFusedLocationClient.removeLocationUpdates(mLocationCallback);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// The "suplantar" boolean extra, delivered to the running instance, switches impersonation
		// mode on or off.
		if (intent.getExtras() != null){
			if (intent.hasExtra("suplantar")){
				suplantar(intent.getBooleanExtra("suplantar",false));
			}
		}
	}


	public BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only turning a provider on matters: when GPS is enabled the nearby searches run
			// again; turning it off does nothing here.
			if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {

				LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

				if (gpsEnabled){
					reactualizarGPS();
				}

			}
		}
	};


    public void mostrarModal(final ArrayList<String>valores) {
		Logger.d("mostrarModal");

        // Index 4 is read as a drawable name in this package; getIdentifier returns 0 when no such
        // drawable exists.
        int id = getResources().getIdentifier(valores.get(4), "drawable", getPackageName());

		// The dialog is built on the context stored in Aplicacion, which may be a different
		// activity than this one when a message arrives.
		new AwesomeInfoDialog(Aplicacion.getInstance().getCurrentContext())
                .setTitle(valores.get(0))
                .setMessage(valores.get(1))
                .setColoredCircle(R.color.colorRosa)
                .setDialogIconAndColor(id, R.color.white)
                .setCancelable(true)
                .setPositiveButtonText(valores.get(2))
                .setPositiveButtonbackgroundColor(R.color.colorRosa2)
                .setPositiveButtonTextColor(R.color.white)
                .setNegativeButtonText(valores.get(3))
                .setNegativeButtonbackgroundColor(android.R.color.transparent)
                .setNegativeButtonTextColor(R.color.colorRosa2)
                .setPositiveButtonClick(new Closure() {
                    @Override
                    public void exec() {
						// ABRIMOS COMO UN BROWSER:
						// A notification without a link has nothing to open.
						if (valores.get(5).isEmpty()) return;
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(valores.get(5)));
						startActivity(browserIntent);
                    }
                })
                .setNegativeButtonClick(new Closure() {
                    @Override
                    public void exec() {
                    }
                }).show();


    }


	private void obtenerUltimaPosicionConocida(){

        // Either fine or coarse permission is enough to start updates.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // A second start (after logout and login) drops the updates of the first.
            if (mLocationCallback != null) mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(Activity_Main.this);
            mLocationRequest = new LocationRequest();
            // Asks for a fix about every two minutes, accepting one as often as every minute, at
            // high accuracy.
            mLocationRequest.setInterval(120000L);
            mLocationRequest.setFastestInterval(60000L);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            mLocationCallback = new LocationCallback(){
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    // For each fix: store it in Aplicacion, send it to the server through
                    // actualizarUbicacion, then refresh nearby people on the profile and radar
                    // tabs, which read that stored position.
                    if(locationResult.getLastLocation() != null) {
                        double latitud = locationResult.getLastLocation().getLatitude();
                        double longitud = locationResult.getLastLocation().getLongitude();
                        Logger.d("Ultima posicion conocida con latitud " + latitud + " y longitud " + longitud);

                        LatLng miPosicion = new LatLng(latitud, longitud);
                        Aplicacion.getInstance().setMiPosicion(miPosicion);
                        actualizarUbicacion();
                        reactualizarGPS();
                    }
                }
            };
            // Results are delivered on the looper of the thread that makes this call.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
        }

    }

    /**
     * Impersonation changes whose data the tabs show, so every tab is refreshed. Leaving it
     * reloads the notifications; entering it clears the notification list in place; the chat list
     * reloads either way.
     */
    private void suplantar(boolean suplantar){

        if (suplantar){
            snackbarSuplantando.setVisibility(View.VISIBLE);
        } else {
            snackbarSuplantando.setVisibility(View.GONE);
        }

        reactualizarGPS();
        Fragment_Perfiles_Main fragment = (Fragment_Perfiles_Main) adapter.getItem(0);
        Fragment_Radar fragment2 = (Fragment_Radar) adapter.getItem(1);
        Fragment_Notificaciones fragment3 = (Fragment_Notificaciones) adapter.getItem(3);
        Fragment_Chats fragment4 = (Fragment_Chats) adapter.getItem(4);

        fragment.actualizarAvatar();
        fragment2.actualizarAvatar();
        if (!suplantar){
            fragment3.loadNotificaciones();
        } else {
            fragment3.getAdapter().getData().clear();
            fragment3.getAdapter().notifyDataSetChanged();
        }
        fragment4.listadoUsuarios();


    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

    /**
     * Back first closes the radar's scroll panel if it is open, and only then leaves the activity.
     */
    @Override
    public void onBackPressed(){
        Fragment_Radar fragment = (Fragment_Radar) adapter.getItem(1);
        if (fragment.scrollVisible) {
            fragment.hideScrollRadar();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The app-icon badge shows unread notifications plus unread messages, while tab 3 and tab 4
     * each show their own count. For example, 2 notifications and 5 messages give an icon badge of
     * 7, tab 3 showing 2 and tab 4 showing 5. A count of 0 sets an empty string, which removes
     * that tab's badge.
     */
    public void actualizarBadges(){

        int cantidad = Helper.loadNotificacionesNoVistas().size();
        Helper.addBadge(this, Helper.loadMensajesNoVistos().size() + cantidad);

        if (cantidad > 0){
            AHNotification notification = new AHNotification.Builder()
                    .setText(String.valueOf(cantidad))
                    .setBackgroundColor(ContextCompat.getColor(this, R.color.red))
                    .setTextColor(ContextCompat.getColor(this, R.color.white))
                    .build();
            bottomBar.setNotification(notification, 3);
        } else {
            bottomBar.setNotification("", 3);
        }

        cantidad = Helper.loadMensajesNoVistos().size();
        if (cantidad > 0){
            AHNotification notification = new AHNotification.Builder()
                    .setText(String.valueOf(cantidad))
                    .setBackgroundColor(ContextCompat.getColor(this, R.color.red))
                    .setTextColor(ContextCompat.getColor(this, R.color.white))
                    .build();
            bottomBar.setNotification(notification, 4);
        } else {
            bottomBar.setNotification("", 4);
        }
    }




    /**
     * Both fragments are null-checked because this also runs from the GPS receiver and location
     * callbacks.
     */
    private void reactualizarGPS(){
        Fragment_Perfiles_Main fragment = (Fragment_Perfiles_Main) adapter.getItem(0);
        if (fragment != null){
            fragment.buscarGenteCerca();
        }

        Fragment_Radar fragment2 = (Fragment_Radar) adapter.getItem(1);
        if (fragment2 != null){
            fragment2.buscarGenteCerca();
        }

    }

    private void actualizarUbicacion(){
        WS.actualizarUbicacion(this, Aplicacion.getInstance().getMiPosicion(), new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object response) {
                // A null response or a VolleyError counts as a failure. Trace: the first failure
                // sees intentos at 0, raises it to 1 and retries; the fourth failure in a row sees
                // 3, resets to 0 and stops, so one fix gets four attempts at most.
                if (response == null || response instanceof VolleyError){
                    Log.i(TAG, "Error al actualiza tu posicion");
                    // Up to three retries, one after another's failure; then the next fix starts over.
                    if (intentos < 3) {
                        intentos++;
                        actualizarUbicacion();
                    } else {
                        intentos = 0;
                    }
                } else {
                    Log.i(TAG, "Posicion actualizada correctamente");
                    intentos = 0;
                }
            }
        });
    }

    /**
     * One counter shared by all calls, so a new fix arriving during retries continues from the
     * current count.
     */
    private int intentos = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 102 refreshes avatars and then either sends the user back to login (extra named "110")
		// or reloads the people lists when "cambiado" is true; 100 re-runs the nearby searches;
		// 101 is the login result described in onCreate.
		switch(requestCode) {
			case 102:
			    Logger.d("ON PERFIL USUARIO RESULT");
                Fragment_Perfiles_Main fragment = (Fragment_Perfiles_Main) adapter.getItem(0);
                Fragment_Radar fragment2 = (Fragment_Radar) adapter.getItem(1);
                fragment.actualizarAvatar();
                fragment2.actualizarAvatar();
                if (data != null) {
                    if (data.hasExtra(String.valueOf(110))){
                        //CERRAR SESION:
						Intent i = new Intent(Activity_Main.this, Activity_Login.class);
						// Login is started from the activity stored in Aplicacion under 101, so
						// its result comes back to case 101 of that activity, which rebuilds the
						// screen through initView.
						Aplicacion.getInstance().getActivityMain().startActivityForResult(i,101);
                    }
                    else if (data.hasExtra("cambiado")){
                        Logger.d("RESULT USUARIO TIENE EXTRA CAMBIADO");
						if (data.getBooleanExtra("cambiado", false)){
							Logger.d("EL EXTRA CAMBIADO ES TRUE");
							fragment.actualizarPersonas();
							fragment2.actualizarPersonas();
						}
                    }
                }
				break;
            case 100:
				reactualizarGPS();
                break;
			case 101:
                if (resultCode == Activity.RESULT_OK) {
					initView();
                } else {
                    finish();
                }
                break;
        }
	}


	public Toolbar getToolbar(){
		return this.toolbar;
	}

	public AHBottomNavigation getBottomBar(){
		return this.bottomBar;
	}

	public AHBottomNavigationViewPager getViewPager() {
		return viewPager;
	}

	public LinearLayout getLyGradienteToolbar() {
		return lyGradienteToolbar;
	}

	/**
	 * Other code gets the same adapter whose positions this class casts to specific fragment
	 * types.
	 */
	public AdapterBottomBar getAdapter() {
		return adapter;
	}

	@Override
	public void onBecameForeground() {
		Log.i(TAG, "FOREGROUND");
		// Demands the lock code only if one is stored, it has not been entered since the app last
		// went to the background, and a main activity is registered to start the lock screen for
		// result 114.
		if (!Helper.loadCodigoBloqueo(this).isEmpty() && !Aplicacion.getInstance().isCodigoIntroducido() && Aplicacion.getInstance().getActivityMain() != null) {

			ComponentName controller = Helper.getVisibleViewController(this);

			// Skips launching when the lock screen is already the visible activity, so it is not
			// stacked twice.
			if (controller != null && !controller.getClassName().equalsIgnoreCase(Activity_Codigo_Bloqueo2.class.getName())) {
				Intent i = new Intent(this, Activity_Codigo_Bloqueo2.class);
				i.putExtra("changeCode", false);
				i.putExtra("showFingerprint", true);
				Aplicacion.getInstance().getActivityMain().startActivityForResult(i, 114);

			}
		}
	}

	@Override
	public void onBecameBackground() {
		Log.i(TAG, "BACKGROUND");
		// Clearing the flag when the app goes to the background makes onBecameForeground ask for
		// the code again on return.
		if (Helper.isLogin(this) && !Helper.loadCodigoBloqueo(this).isEmpty() && Aplicacion.getInstance().isCodigoIntroducido()) {
			Aplicacion.getInstance().setCodigoIntroducido(false);
		}
	}

	@Override
	public void setContext(Context c) {
		Aplicacion.getInstance().setCurrentContext(c);
	}
}
