/*
 * Holds one club event and carries it between screens as a Parcelable. The no-argument constructor
 * gives every field an empty or zero default and NO_RESPONDIDO, and setters fill the fields one by
 * one. writeToParcel and the Parcel constructor must move the same fields in the same order with
 * matching types, since a Parcel stores values without names. CREATOR is what Android calls to
 * rebuild the object from a Parcel.
 */
package com.telsadex.okswingers.models;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.ArrayList;

/**
 * An event of a club. fechainicio and fechafin are "yyyy-MM-dd HH:mm:ss"; respondido is the
 * logged-in user's answer. Strings default to empty and lists to empty lists.
 */
public class Evento implements Parcelable {
    private String codigo;
    private String titulo;
    private String descripcion;
    private String avatar;
    private String fechainicio;
    private String fechafin;
    private double latitud;
    private double longitud;
    private String localizacion;
    private int aforo;
    private String coste;
    /**
     * Written as a Serializable, so every OrientacionSexual in it must be Serializable too.
     */
    private ArrayList<OrientacionSexual> restricciones;
    private int total_vendidas;
    private boolean entradas_obligatorias;
    private String autor_usuario;
    private String autor_codigo;
    private String subtipo;
    /**
     * Must not be null when parcelled, because writeToParcel calls name() on it.
     */
    private Asistir respondido;
    private boolean invitado;
    private int total_quizas;
    private int total_asisten;
    private int total_sin_respuesta;
    private double distancia;
    private double distanciaReal;
    private ArrayList<Usuario> asistentes;
    private ArrayList<Usuario> asistentesAmigos;

    /**
     * These defaults keep a freshly built event free of null strings, lists and answer; setters
     * can still store null strings, which a Parcel carries back as null.
     */
    public Evento() {
        this.codigo = "";
        this.titulo = "";
        this.descripcion = "";
        this.avatar = "";
        this.fechainicio = "";
        this.fechafin = "";
        this.latitud = 0;
        this.longitud = 0;
        this.localizacion = "";
        this.aforo = 0;
        this.coste = "";
        this.restricciones = new ArrayList<>();
        this.total_vendidas = 0;
        this.entradas_obligatorias = false;
        this.autor_usuario = "";
        this.autor_codigo = "";
        this.subtipo = "";
        this.respondido = Asistir.NO_RESPONDIDO;
        this.invitado = false;
        this.total_quizas = 0;
        this.total_asisten = 0;
        this.total_sin_respuesta = 0;
        this.distancia = 0;
        this.distanciaReal = 0;
        this.asistentes = new ArrayList<>();
        this.asistentesAmigos = new ArrayList<>();
    }

    /**
     * Returns the event's own list, not a copy, so changes made by the caller change the event.
     */
    public ArrayList<Usuario> getAsistentes() {
        return asistentes;
    }

    public ArrayList<Usuario> getAsistentesAmigos() {
        return asistentesAmigos;
    }

