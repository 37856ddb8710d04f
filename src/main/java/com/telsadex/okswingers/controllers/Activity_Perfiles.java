/*
 * Shows and edits the personal profiles of the user passed in the "usuario" extra: one block with
 * name, birth date and sexual orientation for a man or a woman, and two blocks for a couple.
 * rellenarInformacion fills the blocks from the user's profile list and starts the web-service
 * fetches of the orientation lists, whose callbacks later replace those lists or show an error
 * dialog. The date and orientation pickers write straight into perfilEl and perfilElla, while
 * typed names are copied into them only when the user goes back. Back, or the toolbar arrow,
 * validates the visible blocks and, when they pass, returns the rebuilt profile list under
 * "perfiles" with RESULT_OK. Which Perfil a button edits is decided by the user's category and by
 * comparing the button with the first-block buttons.
 */
package com.telsadex.okswingers.controllers;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.telsadex.okswingers.Aplicacion;
import com.telsadex.okswingers.R;
import com.telsadex.okswingers.interfaces.OnVolleyCompletionListener;
import com.telsadex.okswingers.models.OrientacionSexual;
import com.telsadex.okswingers.models.Perfil;
import com.telsadex.okswingers.models.TipoUsuario;
import com.telsadex.okswingers.models.Usuario;
import com.telsadex.okswingers.utils.Helper;
import com.telsadex.okswingers.ws.WS;

import java.util.ArrayList;
import java.util.Calendar;

public class Activity_Perfiles extends Activity_Base implements View.OnClickListener {
    /**
     * Used as the screen name for both analytics services in onResume.
     */
    private final String TAG = Activity_Perfiles.class.getSimpleName();
    private Toolbar toolbar;
    private LinearLayout lyPerfil1;
    /**
     * Second block, shown for a couple and set to GONE for a single man or woman, so the "2" views
     * below are reachable only for PAREJA.
     */
    private LinearLayout lyPerfil2;
    private TextView lblNombre1;
    private TextView lblNombre2;
    private TextView lblFechaNacimiento1;
    private TextView lblFechaNacimiento2;
    private TextView lblOrientacionSexual1;
    private TextView lblOrientacionSexual2;
    /**
     * First name field: his name for PAREJA and HOMBRE, her name for MUJER; its text is read back
     * into a Perfil only in onBackPressed.
     */
    private EditText tbNombre1;
    private EditText tbNombre2;
    private Button btFechaNacimiento1;
    private Button btFechaNacimiento2;
    /**
     * The first-block buttons are compared by reference in the dialog callbacks to tell which
     * profile a pick belongs to.
     */
    private Button btOrientacionSexual1;
    private Button btOrientacionSexual2;

    /**
     * His profile: index 0 of the user's list for PAREJA and HOMBRE, left null for MUJER or when
     * the list was empty. Whether it is null also steers comprobarMujer and
     * showDialogOrientacionSexual.
     */
    private Perfil perfilEl;
    /**
     * Her profile: index 1 for PAREJA, index 0 for MUJER, null for HOMBRE or when nothing was
     * loaded.
     */
    private Perfil perfilElla;
    /**
     * Comes from the launching intent; its profile list is replaced in onBackPressed before the
     * result is built.
     */
    private Usuario usuario;

    /**
     * Both lists start empty and are replaced by the fetch callbacks; while empty, the matching
     * orientation button does nothing.
     */
    private ArrayList<OrientacionSexual> orientacionesSexualesEl;
    private ArrayList<OrientacionSexual> orientacionesSexualesElla;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and shows it blank in the recent-apps
        // view.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_perfiles);
        // Registers this activity as the application's current context; the override is at the end
        // of the class.
        setContext(this);

