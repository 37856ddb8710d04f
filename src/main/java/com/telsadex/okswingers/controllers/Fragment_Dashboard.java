/*
 * Shows a full-screen translucent dialog with a two-column grid menu and turns each tapped
 * position into an action. The actions are: open the current profile after a server check, open
 * the users, clubs or events screens, start QR scanning once camera permission is granted, or log
 * out after confirmation. The host activity stored in onAttach is used for intents, alerts and the
 * profile request. The QR and logout paths go through Aplicacion's main activity instead. Every
 * tap dismisses the dialog first, so the later network and permission callbacks never touch the
 * dialog's views.
 */
package com.telsadex.okswingers.controllers;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.android.volley.error.VolleyError;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.telsadex.okswingers.Aplicacion;
import com.telsadex.okswingers.R;
import com.telsadex.okswingers.adapters.AdapterMenu;
import com.telsadex.okswingers.interfaces.OnVolleyCompletionListener;
import com.telsadex.okswingers.models.Usuario;
import com.telsadex.okswingers.utils.Helper;
import com.telsadex.okswingers.utils.SpacesItemDecoration;
import com.telsadex.okswingers.ws.WS;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the support DialogFragment and builds its own Dialog in onCreateDialog instead of
 * inflating a view in onCreateView.
 */
public class Fragment_Dashboard extends DialogFragment{
    private final String TAG = Fragment_Dashboard.class.getSimpleName();
    /**
     * Set only in onAttach and only when the host is an Activity_Main; under any other host it
     * stays null, and the menu actions, the profile check and the logout alert all use it.
     */
    private Activity_Main activity;
    private RecyclerView lv;
    private AdapterMenu adaptador;

