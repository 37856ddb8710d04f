/*
 * A four-digit lock-code screen that sets, confirms, checks or changes the code stored through
 * Helper. Each change to the tbPass text repaints four CircleView dots, and the fourth character
 * runs a small state machine. That machine is driven by changePass, repass, pass and oldPass, and
 * finishes with RESULT_OK once a code is confirmed or matched. A fingerprint prompt can be
 * requested through TedPermission. The back key is redirected to the home screen while a stored
 * code has not yet been entered.
 */
package com.telsadex.okswingers.controllers;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.telsadex.okswingers.Aplicacion;
import com.telsadex.okswingers.R;
import com.telsadex.okswingers.utils.Helper;
import com.telsadex.okswingers.utils.MyFingerprint;
import com.telsadex.okswingers.views.CircleView;

import java.util.ArrayList;

public class Activity_Codigo_Bloqueo2 extends Activity_Base {

    private final String TAG = Activity_Codigo_Bloqueo2.class.getSimpleName();

    /**
     * repass starts as null and is set to false in initView before the watcher can fire; unboxing
     * it earlier would throw. changePass selects the change-code path.
     */
    private Boolean repass, changePass = false;
    /**
     * The first entry while setting a code; the next four-character entry is compared against it.
     */
    private String pass;
    /**
     * Loaded only in change mode; otherwise it stays null but is never read.
     */
    private String oldPass;
    private CircleView dot1, dot2, dot3, dot4;
    private EditText tbPass;
    private TextView lblInfo;

