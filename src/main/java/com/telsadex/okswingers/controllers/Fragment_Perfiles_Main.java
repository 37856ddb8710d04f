/*
 * Shows a swipeable deck of nearby user profiles, with a pulsing animation over the user's own
 * avatar while a search runs. initView wires the deck, the two overlay buttons and the avatar;
 * tapping the avatar, once location permission is granted, calls buscarGenteCerca. Its callback
 * appends results to the adapter and swaps the pulsator for the cards through mostrarRadar, or, on
 * an empty result, offers a wider radius through cargarMasUsuarios. The fields radioGPS and all
 * carry search state between passes, and each swipe records the top card as seen through Helper.
 * Tapping a card loads the full profile before opening the detail screen.
 */
package com.telsadex.okswingers.controllers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.telsadex.okswingers.Aplicacion;
import com.telsadex.okswingers.R;
import com.telsadex.okswingers.adapters.AdapterPerfilesMain;
import com.telsadex.okswingers.interfaces.OnVolleyCompletionListener;
import com.telsadex.okswingers.models.Usuario;
import com.telsadex.okswingers.tindercard.SwipeFlingAdapterView;
import com.telsadex.okswingers.utils.Helper;
import com.telsadex.okswingers.ws.WS;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

public class Fragment_Perfiles_Main extends Fragment {
	private final String TAG = Fragment_Perfiles_Main.class.getSimpleName();
	/**
	 * Set in onAttach only when the host is Activity_Main; with any other host it stays null, yet
	 * the Glide load and the dialog builders below still receive it.
	 */
	private Activity_Main activity;
	private AdapterPerfilesMain adapter;
	private SwipeFlingAdapterView cardsContainer;
    private PulsatorLayout pulsator;
    private CircleImageView imgAvatar;
    private ImageButton btAceptar, btCancelar, btCancelar2, btAceptar2;
    private TextView lblRadio;
    private RelativeLayout lyBotones;
    /**
     * Reloaded from Helper before every search and sent with the request. It is reassigned each
     * time and never changed in place here.
     */
    private ArrayList<Usuario> usuariosVistos;
    /**
     * Milliseconds the Timer in cargarMasUsuarios waits before running the widened search.
     */
    private static final long RADAR_DELAY = 3000;
    /**
     * Search radius sent to WS.buscarGenteCerca. It grows by 100 each time the user accepts
     * widening (100, 200, 300, …), and initView does not reset it, so it only returns to 100 with
     * a new fragment instance.
     */
    private int radioGPS = 100;
    /**
     * Sent with each search. It is 0 on the first pass, reset to 0 by initView, and set to 1 when
     * the user accepts widening. Both onAdapterAboutToEmpty and the empty-result branch use it to
     * choose between retrying and showing the "no users" alert.
     */
    private int all;
    /**
     * True from the moment a search is sent until its callback runs.
     */
    private boolean buscando ;
    /**
     * True while the widen-radius dialog is showing; accepting clears it, Cancel does not. While
     * it is true, onAdapterAboutToEmpty will not start another search on its own.
     */
    private boolean dialogoVacioVisible;
    /**
     * Guards against a second profile load from repeated taps on a card; only comprobarBloqueo's
     * callback clears it.
     */
    private boolean isLoadingVC;

    public Fragment_Perfiles_Main() {
        // Required empty public constructor
    }

    public static Fragment_Perfiles_Main newInstance() {
        Fragment_Perfiles_Main fragment = new Fragment_Perfiles_Main();
        return fragment;
    }

    @Override
    public void onAttach( Context context) {
        super.onAttach(context);

        // The cast is guarded so that a host other than Activity_Main does not throw here.
        if (context instanceof Activity_Main)
            activity = (Activity_Main) context;
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_perfiles_main, container, false);

