package com.telsadex.okswingers.models;

import java.io.Serializable;

/**
 * A catalogue entry of the server: its id and its name.
 * Serializable, so lists of entries travel in Intent extras.
 */
public abstract class IdNombre implements Serializable {
    private int id;
    private String nombre;

    protected IdNombre() {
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