    public String getAutor_usuario() {
        return autor_usuario;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getCodigo() {
        return codigo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public double getDistanciaReal() {
        return distanciaReal;
    }

    public String getFechafin() {
        return fechafin;
    }

    public String getFechainicio() {
        return fechainicio;
    }

    public double getLatitud() {
        return latitud;
    }

    public String getLocalizacion() {
        return localizacion;
    }

    public double getLongitud() {
        return longitud;
    }

    public Asistir getRespondido() {
        return respondido;
    }

    public ArrayList<OrientacionSexual> getRestricciones() {
        return restricciones;
    }

    public String getTitulo() {
        return titulo;
    }

    public int getTotal_asisten() {
        return total_asisten;
    }

    public int getTotal_quizas() {
        return total_quizas;
    }

    public int getTotal_sin_respuesta() {
        return total_sin_respuesta;
    }

    public void setAforo(int aforo) {
        this.aforo = aforo;
    }

    public void setAutor_codigo(String autor_codigo) {
        this.autor_codigo = autor_codigo;
    }

    public void setAutor_usuario(String autor_usuario) {
        this.autor_usuario = autor_usuario;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public void setCoste(String coste) {
        this.coste = coste;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public void setDistancia(double distancia) {
        this.distancia = distancia;
    }

    public void setDistanciaReal(double distanciaReal) {
        this.distanciaReal = distanciaReal;
    }

    public void setEntradas_obligatorias(boolean entradas_obligatorias) {
        this.entradas_obligatorias = entradas_obligatorias;
    }

    public void setFechafin(String fechafin) {
        this.fechafin = fechafin;
    }

    public void setFechainicio(String fechainicio) {
        this.fechainicio = fechainicio;
    }

    public void setInvitado(boolean invitado) {
        this.invitado = invitado;
    }

    public void setLatitud(double latitud) {
        this.latitud = latitud;
    }

    public void setLocalizacion(String localizacion) {
        this.localizacion = localizacion;
    }

    public void setLongitud(double longitud) {
        this.longitud = longitud;
    }

    public void setRespondido(Asistir respondido) {
        this.respondido = respondido;
    }

    public void setSubtipo(String subtipo) {
        this.subtipo = subtipo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public void setTotal_asisten(int total_asisten) {
        this.total_asisten = total_asisten;
    }

    public void setTotal_quizas(int total_quizas) {
        this.total_quizas = total_quizas;
    }

    public void setTotal_sin_respuesta(int total_sin_respuesta) {
        this.total_sin_respuesta = total_sin_respuesta;
    }

    public void setTotal_vendidas(int total_vendidas) {
        this.total_vendidas = total_vendidas;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Evento(Parcel) reads the fields back in exactly this order.
        dest.writeString(this.codigo);
        dest.writeString(this.titulo);
        dest.writeString(this.descripcion);
        dest.writeString(this.avatar);
        dest.writeString(this.fechainicio);
        dest.writeString(this.fechafin);
        dest.writeDouble(this.latitud);
        dest.writeDouble(this.longitud);
        dest.writeString(this.localizacion);
        dest.writeInt(this.aforo);
        dest.writeString(this.coste);
        dest.writeSerializable(this.restricciones);
        dest.writeInt(this.total_vendidas);
        // Booleans go as bytes 1 and 0 and are read back as != 0.
        dest.writeByte(this.entradas_obligatorias ? (byte) 1 : (byte) 0);
        dest.writeString(this.autor_usuario);
        dest.writeString(this.autor_codigo);
        dest.writeString(this.subtipo);
        // The answer travels as its constant name, such as NO_RESPONDIDO, and is turned back by
        // Asistir.valueOf.
        dest.writeString(this.respondido.name());
        dest.writeByte(this.invitado ? (byte) 1 : (byte) 0);
        dest.writeInt(this.total_quizas);
        dest.writeInt(this.total_asisten);
        dest.writeInt(this.total_sin_respuesta);
        dest.writeDouble(this.distancia);
        dest.writeDouble(this.distanciaReal);
        // Written with writeTypedList and rebuilt with Usuario.CREATOR, so Usuario must stay
        // Parcelable.
        dest.writeTypedList(this.asistentes);
        dest.writeTypedList(this.asistentesAmigos);
    }

    @SuppressWarnings("unchecked")
    protected Evento(Parcel in) {
        this.codigo = in.readString();
        this.titulo = in.readString();
        this.descripcion = in.readString();
        this.avatar = in.readString();
        this.fechainicio = in.readString();
        this.fechafin = in.readString();
        this.latitud = in.readDouble();
        this.longitud = in.readDouble();
        this.localizacion = in.readString();
        this.aforo = in.readInt();
        this.coste = in.readString();
        // The cast is unchecked, hence the annotation on this constructor; the list read back is a
        // new deserialized one.
        this.restricciones = (ArrayList<OrientacionSexual>) in.readSerializable();
        this.total_vendidas = in.readInt();
        this.entradas_obligatorias = in.readByte() != 0;
        this.autor_usuario = in.readString();
        this.autor_codigo = in.readString();
        this.subtipo = in.readString();
        // valueOf throws IllegalArgumentException if the name read matches no Asistir constant.
        this.respondido = Asistir.valueOf(in.readString());
        this.invitado = in.readByte() != 0;
        this.total_quizas = in.readInt();
        this.total_asisten = in.readInt();
        this.total_sin_respuesta = in.readInt();
        this.distancia = in.readDouble();
        this.distanciaReal = in.readDouble();
        // createTypedArrayList builds new Usuario objects, so the rebuilt event shares no attendee
        // objects with the one written.
        this.asistentes = in.createTypedArrayList(Usuario.CREATOR);
        this.asistentesAmigos = in.createTypedArrayList(Usuario.CREATOR);
    }

    /**
     * Android finds this field by its exact name to rebuild events from a Parcel.
     */
    public static final Parcelable.Creator<Evento> CREATOR = new Parcelable.Creator<Evento>() {
        @Override
        public Evento createFromParcel(Parcel source) {
            return new Evento(source);
        }

        @Override
        public Evento[] newArray(int size) {
            // Gives the framework an array of nulls to fill with rebuilt events.
            return new Evento[size];
        }
    };
}
