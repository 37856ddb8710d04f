/*
 * Application subclass that starts the app's shared services in onCreate and then holds state
 * shared across screens for the whole process. onCreate stores the singleton, starts Foreground
 * and Bugsnag, and creates one Volley queue. It then starts an asynchronous Firebase Remote Config
 * fetch that may set needUpdateApplication, and sets Realm's default configuration. The lists,
 * selections, messengers, position and flags are plain fields with getters and setters. onCreate
 * gives them non-null defaults, so reads before any data arrives return empty values rather than
 * null. Only getInstance and getDefaultTracker are synchronized; the other accessors have no
 * locking.
 */
package com.telsadex.okswingers;

import android.app.Application;
import android.content.Context;
import android.os.Messenger;
import android.os.StrictMode;
import android.support.annotation.NonNull;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bugsnag.android.Bugsnag;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.orhanobut.logger.Logger;
import com.telsadex.okswingers.controllers.Activity_Main;
import com.telsadex.okswingers.models.Club;
import com.telsadex.okswingers.models.MyRealmMigration;
import com.telsadex.okswingers.models.Usuario;
import com.telsadex.okswingers.utils.Foreground;
import com.telsadex.okswingers.utils.Helper;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.ArrayList;

public class Aplicacion extends Application{
	/**
	 * Assigned in onCreate; getInstance returns null until the system has created the Application.
	 */
	private static Aplicacion instance;
	private Tracker mTracker;
	private RequestQueue request;
	
	private ArrayList<Usuario>		usuarios;
	private ArrayList<Usuario>		usuariosRadar;
	private ArrayList<Usuario>		usuariosListadoChats;
	private ArrayList<Club>			clubs;
	private Usuario					usuarioSeleccionado;
	private ArrayList<Usuario>		amigos;
	private Messenger				messenger;
	private Messenger				messengerQR;
	private boolean					isInChat;
	private LatLng					miPosicion;
	private boolean					codigoIntroducido;
	private Club					clubSeleccionado;
	private Usuario					usuarioSuplantado;
	/**
	 * Boxed Boolean that is null until onCreate sets it to false; afterwards only the setter and
	 * the remote-config callback change it.
	 */
	private Boolean					needUpdateApplication;
	//ActivityMain
	private Activity_Main			activityMain;
	private Context				currentContext;
	
	private final String TAG = Aplicacion.class.getSimpleName();
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so anything reached from the later init steps can already call getInstance.
		instance = this;
		
		//StrictMode
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		// The builder has no detections enabled, so this installs a VM policy that checks nothing.
		StrictMode.setVmPolicy(builder.build());
		
		//Init Foreground
		Foreground.init(this);
		
		//BugSnag
		Bugsnag.init(this);
		
		// Set actualizar app
		needUpdateApplication = false;
		
		//VolleyRequest
		request = Volley.newRequestQueue(this);
		
		//Firebase Remote Config
		if(FirebaseApp.getApps(this).size() > 0) {
			// Skipped when no FirebaseApp is initialized, because FirebaseRemoteConfig.getInstance
			// relies on the default app.
			initFirebaseRemoteConfig();
		}
		
		//BBDD Realm
		RealmConfiguration config = new RealmConfiguration.Builder(this)
                .name("okswingers.realm")
                .schemaVersion(1L)
                .migration(new MyRealmMigration())
                .build();
		// Opening an existing okswingers.realm with a lower schema version runs MyRealmMigration.
		// This must run before any Realm.getDefaultInstance call elsewhere.
		Realm.setDefaultConfiguration(config);
		
		//Inicializar variables
		usuarios = new ArrayList<Usuario>();	
		usuariosRadar = new ArrayList<Usuario>();
		usuarioSeleccionado = new Usuario();
		usuariosListadoChats = new ArrayList<Usuario>();
		amigos = new ArrayList<Usuario>();
		isInChat = false;
		// Starts at latitude 0, longitude 0 until setMiPosicion is called.
		miPosicion = new LatLng(0.0,0.0);
		codigoIntroducido = false;
		clubs = new ArrayList<Club>();
		clubSeleccionado = new Club();
		usuarioSuplantado = new Usuario();
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
	/**
	 * Static and synchronized on the class; it only reads the field written in onCreate.
	 */
	public synchronized static Aplicacion getInstance() {
		return instance;
	}
	
	public RequestQueue getRequest(){
		return request;
	}

