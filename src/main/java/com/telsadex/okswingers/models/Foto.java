/*
 * Describes one photo and lets it travel between screens as a Parcelable. The constructor sets
 * every string to empty, setters fill the fields, and writeToParcel and the Parcel constructor
 * move the five strings in one fixed order.
 */
package com.telsadex.okswingers.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A photo: archivo is its URL on the server, fotoLocal the path of a copy on this phone.
 * Strings default to empty, never null.
 */
public class Foto implements Parcelable {
    private String codigo;
    private String archivo;
    private String ancho;
    private String alto;
    private String fotoLocal;

    /**
     * Empty strings instead of null let a freshly built photo's archivo or fotoLocal be tested
     * with isEmpty().
     */
    public Foto() {
        this.codigo = "";
        this.archivo = "";
        this.ancho = "";
        this.alto = "";
        this.fotoLocal = "";
    }

    public String getArchivo() {
        return archivo;
    }

    public String getCodigo() {
        return codigo;
    }

    public String getFotoLocal() {
        return fotoLocal;
    }

    public void setAlto(String alto) {
        this.alto = alto;
    }

    public void setAncho(String ancho) {
        this.ancho = ancho;
    }

    public void setArchivo(String archivo) {
        this.archivo = archivo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public void setFotoLocal(String fotoLocal) {
        this.fotoLocal = fotoLocal;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Foto(Parcel) reads the fields back in exactly this order.
        dest.writeString(this.codigo);
        dest.writeString(this.archivo);
        dest.writeString(this.ancho);
        dest.writeString(this.alto);
        dest.writeString(this.fotoLocal);
    }

    @SuppressWarnings("unchecked")
    protected Foto(Parcel in) {
        // Reads the five strings in writeToParcel's order; a null written there comes back as
        // null.
        this.codigo = in.readString();
        this.archivo = in.readString();
        this.ancho = in.readString();
        this.alto = in.readString();
        this.fotoLocal = in.readString();
    }

    /**
     * Android finds this field by its exact name to rebuild photos from a Parcel.
     */
    public static final Parcelable.Creator<Foto> CREATOR = new Parcelable.Creator<Foto>() {
        @Override
        public Foto createFromParcel(Parcel source) {
            return new Foto(source);
        }

        @Override
        public Foto[] newArray(int size) {
            return new Foto[size];
        }
    };
}
