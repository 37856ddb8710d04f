/*
 * Holds a club's profile text, follower count, distances, coordinates, photos, events and an
 * ordered map of extra string data, and makes it Parcelable so Android can pass it between
 * components. The no-argument constructor fills every field with an empty string, zero, false or
 * an empty collection, so a new instance holds no null references. writeToParcel and the protected
 * Parcel constructor must write and read the same fields in the same order with matching types.
 * CREATOR exposes that constructor to the framework.
 */
package com.telsadex.okswingers.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Club implements Parcelable {
    private String usuario;
    private String codigo;
    private String avatar;
    private String principal;
    private String poblacion;
    private String sobre_mi;
    private ArrayList<Foto> fotos;
    private int total_seguidores;
    private double distancia;
    private double distanciaReal;
    private double latitud;
    private double longitud;
    /**
     * Boxed Boolean, so setEsSeguidor(null) is possible; writeValue and readValue carry that null
     * through a parcel, which writeInt could not.
     */
    private Boolean esSeguidor;
    private ArrayList<Evento> eventos;

    /**
     * LinkedHashMap keeps entries in insertion order, and that order survives the parcel because
     * the whole map is serialized as one object.
     */
    private LinkedHashMap<String, String> datos_adicionales;

    public Club() {

        this.usuario = "";
        this.codigo = "";
        this.avatar = "";
        this.principal = "";
        this.poblacion = "";
        this.sobre_mi = "";
        this.fotos = new ArrayList<>();
        this.total_seguidores = 0;
        this.distancia = 0;
        this.distanciaReal = 0;
        this.latitud = 0;
        this.longitud = 0;
        this.esSeguidor = false;
        this.eventos = new ArrayList<>();
        this.datos_adicionales = new LinkedHashMap<>();
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getPrincipal() {
        return principal;
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    public String getPoblacion() {
        return poblacion;
    }

    public void setPoblacion(String poblacion) {
        this.poblacion = poblacion;
    }

    public String getSobre_mi() {
        return sobre_mi;
    }

    public void setSobre_mi(String sobre_mi) {
        this.sobre_mi = sobre_mi;
    }

    /**
     * Returns the live list rather than a copy, so adding to it changes this Club and what the
     * next writeToParcel emits.
     */
    public ArrayList<Foto> getFotos() {
        return fotos;
    }

    /**
     * Stores the reference as given; a null list is parceled as null and read back as null,
     * undoing the constructor's empty default.
     */
    public void setFotos(ArrayList<Foto> fotos) {
        this.fotos = fotos;
    }

    public int getTotal_seguidores() {
        return total_seguidores;
    }

    public void setTotal_seguidores(int total_seguidores) {
        this.total_seguidores = total_seguidores;
    }

    public double getDistancia() {
        return distancia;
    }

    public void setDistancia(double distancia) {
        this.distancia = distancia;
    }

    public double getDistanciaReal() {
        return distanciaReal;
    }

    public void setDistanciaReal(double distanciaReal) {
        this.distanciaReal = distanciaReal;
    }

    public double getLatitud() {
        return latitud;
    }

    public void setLatitud(double latitud) {
        this.latitud = latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    public void setLongitud(double longitud) {
        this.longitud = longitud;
    }

    public Boolean getEsSeguidor() {
        return esSeguidor;
    }

    public void setEsSeguidor(Boolean esSeguidor) {
        this.esSeguidor = esSeguidor;
    }

    public ArrayList<Evento> getEventos() {
        return eventos;
    }

    public void setEventos(ArrayList<Evento> eventos) {
        this.eventos = eventos;
    }

    public LinkedHashMap<String, String> getDatos_adicionales() {
        return datos_adicionales;
    }

    public void setDatos_adicionales(LinkedHashMap<String, String> datos_adicionales) {
        this.datos_adicionales = datos_adicionales;
    }


    /**
     * 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order is the parcel layout: swapping two writes without swapping the matching
     * reads in Club(Parcel) shifts every later field, so a double would be read where an int or
     * string was written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.usuario);
        dest.writeString(this.codigo);
        dest.writeString(this.avatar);
        dest.writeString(this.principal);
        dest.writeString(this.poblacion);
        dest.writeString(this.sobre_mi);
        // writeTypedList writes the size and then each Foto through its own writeToParcel, so
        // Foto.CREATOR must read back exactly what Foto writes.
        dest.writeTypedList(this.fotos);
        dest.writeInt(this.total_seguidores);
        dest.writeDouble(this.distancia);
        dest.writeDouble(this.distanciaReal);
        dest.writeDouble(this.latitud);
        dest.writeDouble(this.longitud);
        dest.writeValue(this.esSeguidor);
        dest.writeTypedList(this.eventos);
        // Uses Java serialization, so the map and its contents must stay Serializable; String keys
        // and values meet that.
        dest.writeSerializable(this.datos_adicionales);
    }

    /**
     * Reads in exactly the order writeToParcel wrote, one read per write; it is only reached
     * through CREATOR or a subclass.
     */
    protected Club(Parcel in) {
        this.usuario = in.readString();
        this.codigo = in.readString();
        this.avatar = in.readString();
        this.principal = in.readString();
        this.poblacion = in.readString();
        this.sobre_mi = in.readString();
        this.fotos = in.createTypedArrayList(Foto.CREATOR);
        this.total_seguidores = in.readInt();
        this.distancia = in.readDouble();
        this.distanciaReal = in.readDouble();
        this.latitud = in.readDouble();
        this.longitud = in.readDouble();
        // Cast to the boxed type because readValue returns null when null was written.
        this.esSeguidor = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.eventos = in.createTypedArrayList(Evento.CREATOR);
        // Unchecked cast that holds because writeToParcel only ever writes this field's
        // LinkedHashMap, or null.
        this.datos_adicionales = (LinkedHashMap<String, String>) in.readSerializable();
    }

    /**
     * Android finds this static field by its exact name CREATOR; newArray sizes the arrays used
     * when many Club objects are read at once.
     */
    public static final Parcelable.Creator<Club> CREATOR = new Parcelable.Creator<Club>() {
        @Override
        public Club createFromParcel(Parcel source) {
            return new Club(source);
        }

        @Override
        public Club[] newArray(int size) {
            return new Club[size];
        }
    };
}