    /**
     * On grant, the permission is checked again and API 23+ is required. Hardware, a secure
     * keyguard and at least one enrolled fingerprint must all be present; each missing condition
     * only logs, and MyFingerprint is shown only when all hold.
     */
    PermissionListener permissionlistener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            if (ActivityCompat.checkSelfPermission(Activity_Codigo_Bloqueo2.this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    KeyguardManager keyguardManager = Aplicacion.getInstance().getSystemService(KeyguardManager.class);
                    FingerprintManager fingerprintManager = (FingerprintManager) Aplicacion.getInstance().getSystemService(Context.FINGERPRINT_SERVICE);

                    if (!fingerprintManager.isHardwareDetected())
                        Log.i(TAG, "EL DISPOSITIVO NO SOPORTA DETECTOR DE HUELLA");
                    else if (!keyguardManager.isKeyguardSecure())
                        Log.i(TAG, "EL DISPOSITIVO NO TIENE CONFIGURADO EL DETECTOR DE HUELLAS");
                    else if (!fingerprintManager.hasEnrolledFingerprints())
                        Log.i(TAG, "EL DISPOSITIVO NO TIENE NINGUNA HUELLA ASIGNADA");
                    else {
                        Log.i(TAG, "EL DISPOSITIVO ESTA LISTO PARA DETECTAR LA HUELLA");
                        MyFingerprint fp = new MyFingerprint(Activity_Codigo_Bloqueo2.this, true);
                        fp.show();
                    }
                }
            }
        }

        // Denial does nothing, so the user simply keeps using the numeric code.
        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and hides the window content in the recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_codigo_bloqueo2);
        // Registers this activity as the current context on the Aplicacion singleton.
        setContext(this);
        initView();
    }

    @Override
    public void setContext(Context context) {
        Aplicacion.getInstance().setCurrentContext(context);
    }

    private void initView() {
        this.lblInfo = (TextView) findViewById(R.id.lblInfo);
        this.tbPass = (EditText) findViewById(R.id.tbPass);
        this.dot1 = (CircleView) findViewById(R.id.dot1);
        this.dot2 = (CircleView) findViewById(R.id.dot2);
        this.dot3 = (CircleView) findViewById(R.id.dot3);
        this.dot4 = (CircleView) findViewById(R.id.dot4);

        // Only the presence of the extra matters here, not its value.
        if (getIntent().hasExtra("showFingerprint"))
            showFingerprint();

        this.repass = false;
        // A missing or false extra leaves the screen in set/verify mode.
        if (getIntent().hasExtra("changeCode"))
            changePass = getIntent().getBooleanExtra("changeCode", false);

        if (changePass)
            oldPass = Helper.loadCodigoBloqueo(this);

        tbPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Dots are painted on every change, including the length-0 change caused by
                // resetUI, which paints all four transparent and skips the check below.
                pintaCirculos(charSequence.length());
                // Branch order matters: change mode wins over confirmation, and confirmation wins
                // over first entry.
                if (charSequence.length() == 4) {//He fet 4 digits i tinc que comprobar si el són correctes

                    //En etse ifelse es per quan modifiquis el codi
                    if (changePass) {
                        // A correct old code clears changePass, so the next entry takes the
                        // first-entry branch. That branch accepts it as a new code only if
                        // isCodigoIntroducido is true or no code is stored; otherwise it is
                        // checked against the stored code. A wrong old code just clears the field
                        // without a message.
                        if (oldPass.equalsIgnoreCase(charSequence.toString())) {
                            lblInfo.setText(getResources().getString(R.string.introduzcaNuevoCodigo));
                            changePass = false;
                            resetUI();
                        } else
                            resetUI();
                    } else if (repass) {
                        // On a mismatch, repass stays true and pass is kept, so every retry is
                        // compared against the same first entry.
                        if (pass.equalsIgnoreCase(charSequence.toString())) {
                            Helper.saveCodigoBloqueo(Activity_Codigo_Bloqueo2.this, charSequence.toString());
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            lblInfo.setText(getResources().getString(R.string.error_codigosNoCoinciden));
                            resetUI();
                        }
                    } else { //En etse asi si es la primera vegada
                        // Case-insensitive comparison is used here and below. If the code was
                        // already entered this session, or none is stored, this entry becomes the
                        // candidate new code. Otherwise it must match the stored code.
                        if (Aplicacion.getInstance().isCodigoIntroducido() || Helper.loadCodigoBloqueo(Activity_Codigo_Bloqueo2.this).isEmpty()) {//Es per saber si ya ha introducido el codigo o no, ya lo tengo guardado o no
                            pass = charSequence.toString();
                            repass = true;
                            lblInfo.setText(getResources().getString(R.string.repitaCodigoBloqueo));
                            resetUI();
                        } else {
                            if (Helper.loadCodigoBloqueo(Activity_Codigo_Bloqueo2.this).equalsIgnoreCase(charSequence.toString())) {
                                // Marks the session as unlocked, so later first entries are
                                // treated as new codes and back presses are no longer redirected.
                                Aplicacion.getInstance().setCodigoIntroducido(true);
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                lblInfo.setText(getResources().getString(R.string.error_codigoErroneo));
                                resetUI();
                            }
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // With a stored code not yet entered, the launcher is brought to the front instead of
        // finishing, so this activity is not closed and the screen underneath is not revealed.
        if (!Aplicacion.getInstance().isCodigoIntroducido() && !Helper.loadCodigoBloqueo(this).isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Fills the first contador dots white and the rest transparent; for example, 2 gives dot1 and
     * dot2 white and dot3 and dot4 transparent. A count outside 0–4 matches no case and leaves the
     * colours as they are. refreshCircles runs either way.
     */
    private void pintaCirculos(int contador) {
        switch (contador) {
            case 0: {
                dot1.setFillColor((ContextCompat.getColor(this, android.R.color.transparent)));
                dot2.setFillColor((ContextCompat.getColor(this, android.R.color.transparent)));
                dot3.setFillColor((ContextCompat.getColor(this, android.R.color.transparent)));
                dot4.setFillColor((ContextCompat.getColor(this, android.R.color.transparent)));
                dot1.invalidate();
                break;
            }
            case 1: {
                dot1.setFillColor((ContextCompat.getColor(this, R.color.white)));
                dot2.setFillColor((ContextCompat.getColor(this, android.R.color.transparent)));
                dot3.setFillColor((ContextCompat.getColor(this, android.R.color.transparent)));
                dot4.setFillColor((ContextCompat.getColor(this, android.R.color.transparent)));
                break;
            }
            case 2: {
                dot1.setFillColor((ContextCompat.getColor(this, R.color.white)));
                dot2.setFillColor((ContextCompat.getColor(this, R.color.white)));
                dot3.setFillColor((ContextCompat.getColor(this, android.R.color.transparent)));
                dot4.setFillColor((ContextCompat.getColor(this, android.R.color.transparent)));
                break;
            }
            case 3: {
                dot1.setFillColor((ContextCompat.getColor(this, R.color.white)));
                dot2.setFillColor((ContextCompat.getColor(this, R.color.white)));
                dot3.setFillColor((ContextCompat.getColor(this, R.color.white)));
                dot4.setFillColor((ContextCompat.getColor(this, android.R.color.transparent)));
                break;
            }
            case 4: {
                dot1.setFillColor((ContextCompat.getColor(this, R.color.white)));
                dot2.setFillColor((ContextCompat.getColor(this, R.color.white)));
                dot3.setFillColor((ContextCompat.getColor(this, R.color.white)));
                dot4.setFillColor((ContextCompat.getColor(this, R.color.white)));
                break;
            }
        }
        refreshCircles();
    }

    /**
     * setText("") fires onTextChanged with length 0, which already repaints and invalidates the
     * dots before the fills below are set again.
     */
    private void resetUI() {
        tbPass.setText("");
        dot1.setFillColor((ContextCompat.getColor(this, android.R.color.transparent)));
        dot2.setFillColor((ContextCompat.getColor(this, android.R.color.transparent)));
        dot3.setFillColor((ContextCompat.getColor(this, android.R.color.transparent)));
        dot4.setFillColor((ContextCompat.getColor(this, android.R.color.transparent)));
    }

    /**
     * Forces all four dots to redraw with their new fill colours.
     */
    private void refreshCircles() {
        dot1.invalidate();
        dot2.invalidate();
        dot3.invalidate();
        dot4.invalidate();
    }

    /**
     * TedPermission asks for USE_FINGERPRINT and reports to permissionlistener. The texts set here
     * are used for the denial dialog and its settings button.
     */
    private void showFingerprint() {
        TedPermission.with(Activity_Codigo_Bloqueo2.this)
                .setPermissionListener(permissionlistener)
                .setDeniedTitle(getResources().getString(R.string.error_permisoDenegado))
                .setDeniedMessage(getResources().getString(R.string.error_textoPermisoDenegado))
                .setGotoSettingButtonText(getResources().getString(R.string.opciones))
                .setDeniedCloseButtonText(getResources().getString(R.string.cerrar))
                .setPermissions(Manifest.permission.USE_FINGERPRINT)
                .check();
    }
}