    /**
     * Sets no arguments, so the getArguments check in onCreate finds nothing to read.
     */
    public static Fragment_Dashboard newInstance() {
        Fragment_Dashboard fragment = new Fragment_Dashboard();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast is guarded so a host of another type is simply not stored rather than throwing
        // a ClassCastException.
        if (activity instanceof Activity_Main) {
            this.activity = (Activity_Main) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The translucent, untitled theme leaves the window bare; its background is then replaced
        // by the purple colour drawable set further down.
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        // Inflated with a null parent because the view only gets its container when it is handed
        // to the dialog window below.
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_dashboard, null);
        lv = (RecyclerView)view.findViewById(R.id.lv);
        adaptador = new AdapterMenu();
        adaptador.setOnItemClickListener(new AdapterMenu.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Positions follow the order of the entries in AdapterMenu; any position outside 0
                // to 5 performs no action and only closes the dialog.
                switch (position){
                    case 0:
                        String codUsuario;
                        // An empty code on Aplicacion's getUsuarioSuplantado user means the
                        // locally stored user from Helper.LoadUsuario is checked; otherwise that
                        // user's code is sent, so a non-empty code such as "A7" is used as is.
                        if(Aplicacion.getInstance().getUsuarioSuplantado().getCodigo().isEmpty())
                            codUsuario = Helper.LoadUsuario(activity).getCodigo();
                        else
                            codUsuario = Aplicacion.getInstance().getUsuarioSuplantado().getCodigo();
                        comprobarBloqueo(codUsuario);
                        break;
                    case 1:
                        Intent i1 = new Intent(activity, Activity_Usuarios.class);
                        startActivity(i1);
                        break;
                    case 2:
                        Intent i2 = new Intent(activity, Activity_Clubs.class);
                        startActivity(i2);
                        break;
                    case 3:
                        Intent i3 = new Intent(activity, Activity_Eventos.class);
                        startActivity(i3);
                        break;
                    case 4:
                        initValidationQR();
                        break;
                    case 5:
                        onClickBtLogout();
                        break;
                }
                // Runs after every tap, before the asynchronous profile request or permission
                // check completes, so their callbacks open screens through activity references and
                // not through this dialog.
                dialog.dismiss();

            }
        });
        lv.setHasFixedSize(true);
        // NUM_COLUMNAS is an instance field initialised at construction, so it already holds 2
        // when onCreateDialog runs even though it is declared later.
        lv.setLayoutManager(new GridLayoutManager(getActivity(), NUM_COLUMNAS));
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.spacing_menu);
        lv.addItemDecoration(new SpacesItemDecoration(spacingInPixels));
        lv.setAdapter(adaptador);

        ImageButton btCancelar = (ImageButton) view.findViewById(R.id.btCancelar);
        btCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        int color = ContextCompat.getColor(getActivity(), R.color.translucent_morado);
        Drawable d = new ColorDrawable(color);
        // The window background colour fills the space around and behind the grid, because the
        // theme itself is transparent.
        dialog.getWindow().setBackgroundDrawable(d);

        dialog.getWindow().setContentView(view);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;
        // A tap outside the dialog content closes it, in the same way as the cancel button.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    private final int NUM_COLUMNAS = 2;

    /**
     * On grant, Activity_QR is started from Aplicacion's main activity, because this dialog is
     * already dismissed by then. On denial nothing happens here; TedPermission shows its own
     * denied dialog using the texts set in initValidationQR.
     */
    PermissionListener permissionlistener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            Intent i = new Intent(Aplicacion.getInstance().getActivityMain(), Activity_QR.class);
            Aplicacion.getInstance().getActivityMain().startActivity(i);
        }
        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
        }
    };

    /**
     * Asks for CAMERA only; the listener above is the only place the QR screen is opened, so
     * scanning never starts without the permission.
     */
    private void initValidationQR(){
        TedPermission.with(Aplicacion.getInstance().getActivityMain())
                .setPermissionListener(permissionlistener)
                .setDeniedTitle(getResources().getString(R.string.error_permisoDenegado))
                .setDeniedMessage(getResources().getString(R.string.error_textoPermisoDenegado))
                .setGotoSettingButtonText(getResources().getString(R.string.opciones))
                .setDeniedCloseButtonText(getResources().getString(R.string.cerrar))
                .setPermissions(Manifest.permission.CAMERA)
                .check();
    }

    /**
     * Asks WS for the profile of codigo. The callback receives a VolleyError for a failed request
     * or a Usuario for a loaded one; a null result is ignored and shows nothing.
     */
    private void comprobarBloqueo(String codigo){
        WS.cargarPerfilUsuario(activity, codigo, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object datos) {
                if (datos != null) {
                    if (datos instanceof VolleyError) {
                        VolleyError error = (VolleyError) datos;
                        // Only error responses that carry a body are examined; an error without a
                        // network response, for example a timeout, shows no message.
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            try {
                                // The bytes are decoded with the platform default charset before
                                // being parsed as JSON.
                                String json = new String(error.networkResponse.data);
                                JSONObject jsnJSONObj = new JSONObject(json);
                                // An alert appears only when "error" is non-empty. A true "tipo"
                                // shows one message. Otherwise "bloqueado" and "pormi" both true
                                // offer the blocked list, and every other combination shows the
                                // third message; for example,
                                // {"error":"x","tipo":false,"bloqueado":true,"pormi":false} gives
                                // error_usuarioBloqueado2.
                                if (!jsnJSONObj.optString("error").isEmpty()) {
                                    if(jsnJSONObj.optBoolean("tipo")) {
                                        AlertDialog.Builder builder;
                                        builder = new AlertDialog.Builder(activity);
                                        builder.setTitle(activity.getResources()
                                                .getString(R.string.informacion))
                                                .setMessage(activity.getResources()
                                                        .getString(R.string.error_usuarioBloqueadoTipo))
                                                .setPositiveButton(activity.getResources()
                                                        .getString(R.string.aceptar), null)
                                                .setIcon(R.drawable.logo_redondo);
                                        builder.create().show();
                                    }else{
                                        if (jsnJSONObj.optBoolean("bloqueado") && jsnJSONObj.optBoolean("pormi")) {
                                            AlertDialog.Builder builder;
                                            builder = new AlertDialog.Builder(activity);
                                            builder.setTitle(activity.getResources()
                                                    .getString(R.string.informacion))
                                                    .setMessage(activity.getResources()
                                                            .getString(R.string.error_usuarioBloqueado))
                                                    .setNegativeButton(activity.getResources()
                                                            .getString(R.string.cancelar), null)
                                                    .setPositiveButton(activity.getResources()
                                                                    .getString(R.string.aceptar),
                                                            new DialogInterface.OnClickListener() {
                                                                // Accepting opens the screen listing blocked users;
                                                                // cancel just closes the alert.
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    Intent intent = new Intent(activity, Activity_Lista_Bloqueados.class);
                                                                    activity.startActivity(intent);
                                                                }
                                                            })
                                                    .setIcon(R.drawable.logo_redondo);
                                            builder.create().show();

                                        } else {
                                            AlertDialog.Builder builder;
                                            builder = new AlertDialog.Builder(activity);
                                            builder.setTitle(activity.getResources()
                                                    .getString(R.string.informacion))
                                                    .setMessage(activity.getResources()
                                                            .getString(R.string.error_usuarioBloqueado2))
                                                    .setPositiveButton(activity.getResources()
                                                            .getString(R.string.aceptar), null)
                                                    .setIcon(R.drawable.logo_redondo);
                                            builder.create().show();

                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                // A malformed body is only logged, so the user sees no message in
                                // that case.
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Any non-error result is treated as a Usuario; a result of another type
                        // would throw ClassCastException here.
                        Usuario mUsuario = (Usuario) datos;
                        // The distance is fixed to 1.0 on the loaded user before it becomes
                        // Aplicacion's selected user, which Activity_Datos_Usuario receives
                        // through Aplicacion rather than through the intent.
                        mUsuario.setDistancia(1.0);
                        Aplicacion.getInstance().setUsuarioSeleccionado(mUsuario);
                        Intent i = new Intent(activity, Activity_Datos_Usuario.class);
                        i.putExtra("miPerfil", true);
                        // Started from the host activity with request code 102, so the result
                        // reaches that activity's onActivityResult and not this fragment.
                        activity.startActivityForResult(i, 102);
                    }
                }
            }
        });
    }

    /**
     * Nothing is sent to the server until the user confirms; the negative button's listener does
     * nothing and only closes the alert.
     */
    private void onClickBtLogout(){
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(activity);
        builder.setTitle(getResources().getString(R.string.informacion))
                .setMessage(getResources().getString(R.string.dialogCerrarSesion))
                .setPositiveButton(
                        getResources().getString(R.string.aceptar),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                cerrarSesionServer();
                            }
                        })
                .setNegativeButton(
                        getResources().getString(R.string.cancelar),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        builder.create().show();
    }

    private void cerrarSesionServer() {
        // Uses Aplicacion's main activity for both the request and the follow-up screen, since
        // this fragment's dialog is closed by the time the user confirms.
        WS.cerrarSesionServer(Aplicacion.getInstance().getActivityMain(), new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object datos) {
                // Any non-null result, whatever its type, counts as a finished logout; a null
                // result leaves the local session untouched.
                if (datos != null) {
                    Helper.cerrarSesion(Aplicacion.getInstance().getActivityMain());

                    // The local session is cleared first, then the login screen is started for
                    // result with request code 101, so the main activity can react when login
                    // finishes.
                    Intent i = new Intent(Aplicacion.getInstance().getActivityMain(), Activity_Login.class);
                    Aplicacion.getInstance().getActivityMain().startActivityForResult(i, 101);
                }
            }
        });
    }
}
