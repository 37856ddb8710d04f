/*
 * Shows one event received as a Parcelable intent extra: its image, title, location, collapsible
 * description, start date, response counts and a map marker, and lets the user answer whether they
 * will attend. initView wires every view and listener, reads the event and calls
 * rellenarInformacion, which fills the screen and is run again whenever the server returns new
 * counts. Answers go through WS.asistirEvento, and a "yes" also offers to add the event to the
 * device calendar once calendar permissions are granted. The description toggles between a
 * truncated and a full form through makeTextViewResizable and addClickablePartTextViewResizable,
 * which call each other from a clickable span and share the collapsed field.
 */
package com.telsadex.okswingers.controllers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.bumptech.glide.Glide;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.orhanobut.logger.Logger;
import com.telsadex.okswingers.Aplicacion;
import com.telsadex.okswingers.R;
import com.telsadex.okswingers.interfaces.OnVolleyCompletionListener;
import com.telsadex.okswingers.models.Asistir;
import com.telsadex.okswingers.models.Evento;
import com.telsadex.okswingers.models.Usuario;
import com.telsadex.okswingers.utils.Helper;
import com.telsadex.okswingers.views.TextViewReadMore;
import com.telsadex.okswingers.ws.WS;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Evento extends Activity_Base implements OnMapReadyCallback{

    private final String TAG = Activity_Evento.class.getSimpleName();
    
    /**
     * View references filled once by initView; every handler in this class assumes they are
     * non-null.
     */
    private Toolbar toolbar;
    private FloatingActionMenu menu;
    private FloatingActionButton fabSi, fabQuizas, fabNo;
    private LinearLayout lySi, lyQuizas, lyInvitados;
    private RelativeLayout snackbarSuplantando;
    private Button btVolver;

    /**
     * Event being shown; replaced from the intent extra when present and updated in place after a
     * successful answer.
     */
    private Evento evento;
    /**
     * Last answer confirmed in the calendar dialog; the permission listener checks it before
     * inserting into the calendar.
     */
    private Asistir asistir;
    private AppCompatImageView imgEvento;
    private TextView lblTitulo, lblLocalizacion, lblDescripcion, lblFecha,lblSi, lblQuizas, lblInvitados;
    private GoogleMap mapa;
    /**
     * Marker coordinates copied from the event; they stay at 0,0 when the intent carries no
     * "evento" extra.
     */
    private Double latitud = 0.00, longitud = 0.00;
    /**
     * Zoom level for the embedded map camera; the external map opened on click uses its own z=16
     * instead.
     */
    private int ZOOM = 15;
    /**
     * Number of lines the description keeps while collapsed.
     */
    private int LINES = 10;
    /**
     * True while the description is truncated; makeTextViewResizable updates it, so a later
     * rellenarInformacion redraws the description in the same state.
     */
    private boolean collapsed = true;

    @Override
    public void setContext(Context mContext) {
        // Registers this activity as the application's current context in the Aplicacion
        // singleton.
        Aplicacion.getInstance().setCurrentContext(mContext);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_SECURE,
        WindowManager.LayoutParams.FLAG_SECURE
        );

        setContentView(R.layout.activity_evento);
        // Must run after setContentView and before initView so that application-wide code sees
        // this activity as current while the views are built.
        setContext(this);
        initView();
    }

    private void initView() {

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.eventos));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        snackbarSuplantando = (RelativeLayout) findViewById(R.id.snackbarSuplantando);
        // The button lives inside the snackbar layout, so it is looked up from that view rather
        // than from the activity.
        btVolver = (Button) snackbarSuplantando.findViewById(R.id.btVolver);
        btVolver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the suplantado user to an empty Usuario and goes back to Activity_Main
                // with "suplantar" set to false; CLEAR_TOP drops the activities stacked above it.
                Aplicacion.getInstance().setUsuarioSuplantado(new Usuario());
                Intent intent = new Intent(Activity_Evento.this, Activity_Main.class);
                intent.putExtra("suplantar", false);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        // The snackbar is shown only while the suplantado user has a non-empty token.
        if(Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty()) {
            snackbarSuplantando.setVisibility(View.GONE);
        }
        else {
            snackbarSuplantando.setVisibility(View.VISIBLE);
        }
        
        menu = (FloatingActionMenu)findViewById(R.id.menu);
        // Disables the menu's built-in icon animation, so the icon set by initBotonAsistir stays
        // as drawn.
        menu.setIconAnimated(false);
        
        fabSi = (FloatingActionButton)findViewById(R.id.fabSi);
        fabQuizas = (FloatingActionButton)findViewById(R.id.fabQuizas);
        fabNo = (FloatingActionButton)findViewById(R.id.fabNo);
        
        lySi = (LinearLayout)findViewById(R.id.lySi);
        lyQuizas = (LinearLayout)findViewById(R.id.lyQuizas);
        lyInvitados = (LinearLayout) findViewById(R.id.lyInvitados);
        
        imgEvento = (AppCompatImageView)findViewById(R.id.imgEvento);
        lblTitulo = (TextView)findViewById(R.id.lblTitulo);
        lblLocalizacion = (TextView)findViewById(R.id.lblLocalizacion);
        lblDescripcion = (TextView)findViewById(R.id.lblDescripcion);
        lblFecha = (TextView)findViewById(R.id.lblFecha);
        lblSi = (TextView)findViewById(R.id.lblSi);
        lblQuizas = (TextView)findViewById(R.id.lblQuizas);
        lblInvitados = (TextView)findViewById(R.id.lblInvitados);

        SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map loads asynchronously; onMapReady reads latitud and longitud at whatever values
        // they hold when it runs.
        mapFrag.getMapAsync(this);

        // Default empty event, so the click handlers below have an object to query even when no
        // extra was passed.
        evento = new Evento();
        if (getIntent().hasExtra("evento")) {
            evento = getIntent().getParcelableExtra("evento");
            latitud = evento.getLatitud();
            longitud = evento.getLongitud();

            // Only runs when an event was supplied; without one the labels keep their layout
            // defaults.
            rellenarInformacion();
        }

        fabSi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each answer button closes the menu with animation first, then sends the answer.
                menu.close(true);
                asistirEvento(Asistir.SI);
                // The calendar dialog opens right away, without waiting for the server to accept
                // the answer.
                alertCalendario(Asistir.SI);
            }
        });
        fabQuizas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menu.close(true);
                asistirEvento(Asistir.QUIZAS);
            }
        });
        fabNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menu.close(true);
                asistirEvento(Asistir.NO);
            }
        });

        lySi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The user list is requested only when the matching count is non-zero, so tapping
                // an empty group does nothing.
                if(evento.getTotal_asisten() != 0) {
                    obtenerUsuariosEvento(Asistir.SI);
                }
            }
        });

        lyQuizas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(evento.getTotal_quizas() != 0) {
                    obtenerUsuariosEvento(Asistir.QUIZAS);
                }
            }
        });

        lyInvitados.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(evento.getTotal_sin_respuesta() != 0) {
                    obtenerUsuariosEvento(Asistir.NO_RESPONDIDO);
                }
            }
        });
    }

    /**
     * Evento click en ActionBar
     * @param item Elemento ActionBar seleccionado
     * @return true si el evento ha sido aceptado
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home (the up arrow) finishes the activity; the item is still passed on to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Each resume logs a view to both Firebase Analytics and the Analytics tracker, using the
        // class name as the item and screen name.
        super.onResume();
        // Seguimiento de la actividad en FIREBASE Analytics
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Event.VIEW_ITEM, TAG);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        // Seguimiento de la actividad en Analytics
        Tracker mTracker = Aplicacion.getInstance().getDefaultTracker();
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mapa = googleMap;
        // Scrolling is disabled, so the map stays centred on the marker; a tap opens an external
        // map app instead.
        mapa.setIndoorEnabled(false);
        mapa.getUiSettings().setMyLocationButtonEnabled(true);
        mapa.getUiSettings().setScrollGesturesEnabled(false);

        LatLng pos = new LatLng(latitud, longitud);
        mapa.addMarker(new MarkerOptions().position(pos));
        // The camera jumps to the marker first, then animates to ZOOM; the marker sits at 0,0 when
        // no event was passed.
        mapa.moveCamera(CameraUpdateFactory.newLatLng(pos));
        mapa.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mapa.animateCamera(CameraUpdateFactory.zoomTo(ZOOM));

        mapa.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Builds a geo URI like geo:40.0,-3.5?q=40.0%2C-3.5%28Title%29&z=16, where
                // Uri.encode escapes the comma, the parentheses and any title characters.
                String uriBegin = "geo:" + String.valueOf(latitud) + "," + String.valueOf(longitud);
                String query = String.valueOf(latitud) + "," + String.valueOf(longitud) + "(" + evento.getTitulo() + ")";
                String encodedQuery = Uri.encode(query);
                String uriString = uriBegin + "?q=" + encodedQuery + "&z=16";
                Uri uri = Uri.parse(uriString);
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                startActivity(intent);

            }
        });
    }

    /**
     * Fills every field from evento; asistirEvento calls it again after each successful answer, so
     * it reloads the image and rebuilds the description each time.
     */
    private void rellenarInformacion () {

        // Glide loads the avatar URL as a bitmap straight into the header image.
        Glide.with(this).load(evento.getAvatar()).asBitmap().into(imgEvento);

        // Tapping the image opens the full-screen viewer with a one-item list, starting at index
        // 0.
        imgEvento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> fotos = new ArrayList<>();
                fotos.add(evento.getAvatar());

                Intent intent = new Intent(Activity_Evento.this, Activity_FullScreenImage.class);
                intent.putExtra("imagenes", fotos);
                intent.putExtra("posicion", 0);
                startActivity(intent);
            }
        });

        lblTitulo.setText(evento.getTitulo());
        lblLocalizacion.setText(evento.getLocalizacion());
        
        // Keeps the current expanded or collapsed state when redrawn; collapsed uses LINES and the
        // "ver más" link, expanded uses -1 and the "ver menos" link.
        if(collapsed) {
            makeTextViewResizable(lblDescripcion, LINES, getResources().getString(R.string.verMas), collapsed);
        } else
            makeTextViewResizable(lblDescripcion, -1, getResources().getString(R.string.verMenos), collapsed);
        // Set after the layout listener is registered; the listener only fires on the next layout
        // pass, so it sees this description text.
        lblDescripcion.setText(evento.getDescripcion());
        
        lblSi.setText(String.valueOf(evento.getTotal_asisten()));
        lblQuizas.setText(String.valueOf(evento.getTotal_quizas()));
        lblInvitados.setText(String.valueOf(evento.getTotal_sin_respuesta()));

        // fechainicio holds date and time separated by a space; only the date part before the
        // space is compared and formatted.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // When Helper.DifferenceDays returns 0 for the event date and today's date, both in
        // yyyy-MM-dd, the label shows the "hoy" string in upper case.
        if(Helper.DifferenceDays(evento.getFechainicio().split(" ")[0], dateFormat.format(Calendar.getInstance().getTime()), dateFormat) == 0L)
            lblFecha.setText(getResources().getString(R.string.hoy).toUpperCase());
        else {
            try {
                Date myDate = dateFormat.parse(evento.getFechainicio().split(" ")[0]);
                // Formats as dd/MM/yy and keeps the first five characters, so only day/month
                // remain.
                lblFecha.setText(new SimpleDateFormat("dd/MM/yy").format(myDate).substring(0, 5));
            } catch (ParseException e) {
                // On a date that doesn't parse, the label keeps its previous text.
                e.printStackTrace();
            }
        }

        // Runs last, so the menu button shows the event's current answer.
        initBotonAsistir();
    }

    /**
     * Picks the menu icon and all three button colours from the event's current answer; any value
     * other than SI, QUIZAS or NO gets the plus icon in the pink colour.
     */
    private void initBotonAsistir() {
        if(evento.getRespondido() == Asistir.SI) {
            menu.getMenuIconView().setImageResource(R.drawable.ic_vector_check);
            menu.setMenuButtonColorNormal(ContextCompat.getColor(this, R.color.color_asisten_si));
            menu.setMenuButtonColorPressed(ContextCompat.getColor(this, R.color.color_asisten_si));
            menu.setMenuButtonColorRipple(ContextCompat.getColor(this, R.color.color_asisten_si));
        }
        else if(evento.getRespondido() == Asistir.QUIZAS) {
            menu.getMenuIconView().setImageResource(R.drawable.ic_vector_interrogation);
            menu.setMenuButtonColorNormal(ContextCompat.getColor(this, R.color.color_asisten_quizas));
            menu.setMenuButtonColorPressed(ContextCompat.getColor(this, R.color.color_asisten_quizas));
            menu.setMenuButtonColorRipple(ContextCompat.getColor(this, R.color.color_asisten_quizas));
        }
        else if(evento.getRespondido() == Asistir.NO) {
            menu.getMenuIconView().setImageResource(R.drawable.ic_vector_cross);
            menu.setMenuButtonColorNormal(ContextCompat.getColor(this, R.color.color_asisten_no));
            menu.setMenuButtonColorPressed(ContextCompat.getColor(this, R.color.color_asisten_no));
            menu.setMenuButtonColorRipple(ContextCompat.getColor(this, R.color.color_asisten_no));
        }
        else {
            menu.getMenuIconView().setImageResource(R.drawable.ic_vector_mas);
            menu.setMenuButtonColorNormal(ContextCompat.getColor(this, R.color.colorRosa));
            menu.setMenuButtonColorPressed(ContextCompat.getColor(this, R.color.colorRosa));
            menu.setMenuButtonColorRipple(ContextCompat.getColor(this, R.color.colorRosa));
        }
    }

    /**
     * Sends the user's answer for this event; on success the server result replaces the event's
     * answer and counts and the screen is redrawn.
     */
    private void asistirEvento(final Asistir asistir) {
        WS.asistirEvento(this, evento.getCodigo(), asistir, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object response) {
                Logger.d(response);

                // A null response is ignored: no dialog and no redraw.
                if (response != null) {
                    if (response instanceof VolleyError) {
                        // Error en la solicitud
                        VolleyError error = (VolleyError) response;

                        // Only errors that carry a response body are inspected; other failures are
                        // dropped silently.
                        if(error.networkResponse != null &&
                            error.networkResponse.data != null) {
                            try {

                                String responseBody = new String(error.networkResponse.data);
                                JSONObject data = new JSONObject(responseBody);

                                // A dialog appears only when the JSON body has a non-empty
                                // "error"; a body that is not JSON ends in the catch below.
                                if(!data.optString("error").isEmpty()) {
                                    // When both "bloqueado" and "pormi" are true, the dialog
                                    // offers to open the list of blocked users; otherwise a
                                    // different message with only an accept button is shown.
                                    if(data.optBoolean("bloqueado") && data.optBoolean("pormi")) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Evento.this);
                                        builder.setTitle(getResources().getString(R.string.informacion))
                                                .setMessage(getResources().getString(R.string.error_usuarioBloqueado))
                                                .setNegativeButton(getResources().getString(R.string.cancelar), null)
                                                .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        Intent intent = new Intent(Activity_Evento.this, Activity_Lista_Bloqueados.class);
                                                        startActivity(intent);
                                                    }
                                                }).setIcon(R.drawable.logo_redondo);
                                        builder.create().show();
                                    }
                                    else {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Evento.this);
                                        builder.setTitle(getResources().getString(R.string.informacion))
                                                .setMessage(getResources().getString(R.string.error_usuarioBloqueado2))
                                                .setPositiveButton(getResources().getString(R.string.aceptar), null)
                                                .setIcon(R.drawable.logo_redondo);
                                        builder.create().show();
                                    }
                                }

                            } catch (JSONException e) {

                                e.printStackTrace();

                            }
                        }
                    }
                    else {
                        // The success payload is a list read by position: 0 the new answer, 1
                        // maybe count, 2 attending count, 3 no-answer count.
                        ArrayList<Object> objects =  (ArrayList<Object>) response;
                        evento.setRespondido((Asistir) objects.get(0));
                        evento.setTotal_quizas((Integer) objects.get(1));
                        evento.setTotal_asisten((Integer) objects.get(2));
                        evento.setTotal_sin_respuesta((Integer) objects.get(3));
                        // Redraws everything so the new counts and button colours show.
                        rellenarInformacion();
                    }
                }
            }
        });
    }

    /**
     * Asks the server for the users in one answer group; success opens the user list screen for
     * that group, errors show a dialog by HTTP status.
     */
    private void obtenerUsuariosEvento(final Asistir tipo) {
        WS.obtenerUsuariosEvento(this, evento.getCodigo(), tipo, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object response) {

                if (response != null) {
                    if (response instanceof VolleyError) {
                        // Error en la solicitud
                        VolleyError error = (VolleyError) response;
                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Evento.this);
                        // Sin respuesta del servidor no hay codigo de estado
                        if (error.networkResponse != null) {
                            switch (error.networkResponse.statusCode) {
                                case 404:   // Usuario no encontrado
                                    builder.setTitle(getResources().getString(R.string.informacion))
                                            .setMessage(getResources().getString(R.string.error_usuarioNoEncontrado))
                                            .setPositiveButton(getResources().getString(R.string.aceptar), null)
                                            .setIcon(R.drawable.logo_redondo);
                                    builder.create().show();
                                    break;
                                case 401:   // Necesario authKey
                                    builder.setTitle(getResources().getString(R.string.informacion))
                                            .setMessage(getResources().getString(R.string.error_authKey))
                                            .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // Ends the session, then restarts the app from its
                                                    // launch intent with CLEAR_TOP.
                                                    Helper.cerrarSesion(Activity_Evento.this);
                                                    Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(intent);
                                                }
                                            })
                                            .setIcon(R.drawable.logo_redondo);
                                    builder.create().show();
                                    break;
                                case 500:   // Error de servidor
                                    builder.setTitle(getResources().getString(R.string.informacion))
                                            .setMessage(getResources().getString(R.string.error_servidor))
                                            .setPositiveButton(getResources().getString(R.string.aceptar), null)
                                            .setIcon(R.drawable.logo_redondo);
                                    builder.create().show();
                                    break;
                            }
                        }
                    } else {
                        // The list screen gets the event code, the group type and, as "limite",
                        // the group's current count.
                        Intent i = new Intent(Activity_Evento.this, Activity_Listado_Usuarios_Estaditicas.class);
                        i.putExtra("codigo", evento.getCodigo());
                        
                        // Only SI, QUIZAS and NO_RESPONDIDO are handled; any other type opens the
                        // list without "tipo" or "limite".
                        switch (tipo) {
                            case SI:
                                i.putExtra("tipo", Activity_Listado_Usuarios_Estaditicas.Tipo.ASISTEN.getValue());
                                i.putExtra("limite", evento.getTotal_asisten());
                                break;
                            case QUIZAS:
                                i.putExtra("tipo", Activity_Listado_Usuarios_Estaditicas.Tipo.QUIZAS_ASISTEN.getValue());
                                i.putExtra("limite", evento.getTotal_quizas());
                                break;
                            case NO_RESPONDIDO:
                                i.putExtra("tipo", Activity_Listado_Usuarios_Estaditicas.Tipo.INVITADOS.getValue());
                                i.putExtra("limite", evento.getTotal_sin_respuesta());
                                break;
                        }
                        startActivity(i);
                    }
                }
                else {
                    // A null response means the user list could not be fetched, and only an
                    // informative dialog is shown.
                    new AlertDialog.Builder(Activity_Evento.this)
                            .setTitle(getResources().getString(R.string.informacion))
                            .setMessage(getResources().getString(R.string.error_obtenerUsuarios))
                            .setPositiveButton(R.string.aceptar, new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setIcon(R.drawable.logo_redondo).show();
                }
            }
        });
    }

    /**
     * Método para acortar el texto de la descripcion
     * @param tv TextView
     * @param maxLine Integer
     * @param expandText Texto cuado se expande
     * @param viewMore Boolean
     */
    private void makeTextViewResizable(final TextView tv, final int maxLine, final String expandText, final boolean viewMore) {

        // Stores the requested state first, so rellenarInformacion redraws in the same mode after
        // a server update.
        collapsed = viewMore;

        // The original text is saved as the view's tag only the first time.
        if (tv.getTag() == null) {
            tv.setTag(tv.getText());
        }
        ViewTreeObserver vto = tv.getViewTreeObserver();
        // Truncation needs line positions, which exist only after layout, so the work waits for
        // the next global layout pass.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {

                ViewTreeObserver obs = tv.getViewTreeObserver();
                // The listener removes itself first; otherwise each setText below would trigger
                // another layout and re-truncate the text again.
                obs.removeGlobalOnLayoutListener(this);
                // maxLine 0 cuts after the first line and appends the link text.
                if (maxLine == 0) {
                    int lineEndIndex = tv.getLayout().getLineEnd(0);
                    String text = tv.getText().subSequence(0, lineEndIndex - expandText.length() + 1) + " " + expandText;
                    tv.setText(text);
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    tv.setText(
                            addClickablePartTextViewResizable(new SpannableString(tv.getText().toString()), tv, maxLine, expandText, viewMore),
                            TextView.BufferType.SPANNABLE);
                } else if (maxLine > 0 && tv.getLineCount() >= maxLine) {
                    int lineEndIndex = tv.getLayout().getLineEnd(maxLine - 1);
                    String text = tv.getText().subSequence(0, lineEndIndex - expandText.length() + 1) + " " + expandText;
                    tv.setText(text);
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    tv.setText(
                    addClickablePartTextViewResizable(new SpannableString(tv.getText().toString()), tv, maxLine, expandText, viewMore),
                    TextView.BufferType.SPANNABLE);
                } else {
                    int lineEndIndex = tv.getLayout().getLineEnd(tv.getLayout().getLineCount() - 1);
                    String text = tv.getText().subSequence(0, lineEndIndex) + " " + expandText;
                    tv.setText(text);
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    tv.setText(
                    addClickablePartTextViewResizable(new SpannableString(tv.getText().toString()), tv, lineEndIndex, expandText, viewMore),
                    TextView.BufferType.SPANNABLE);
                }
            }
        });

    }

    /**
     * Creates a spannable text
     * @param strSpanned Texto a ser expandido
     * @param tv TextView
     * @param maxLine Integer
     * @param spanableText Texto cuado se expande
     * @param viewMore Boolean
     * @return Spannable text
     */
    private SpannableStringBuilder addClickablePartTextViewResizable(final Spanned strSpanned, final TextView tv, final int maxLine, final String spanableText, final boolean viewMore) {

        // Colours, bolds and makes clickable the first occurrence of spanableText in the string,
        // whose offsets come from indexOf.
        String str = strSpanned.toString();
        SpannableStringBuilder ssb = new SpannableStringBuilder(strSpanned);

        ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)), str.indexOf(spanableText), str.indexOf(spanableText) + spanableText.length(), 0);
        ssb.setSpan(new StyleSpan(Typeface.BOLD), str.indexOf(spanableText), str.indexOf(spanableText) + spanableText.length(), 0);

        if (str.contains(spanableText)) {

            // The click toggles state: while collapsed (viewMore true) it restores the full
            // description and re-runs with -1 and the "ver menos" link; while expanded it re-runs
            // with LINES and "ver más".
            ssb.setSpan(new TextViewReadMore(false) {
                @Override
                public void onClick(View widget) {
                    if (viewMore) {
                        // Re-applying the same layout params requests a new layout, which fires
                        // the listener just registered by makeTextViewResizable.
                        tv.setLayoutParams(tv.getLayoutParams());
                        // The full description is restored from evento, not from the truncated
                        // text on screen, so the next truncation starts from the complete text.
                        tv.setText(evento.getDescripcion(), TextView.BufferType.SPANNABLE);
                        tv.invalidate();
                        makeTextViewResizable(tv, -1, getResources().getString(R.string.verMenos), false);
                    } else {
                        tv.setLayoutParams(tv.getLayoutParams());
                        tv.setText(evento.getDescripcion(), TextView.BufferType.SPANNABLE);
                        tv.invalidate();
                        makeTextViewResizable(tv, LINES, getResources().getString(R.string.verMas), true);
                    }

                }
            }, str.indexOf(spanableText), str.indexOf(spanableText) + spanableText.length(), 0);

        }
        return ssb;
    }

    /**
     * Dialogo de confirmacion para insertar el evento en el calendario
     * @param asistir Evento al que se quiere asistir
     */
    private void alertCalendario(final Asistir asistir) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.informacion))
                .setMessage(getResources().getString(R.string.dialogAgregarEvento))
                .setNegativeButton(getResources().getString(R.string.cancelar), null)
                .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The answer is stored in the field because the permission callback runs
                        // later and has no parameter to carry it.
                        Activity_Evento.this.asistir = asistir;
                        requestEventPermission();
                    }
                })
                .setIcon(R.drawable.logo_redondo);
        builder.create().show();
    }
    
    /**
     * Librearia TEDPERMISSION permita solicitar permisos al usuario
     */
    private void requestEventPermission() {
        // Asks for both calendar read and write permissions; when denied, the library's dialog can
        // send the user to the app settings.
        TedPermission.with(this)
                .setPermissionListener(permissionlistener)
                .setDeniedTitle(getResources().getString(R.string.error_permisoDenegado))
                .setDeniedMessage(getResources().getString(R.string.error_textoPermisoDenegado))
                .setGotoSettingButtonText(getResources().getString(R.string.opciones))
                .setDeniedCloseButtonText(getResources().getString(R.string.cerrar))
                .setPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
                .check();
    }
    
    /**
     * Listener de la librearia TEDPERMISSION
     */
    PermissionListener permissionlistener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            if(asistir == Asistir.SI)
                insertEvent();
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
        }
    };

    /**
     * Inserta el evento en el calendario
     */
    private void insertEvent() {
        try {
            // Start and end are parsed as yyyy-MM-dd HH:mm:ss in the device's default time zone,
            // then passed as epoch milliseconds.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar startTime = Calendar.getInstance();
            startTime.setTime(df.parse(evento.getFechainicio()));

            Calendar endTime = Calendar.getInstance();
            endTime.setTime(df.parse(evento.getFechafin()));

            Intent intent = new Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime.getTimeInMillis())
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis())
                    .putExtra(CalendarContract.Events.TITLE, evento.getTitulo())
                    .putExtra(CalendarContract.Events.EVENT_LOCATION, evento.getLocalizacion())
                    .putExtra(CalendarContract.Events.EVENT_COLOR, ContextCompat.getColor(this, R.color.red));
            startActivity(intent);
        } catch (ParseException e) {
            // If either date fails to parse, no calendar screen is opened.
            e.printStackTrace();
        }
    }
}
