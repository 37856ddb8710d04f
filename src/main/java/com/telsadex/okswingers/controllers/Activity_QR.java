/*
 * Shows a QR code built from a text the server returns and renews it on a timed cycle, and lets
 * the user scan another person's code to verify them. After a two-second delay the screen requests
 * a code, draws it as a bitmap and starts a two-minute countdown. When the countdown ends, the
 * image is hidden and, two seconds later, a new countdown and a new code request start. Scanned
 * codes come back through onActivityResult and are validated with the server, while a Message sent
 * to the Messenger registered with Aplicacion reports that another user verified this one. Both
 * paths can end in comprobarBloqueo, which loads a profile and either opens the user details
 * screen or explains a block.
 */
package com.telsadex.okswingers.controllers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.error.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.orhanobut.logger.Logger;
import com.telsadex.okswingers.Aplicacion;
import com.telsadex.okswingers.R;
import com.telsadex.okswingers.interfaces.OnVolleyCompletionListener;
import com.telsadex.okswingers.models.Usuario;
import com.telsadex.okswingers.utils.Helper;
import com.telsadex.okswingers.ws.WS;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_QR extends Activity_Base {
    private final String TAG = Activity_QR.class.getSimpleName();

    private Toolbar toolbar;
    private ImageView imgQR;
    private Button btValidar;

    /**
     * Last code text returned by the server; it is the exact content encoded into the QR bitmap.
     */
    private String response;

    /**
     * Width and height in pixels requested from the encoder for the QR image.
     */
    private int size = 200;

    private TextView lblTiempo;


    private CountDownTimer countDownTimer;
    /**
     * Countdown length in milliseconds (two minutes); it also sets the label's starting text,
     * which formats as 02:00.
     */
    private long timeToRenew = 120000;
    /**
     * Wait in milliseconds before the first code request and before each renewal after the
     * countdown ends.
     */
    private long timeDelay = 2000;
    /**
     * Set to true when a confirm tap starts comprobarBloqueo and cleared when the profile response
     * arrives, so further taps in between start no second profile request; both the scan path and
     * hanlder share it.
     */
    private boolean isLoadingVC;
    // Runs the delayed code requests, so that leaving the screen can drop the pending ones.
    private final Handler h = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr);
        // setContext is overridden to store this activity as Aplicacion's current context instead
        // of keeping it here.
        setContext(this);
        initView();
    }

    private void initView()
    {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        lblTiempo = (TextView) findViewById(R.id.lblTiempo);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.verificacion));
        //Habilitamos la flecha hacia atras
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Wrapping hanlder in a Messenger held by Aplicacion lets code that reaches that messenger
        // deliver a Usuario to this screen; handleMessage then runs on the main thread, where
        // hanlder was created.
        Aplicacion.getInstance().setMessengerQR(new Messenger(hanlder));

        isLoadingVC = false;

        imgQR = (ImageView) findViewById(R.id.imgQR);
        btValidar = (Button) findViewById(R.id.btValidar);
        response = "";

        // The first request goes through h rather than running directly, so onDestroy can drop it
        // if the screen is left within timeDelay.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                obtenerCodigo();
            }
        }, timeDelay);


        //Boton para lanza el escaner de codigo QR
        btValidar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Activity_QR.this, Activity_ValidacionQR.class);
                // Request code 115 is the one onActivityResult matches to read the scanned text.
                startActivityForResult(i, 115);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar arrow closes the screen; the super call below still runs afterwards.
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the foreground, including returns from the scanner and details
        // screens, so each return logs another view event and screen hit under TAG.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("view_item", TAG);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        Tracker mTracker = Aplicacion.getInstance().getDefaultTracker();
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops onFinish from scheduling a new code request after the activity is
        // destroyed, and dropping the pending requests stops them from starting a new countdown.
        h.removeCallbacksAndMessages(null);
        if(countDownTimer != null)
        {
            countDownTimer.cancel();
        }

    }

    /**
     * Cancels any running timer first so only one timer drives lblTiempo. The renewal runnable
     * calls this before obtenerCodigo, and a successful code response calls it again, so the
     * cancel leaves just the latest timer running.
     */
    private void initCountdown()
    {
        if(countDownTimer != null)
        {
            countDownTimer.cancel();
        }

        lblTiempo.setVisibility(View.VISIBLE);


        // The duration in milliseconds is formatted as if it were a time of day, and UTC keeps a
        // zone offset out of it. For example, new Date(95500) prints 01:35.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        lblTiempo.setText(dateFormat.format(new Date(timeToRenew)));
        // Ticks every 500 ms, so the label changes soon after each whole second; with 1499 ms left
        // it shows 00:01.
        countDownTimer = new CountDownTimer(timeToRenew, 500) {

            public void onTick(long millisUntilFinished) {
                // Integer division, so 1499 ms logs as 1 second.
                Logger.d("Seconds to finish: " + millisUntilFinished / 1000);
                dateFormat.format(new Date(millisUntilFinished));
                lblTiempo.setText(dateFormat.format(new Date(millisUntilFinished)));
            }

            public void onFinish() {
                Logger.d("Finish");
                lblTiempo.setText("00:00");
                // Hides the expired code and the label; both are shown again only when a new
                // bitmap is set after a successful request.
                imgQR.setVisibility(View.GONE);
                lblTiempo.setVisibility(View.GONE);

                // Posted through h so that onDestroy's removeCallbacksAndMessages also cancels a
                // pending renewal.
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initCountdown();
                        obtenerCodigo();
                    }
                }, timeDelay);


            }

        }.start();
    }

    //Generar codigo QR
    private void obtenerCodigo() {
        // The callback receives null, a VolleyError, or a value whose toString is the code text;
        // only that last case draws a code and starts a countdown.
        WS.obtenerCodigoQR(this, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object response) {
                if (response != null) {
                    if (response instanceof VolleyError) {
                        VolleyError err = (VolleyError) response;
                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_QR.this);
                        // A missing networkResponse maps to 0, which, like any status not listed,
                        // matches no case. No dialog appears and no countdown is started, so no
                        // further code is requested automatically.
                        switch (err.networkResponse != null ? err.networkResponse.statusCode : 0)
                        {
                            case 404:
                                builder.setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_login))
                                        .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        }).setIcon(R.drawable.logo_redondo);
                                // Create the AlertDialog object and show it
                                builder.create().show();
                                break;
                            case 403:
                                // For 403, the body is decoded with the platform default charset
                                // and read as JSON, and its "message" field becomes the dialog
                                // text; if the body is not JSON, nothing is shown.
                                String json = new String(err.networkResponse.data);
                                try {
                                    JSONObject jsonObject = new JSONObject(json);

                                    builder.setTitle(getResources().getString(R.string.informacion))
                                            .setMessage(jsonObject.optString("message"))
                                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            }).setIcon(R.drawable.logo_redondo);
                                    // Create the AlertDialog object and show it
                                    builder.create().show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 401:
                                builder.setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_authKey))
                                        .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        }).setIcon(R.drawable.logo_redondo);
                                // Create the AlertDialog object and show it
                                builder.create().show();
                                break;
                            case 500:
                                builder.setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_servidor))
                                        .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        }).setIcon(R.drawable.logo_redondo);
                                // Create the AlertDialog object and show it
                                builder.create().show();
                                break;
                        }

                    } else {
                        Activity_QR.this.response = response.toString();
                        Logger.d(response);
                        try {
                            // A null bitmap means the encoder rejected the text; the image then
                            // keeps its previous state while the countdown below still starts. The
                            // UI changes are posted with runOnUiThread so they run on the main
                            // thread.
                            final Bitmap bmp = qrCodeGenerator(Activity_QR.this.response);
                            if (bmp != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        lblTiempo.setVisibility(View.VISIBLE);
                                        imgQR.setVisibility(View.VISIBLE);
                                        imgQR.setImageBitmap(bmp);
                                    }
                                });
                            }
                            initCountdown();
                        } catch (WriterException e) {
                            e.printStackTrace();
                        }
                    }
                }  else {
                    // A null response shows the same error_login text used for a 404.
                    new AlertDialog.Builder(Activity_QR.this)
                            .setTitle(getResources().getString(R.string.informacion))
                            .setMessage(getResources().getString(R.string.error_login))
                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).setIcon(R.drawable.logo_redondo).show();
                }
            }
        });
    }

    /**
     * Encodes the text as a QR code of size by size and converts the resulting bit matrix into a
     * bitmap. ZXing rejects some inputs, such as empty text, with IllegalArgumentException, which
     * turns into a null return. A WriterException is passed on to obtenerCodigo, which prints it.
     */
    private Bitmap qrCodeGenerator(String texto) throws WriterException
    {
        Logger.d("Generando codigo QR con texto: " + texto);
        Bitmap bitmap = null;
        BitMatrix bitMatrix;
        try {
            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
            BarcodeFormat format = BarcodeFormat.DATA_MATRIX;
            // Null hints leave error correction and margin at the encoder's defaults.
            bitMatrix = multiFormatWriter.encode(texto, BarcodeFormat.QR_CODE, size, size, null);
        } catch (IllegalArgumentException e) {
            return bitmap;
        }

        int bitMatrixWidth = bitMatrix.getWidth();
        int bitMatrixHeight = bitMatrix.getHeight();
        int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];
        // Pixels are stored row by row: row i starts at i times the width. With a width of 200,
        // row 3 column 5 lands at index 605. bitMatrix.get takes x (column j) first and y (row i)
        // second.
        for (int i = 0; i < bitMatrixHeight; i++) {
            int offset = i * bitMatrixWidth;
            for (int j = 0; j < bitMatrixWidth; j++) {
                // Set modules become the black colour resource and clear ones the white resource;
                // both are looked up from resources for every pixel.
                pixels[offset + j] = bitMatrix.get(j, i) ? getResources().getColor(R.color.black)
                        : getResources().getColor(R.color.white);
            }
        }

        // ARGB_4444 keeps 4 bits per channel, which is enough for two flat colours; setPixels
        // copies the array with a stride equal to the width.
        bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_4444);
        bitmap.setPixels(pixels, 0, bitMatrixWidth, 0, 0, bitMatrixWidth, bitMatrixHeight);
        return bitmap;

    }

    //Validar que el codigo QR sea valido, validacion separada de la generacion
    private void validarUsuario(final String codigo){
        WS.validarUsuario(this, codigo,  new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object response) {
                if (response != null) {
                    if (response instanceof VolleyError) {
                        VolleyError err = (VolleyError) response;
                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_QR.this);
                        // As in obtenerCodigo, a missing networkResponse maps to 0 and shows no
                        // dialog.
                        switch (err.networkResponse != null ? err.networkResponse.statusCode : 0)
                        {
                            case 401:
                                builder.setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_authKey))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // A 401 during validation ends the session through
                                                // Helper. It then restarts the app's launch activity
                                                // with FLAG_ACTIVITY_CLEAR_TOP, which removes the
                                                // activities above it if it is already in the task.
                                                Helper.cerrarSesion(Activity_QR.this);
                                                //Limpiar actividades y nos lleva al login
                                                Intent intent = getBaseContext().getPackageManager()
                                                        .getLaunchIntentForPackage(getBaseContext().getPackageName());
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                            }
                                        }).setIcon(R.drawable.logo_redondo);
                                // Create the AlertDialog object and show it
                                builder.create().show();
                                break;
                            case 404:
                                builder.setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_usuarioNoEncontrado))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), null)
                                        .setIcon(R.drawable.logo_redondo);
                                builder.create().show();
                                break;
                            case 500:
                                builder.setTitle(getResources().getString(R.string.informacion))
                                        .setMessage(getResources().getString(R.string.error_servidor))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), null)
                                        .setIcon(R.drawable.logo_redondo);
                                builder.create().show();
                                break;
                        }
                    }  else if(response instanceof ArrayList) {
                        // The list carries a Boolean success flag at index 0 and, on failure, the
                        // message String at index 1 that is shown to the user.
                        ArrayList<Object> array = (ArrayList< Object> ) response;
                        if ((Boolean) array.get(0)) {
                            new SweetAlertDialog(Activity_QR.this, SweetAlertDialog.SUCCESS_TYPE)
                                    .setTitleText(getResources().getString(R.string.verificarCompletado))
                                    .setContentText(getResources().getString(R.string.verificarUsuarioOK))
                                    .setConfirmText(getResources().getString(R.string.aceptar))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismissWithAnimation();
                                            if(!isLoadingVC)
                                            {
                                                isLoadingVC = true;
                                                try {

                                                    // The scanned text is expected to be JSON; its
                                                    // "code" field, or an empty string if absent, is
                                                    // passed to comprobarBloqueo, which ignores empty
                                                    // codes.
                                                    JSONObject jsonObject = new JSONObject(codigo);

                                                    comprobarBloqueo(jsonObject.optString("code"));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }).show();
                        } else {
                            new SweetAlertDialog(Activity_QR.this, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText("Oops...")
                                    .setContentText((String)array.get(1))
                                    .setConfirmText(getResources().getString(R.string.aceptar))
                                    .show();
                        }

                    }
                    else{
                        // Any other non-null type is treated as an unreadable reply and shows the
                        // error_JSON text.
                        new SweetAlertDialog(Activity_QR.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("Oops...")
                                .setContentText(getResources().getString(R.string.error_JSON))
                                .setConfirmText(getResources().getString(R.string.aceptar))
                                .show();
                    }
                }else{
                    // A null response reports that the validation could not be completed.
                    AlertDialog.Builder builder = new AlertDialog.Builder(Activity_QR.this);
                    builder.setTitle(getResources().getString(R.string.informacion))
                            .setMessage(getResources().getString(R.string.error_validarUsuario))
                            .setPositiveButton(getResources().getString(R.string.aceptar), null)
                            .setIcon(R.drawable.logo_redondo);
                    builder.create().show();
                }
            }
        });
    }

    /**
     * Receives a Usuario in msg.obj and tells the user that this person verified them. Confirming
     * loads that person's profile by getCodigo. The Handler is created during field initialisation
     * on the main thread, so its messages are handled there.
     */
    private Handler hanlder = new Handler()
    {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The cast assumes every message sent to this handler carries a Usuario;
            // String.valueOf makes a null getUsuario value print as "null".
            final Usuario usuario = (Usuario) msg.obj;
            new SweetAlertDialog(Activity_QR.this, SweetAlertDialog.SUCCESS_TYPE)
                    .setTitleText(Aplicacion.getInstance().getResources().getString(R.string.verificarCompletado))
                    .setContentText(String.format(Aplicacion.getInstance().getResources()
                            .getString(R.string.usuarioTeHaVerificado), String.valueOf(usuario.getUsuario())))
                    .setConfirmText(getResources().getString(R.string.aceptar))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {

                            sweetAlertDialog.dismissWithAnimation();
                            // Uses the same isLoadingVC guard as the scan path, so a confirm from
                            // either dialog is ignored while a profile request is pending.
                            if(!isLoadingVC)
                            {
                                isLoadingVC = true;
                                comprobarBloqueo(usuario.getCodigo());
                            }
                        }
                    }).show();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 115 is read here, and resultCode is not checked: the presence of a
        // "code" extra alone decides whether validation runs. Results for 102 only reach the super
        // call.
        switch (requestCode)
        {
            case 115:
                if(data != null && data.hasExtra("code")){
                    String codigo = data.getStringExtra("code");
                    Logger.d("Codigo: " + codigo);
                    validarUsuario(codigo);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Loads the profile for codigo. An empty code makes no request. The callback clears
     * isLoadingVC before inspecting the response, so failures and successes alike allow the next
     * attempt.
     */
    private void comprobarBloqueo(final String codigo)
    {
        if(!codigo.isEmpty())
        {
            //vamos a cargar el perfil de usuario
            WS.cargarPerfilUsuario(this, codigo, new OnVolleyCompletionListener() {
                @Override
                public void onVolleyComplete(Object response) {
                    isLoadingVC = false;
                    if(response != null)
                    {
                        if(response instanceof VolleyError)
                        {
                            VolleyError e = (VolleyError) response;

                            // An error body counts only when its "error" field is non-empty. If
                            // both "bloqueado" and "pormi" are true, the dialog offers to open the
                            // blocked-users list; otherwise a general blocked message is shown. An
                            // empty "error" or a non-JSON body shows nothing.
                            if(e.networkResponse != null && e.networkResponse.data != null)
                            {
                                String json = null;
                                try {
                                    json = new String(e.networkResponse.data);
                                    JSONObject jsonObject = new JSONObject(json);
                                    if (!jsonObject.optString("error").isEmpty()) {
                                        if (jsonObject.optBoolean("bloqueado") && jsonObject.optBoolean("pormi")) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(Activity_QR.this);
                                            builder.setTitle(getResources().getString(R.string.informacion))
                                                    .setMessage(getResources().getString(R.string.error_usuarioBloqueado))
                                                    .setNegativeButton(getResources().getString(R.string.cancelar), null)
                                                    .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            Intent intent = new Intent(Activity_QR.this, Activity_Lista_Bloqueados.class);
                                                            startActivity(intent);
                                                        }
                                                    })
                                                    .setIcon(R.drawable.logo_redondo);
                                            builder.create().show();
                                        } else {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(Activity_QR.this);
                                            builder.setTitle(getResources().getString(R.string.informacion))
                                                    .setMessage(getResources().getString(R.string.error_usuarioBloqueado2))
                                                    .setPositiveButton(getResources().getString(R.string.aceptar), null)
                                                    .setIcon(R.drawable.logo_redondo);
                                            builder.create().show();
                                        }
                                    }
                                } catch (JSONException e2) {
                                    e2.printStackTrace();
                                }
                            }




                        }else {
                            // A non-error response is treated as a Usuario and stored in
                            // Aplicacion as the selected user before the details screen opens.
                            // Request code 102 is not handled by onActivityResult here.
                            Aplicacion.getInstance().setUsuarioSeleccionado((Usuario) response);

                            Intent i = new Intent(Activity_QR.this, Activity_Datos_Usuario.class);
                            startActivityForResult(i, 102);
                        }

                    }
                }
            });
        }
    }

    @Override
    public void setContext(Context context) {
        // Stores the given context in the Aplicacion singleton; onCreate passes this activity, and
        // nothing is kept in a field of this class.
        Aplicacion.getInstance().setCurrentContext(context);
    }


}
