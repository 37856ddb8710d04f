/*
 * Runs the sign-in screen. On creation it stores the Firebase instance token through Helper, asks
 * for location permission, builds a non-cancelable progress dialog, routes four clickable views to
 * one onClick dispatcher, and plays two short entrance animations. A login tap checks connectivity
 * and both fields, then shows the dialog. After DELAY_LOGIN it posts a task on the main thread
 * that hides the keyboard and calls WS.login. The WS.login callback dismisses the dialog, then
 * either turns a VolleyError status into an alert or saves the returned Usuario with two flags,
 * sets RESULT_OK and finishes.
 */
package com.telsadex.okswingers.controllers;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.orhanobut.logger.Logger;
import com.telsadex.okswingers.Aplicacion;
import com.telsadex.okswingers.R;
import com.telsadex.okswingers.interfaces.OnVolleyCompletionListener;
import com.telsadex.okswingers.models.Usuario;
import com.telsadex.okswingers.utils.Helper;
import com.telsadex.okswingers.ws.WS;

import java.util.ArrayList;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the click listener for every button set up in initView, so onClick tells the
 * views apart by id rather than each view having its own anonymous listener.
 */
public class Activity_Login extends Activity_Base implements View.OnClickListener {

    //En milisegundos
    private final int DELAY_LOGIN = 2000;

    private final String TAG = Activity_Login.class.getSimpleName();

    /**
     * animateViewCaja moves the bottom margins of both containers. Their layout params must be
     * RelativeLayout.LayoutParams, or the casts there throw ClassCastException.
     */
    private RelativeLayout viewContainerLogoLetras;
    private LinearLayout viewCaja;

    private EditText tbEmail, tbPass;
    private Button btLogin;
    private TextView btRegistro, btOlvidarContrasena, btTerminos;
    private ImageView imgLogo, imgLetras;

    /**
     * These are set to empty in initView. login takes its own email and pass parameters, read
     * straight from the fields, and those shadow these members inside it.
     */
    private String email, pass;

    /**
     * onClickBtLogin shows this dialog before the delayed login, and the WS.login callback
     * dismisses it first thing, whatever the response. Because it is not cancelable, the user
     * cannot close it while the request is pending. initView must therefore run before any click.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // This makes the activity the application's current context before initView runs the
        // token, permission and animation steps.
        setContext(this);

        initView();
    }

    private void initView() {
        // The Firebase instance token is stored through Helper every time this screen is created,
        // before the permission request starts.
        Helper.saveToken(this, FirebaseInstanceId.getInstance().getToken());
        // The permission request runs without blocking. The rest of initView continues at once and
        // does not wait for the user to answer.
        checkGPSPermission();

        // The dialog is built once here and reused for every login attempt on this screen.
        dialog = new ProgressDialog(this);
        dialog.setMessage(getResources().getString(R.string.iniciando_sesion));
        dialog.setCancelable(false);

        email = "";
        pass = "";

        viewContainerLogoLetras = (RelativeLayout) findViewById(R.id.viewContainerLogoLetras);
        viewCaja = (LinearLayout) findViewById(R.id.viewCaja);

        //Conseguimos el edit de correro
        tbEmail = (EditText) findViewById(R.id.tbEmail);
        tbPass = (EditText) findViewById(R.id.tbPass);

        //Conseguimos el boton de Validar
        btLogin = (Button) findViewById(R.id.btLogin);
        // Each clickable view uses this activity as its listener. The ids registered here must
        // match the cases in onClick, or the tap does nothing.
        btLogin.setOnClickListener(this);

        btRegistro = (TextView) findViewById(R.id.btRegistro);
        btRegistro.setOnClickListener(this);


        btOlvidarContrasena = (TextView) findViewById(R.id.btOlvidarContrasena);
        btOlvidarContrasena.setOnClickListener(this);
        btTerminos = (TextView) findViewById(R.id.btTerminos);
        btTerminos.setOnClickListener(this);
        imgLogo = (ImageView) findViewById(R.id.imgLogo);
        imgLetras = (ImageView) findViewById(R.id.imgLetras);


        // Both animations start from the margins and alpha set in the layout. animateLetrasLogo
        // runs at once for 300 ms. animateViewCaja waits 500 ms and then runs for 300 ms, so the
        // box moves only after the lettering has settled.
        animateLetrasLogo();
        animateViewCaja();


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Verificamos si hay actualiazacion de la app antes haber logeado
        if (Aplicacion.getInstance().getNeedUpdateApplication()) {
            // This check runs on every resume, not just the first. Coming back from another
            // activity, such as the browser, checks the Aplicacion flag again.
            Helper.startUpdater(this);
        }
    }

    /**
     * Asks for fine and coarse location through TedPermission. The denied title, the message and
     * the two button texts set up the dialog TedPermission shows when the user refuses. The result
     * is reported to permissionlistener.
     */
    public void checkGPSPermission() {
        Logger.d("Getting my position...");

        TedPermission.with(this)
                .setPermissionListener(permissionlistener)
                .setDeniedTitle(getResources().getString(R.string.error_permisoDenegado))
                .setDeniedMessage(getResources().getString(R.string.error_textoPermisoDenegado))
                .setGotoSettingButtonText(getResources().getString(R.string.opciones))
                .setDeniedCloseButtonText(getResources().getString(R.string.cerrar))
                .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .check();
    }

