package com.telsadex.okswingers.models;

import java.io.Serializable;

/**
 * A sexual orientation, from the server's catalogue for him or for her.
 * Serializable, so lists of them travel in Intent extras.
 */
public class OrientacionSexual implements Serializable {
    private int id;
    private String nombre;

    public OrientacionSexual() {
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
