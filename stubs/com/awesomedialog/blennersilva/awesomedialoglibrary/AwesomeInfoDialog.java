/*
 * Stand-in for AwesomeDialog (not served): an information dialog with an icon, a title, a message
 * and two buttons, each running its Closure. Colours are colour resource ids.
 */
package com.awesomedialog.blennersilva.awesomedialoglibrary;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.Closure;

/**
 * Builds a plain AlertDialog instead of the library's own layout: title, message and both buttons
 * go to the builder, the icon is tinted with the circle colour, and the button colours are applied
 * after show, as resource ids where 0 means unset.
 */
public class AwesomeInfoDialog {
    private final Context context;
    private final AlertDialog.Builder builder;
    private int circleColor;
    private int icon;
    private String positiveText;
    private String negativeText;
    private int positiveBackground;
    private int positiveTextColor;
    private int negativeBackground;
    private int negativeTextColor;
    private Closure positiveClick;
    private Closure negativeClick;

    public AwesomeInfoDialog(Context context) {
        this.context = context;
        builder = new AlertDialog.Builder(context);
    }

    public AwesomeInfoDialog setTitle(CharSequence title) {
        builder.setTitle(title);
        return this;
    }

    public AwesomeInfoDialog setMessage(CharSequence message) {
        builder.setMessage(message);
        return this;
    }

    public AwesomeInfoDialog setColoredCircle(int color) {
        circleColor = color;
        return this;
    }

    /**
     * The color argument is ignored in this stub; only the icon id is kept.
     */
    public AwesomeInfoDialog setDialogIconAndColor(int icon, int color) {
        this.icon = icon;
        return this;
    }

    public AwesomeInfoDialog setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public AwesomeInfoDialog setPositiveButtonText(String text) {
        positiveText = text;
        return this;
    }

    public AwesomeInfoDialog setPositiveButtonbackgroundColor(int color) {
        positiveBackground = color;
        return this;
    }

    public AwesomeInfoDialog setPositiveButtonTextColor(int color) {
        positiveTextColor = color;
        return this;
    }

    public AwesomeInfoDialog setNegativeButtonText(String text) {
        negativeText = text;
        return this;
    }

    public AwesomeInfoDialog setNegativeButtonbackgroundColor(int color) {
        negativeBackground = color;
        return this;
    }

    public AwesomeInfoDialog setNegativeButtonTextColor(int color) {
        negativeTextColor = color;
        return this;
    }

    public AwesomeInfoDialog setPositiveButtonClick(Closure closure) {
        positiveClick = closure;
        return this;
    }

    public AwesomeInfoDialog setNegativeButtonClick(Closure closure) {
        negativeClick = closure;
        return this;
    }

    public Dialog show() {
        if (icon != 0) {
            Drawable d = ContextCompat.getDrawable(context, icon).mutate();
            if (circleColor != 0) d.setTint(ContextCompat.getColor(context, circleColor));
            builder.setIcon(d);
        }
        builder.setPositiveButton(positiveText, (dialog, which) -> { if (positiveClick != null) positiveClick.exec(); });
        builder.setNegativeButton(negativeText, (dialog, which) -> { if (negativeClick != null) negativeClick.exec(); });
        AlertDialog dialog = builder.show();
        color(dialog.getButton(DialogInterface.BUTTON_POSITIVE), positiveBackground, positiveTextColor);
        color(dialog.getButton(DialogInterface.BUTTON_NEGATIVE), negativeBackground, negativeTextColor);
        return dialog;
    }

    private void color(Button button, int background, int text) {
        if (button == null) return;
        if (background != 0) button.setBackgroundColor(ContextCompat.getColor(context, background));
        if (text != 0) button.setTextColor(ContextCompat.getColor(context, text));
    }
}