    // Listener de permisos
    PermissionListener permissionlistener = new PermissionListener() {

        // The login flow goes ahead the same way whether location is granted or denied. Neither
        // callback changes any state here.
        @Override
        public void onPermissionGranted() {
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
        }
    };

    /**
     * The checks run in order: connectivity first, then an empty email, then an empty password. A
     * failing check shows a one-button alert and stops there. Whitespace-only input counts as
     * empty, because each value is trimmed before isEmpty.
     */
    private void onClickBtLogin() {

        if (Helper.isInternetDisponible(this)) {
            //Verificamos que el campo Correo no este vacio
            if (tbEmail.getText().toString().trim().isEmpty()) {
                new AlertDialog.Builder(Activity_Login.this)
                        .setTitle(getResources().getString(R.string.informacion))
                        .setMessage(getResources().getString(R.string.error_emailVacio))
                        .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                dialog.dismiss();
                            }
                        })

                        .setIcon(R.drawable.logo_redondo)
                        .show();
            } else //Verificamos que el campo Contrasena este vacio
                if (tbPass.getText().toString().trim().isEmpty()) {
                    new AlertDialog.Builder(Activity_Login.this)
                            .setTitle(getResources().getString(R.string.informacion))
                            .setMessage(getResources().getString(R.string.error_passVacio))
                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    dialog.dismiss();
                                }
                            })

                            .setIcon(R.drawable.logo_redondo)
                            .show();
                } else {
                    //Mostramos el dialogo de espera
                    dialog.show();

                    // TimerTask is only used as a Runnable here. It is posted to a main-thread
                    // Handler, not scheduled on a Timer.
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {

                            //Ocultamos el teclado
                            View view = Activity_Login.this.getCurrentFocus();
                            // getCurrentFocus returns null when no view in the window has focus.
                            // In that case there is no window token to hide the keyboard from, so
                            // the step is skipped.
                            if (view != null) {
                                InputMethodManager imm = (InputMethodManager) Activity_Login.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }

                            // Both fields are read and trimmed when the task runs, two seconds
                            // after the tap, so any text typed during the wait is what gets sent.
                            login(tbEmail.getText().toString().trim(), tbPass.getText().toString().trim());
                        }
                    };
                    // The task runs once on the main thread, which owns the views it reads.
                    new Handler(Looper.getMainLooper()).postDelayed(task, DELAY_LOGIN);
                }
        } else {
            // When Helper reports no connection, only this alert appears. The progress dialog is
            // never shown on this path.
            new AlertDialog.Builder(Activity_Login.this)
                    .setTitle(getResources().getString(R.string.informacion))
                    .setMessage(getResources().getString(R.string.error_noInternet))
                    .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            dialog.dismiss();
                        }
                    })

                    .setIcon(R.drawable.logo_redondo)
                    .show();
        }
    }

    private void onClickBtRegistro() {
        registro();
    }

    private void onClickBtOlvidarContrasena() {
        olvidarContrasena();
    }

    /*
    Proceso de login
     */
    private void login(String email, String pass) {
        // The callback handles the response three ways: null, a VolleyError, or anything else,
        // which it casts to Usuario. A non-null response of any other type would throw
        // ClassCastException at that cast.
        WS.login(this, email, pass, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object response) {

                //Ocultamos el dialogo de espera
                dialog.dismiss();

                //Verificamos que haya respuesta del servidor
                if (response != null) {

                    // Esta respuesta es un error
                    if (response instanceof VolleyError) {


                        // Only status 401, 403, 404, 500 and the 0 fallback produce an alert. Any
                        // other code, such as 400 or 502, falls to default, and the user sees only
                        // the progress dialog closing.
                        VolleyError error = (VolleyError) response;

                        //Creatmos una referenca a AlertDialog.Builder
                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Login.this);

                        // verificamos que tipo de error es; sin respuesta de red (p. ej.
                        // timeout) no hay codigo de estado y se lee como 0
                        switch (error.networkResponse != null ? error.networkResponse.statusCode : 0) {


                            // Error por otro lado
                            case 404:
                                // A 404 shows the same login-error text as a null response.
                                builder.setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_login))
                                        .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .setIcon(R.drawable.logo_redondo);
                                builder.create().show();
                                break;

                            // No autorizado
                            case 401:
                                // A 401 has its own message, separate from the 404 wrong-login
                                // case.
                                builder.setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_authKey))
                                        .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .setIcon(R.drawable.logo_redondo);
                                builder.create().show();

                                break;

                            // Error de servidor, o servidor sin respuesta
                            case 0:
                            case 500:
                                // Status 0 and 500 share one alert, so a timeout and an internal
                                // server error look the same to the user.
                                builder.setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_servidor))
                                        .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .setIcon(R.drawable.logo_redondo);
                                builder.create().show();
                                break;

                            // Acceso prohibido: el servidor envia un mensaje y, opcionalmente, una url
                            case 403:
                                // networkResponse cannot be null here, because this case is
                                // reached only through its statusCode. The body bytes are decoded
                                // with the platform default charset.
                                String errorString = new String(error.networkResponse.data);

                                try {
                                    // The JSON body drives the dialog: the message key becomes the
                                    // text, and a non-empty url key is opened in a browser when
                                    // the user taps Aceptar. Without a message key, optString
                                    // returns an empty string and the dialog shows no text.
                                    final JSONObject jObj = new JSONObject(errorString);

                                    builder.setTitle(getResources().getString(R.string.informacion))
                                            .setMessage(jObj.optString("message"))
                                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                    // verificamos que hay una Url para enviar al usuario
                                                    if (jObj.has("url") && !jObj.optString("url").isEmpty()) {
                                                        // jObj is final so the button listener can still
                                                        // read it after the dialog is shown. The browser is
                                                        // started before the dialog is dismissed.
                                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(jObj.optString("url")));
                                                        startActivity(browserIntent);
                                                    }

                                                    dialog.dismiss();
                                                }
                                            })
                                            .setIcon(R.drawable.logo_redondo);
                                    builder.create().show();
                                } catch (JSONException e) {
                                    // If the 403 body is not valid JSON, the stack trace is
                                    // printed and the server error is shown.
                                    e.printStackTrace();
                                    // A null positive listener still closes the dialog when
                                    // tapped, because AlertDialog buttons dismiss it by default.
                                    builder.setTitle(getResources().getString(R.string.informacion))
                                            .setMessage(getResources().getString(R.string.error_servidor))
                                            .setPositiveButton(R.string.aceptar, null)
                                            .setIcon(R.drawable.logo_redondo);
                                    builder.create().show();
                                }
                                break;
                            default:
                                break;

                        }

                    } else {
                        //Guardamos el usuario

                        Helper.saveUsuario(Activity_Login.this, (Usuario) response);
                        // The user, the position-update flag and the login flag are all stored
                        // before setResult and finish run.
                        Helper.saveActualizarPosicion(Activity_Login.this, true);
                        Helper.saveLogin(Activity_Login.this, true);

                        // RESULT_OK is set only on this success path. On every error path the
                        // activity stays open, no result is set, and the user can try again.
                        setResult(RESULT_OK);

                        finish();
                    }
                } else {
                    // A null response is handled like a 404 and shows the same login-error
                    // message.
                    new AlertDialog.Builder(Activity_Login.this)
                            .setTitle(getResources().getString(R.string.informacion))
                            .setMessage(getResources().getString(R.string.error_login))
                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(R.drawable.logo_redondo)
                            .show();
                }
            }
        });
    }

    private void registro() {
        // Registration happens on the website, not in the app. The link opens in whatever app
        // handles ACTION_VIEW for it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-site.example/no-tengo-cuenta/"));
        startActivity(browserIntent);
    }

    private void olvidarContrasena() {
        // Password recovery is also handled by the website, through a browser intent.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-site.example/?recuperar=1"));
        startActivity(browserIntent);
    }

    private void onClickBtTerminos() {
        // The terms link opens the same way as the registration and recovery links.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-site.example/ajax/legal.php"));
        startActivity(browserIntent);
    }

    @Override
    public void onClick(View v) {
        // Ids not listed here fall to default and are ignored.
        switch (v.getId()) {
            case R.id.btLogin:
                onClickBtLogin();
                break;
            case R.id.btRegistro:
                onClickBtRegistro();
                break;
            case R.id.btOlvidarContrasena:
                onClickBtOlvidarContrasena();
                break;
            case R.id.btTerminos:
                onClickBtTerminos();
                break;

            default:
                break;
        }
    }


    private void animateLetrasLogo() {


        // imgLetras must sit in a RelativeLayout for this cast to work. Each frame changes this
        // same params object in place, and requestLayout is what makes the new margin take effect.
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgLetras.getLayoutParams();
        // The lettering's bottom margin moves from its layout value to 10 px. With the linear
        // interpolator, a start of 60 px is at 35 px halfway through the 300 ms.
        ValueAnimator animMarginBottom = ValueAnimator.ofInt(params.bottomMargin, 10);
        animMarginBottom.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {

                // Update Height
                int value = (int) valueAnimator.getAnimatedValue();

                params.bottomMargin = (value);
                imgLetras.requestLayout();

            }
        });

        // The lettering fades from its current alpha up to fully opaque. If the layout already
        // sets alpha to 1, this animator changes nothing visible.
        final ValueAnimator animAlfa = ValueAnimator.ofFloat(imgLetras.getAlpha(), 1);
        animAlfa.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                imgLetras.setAlpha(value);

            }
        });


        // playTogether runs both animators in parallel. The interpolator and duration set on the
        // set apply to both children, whatever each one had before.
        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.playTogether(animMarginBottom, animAlfa);


        animSetXY.setInterpolator(new LinearInterpolator());
        animSetXY.setDuration(300);
        animSetXY.start();
        animSetXY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    private void animateViewCaja() {

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewContainerLogoLetras.getLayoutParams();
        final RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) viewCaja.getLayoutParams();
        // The logo container's bottom margin goes from its layout value to viewCaja's layout
        // height. For example, a 0 margin and a 400 px height give 200 px at the midpoint. This
        // needs a fixed height on viewCaja, because WRAP_CONTENT and MATCH_PARENT are negative
        // constants and would become the target margin.
        ValueAnimator animViewContainerLogoLetras = ValueAnimator.ofInt(params.bottomMargin, params2.height);
        animViewContainerLogoLetras.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {

                // Update Height
                int value = (int) valueAnimator.getAnimatedValue();

                params.bottomMargin = value;
                viewContainerLogoLetras.requestLayout();

            }
        });
        // viewCaja's layout bottom margin shrinks to 0 over the same 300 ms as the container
        // animation.
        ValueAnimator animViewCaja = ValueAnimator.ofInt(params2.bottomMargin, 0);
        animViewCaja.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {

                // Update Height
                int value = (int) valueAnimator.getAnimatedValue();

                params2.bottomMargin = value;
                viewCaja.requestLayout();

            }
        });


        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.playTogether(animViewContainerLogoLetras, animViewCaja);


        animSetXY.setInterpolator(new LinearInterpolator());
        animSetXY.setDuration(300);
        // The 500 ms delay makes this set start after the 300 ms lettering animation has finished,
        // since both start during initView.
        animSetXY.setStartDelay(500);
        animSetXY.start();
    }

    /**
     * Guarda el contexto en la aplicacion principal
     *
     * @param context Contexto.
     */
    @Override
    public void setContext(Context context) {
        Aplicacion.getInstance().setCurrentContext(context);
    }
}
