/*
 * Stand-in for TedPermission 2.x (not served). check() asks the system which of the permissions
 * are granted and answers on the main looper: granted when all are, else denied with the missing
 * ones, after a dialog with the denied title and message that offers the app's settings.
 */
package com.gun0912.tedpermission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;

public class TedPermission {
    private final Context context;
    private PermissionListener listener;
    private String[] permissions = new String[0];
    private String deniedTitle;
    private String deniedMessage;
    private String settingsText;
    private String closeText;

    private TedPermission(Context context) {
        this.context = context;
    }

    public static TedPermission with(Context context) {
        return new TedPermission(context);
    }

    public TedPermission setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public TedPermission setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public TedPermission setDeniedTitle(String title) {
        deniedTitle = title;
        return this;
    }

    public TedPermission setDeniedMessage(String message) {
        deniedMessage = message;
        return this;
    }

    public TedPermission setGotoSettingButtonText(String text) {
        settingsText = text;
        return this;
    }

    public TedPermission setDeniedCloseButtonText(String text) {
        closeText = text;
        return this;
    }

    /**
     * Only reads which permissions are already granted and never asks for the missing ones, unlike
     * TedPermission, which shows the system request first and answers once the user has replied.
     */
    public void check() {
        final ArrayList<String> denied = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(context, p) != 0) denied.add(p);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (denied.isEmpty()) {
                listener.onPermissionGranted();
                return;
            }
            if (context instanceof Activity && deniedMessage != null && !((Activity) context).isFinishing()) {
                new AlertDialog.Builder(context)
                        .setTitle(deniedTitle)
                        .setMessage(deniedMessage)
                        .setNegativeButton(closeText, null)
                        .setPositiveButton(settingsText, (d, w) -> context.startActivity(
                                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:" + context.getPackageName()))))
                        .show();
            }
            listener.onPermissionDenied(denied);
        });
    }
}
