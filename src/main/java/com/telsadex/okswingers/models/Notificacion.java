/*
 * Holds one notification as plain mutable state. The no-argument constructor fills every field
 * with a non-null default, and callers then copy values in through the setters and read them back
 * through the getters. No method checks, converts or derives anything, so the value read is
 * exactly the value last set.
 */
package com.telsadex.okswingers.models;

/**
 * A notification in memory; NotificacionBD is its stored row, where tipo is kept as the
 * constant's name. Helper converts between them. amistadRespondida is 0 while a friendship
 * request is unanswered.
 */
public class Notificacion {
    /**
     * The stored row keeps the constant's name, so renaming or removing a constant changes the
     * strings written for it.
     */
    public enum Tipo {
        LIKE,
        ME_PONE,
        AMISTAD,
        AMISTAD_ACEPTADA,
        VERIFICACION,
        CUMPLEANOS,
        GENERICA
    }

    /**
     * Defaults to GENERICA. It is the only field that is neither a String nor an int.
     */
    private Tipo tipo;
    private String usuario;
    private String codigo;
    private String imagen;
    private String fecha;
    /**
     * visto, timestamp and amistadRespondida are ints here and in the stored row, where the
     * migration adds them as int fields rather than String ones.
     */
    private int visto;
    private int timestamp;
    private String titulo;
    private String subtitulo;
    private String boton1;
    private String boton2;
    private String url;
    private int amistadRespondida;

    /**
     * Every String starts empty and every int at 0, so a fresh instance is a GENERICA notification
     * that is not yet seen and whose amistadRespondida already reads as an unanswered request.
     */
    public Notificacion() {
        this.tipo = Tipo.GENERICA;
        this.usuario = "";
        this.codigo = "";
        this.imagen = "";
        this.fecha = "";
        this.visto = 0;
        this.timestamp = 0;
        this.titulo = "";
        this.subtitulo = "";
        this.boton1 = "";
        this.boton2 = "";
        this.url = "";
        this.amistadRespondida = 0;
    }

    public Tipo getTipo() {
        return tipo;
    }

    public String getUsuario() {
        return usuario;
    }

    public String getCodigo() {
        return codigo;
    }

    public String getImagen() {
        return imagen;
    }

    public String getFecha() {
        return fecha;
    }

    public int getVisto() {
        return visto;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getSubtitulo() {
        return subtitulo;
    }

    public String getBoton1() {
        return boton1;
    }

    public String getBoton2() {
        return boton2;
    }

    public String getUrl() {
        return url;
    }

    public int getAmistadRespondida() {
        return amistadRespondida;
    }

    public void setTipo(Tipo tipo) {
        this.tipo = tipo;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public void setImagen(String imagen) {
        this.imagen = imagen;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public void setVisto(int visto) {
        this.visto = visto;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public void setSubtitulo(String subtitulo) {
        this.subtitulo = subtitulo;
    }

    public void setBoton1(String boton1) {
        this.boton1 = boton1;
    }

    public void setBoton2(String boton2) {
        this.boton2 = boton2;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setAmistadRespondida(int amistadRespondida) {
        this.amistadRespondida = amistadRespondida;
    }
}
