package com.telsadex.okswingers.models;

import java.io.Serializable;

/**
 * A language a user speaks, from the server's catalogue.
 * Serializable, so lists of them travel in Intent extras.
 */
public class Idioma implements Serializable {
    private int id;
    private String nombre;

    public Idioma() {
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
