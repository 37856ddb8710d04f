package com.telsadex.okswingers.models;

import java.io.Serializable;

/**
 * A country (the server's "zona") a user lives in.
 * Serializable, so lists of them travel in Intent extras.
 */
public class Pais implements Serializable {
    private int id;
    private String nombre;

    public Pais() {
        this.id = 0;
        this.nombre = "";
    }

    public int getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }
}
