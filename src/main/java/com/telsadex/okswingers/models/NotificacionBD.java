/*
 * Realm model for one stored record made of type, user, code, image, date, title, subtitle, two
 * button labels, a URL string and int fields visto, timestamp and amistadRespondida. Like
 * MensajeBD, each public accessor delegates to the matching realmGet$ or realmSet$ method from
 * NotificacionBDRealmProxyInterface. Here those methods read or write plain fields, and a Realm
 * proxy can override them so managed objects use the database. Nothing is initialized, so on a new
 * unmanaged instance every String getter returns null and every int getter returns 0 until it is
 * set.
 */
package com.telsadex.okswingers.models;

import io.realm.NotificacionBDRealmProxyInterface;
import io.realm.RealmObject;

public class NotificacionBD extends RealmObject implements NotificacionBDRealmProxyInterface {
    private String tipo;
    private String usuario;
    private String codigo;
    private String imagen;
    private String fecha;
    private int visto;
    private int timestamp;
    private String titulo;
    private String subtitulo;
    private String boton1;
    private String boton2;
    private String url;
    /**
     * Int fields accept any value; this class checks no range or meaning for them.
     */
    private int amistadRespondida;

    /**
     * Public no-argument constructor needed by Realm; leaves all fields at Java defaults.
     */
    public NotificacionBD() {
    }

    /**
     * The public getters and setters below add no logic and only forward to the realmGet$ or
     * realmSet$ pair, so behavior changes belong in those methods.
     */
    public String getTipo() {
        return realmGet$tipo();
    }

    public void setTipo(String tipo) {
        realmSet$tipo(tipo);
    }

    public String getUsuario() {
        return realmGet$usuario();
    }

    public void setUsuario(String usuario) {
        realmSet$usuario(usuario);
    }

    public String getCodigo() {
        return realmGet$codigo();
    }

    public void setCodigo(String codigo) {
        realmSet$codigo(codigo);
    }

    public String getImagen() {
        return realmGet$imagen();
    }

    public void setImagen(String imagen) {
        realmSet$imagen(imagen);
    }

    public String getFecha() {
        return realmGet$fecha();
    }

    public void setFecha(String fecha) {
        realmSet$fecha(fecha);
    }

    public int getVisto() {
        return realmGet$visto();
    }

    public void setVisto(int visto) {
        realmSet$visto(visto);
    }

    /**
     * Delegates like the others; its position among the accessors has no effect on storage.
     */
    public int getAmistadRespondida() {
        return realmGet$amistadRespondida();
    }

    public void setAmistadRespondida(int amistadRespondida) {
        realmSet$amistadRespondida(amistadRespondida);
    }

    public int getTimestamp() {
        return realmGet$timestamp();
    }

    public void setTimestamp(int timestamp) {
        realmSet$timestamp(timestamp);
    }

    public String getTitulo() {
        return realmGet$titulo();
    }

    public void setTitulo(String titulo) {
        realmSet$titulo(titulo);
    }

    public String getSubtitulo() {
        return realmGet$subtitulo();
    }

    public void setSubtitulo(String subtitulo) {
        realmSet$subtitulo(subtitulo);
    }

    public String getBoton1() {
        return realmGet$boton1();
    }

    public void setBoton1(String boton1) {
        realmSet$boton1(boton1);
    }

    public String getBoton2() {
        return realmGet$boton2();
    }

    public void setBoton2(String boton2) {
        realmSet$boton2(boton2);
    }

    public String getUrl() {
        return realmGet$url();
    }

    public void setUrl(String url) {
        realmSet$url(url);
    }

    /**
     * The realmGet$ methods are listed alphabetically and only return the backing field for an
     * unmanaged object.
     */
    @Override
    public int realmGet$amistadRespondida() {
        return amistadRespondida;
    }

    @Override
    public String realmGet$boton1() {
        return boton1;
    }

    @Override
    public String realmGet$boton2() {
        return boton2;
    }

    @Override
    public String realmGet$codigo() {
        return codigo;
    }

    @Override
    public String realmGet$fecha() {
        return fecha;
    }

    @Override
    public String realmGet$imagen() {
        return imagen;
    }

    @Override
    public String realmGet$subtitulo() {
        return subtitulo;
    }

    @Override
    public int realmGet$timestamp() {
        return timestamp;
    }

    @Override
    public String realmGet$tipo() {
        return tipo;
    }

    @Override
    public String realmGet$titulo() {
        return titulo;
    }

    @Override
    public String realmGet$url() {
        return url;
    }

    @Override
    public String realmGet$usuario() {
        return usuario;
    }

    @Override
    public int realmGet$visto() {
        return visto;
    }

    /**
     * Plain field stores with no validation: null strings and negative ints are kept unchanged.
     */
    @Override
    public void realmSet$amistadRespondida(int amistadRespondida) {
        this.amistadRespondida = amistadRespondida;
    }

    @Override
    public void realmSet$boton1(String boton1) {
        this.boton1 = boton1;
    }

    @Override
    public void realmSet$boton2(String boton2) {
        this.boton2 = boton2;
    }

    @Override
    public void realmSet$codigo(String codigo) {
        this.codigo = codigo;
    }

    @Override
    public void realmSet$fecha(String fecha) {
        this.fecha = fecha;
    }

    @Override
    public void realmSet$imagen(String imagen) {
        this.imagen = imagen;
    }

    @Override
    public void realmSet$subtitulo(String subtitulo) {
        this.subtitulo = subtitulo;
    }

    @Override
    public void realmSet$timestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public void realmSet$tipo(String tipo) {
        this.tipo = tipo;
    }

    @Override
    public void realmSet$titulo(String titulo) {
        this.titulo = titulo;
    }

    @Override
    public void realmSet$url(String url) {
        this.url = url;
    }

    @Override
    public void realmSet$usuario(String usuario) {
        this.usuario = usuario;
    }

    @Override
    public void realmSet$visto(int visto) {
        this.visto = visto;
    }
}