        return view;
    }
    @Override
    public void onViewCreated( View view,  Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
      
        // initView reads everything through getView(), which returns this view only after
        // onCreateView has returned, so it has to run here rather than in onCreateView.
        initView();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Volley's cancelAll(tag) drops the queued requests tagged with this fragment, so their
        // callbacks don't try to update views that are gone.
        Aplicacion.getInstance().getRequest().cancelAll(this);
    }
    /**
     * Resets the search flags, finds the views, loads the avatar, and installs the swipe,
     * card-click and button listeners. It ends in the pulsator state without starting a search.
     */
    private void initView() {
        this.usuariosVistos = Helper.loadUsuariosVisto();
        all = 0;
        isLoadingVC =false;
        this.buscando = false;
        this.dialogoVacioVisible = false;
        // The adapter is built with the main activity held by Aplicacion, not with the context
        // from onAttach.
        adapter = new AdapterPerfilesMain(Aplicacion.getInstance().getActivityMain());
        this.pulsator = (PulsatorLayout) getView().findViewById(R.id.pulsator);
        this.imgAvatar = (CircleImageView) getView().findViewById(R.id.imgAvatar);
        this.cardsContainer = (SwipeFlingAdapterView) getView().findViewById(R.id.cardsContainer);
        this.lblRadio = (TextView) getView().findViewById(R.id.lblRadio);
        this.lyBotones = (RelativeLayout) getView().findViewById(R.id.lyBotones);
        
        // Shows the stored user's avatar, with the round logo as the fallback when the load fails.
        Glide.with(activity)
                .load(Helper.LoadUsuario(activity).getAvatar())
                .error(R.drawable.logo_redondo)
                .into(imgAvatar);
        
        this.cardsContainer.setAdapter(adapter);
        // Both exit callbacks work on index 0, on the basis that the card leaving is the first
        // item in the adapter's data.
        this.cardsContainer.setFlingListener(new SwipeFlingAdapterView.onFlingListener() {
            @Override
            public void removeFirstObjectInAdapter() {

            }
            @Override
            public void onLeftCardExit(Object dataObject) {
                // The size check means an exit on an empty list only resets the overlay buttons.
                if(adapter.getData().size() > 0) {
                    Usuario usuario = adapter.getData().get(0);
                    // Saved with false; a right exit saves with true and also sends a like.
                    Helper.saveUsuarioVisto(usuario, false);
                    adapter.getData().remove(0);
                    adapter.notifyDataSetChanged();
                }

                resetearBotonesTarjetas();
            }
            @Override
            public void onRightCardExit(Object dataObject) {
                if(adapter.getData().size() > 0) {
                    final Usuario usuario = adapter.getData().get(0);
                    Helper.saveUsuarioVisto(usuario, true);
                    // The like is sent before removal, using the reference already taken from
                    // index 0.
                    meGusta(usuario);
                    adapter.getData().remove(0);
                    adapter.notifyDataSetChanged();
                }

                resetearBotonesTarjetas();
            }
            @Override
            public void onAdapterAboutToEmpty(int itemsInAdapter) {
                // Acts only once no cards remain. On the first pass with no widen dialog showing,
                // it reveals the avatar and simulates a tap on it, which reruns the permission
                // check and the search. On a widened pass it only shows the "no users" alert.
                if(itemsInAdapter == 0) {
                    if (all == 0 && !dialogoVacioVisible) {
                        imgAvatar.setVisibility(View.VISIBLE);
                        imgAvatar.performClick();
                    }
                    else if (all == 1) {
                        mostrarAlertaUsuariosVacios();
                    }
                }
            }
            @Override
            public void onScroll(float scrollProgressPercent) {
                Log.i(TAG,scrollProgressPercent+"");
                // The sign gives the drag direction: a positive value fades in the accept overlay
                // and a negative one the cancel overlay, for example -0.4 sets the cancel alpha to
                // 0.4. Zero means the card is back in place, so both overlays are hidden.
                if(scrollProgressPercent == 0) {
                    resetearBotonesTarjetas();
                } else if(scrollProgressPercent > 0) {
                    btAceptar2.setAlpha(scrollProgressPercent);
                } else {
                    btCancelar2.setAlpha(-scrollProgressPercent);
                }
                final View view = cardsContainer.getSelectedView();
                if(view != null) {
                    // The indicators are crossed against the sign. At 0.3 the right indicator gets
                    // alpha 0 and the left one 0.3; at -0.3 the right indicator gets 0.3 and the
                    // left one 0.
                    view.findViewById(R.id.item_swipe_right_indicator).setAlpha(scrollProgressPercent<0 ? -scrollProgressPercent : 0);
                    view.findViewById(R.id.item_swipe_left_indicator).setAlpha(scrollProgressPercent>0 ? scrollProgressPercent : 0);
                }
            }
        });

        cardsContainer.setOnItemClickListener(new SwipeFlingAdapterView.OnItemClickListener() {
            @Override
            public void onItemClicked(int itemPosition, Object dataObject) {
                // The flag is set before the request and cleared only in comprobarBloqueo's
                // callback, so further taps are ignored until that callback runs.
                if(!isLoadingVC) {
                    isLoadingVC =true;
                    Usuario user = adapter.get(itemPosition);
                    // Loads the profile by code; comprobarBloqueo decides between a block dialog
                    // and opening the detail screen.
                    comprobarBloqueo(user.getCodigo(), user);
                }
            }
        });
        
        btCancelar = (ImageButton) getView().findViewById(R.id.btCancelar);
        btAceptar = (ImageButton) getView().findViewById(R.id.btAceptar);
        btCancelar2 = (ImageButton) getView().findViewById(R.id.btCancelar2);
        btAceptar2 = (ImageButton) getView().findViewById(R.id.btAceptar2);
        
        btCancelar2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                // Asks the top card's listener to select left, the button route to a left choice;
                // both overlays are then hidden.
                cardsContainer.getTopCardListener().selectLeft();
                resetearBotonesTarjetas();
            }
        });
        btAceptar2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                // Same as the cancel button, but it selects right.
                cardsContainer.getTopCardListener().selectRight();
                resetearBotonesTarjetas();
            }
        });

        imgAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                // The seen list is refreshed first. The search starts only when
                // Helper.requestLocationPermissions returns true; otherwise it can start later
                // from onRequestPermissionsResult with request code 301.
                usuariosVistos = Helper.loadUsuariosVisto();
                if ( Helper.requestLocationPermissions(activity)) {
                    buscando = true;
                    buscarGenteCerca();
                    mostrarPulsator();
                }
            }
        });

        // Starting state: pulsator visible, cards and buttons hidden. No search runs until the
        // avatar is tapped, actualizarPersonas is called or the permission result arrives.
        mostrarPulsator();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume logs a Firebase VIEW_ITEM event and an Analytics screen view, both under
        // this class's simple name.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        Bundle bundle = new Bundle();
        bundle.putString("view_item", TAG);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        Tracker mTracker = Aplicacion.getInstance().getDefaultTracker();
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The isResumed check skips hints delivered before the fragment is resumed. When visible
        // and resumed, it makes the action bar transparent and clears its title.
        if (isVisibleToUser && isResumed()) {
            Aplicacion.getInstance().getActivityMain().getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity, android.R.color.transparent)));
            Aplicacion.getInstance().getActivityMain().getSupportActionBar().setTitle("");

        }
    }

    private void mostrarPulsator() {
        // pulsator is null until initView runs, and actualizarPersonas is public and calls this
        // method, so the check keeps an early call from failing.
        if(pulsator != null) {
            pulsator.start();
            pulsator.setCount(4);
            pulsator.setDuration(5000);
            pulsator.setColor(ContextCompat.getColor(activity, R.color.colorAccent));
            pulsator.setInterpolator(PulsatorLayout.DECELERATE);

            pulsator.setVisibility(View.VISIBLE);
            // This is the inverse of mostrarRadar: the animation is shown and the deck and its
            // buttons are hidden.
            cardsContainer.setVisibility(View.GONE);
            lyBotones.setVisibility(View.GONE);
        }
    }

    private void meGusta(Usuario usuario) {
        // Sends the like and ignores the response; nothing here reacts to a failure.
        WS.meGusta(activity, usuario.getCodigo(), true, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object response)  { }
        });
    }

    /**
     * Fetches the full profile before opening it. An error body with a non-empty "error" field
     * chooses one of three block messages from its flags. A success copies the card's distance
     * onto the fetched user and opens Activity_Datos_Usuario with request code 102.
     */
    private void comprobarBloqueo(String codigo, final Usuario usuario) {
        WS.cargarPerfilUsuario(activity, codigo, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object response) {
                // Cleared first, in every outcome including a null response, so the next card tap
                // is accepted.
                isLoadingVC = false;
                if (response != null) {
                    if (response instanceof VolleyError) {
                        final VolleyError error = (VolleyError) response;
                        if (error.networkResponse != null) {
                            if (error.networkResponse.data != null) {
                                try {
                                    // Decodes the error body with the platform's default charset.
                                    String body = new String(error.networkResponse.data);
                                    JSONObject json = new JSONObject(body);
                                    // optString returns "" and optBoolean returns false for
                                    // missing keys, so a body without "error" shows no dialog, and
                                    // missing flags count as false.
                                    if (!json.optString("error").isEmpty()) {
                                        // "tipo" is checked first, so it wins over the block
                                        // flags. For example,
                                        // {"error":"x","tipo":true,"bloqueado":true,"pormi":true}
                                        // shows the tipo message.
                                        if (json.optBoolean("tipo")) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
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
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            Intent intent = new Intent(Aplicacion.getInstance().getActivityMain(), Activity_Lista_Bloqueados.class);
                                                            startActivity(intent);
                                                        }
                                                    })
                                                    .setIcon(R.drawable.logo_redondo);
                                            builder.create().show();
                                        } else {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                            builder.setTitle(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.informacion))
                                                    .setMessage(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.error_usuarioBloqueado2))
                                                    .setPositiveButton(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.aceptar), null)
                                                    .setIcon(R.drawable.logo_redondo);
                                            builder.create().show();
                                        }
                                    }
                                } catch (JSONException ex) {
                                    // A body that is not valid JSON is only printed, and no dialog
                                    // appears.
                                    ex.printStackTrace();
                                }
                            }
                        }
                    } else {
                        // Any non-error, non-null response is cast to Usuario.
                        Usuario mUsuario = (Usuario) response;
                        mUsuario.setDistancia(usuario.getDistancia());
                        
                        Aplicacion.getInstance().setUsuarioSeleccionado(mUsuario);
                        Intent intent = new Intent(activity, Activity_Datos_Usuario.class);
                        
                        // Fragment.startActivityForResult throws IllegalStateException when the
                        // fragment is not attached, which can happen if the response arrives after
                        // the user has left.
                        if(getActivity() != null) {
                            startActivityForResult(intent, 102);
                        }
                    }
                }
            }
        });
    }

    /**
     * Stops and hides the pulsator and the avatar, and reveals the deck and its buttons; called
     * when a search returns users.
     */
    private void mostrarRadar() {
        if(pulsator != null) {
            pulsator.stop();
            pulsator.setVisibility(View.GONE);
            imgAvatar.setVisibility(View.GONE);
            cardsContainer.setVisibility(View.VISIBLE);
            lyBotones.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Offers to widen the search after an empty first pass. The flag is raised first so that
     * onAdapterAboutToEmpty won't search again meanwhile. The dialog cannot be dismissed, only
     * answered: Cancel only stops the animation, and Accept widens the radius and searches again
     * after RADAR_DELAY.
     */
    private void cargarMasUsuarios() {
        this.dialogoVacioVisible = true;
        if(imgAvatar != null) {
            imgAvatar.setVisibility(View.VISIBLE);
            lyBotones.setVisibility(View.GONE);

            AlertDialog.Builder builder;
            // Falls back to the main activity from Aplicacion as the dialog context when the
            // fragment is detached.
            if(getActivity() != null) {
                builder = new AlertDialog.Builder(getActivity());
            } else {
                builder = new AlertDialog.Builder(Aplicacion.getInstance().getActivityMain());
            }
            builder.setTitle(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.informacion))
                    .setMessage(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.noUsuariosCompatibles))
                    .setNegativeButton(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Only stops the animation; the pulsator stays visible and
                            // dialogoVacioVisible stays true.
                            pulsator.stop();
                        }
                    })
                    .setPositiveButton(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogoVacioVisible = false;
                            usuariosVistos = Helper.loadUsuariosVisto();
                            // Amplía el radio de búsqueda y vuelve a buscar tras una pausa
                            radioGPS = radioGPS + 100;
                            // After this, a further empty result goes to
                            // mostrarAlertaUsuariosVacios instead of a second offer. For example:
                            // empty at radius 100, Accept gives radius 200 and all 1, and another
                            // empty result stops the pulsator and shows the "no users" alert.
                            all = 1;
                            mostrarPulsator();

                            // java.util.Timer runs its task on its own background thread, so
                            // buscarGenteCerca is called off the main thread here. Cancelling and
                            // purging after the single run lets that thread end.
                            final Timer timer = new Timer();
                            TimerTask task = new TimerTask() {
                                @Override
                                public void run() {
                                    buscarGenteCerca();
                                    timer.cancel();
                                    timer.purge();
                                }
                            };
                            timer.schedule(task, RADAR_DELAY);
                        }
                    }).setCancelable(false);

            AlertDialog dialog = builder.create();

            // The dialog is skipped while the main activity is finishing, since showing a window
            // then would fail.
            if (!Aplicacion.getInstance().getActivityMain().isFinishing())
                dialog.show();
        }
    }

    /**
     * Brings the avatar back so the user can tap it to search again, hides the card buttons, and
     * shows a "no users" alert that cannot be cancelled and has only an OK button.
     */
    private void mostrarAlertaUsuariosVacios() {
        lyBotones.setVisibility(View.GONE);
        imgAvatar.setVisibility(View.VISIBLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);;

        builder.setTitle(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.informacion))
                .setMessage(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.noUsuarios))
                .setPositiveButton(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.aceptar), null)
                .setIcon(R.drawable.logo_redondo)
                .setCancelable(false);

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Public entry point, reached from the avatar tap, the widen Timer, the permission result and
     * actualizarPersonas. It sends the current position, radioGPS, all and the seen list. Errors
     * with status 404, 500 or 401 show a dialog; other statuses, or errors without a network
     * response, show nothing and leave the pulsator running.
     */
    public void buscarGenteCerca() {
        buscando = true;
        usuariosVistos = Helper.loadUsuariosVisto();
        WS.buscarGenteCerca(Aplicacion.getInstance().getActivityMain(), Aplicacion.getInstance().getMiPosicion(), radioGPS, all, usuariosVistos, new OnVolleyCompletionListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onVolleyComplete(final Object response) {
                buscando = false;
                
                if (response != null) {
                    if (response instanceof VolleyError) {
                        final VolleyError error = ((VolleyError) response);
                        final AlertDialog.Builder builder = new AlertDialog.Builder(Aplicacion.getInstance().getActivityMain());
                        if(error.networkResponse != null) {
                            // Each branch also checks that the main activity is not finishing
                            // before it shows a dialog.
                            switch (error.networkResponse.statusCode) {
                                case 404:
                                    if (!Aplicacion.getInstance().getActivityMain().isFinishing()) {
                                        builder.setTitle(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.informacion))
                                                .setMessage(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.error_usuarioNoEncontrado))
                                                .setPositiveButton(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.aceptar), null)
                                                .setIcon(R.drawable.logo_redondo);
                                        builder.create().show();
                                    }
                                    
                                    break;
                                case 500:
                                    if (!Aplicacion.getInstance().getActivityMain().isFinishing()) {
                                        builder.setTitle(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.informacion))
                                                .setMessage(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.error_servidor))
                                                .setPositiveButton(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.aceptar), null)
                                                .setIcon(R.drawable.logo_redondo);
                                        builder.create().show();
                                    }
                                    break;
                                case 401:
                                    if (!Aplicacion.getInstance().getActivityMain().isFinishing()) {
                                        builder.setTitle(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.informacion))
                                                .setMessage(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.error_authKey))
                                                .setPositiveButton(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        // On a 401, OK ends the session and relaunches the
                                                        // app's launch intent with CLEAR_TOP, through the
                                                        // main activity rather than this fragment.
                                                        Helper.cerrarSesion(Aplicacion.getInstance().getActivityMain());
                                                        Intent i2 = Aplicacion.getInstance().getActivityMain().getBaseContext().getPackageManager().getLaunchIntentForPackage(Aplicacion.getInstance().getActivityMain().getBaseContext().getPackageName());
                                                        i2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                                        Aplicacion.getInstance().getActivityMain().startActivity(i2);
                                                    }
                                                })
                                                .setIcon(R.drawable.logo_redondo);
                                        builder.create().show();
                                    }
                                    break;
                            }
                        }
                    } else {
                        // Unchecked cast: any non-error response here is taken to be an ArrayList
                        // of Usuario.
                        ArrayList<Usuario> usuarios = (ArrayList<Usuario>) response;
                        // Results are appended to whatever is still in the deck, not swapped in. A
                        // non-empty result switches from the pulsator to the cards. An empty first
                        // pass offers to widen the radius, and an empty widened pass stops the
                        // pulsator and tells the user nobody is left.
                        if (usuarios.size() > 0) {
                            // Each user is added one at a time and the deck is refreshed once
                            // afterwards.
                            if(adapter != null) {
                                for(Usuario tmp : usuarios) {
                                    adapter.add(tmp);
                                }
                                adapter.notifyDataSetChanged();
                            }
                            mostrarRadar();
                        } else {
                            if(all == 0) {
                                cargarMasUsuarios();
                            } else {
                                // pulsator was set in initView, so it is not null once a search
                                // has been sent from this view.
                                pulsator.stop();
                                mostrarAlertaUsuariosVacios();
                            }
                        }
                    }
                } else {
                    // A null response means neither users nor an error came back, and it gets a
                    // generic search-failed message.
                    if (!Aplicacion.getInstance().getActivityMain().isFinishing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Aplicacion.getInstance().getActivityMain());
                        builder.setTitle(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.informacion))
                                .setMessage(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.error_buscarGenteCerca))
                                .setPositiveButton(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.aceptar), null)
                                .setIcon(R.drawable.logo_redondo);
                        builder.create().show();
                    }
                }
            }
        });
    }

    /**
     * Fully hides both overlay buttons. It runs after every card exit, after each overlay button
     * press, and whenever the drag returns to zero.
     */
    private void resetearBotonesTarjetas() {
        btAceptar2.setAlpha(0.0f);
        btCancelar2.setAlpha(0.0f);
    }

    /**
     * Loads a profile through cargarUsuario, which opens it without the block checks that
     * comprobarBloqueo does.
     */
    private void onClickPerfil(Usuario user) {
        cargarUsuario(user);
    }

    public void actualizarAvatar() {
        if(imgAvatar != null) {
            // An empty token on the impersonated user means nobody is impersonated, so the stored
            // user's avatar is used; otherwise the impersonated user's avatar is shown.
            String avatar = Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty() ?
                                Helper.LoadUsuario(Aplicacion.getInstance().getActivityMain()).getAvatar() :
                                    Aplicacion.getInstance().getUsuarioSuplantado().getAvatar();

            // Loading with the application context ties the Glide request to the app rather than
            // to this fragment; the image is decoded as a bitmap, with the logo on error.
            Glide.with(Aplicacion.getInstance().getApplicationContext())
                    .load(avatar)
                    .asBitmap()
                    .error(R.drawable.logo_redondo)
                    .into(imgAvatar);
        }
    }

    /**
     * Reruns the search without the permission check, radius change or reset of all, and shows the
     * avatar and pulsator while it runs.
     */
    public void actualizarPersonas() {
        if (imgAvatar != null)
            imgAvatar.setVisibility(View.VISIBLE);

        buscarGenteCerca();
        mostrarPulsator();
    }


    /**
     * Same profile request as comprobarBloqueo, but errors are chosen by HTTP status instead of
     * body flags, and isLoadingVC is not touched. On success it copies the distance and opens the
     * detail screen with code 102.
     */
    private void cargarUsuario(final Usuario user) {
        WS.cargarPerfilUsuario(activity, user.getCodigo(), new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object response) {
                if (response != null) {
                    if (response instanceof VolleyError) {
                        final VolleyError error = ((VolleyError) response);
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        // 404 and 401 get their own message; any other status code, or none,
                        // gets the server's.
                        switch (error.networkResponse != null ? error.networkResponse.statusCode : 0) {
                            case 404:
                                builder.setTitle(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.informacion))
                                        .setMessage(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.error_usuarioNoEncontrado))
                                        .setPositiveButton(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.aceptar), null)
                                        .setIcon(R.drawable.logo_redondo);
                                builder.create().show();
                                break;
                            case 500:
                            // In a Java switch the order of the cases doesn't matter, so 401 still
                            // reaches its own branch below. Any other status, including the 0 used
                            // when there is no network response, shows the server-error message.
                            default:
                                builder.setTitle(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.informacion))
                                        .setMessage(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.error_servidor))
                                        .setPositiveButton(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.aceptar), null)
                                        .setIcon(R.drawable.logo_redondo);
                                builder.create().show();
                                break;
                            case 401:
                                builder.setTitle(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.informacion))
                                        .setMessage(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.error_authKey))
                                        .setPositiveButton(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                Helper.cerrarSesion(Aplicacion.getInstance().getActivityMain());
                                                Intent i2 = Aplicacion.getInstance().getActivityMain().getBaseContext().getPackageManager().getLaunchIntentForPackage(Aplicacion.getInstance().getActivityMain().getBaseContext().getPackageName());
                                                i2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                                // This relaunch uses the fragment's startActivity,
                                                // while the same step in buscarGenteCerca uses the
                                                // main activity.
                                                startActivity(i2);
                                            }
                                        })
                                        .setIcon(R.drawable.logo_redondo);
                                builder.create().show();
                                break;
                        }
                    } else {
                        Usuario usuario = (Usuario)response;
                        // Keeps the distance already computed for the card, since it is copied
                        // onto the freshly loaded user.
                        usuario.setDistancia(user.getDistancia());
                        
                        Aplicacion.getInstance().setUsuarioSeleccionado(usuario);
                        Intent intent = new Intent( Aplicacion.getInstance().getActivityMain(), Activity_Datos_Usuario.class);
                        startActivityForResult(intent, 102);
                    }
                } else {
                    // A null response gets a generic load-failed message.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.informacion))
                            .setMessage(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.error_cargarUsuario))
                            .setPositiveButton(Aplicacion.getInstance().getActivityMain().getResources().getString(R.string.aceptar), null)
                            .setIcon(R.drawable.logo_redondo);
                    builder.create().show();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 301 is handled; the search starts when the first result is a grant,
        // but the pulsator is not shown here.
        switch (requestCode) {
            case 301: 
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    buscarGenteCerca();
                }
                break;
        }
    }
}
