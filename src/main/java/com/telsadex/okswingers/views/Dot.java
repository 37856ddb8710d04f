/*
 * A circular image view that holds the data for placing one user's avatar: bearing, two distances,
 * the Usuario model, linked profile and count views, and collision bookkeeping. Every constructor
 * runs the same setup, which fixes size, crop and border. The remaining members only store values
 * that outside code sets and reads.
 */
package com.telsadex.okswingers.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsadex.okswingers.R;
import com.telsadex.okswingers.models.Usuario;

import de.hdodenhof.circleimageview.CircleImageView;

public class Dot
        extends CircleImageView
{
    /**
     * These three values are stored exactly as the caller passes them; no conversion or range
     * check happens here.
     */
    private double bearing,
            userDistance,
            distance;
    private CircleImageView userProfile;
    private TextView numPerfiles;
    private Usuario user;
    private boolean zoomEnabled;

    /**
     * The collision flag and its count are kept for callers; nothing in this class reads them.
     */
    private boolean colision;

    private int numColisiones;

    private int separacion = 40;

    public Dot(Context context) {
        super(context);
        // Each constructor calls the shared setup, so instances look the same however they are
        // inflated or created.
        initValues();
    }

    public Dot(Context context, AttributeSet attrs) {
        super(context, attrs);
        initValues();
    }

    public Dot(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initValues();
    }

    private void initValues() {
        // The dot starts at the parent's origin until a caller moves it.
        setX(0);
        setY(0);
        // CENTER_CROP fills the circle without distortion by cropping the overflow.
        setScaleType(ScaleType.CENTER_CROP);
        // The white 2-pixel ring separates the avatar from whatever lies behind it.
        setBorderWidth(2);
        setBorderColor(Color.WHITE);

        // The parameters are RelativeLayout ones and square, with both sides taken from the same
        // dimension resource, so the circle is not stretched.
        RelativeLayout.LayoutParams dim = new RelativeLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.icon_size_avatar_radar),
                getResources().getDimensionPixelSize(R.dimen.icon_size_avatar_radar));
        setLayoutParams(dim);
    }

    public double getBearing() {
        return bearing;
    }

    public void setBearing(double bearing) {
        this.bearing = bearing;
    }

    public double getUserDistance() {
        return userDistance;
    }

    public void setUserDistance(double userDistance) {
        this.userDistance = userDistance;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public CircleImageView getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(CircleImageView userProfile) {
        this.userProfile = userProfile;
    }

    public TextView getNumPerfiles() {
        return numPerfiles;
    }

    public void setNumPerfiles(TextView numPerfiles) {
        this.numPerfiles = numPerfiles;
    }

    public Usuario getUser() {
        return user;
    }

    public void setUser(Usuario user) {
        this.user = user;
    }

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }

    public void setZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
    }

    public boolean isColision() {
        return colision;
    }

    public void setColision(boolean colision) {
        this.colision = colision;
    }

    public int getNumColisiones() {
        return numColisiones;
    }

    public void setNumColisiones(int numColisiones) {
        this.numColisiones = numColisiones;
    }

}
