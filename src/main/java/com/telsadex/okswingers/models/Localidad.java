/*
 * Wraps a locality name so it can pass between screens as a Parcelable, empty by default, with its
 * single string written to and read back from the Parcel.
 */
package com.telsadex.okswingers.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A locality (town or city) a user lives in, as its name.
 */
public class Localidad implements Parcelable {
    private String nombre;

    public Localidad() {
        this.nombre = "";
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Localidad(Parcel) reads the fields back in exactly this order.
        dest.writeString(this.nombre);
    }

    @SuppressWarnings("unchecked")
    protected Localidad(Parcel in) {
        this.nombre = in.readString();
    }

    /**
     * Android looks up this field by the name CREATOR to rebuild a Localidad from a Parcel.
     */
    public static final Parcelable.Creator<Localidad> CREATOR = new Parcelable.Creator<Localidad>() {
        @Override
        public Localidad createFromParcel(Parcel source) {
            return new Localidad(source);
        }

        @Override
        public Localidad[] newArray(int size) {
            return new Localidad[size];
        }
    };
}
