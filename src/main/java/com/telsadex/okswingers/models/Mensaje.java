package com.telsadex.okswingers.models;

import java.io.Serializable;

/**
 * A chat message in memory; MensajeBD is its stored row, and Helper converts between them.
 * fecha is "yyyy-MM-dd HH:mm:ss". Strings are never null: a null archivo (a push without a
 * file) is kept as empty.
 * Serializable, so it travels inside a parcelled Usuario.
 */
public class Mensaje implements Serializable {
    /**
     * Mio is a message the logged-in user sent, Suyo one they received.
     */
    public enum Tipo {
        Mio,
        Suyo
    }

    private int id;
    private String usuario;
    private String codigo;
    private String mensaje;
    private String archivo;
    private String fecha;
    private Tipo tipo;
    private int visto;
    private int timestamp;

    public Mensaje() {
        this.id = 0;
        this.usuario = "";
        this.codigo = "";
        this.mensaje = "";
        this.archivo = "";
        this.fecha = "";
        this.tipo = Tipo.Suyo;
        this.visto = 0;
        this.timestamp = 0;
    }

    public String getArchivo() {
        return archivo;
    }

    public String getCodigo() {
        return codigo;
    }

    public String getFecha() {
        return fecha;
    }

    public int getId() {
        return id;
    }

    public String getMensaje() {
        return mensaje;
    }

    public Tipo getTipo() {
        return tipo;
    }

    public String getUsuario() {
        return usuario;
    }

    public int getVisto() {
        return visto;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public void setTipo(Tipo tipo) {
        this.tipo = tipo;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public void setVisto(int visto) {
        this.visto = visto;
    }

    public void setArchivo(String archivo) {
        this.archivo = archivo == null ? "" : archivo;
    }
}