	/**
	 * Lazily builds one Tracker from the R.xml.app_tracker config on the first call; synchronized
	 * so concurrent first calls cannot create two.
	 */
	synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.app_tracker);
        }
        return mTracker;
    }
	
	/**
	 * Fetches with a zero cache expiration, so any cached values count as expired, and developer
	 * mode follows BuildConfig.DEBUG. The result arrives later on the listener, so
	 * needUpdateApplication stays false after onCreate until the fetch completes.
	 */
	private void initFirebaseRemoteConfig(){
		final FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

		FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
		  .setDeveloperModeEnabled(BuildConfig.DEBUG)
		  .build();
		mFirebaseRemoteConfig.setConfigSettings(configSettings);

		long cacheExpiration = 0;
		mFirebaseRemoteConfig.fetch(cacheExpiration)
		  .addOnCompleteListener(new OnCompleteListener<Void>() {
		      @Override
		      public void onComplete(@NonNull Task<Void> task) {
		        if (task.isSuccessful()) {
		          Logger.d("Retrieved values from the cloud");
		          // Makes the fetched values the active ones; without this, the getters below
		          // would still return the previously active or default values.
		          mFirebaseRemoteConfig.activateFetched();
		          Boolean actualizarApp = mFirebaseRemoteConfig.getBoolean("actualizar_app");
		          String versionPlaystore = mFirebaseRemoteConfig.getString("version_playstore");
		          
		          // The update flag only counts when remote config also supplies a non-empty store
		          // version to compare against.
		          if(actualizarApp && !versionPlaystore.isEmpty()){
		        	  Logger.d("Your version is: "+BuildConfig.VERSION_NAME);
		        	  Logger.d("AppStore version is: "+versionPlaystore);
		        	  // A negative result from Helper.versionCompare is taken to mean the
		        	  // installed VERSION_NAME is older than the store version. Equal or newer
		        	  // versions leave the flag unchanged.
		        	  if(Helper.versionCompare(BuildConfig.VERSION_NAME, versionPlaystore) < 0){
		        		  Logger.d("Store version is newer");
		        		  needUpdateApplication = true;
		        	  }
		          }
		        } else {
		          // Fetch failures are only logged; needUpdateApplication keeps its current value.
		          Logger.d("Got an error fetching remote value");
		        }
		      }
		    });
	}
	
	public ArrayList<Usuario> getUsuarios() {
		return usuarios;
	}

	public void setUsuarios(ArrayList<Usuario> usuarios) {
		this.usuarios = usuarios;
	}

	public ArrayList<Usuario> getUsuariosRadar() {
		return usuariosRadar;
	}

	public void setUsuariosRadar(ArrayList<Usuario> usuariosRadar) {
		this.usuariosRadar = usuariosRadar;
	}

	public ArrayList<Usuario> getAmigos() {
		return amigos;
	}

	public void setAmigos(ArrayList<Usuario> amigos) {
		this.amigos = amigos;
	}

	public Usuario getUsuarioSeleccionado() {
		return usuarioSeleccionado;
	}

	public void setUsuarioSeleccionado(Usuario usuarioSeleccionado) {
		this.usuarioSeleccionado = usuarioSeleccionado;
	}

	public ArrayList<Usuario> getUsuariosListadoChats() {
		return usuariosListadoChats;
	}

	public void setUsuariosListadoChats(ArrayList<Usuario> usuariosListadoChats) {
		this.usuariosListadoChats = usuariosListadoChats;
	}

	public Messenger getMessenger() {
		return messenger;
	}

	public void setMessenger(Messenger messenger) {
		this.messenger = messenger;
	}
	
	public Messenger getMessengerQR() {
		return messengerQR;
	}

	public void setMessengerQR(Messenger messengerQR) {
		this.messengerQR = messengerQR;
	}
	
	public boolean isInChat() {
		return isInChat;
	}

	public void setInChat(boolean inChat) {
		this.isInChat = inChat;
	}

	public LatLng getMiPosicion() {
		return miPosicion;
	}

	public void setMiPosicion(LatLng miPosicion) {
		this.miPosicion = miPosicion;
	}

	public boolean isCodigoIntroducido() {
		return codigoIntroducido;
	}

	public void setCodigoIntroducido(boolean codigoIntroducido) {
		this.codigoIntroducido = codigoIntroducido;
	}

	public ArrayList<Club> getClubs() {
		return clubs;
	}

	public void setClubs(ArrayList<Club> clubs) {
		this.clubs = clubs;
	}

	public Club getClubSeleccionado() {
		return clubSeleccionado;
	}

	public void setClubSeleccionado(Club clubSeleccionado) {
		this.clubSeleccionado = clubSeleccionado;
	}

	public Usuario getUsuarioSuplantado() {
		return usuarioSuplantado;
	}

	public void setUsuarioSuplantado(Usuario usuarioSuplantado) {
		this.usuarioSuplantado = usuarioSuplantado;
	}

	public Boolean getNeedUpdateApplication() {
		return needUpdateApplication;
	}

	public void setNeedUpdateApplication(Boolean needUpdateApplication) {
		this.needUpdateApplication = needUpdateApplication;
	}

	public Activity_Main getActivityMain() {
		return activityMain;
	}

	public void setActivityMain(Activity_Main activityMain) {
		this.activityMain = activityMain;
	}

	public Context getCurrentContext() {
		return currentContext;
	}

	public void setCurrentContext(Context currentContext) {
		this.currentContext = currentContext;
	}
}
