package com.telsadex.okswingers.models;

import java.io.Serializable;

/**
 * The kind of account: a couple, a man or a woman.
 * Categoria defaults to PAREJA, the value the server falls back to for unknown kinds.
 */
public class TipoUsuario implements Serializable {
    /**
     * Each constant carries the lowercase string the server sends as "categoria".
     */
    public enum Categoria {
        PAREJA("pareja"),
        HOMBRE("hombre"),
        MUJER("mujer");

        private String value;

        Categoria(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private int id;
    private String nombre;
    private Categoria categoria;

    public TipoUsuario() {
        this.id = 0;
        this.nombre = "";
        this.categoria = Categoria.PAREJA;
    }

    public Categoria getCategoria() {
        return categoria;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public void setCategoria(Categoria categoria) {
        this.categoria = categoria;
    }
}