        // Must run after setContentView, since it looks up the views of that layout.
        initView();
    }

    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The support action bar exists only after setSupportActionBar, so the two calls after it
        // depend on this order.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.perfiles));
        // The up arrow arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lyPerfil1 = (LinearLayout) findViewById(R.id.lyPerfil1);
        lyPerfil2 = (LinearLayout) findViewById(R.id.lyPerfil2);
        lblNombre1 = (TextView) findViewById(R.id.lblNombre1);
        lblNombre2 = (TextView) findViewById(R.id.lblNombre2);
        lblFechaNacimiento1 = (TextView) findViewById(R.id.lblFechaNacimiento1);
        lblFechaNacimiento2 = (TextView) findViewById(R.id.lblFechaNacimiento2);
        lblOrientacionSexual1 = (TextView) findViewById(R.id.lblOrientacionSexual1);
        lblOrientacionSexual2 = (TextView) findViewById(R.id.lblOrientacionSexual2);
        tbNombre1 = (EditText) findViewById(R.id.tbNombre1);
        tbNombre2 = (EditText) findViewById(R.id.tbNombre2);
        btFechaNacimiento1 = (Button) findViewById(R.id.btFechaNacimiento1);
        btFechaNacimiento2 = (Button) findViewById(R.id.btFechaNacimiento2);
        btOrientacionSexual1 = (Button) findViewById(R.id.btOrientacionSexual1);
        btOrientacionSexual2 = (Button) findViewById(R.id.btOrientacionSexual2);

        btFechaNacimiento1.setOnClickListener(this);
        btFechaNacimiento2.setOnClickListener(this);
        btOrientacionSexual1.setOnClickListener(this);
        btOrientacionSexual2.setOnClickListener(this);

        // rellenarInformacion dereferences this user at once, so the starting intent has to carry
        // the "usuario" extra.
        usuario = getIntent().getParcelableExtra("usuario");
        // Initialised empty so the size checks in the click handlers work before any fetch
        // answers.
        orientacionesSexualesEl = new ArrayList<>();
        orientacionesSexualesElla = new ArrayList<>();

        // Runs last, once every view field and list is set, because it writes into those views.
        rellenarInformacion();
    }

    @Override
    protected void onResume () {
        super.onResume();

        // Logs a VIEW_ITEM event with this class name on every resume, not just on first creation.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("view_item", TAG);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        Tracker mTracker;
        // The same screen is also reported to the application's analytics tracker.
        mTracker = Aplicacion.getInstance().getDefaultTracker();
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void rellenarInformacion() {
        // With no profiles, only the dialog is shown; perfilEl and perfilElla stay null, so a
        // later back press leaves without saving.
        if (usuario.getPerfiles().size() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.informacion))
                    .setMessage(getResources().getString(R.string.error_cargarUsuario))
                    .setPositiveButton(getResources().getString(R.string.aceptar), null)
                    .setIcon(R.drawable.logo_redondo);
            builder.create().show();
        } else {
            // The category chooses how many blocks are used and which profile feeds the first
            // block.
            switch (usuario.getTipo().getCategoria()) {
                case PAREJA:
                    // Both fetches are asynchronous; their results arrive later and only replace
                    // the orientation lists, never the texts set below.
                    obtenerOrientacionSexualEl();
                    obtenerOrientacionSexualElla();

                    // A couple's list is read as his profile at index 0 and hers at index 1, so it
                    // has to hold two entries here.
                    perfilEl = usuario.getPerfiles().get(0);
                    perfilElla = usuario.getPerfiles().get(1);

                    lblNombre1.setText(getResources().getString(R.string.nombreDeEl));
                    lblFechaNacimiento1.setText(getResources().getString(R.string.fechaNacimientoEl));
                    lblOrientacionSexual1.setText(getResources().getString(R.string.orientacionSexualEl));

                    lblNombre2.setText(getResources().getString(R.string.nombreDeElla));
                    lblFechaNacimiento2.setText(getResources().getString(R.string.fechaNacimientoElla));
                    lblOrientacionSexual2.setText(getResources().getString(R.string.orientacionSexualElla));

                    // Blue text marks his fields and pink text marks hers; for a single user the
                    // colour follows the category.
                    lblNombre1.setTextColor(ContextCompat.getColor(this, R.color.colorAzulLetra));
                    lblFechaNacimiento1.setTextColor(ContextCompat.getColor(this, R.color.colorAzulLetra));
                    lblOrientacionSexual1.setTextColor(ContextCompat.getColor(this, R.color.colorAzulLetra));
                    lblNombre2.setTextColor(ContextCompat.getColor(this, R.color.colorRosaLetra));
                    lblFechaNacimiento2.setTextColor(ContextCompat.getColor(this, R.color.colorRosaLetra));
                    lblOrientacionSexual2.setTextColor(ContextCompat.getColor(this, R.color.colorRosaLetra));

                    tbNombre1.setText(perfilEl.getNombre());
                    tbNombre2.setText(perfilElla.getNombre());

                    btFechaNacimiento1.setText(perfilEl.getFechaNacimiento());
                    btFechaNacimiento2.setText(perfilElla.getFechaNacimiento());

                    // The button shows the orientation's name, while validation later looks at its
                    // id.
                    btOrientacionSexual1.setText(perfilEl.getOrientacionSexual().getNombre());
                    btOrientacionSexual2.setText(perfilElla.getOrientacionSexual().getNombre());
                    break;
                case HOMBRE:
                    // A man needs only his orientation list, so her list stays empty.
                    obtenerOrientacionSexualEl();
                    perfilEl = usuario.getPerfiles().get(0);

                    lblNombre1.setText(getResources().getString(R.string.nombre));
                    lblFechaNacimiento1.setText(getResources().getString(R.string.fechaNacimiento));
                    lblOrientacionSexual1.setText(getResources().getString(R.string.orientacionSexual));

                    lblNombre1.setTextColor(ContextCompat.getColor(this, R.color.colorAzulLetra));
                    lblFechaNacimiento1.setTextColor(ContextCompat.getColor(this, R.color.colorAzulLetra));
                    lblOrientacionSexual1.setTextColor(ContextCompat.getColor(this, R.color.colorAzulLetra));

                    tbNombre1.setText(perfilEl.getNombre());
                    btFechaNacimiento1.setText(perfilEl.getFechaNacimiento());
                    btOrientacionSexual1.setText(perfilEl.getOrientacionSexual().getNombre());

                    // Hides the unused second block; onClickBtFechaNacimiento2 and
                    // onClickBtOrientacionSexual2 are therefore reached only for couples.
                    lyPerfil2.setVisibility(View.GONE);
                    break;
                case MUJER:
                    obtenerOrientacionSexualElla();
                    // A woman's profile sits at index 0 but is held in perfilElla, and her data
                    // goes into the first block.
                    perfilElla = usuario.getPerfiles().get(0);

                    lblNombre1.setText(getResources().getString(R.string.nombre));
                    lblFechaNacimiento1.setText(getResources().getString(R.string.fechaNacimiento));
                    lblOrientacionSexual1.setText(getResources().getString(R.string.orientacionSexual));

                    lblNombre1.setTextColor(ContextCompat.getColor(this, R.color.colorRosaLetra));
                    lblFechaNacimiento1.setTextColor(ContextCompat.getColor(this, R.color.colorRosaLetra));
                    lblOrientacionSexual1.setTextColor(ContextCompat.getColor(this, R.color.colorRosaLetra));

                    tbNombre1.setText(perfilElla.getNombre());
                    btFechaNacimiento1.setText(perfilElla.getFechaNacimiento());
                    btOrientacionSexual1.setText(perfilElla.getOrientacionSexual().getNombre());

                    lyPerfil2.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Asks the WS layer for his orientation list. The callback receives a VolleyError on a failed
     * request, a list on success, or null, and each case is handled below.
     */
    private void obtenerOrientacionSexualEl() {
        WS.obtenerOrientacionSexualEl(this, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object response) {

                if (response != null) {
                    if (response instanceof VolleyError) {
                        VolleyError error = (VolleyError) response;

                        // The builder is shared by every status branch; each branch fills it and
                        // shows it.
                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Perfiles.this);

                        // Errors without a server response, or with an unlisted status, get the server's message
                        switch (error.networkResponse != null ? error.networkResponse.statusCode : 0) {
                            // 404 reports that the user was not found.
                            case 404:
                                builder.setTitle(getResources().getString(R.string.informacion)).setMessage(getResources()
                                        .getString(R.string.error_usuarioNoEncontrado)).setPositiveButton(getResources()
                                        .getString(R.string.aceptar), null).setIcon(R.drawable.logo_redondo);
                                builder.create().show();
                                break;
                            // 500 falls into the default branch, so it gets the same message as
                            // any unlisted status or a missing response.
                            case 500:
                            default:
                                builder.setTitle(getResources().getString(R.string.informacion)).setMessage(getResources()
                                        .getString(R.string.error_servidor)).setPositiveButton(getResources()
                                        .getString(R.string.aceptar), null).setIcon(R.drawable.logo_redondo);
                                builder.create().show();
                                break;
                            // 401 means the auth key was rejected; accepting the dialog ends the
                            // session and sends the user back to the start.
                            case 401:
                                builder.setTitle(getResources().getString(R.string.informacion)).setMessage(getResources()
                                        .getString(R.string.error_authKey)).setPositiveButton(getResources()
                                        .getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The session is cleared before the restart so that the
                                        // entry screen does not find the old login.
                                        Helper.cerrarSesion(Activity_Perfiles.this);

                                        // Launches the app's own launcher activity;
                                        // FLAG_ACTIVITY_CLEAR_TOP removes the activities above it
                                        // if it is already in the task.
                                        Intent i = getBaseContext().getPackageManager()
                                                .getLaunchIntentForPackage( getBaseContext().getPackageName() );
                                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(i);
                                    }
                                }).setIcon(R.drawable.logo_redondo);
                                builder.create().show();
                                break;
                        }
                    } else {
                        // The cast is unchecked; the WS contract is that a non-error response for
                        // this call is a list of OrientacionSexual.
                        ArrayList<OrientacionSexual> orientaciones = (ArrayList<OrientacionSexual>) response;
                        // Replaces the list instead of filling it, so the dialogs use whatever
                        // instance arrived last.
                        orientacionesSexualesEl = orientaciones;
                    }
                } else {
                    // A null response gets its own message, naming his orientation list.
                    new AlertDialog.Builder(Activity_Perfiles.this)
                            .setTitle(getResources().getString(R.string.informacion))
                            .setMessage(getResources().getString(R.string.error_obtenerOrientacionSexualEl))
                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(R.drawable.logo_redondo)
                            .show();
                }
            }
        });
    }

    /**
     * Same flow as obtenerOrientacionSexualEl, but it calls the WS method for her list and stores
     * the result in orientacionesSexualesElla.
     */
    private void obtenerOrientacionSexualElla() {
        WS.obtenerOrientacionSexualElla(this, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object response) {

                if (response != null) {
                    if (response instanceof VolleyError) {
                        VolleyError error = (VolleyError) response;

                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Perfiles.this);

                        // Errors without a server response, or with an unlisted status, get the server's message
                        switch (error.networkResponse != null ? error.networkResponse.statusCode : 0) {
                            // 404, 500, default and 401 are handled exactly as in the method
                            // above.
                            case 404:
                                builder.setTitle(getResources().getString(R.string.informacion)).setMessage(getResources()
                                        .getString(R.string.error_usuarioNoEncontrado)).setPositiveButton(getResources()
                                        .getString(R.string.aceptar), null).setIcon(R.drawable.logo_redondo);
                                builder.create().show();
                                break;
                            case 500:
                            default:
                                builder.setTitle(getResources().getString(R.string.informacion)).setMessage(getResources()
                                        .getString(R.string.error_servidor)).setPositiveButton(getResources()
                                        .getString(R.string.aceptar), null).setIcon(R.drawable.logo_redondo);
                                builder.create().show();
                                break;
                            case 401:
                                builder.setTitle(getResources().getString(R.string.informacion)).setMessage(getResources()
                                        .getString(R.string.error_authKey)).setPositiveButton(getResources()
                                        .getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // As above, ends the session and relaunches the app's
                                        // entry activity.
                                        Helper.cerrarSesion(Activity_Perfiles.this);

                                        Intent i = getBaseContext().getPackageManager()
                                                .getLaunchIntentForPackage( getBaseContext().getPackageName() );
                                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(i);
                                    }
                                }).setIcon(R.drawable.logo_redondo);
                                builder.create().show();
                                break;
                        }
                    } else {
                        ArrayList<OrientacionSexual> orientaciones = (ArrayList<OrientacionSexual>) response;
                        // On success her orientation dialogs become usable.
                        orientacionesSexualesElla = orientaciones;
                    }
                } else {
                    // The null response message names her orientation list.
                    new AlertDialog.Builder(Activity_Perfiles.this)
                            .setTitle(getResources().getString(R.string.informacion))
                            .setMessage(getResources().getString(R.string.error_obtenerOrientacionSexualElla))
                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(R.drawable.logo_redondo)
                            .show();
                }
            }
        });
    }

    /**
     * Back (and the toolbar's up arrow) saves instead of simply leaving. The activity only
     * finishes when validation passes, or when no profile was loaded and there is nothing to save.
     */
    public void onBackPressed() {
        // Hides the keyboard first, so it does not stay over a validation dialog or the previous
        // screen.
        View view = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Both null only when rellenarInformacion found no profiles.
        if (perfilEl == null && perfilElla == null) {
            super.onBackPressed();
            return;
        }

        // The list is rebuilt from scratch. If validation fails it stays empty while the activity
        // stays open, and the next back press rebuilds it again.
        usuario.setPerfiles(new ArrayList<Perfil>());

        switch (usuario.getTipo().getCategoria()) {
            case PAREJA:
                // Dates and orientations are already in the Perfil objects from the dialogs, so
                // only the names still have to be copied.
                if (comprobarPareja()) {
                    // The name is stored as typed; the trim applies only to the emptiness check.
                    perfilEl.setNombre(tbNombre1.getText().toString());
                    usuario.getPerfiles().add(perfilEl);

                    perfilElla.setNombre(tbNombre2.getText().toString());
                    usuario.getPerfiles().add(perfilElla);

                    Intent i = new Intent();
                    // The result holds his profile first and hers second, the same order
                    // rellenarInformacion reads.
                    i.putExtra("perfiles", usuario.getPerfiles());
                    setResult(Activity.RESULT_OK, i);
                    finish();
                }
                break;
            case HOMBRE:
                // A single man's data sits in the first block.
                if (comprobarHombre()) {
                    perfilEl.setNombre(tbNombre1.getText().toString());
                    usuario.getPerfiles().add(perfilEl);

                    Intent i = new Intent();
                    i.putExtra("perfiles", usuario.getPerfiles());
                    setResult(Activity.RESULT_OK, i);
                    finish();
                }
                break;
            case MUJER:
                if (comprobarMujer()) {
                    // For a woman the name comes from the first field, because she fills the first
                    // block.
                    perfilElla.setNombre(tbNombre1.getText().toString());
                    usuario.getPerfiles().add(perfilElla);

                    Intent i = new Intent();
                    i.putExtra("perfiles", usuario.getPerfiles());
                    setResult(Activity.RESULT_OK, i);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches on view id; only the four picker buttons register this listener.
        switch (view.getId()) {
            case R.id.btFechaNacimiento1:
                onClickBtFechaNacimiento1();
                break;
            case R.id.btFechaNacimiento2:
                onClickBtFechaNacimiento2();
                break;
            case R.id.btOrientacionSexual1:
                onClickBtOrientacionSexual1();
                break;
            case R.id.btOrientacionSexual2:
                onClickBtOrientacionSexual2();
                break;
        }
    }

    /**
     * The first date button edits his profile for PAREJA and HOMBRE and hers for MUJER.
     */
    private void onClickBtFechaNacimiento1() {
        switch (usuario.getTipo().getCategoria()) {
            case PAREJA:
            case HOMBRE:
                // The stored date is "dd/MM/yyyy" with three numeric parts, or empty. For example,
                // "05/03/..." gives dia 5 and mes 3. mes is 1-based here.
                String[] datos = fechaOHoy(perfilEl).split("/");

                int dia = Integer.valueOf(datos[0]);
                int mes = Integer.valueOf(datos[1]);
                int ano = Integer.valueOf(datos[2]);
                // The month is passed 1-based; showDialogFechaNacimiento subtracts one for the
                // picker.
                showDialogFechaNacimiento(ano, mes, dia, btFechaNacimiento1);
                break;
            case MUJER:
                datos = fechaOHoy(perfilElla).split("/");

                dia = Integer.valueOf(datos[0]);
                mes = Integer.valueOf(datos[1]);
                ano = Integer.valueOf(datos[2]);
                showDialogFechaNacimiento(ano, mes, dia, btFechaNacimiento1);
                break;
        }
    }

    private void onClickBtFechaNacimiento2() {
        // Reached only for a couple, so this button is always bound to her profile.
        String[] datos = fechaOHoy(perfilElla).split("/");

        int dia = Integer.valueOf(datos[0]);
        int mes = Integer.valueOf(datos[1]);
        int ano = Integer.valueOf(datos[2]);
        showDialogFechaNacimiento(ano, mes, dia, btFechaNacimiento2);
    }

    private void onClickBtOrientacionSexual1() {
        switch (usuario.getTipo().getCategoria()) {
            case PAREJA:
            case HOMBRE:
                // An empty list, from a pending or failed fetch, makes the tap do nothing.
                if (orientacionesSexualesEl.size() > 0) {
                    showDialogOrientacionSexual(orientacionesSexualesEl, btOrientacionSexual1);
                }
                break;
            case MUJER:
                // For a woman the first orientation button uses her list.
                if (orientacionesSexualesElla.size() > 0) {
                    showDialogOrientacionSexual(orientacionesSexualesElla, btOrientacionSexual1);
                }
        }
    }

    private void onClickBtOrientacionSexual2() {
        // Same empty-list guard, for her second-block button.
        if (orientacionesSexualesElla.size() > 0) {
            showDialogOrientacionSexual(orientacionesSexualesElla, btOrientacionSexual2);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow is sent through onBackPressed, so it validates and saves exactly
        // like Back.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Still calls the superclass and returns its answer, for the home item too.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The && short-circuits: if his block fails, her block is not checked, so only one dialog
     * appears at a time.
     */
    private boolean comprobarPareja() {
        return comprobarHombre() && comprobarMujer();
    }

    /**
     * Checks his block in the order name, birth date, orientation. The first failing check shows
     * its dialog and the method returns false; true only when all three pass.
     */
    private boolean comprobarHombre() {
        boolean comprobado = false;

        // Trimmed, so a name made only of spaces counts as empty.
        if (tbNombre1.getText().toString().trim().isEmpty()) {
            String mensaje;
            // A couple gets a message that names him; a single user gets the neutral one.
            if (usuario.getTipo().getCategoria() == TipoUsuario.Categoria.PAREJA) {
                mensaje = getResources().getString(R.string.error_nombreElVacio);
            } else {
                mensaje = getResources().getString(R.string.error_nombreVacio);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.informacion)).setMessage(mensaje)
                    .setPositiveButton(getResources().getString(R.string.aceptar), null)
                    .setIcon(R.drawable.logo_redondo);
            builder.create().show();
        } else if (perfilEl.getFechaNacimiento().isEmpty()) {
            String mensaje;
            if (usuario.getTipo().getCategoria() == TipoUsuario.Categoria.PAREJA) {
                mensaje = getResources().getString(R.string.error_fechaNacimientoElVacio);
            } else {
                mensaje = getResources().getString(R.string.error_fechaNacimientoVacio);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.informacion)).setMessage(mensaje)
                    .setPositiveButton(getResources().getString(R.string.aceptar), null)
                    .setIcon(R.drawable.logo_redondo);
            builder.create().show();
        } else if (perfilEl.getOrientacionSexual().getId() == 0) {
            String mensaje;
            if (usuario.getTipo().getCategoria() == TipoUsuario.Categoria.PAREJA) {
                mensaje = getResources().getString(R.string.error_orientacionSexualElVacio);
            } else {
                mensaje = getResources().getString(R.string.error_orientacionSexualVacio);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.informacion)).setMessage(mensaje)
                    .setPositiveButton(getResources().getString(R.string.aceptar), null)
                    .setIcon(R.drawable.logo_redondo);
            builder.create().show();
        } else {
            // Reached only when the name, date and orientation checks all pass.
            comprobado = true;
        }

        return comprobado;
    }

    /**
     * Mirrors comprobarHombre for her profile, with the same order of checks, the same single
     * dialog and the same false result on the first failure.
     */
    private boolean comprobarMujer() {
        boolean comprobado = false;

        // For a couple her name is in the second field, otherwise in the first
        EditText tbNombre;
        if (perfilEl != null) {
            tbNombre = tbNombre2;
        } else {
            tbNombre = tbNombre1;
        }
        // As for him, whitespace-only names fail.
        if (tbNombre.getText().toString().trim().isEmpty()) {
            String mensaje;
            // The couple message names her; a single woman gets the neutral message.
            if (usuario.getTipo().getCategoria() == TipoUsuario.Categoria.PAREJA) {
                mensaje = getResources().getString(R.string.error_nombreEllaVacio);
            } else {
                mensaje = getResources().getString(R.string.error_nombreVacio);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.informacion)).setMessage(mensaje)
                    .setPositiveButton(getResources().getString(R.string.aceptar), null)
                    .setIcon(R.drawable.logo_redondo);
            builder.create().show();
        } else if (perfilElla.getFechaNacimiento().isEmpty()) {
            String mensaje;
            if (usuario.getTipo().getCategoria() == TipoUsuario.Categoria.PAREJA) {
                mensaje = getResources().getString(R.string.error_fechaNacimientoEllaVacio);
            } else {
                mensaje = getResources().getString(R.string.error_fechaNacimientoVacio);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.informacion)).setMessage(mensaje)
                    .setPositiveButton(getResources().getString(R.string.aceptar), null)
                    .setIcon(R.drawable.logo_redondo);
            builder.create().show();
        } else if (perfilElla.getOrientacionSexual().getId() == 0) {
            String mensaje;
            if (usuario.getTipo().getCategoria() == TipoUsuario.Categoria.PAREJA) {
                mensaje = getResources().getString(R.string.error_orientacionSexualEllaVacio);
            } else {
                mensaje = getResources().getString(R.string.error_orientacionSexualVacio);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.informacion)).setMessage(mensaje)
                    .setPositiveButton(getResources().getString(R.string.aceptar), null)
                    .setIcon(R.drawable.logo_redondo);
            builder.create().show();
        } else {
            // True only when all three of her checks pass.
            comprobado = true;
        }

        return comprobado;
    }

    /**
     * Lists the orientation names as a single-choice dialog with the current one preselected, and
     * writes the tapped entry into the profile that owns the button.
     */
    private void showDialogOrientacionSexual(final ArrayList<OrientacionSexual> orientaciones, final Button button) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("");
        dialog.setIcon(R.drawable.logo_redondo);

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.select_dialog_singlechoice);

        // Stays 0 when no entry matches the current id, so the first row is then preselected.
        int chekedItem = 0;
        for (OrientacionSexual tmp: orientaciones) {
            // With both profiles loaded the button decides whose orientation is matched; with one
            // loaded, that profile is used.
            if (perfilEl != null && perfilElla != null) {
                if (button == btOrientacionSexual1) {
                    if (perfilEl.getOrientacionSexual().getId() == tmp.getId()) {
                        // Example: if the current id equals the id of the third entry, chekedItem
                        // becomes 2.
                        chekedItem = orientaciones.indexOf(tmp);
                    }
                } else {
                    if (perfilElla.getOrientacionSexual().getId() == tmp.getId()) {
                        chekedItem = orientaciones.indexOf(tmp);
                    }
                }
            } else if (perfilEl != null) {
                if (perfilEl.getOrientacionSexual().getId() == tmp.getId()) {
                    chekedItem = orientaciones.indexOf(tmp);
                }
            } else {
                if (perfilElla.getOrientacionSexual().getId() == tmp.getId()) {
                    chekedItem = orientaciones.indexOf(tmp);
                }
            }

            // Names are added in list order, so row positions equal list indexes.
            adapter.add(tmp.getNombre());
        }

        // Marks the preselected row; the tap is handled by the listener passed to setAdapter
        // below.
        dialog.setSingleChoiceItems(adapter, chekedItem, null);
        dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // "which" is the row position. Callers pass his list for his button and her list
                // for hers, so the same index picks the same entry from the field read here.
                switch (usuario.getTipo().getCategoria()) {
                    case PAREJA:
                        if (button == btOrientacionSexual1) {
                            // The whole OrientacionSexual is stored, so its id is what validation
                            // checks next.
                            perfilEl.setOrientacionSexual(orientacionesSexualesEl.get(which));
                            button.setText(perfilEl.getOrientacionSexual().getNombre());
                        } else {
                            perfilElla.setOrientacionSexual(orientacionesSexualesElla.get(which));
                            button.setText(perfilElla.getOrientacionSexual().getNombre());
                        }
                        break;
                    case HOMBRE:
                        perfilEl.setOrientacionSexual(orientacionesSexualesEl.get(which));
                        button.setText(perfilEl.getOrientacionSexual().getNombre());
                        break;
                    case MUJER:
                        perfilElla.setOrientacionSexual(orientacionesSexualesElla.get(which));
                        button.setText(perfilElla.getOrientacionSexual().getNombre());
                        break;
                }

                // Dismisses explicitly after storing the choice.
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * The stored date, or today's when none is stored yet; the picker then opens at its latest
     * allowed day.
     */
    private String fechaOHoy(Perfil perfil) {
        Calendar hoy = Calendar.getInstance();
        return perfil.getFechaNacimiento().isEmpty() ? String.format("%02d/%02d/%04d", hoy.get(Calendar.DAY_OF_MONTH), hoy.get(Calendar.MONTH) + 1, hoy.get(Calendar.YEAR)) : perfil.getFechaNacimiento();
    }

    /**
     * Opens a date picker at the given day and, when a date is set, writes it as "dd/MM/yyyy" into
     * the profile that owns the button and onto the button itself.
     */
    private void showDialogFechaNacimiento(int ano, int mes, int dia, final Button button) {
        // The picker's months are 0-based, hence mes-1 in its arguments: a stored "05/03/1990"
        // opens on day 5 of month index 2, which is March.
        DatePickerDialog dpd = new DatePickerDialog(this, R.style.MyDialogTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The button together with the category picks the profile, in the same way as the
                // orientation dialog.
                switch (usuario.getTipo().getCategoria()) {
                    case PAREJA:
                        if (button == btFechaNacimiento1) {
                           // monthOfYear is 0-based, so day 7, month 0, year 1985 becomes
                           // "07/01/1985", the format the click handlers split again.
                           perfilEl.setFechaNacimiento(String.format("%02d/%02d/%04d", dayOfMonth, monthOfYear + 1, year));
                        } else {
                            perfilElla.setFechaNacimiento(String.format("%02d/%02d/%04d", dayOfMonth, monthOfYear + 1, year));
                        }
                        break;
                    case HOMBRE:
                        perfilEl.setFechaNacimiento(String.format("%02d/%02d/%04d", dayOfMonth, monthOfYear + 1, year));
                        break;
                    case MUJER:
                        perfilElla.setFechaNacimiento(String.format("%02d/%02d/%04d", dayOfMonth, monthOfYear + 1, year));
                        break;
                }
                // The button text gets the same string that was stored.
                button.setText(String.format("%02d/%02d/%04d", dayOfMonth, monthOfYear + 1, year));
            }
        }, ano, mes-1, dia);

        // The earliest day allowed is 1 January 1900; the time of day comes from the current
        // moment.
        Calendar minDate = Calendar.getInstance();
        minDate.set(Calendar.YEAR, 1900);
        minDate.set(Calendar.MONTH, 0);
        minDate.set(Calendar.DAY_OF_MONTH, 01);

        // Users must be at least 18 years old
        Calendar maxDate = Calendar.getInstance();
        // Moves only the year back 18, so with today on day D of month M in year Y, the latest day
        // that can be picked is day D of month M in year Y-18.
        maxDate.set(Calendar.YEAR, maxDate.get(Calendar.YEAR) - 18);
        dpd.getDatePicker().setMinDate(minDate.getTimeInMillis());
        dpd.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
        // Both limits are set before showing, so the picker opens already limited to that range.
        dpd.show();

    }

    @Override
    public void setContext(Context context) {
        Aplicacion.getInstance().setCurrentContext(context);
    }
}
