package com.telsadex.okswingers.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.v7.app.AlertDialog;

import com.telsadex.okswingers.Aplicacion;
import com.telsadex.okswingers.R;

/**
 * Asks for a fingerprint while its dialog is shown. A recognised finger does what the right lock
 * code does: the code counts as entered and the lock screen returns RESULT_OK (and closes when
 * cerrarAlTerminar is set). Cancelling the dialog stops listening.
 */
@TargetApi(Build.VERSION_CODES.M)
public class MyFingerprint {
    private final Activity activity;
    private final boolean cerrarAlTerminar;

    public MyFingerprint(Activity activity, boolean cerrarAlTerminar) {
        this.activity = activity;
        this.cerrarAlTerminar = cerrarAlTerminar;
    }

    @SuppressWarnings("MissingPermission")
    public void show() {
        final CancellationSignal cancellationSignal = new CancellationSignal();
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setIcon(R.drawable.logo_redondo)
                .setNegativeButton(R.string.cancelar, (d, which) -> cancellationSignal.cancel())
                .create();
        FingerprintManager manager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
        manager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                dialog.dismiss();
                Aplicacion.getInstance().setCodigoIntroducido(true);
                activity.setResult(Activity.RESULT_OK);
                if (cerrarAlTerminar) activity.finish();
            }
        }, null);
        dialog.show();
    }
}
