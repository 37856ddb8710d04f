/*
 * Holds one verification as mutable Strings and one flag, filled through setters and read through
 * a smaller set of getters. fecha, nombre, recibida and tipo can be set, but this class gives no
 * getter for them.
 */
package com.telsadex.okswingers.models;

/**
 * A verification another user wrote about the logged-in user. aprobado is "1" once accepted.
 * Strings default to empty, never null.
 */
public class Verificacion {
    private String aprobado;
    private String avatar;
    private String codigo;
    private String fecha;
    private String mensaje;
    private String nombre;
    /**
     * recibida is the only field that is not a String, and it starts as false.
     */
    private boolean recibida;
    private String tipo;
    private String usuario;

    public Verificacion() {
        this.aprobado = "";
        this.avatar = "";
        this.codigo = "";
        this.fecha = "";
        this.mensaje = "";
        this.nombre = "";
        this.recibida = false;
        this.tipo = "";
        this.usuario = "";
    }

    /**
     * Returns the raw String, so testing it against "1" needs equals, not ==.
     */
    public String getAprobado() {
        return aprobado;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getCodigo() {
        return codigo;
    }

    public String getMensaje() {
        return mensaje;
    }

    public String getUsuario() {
        return usuario;
    }

    public void setAprobado(String aprobado) {
        this.aprobado = aprobado;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public void setRecibida(boolean recibida) {
        this.recibida = recibida;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }
}
