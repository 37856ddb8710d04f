/*
 * Holds one person's data with non-null defaults. edad is stored next to fechaNacimiento, and the
 * two are set separately; nothing here keeps them in step.
 */
package com.telsadex.okswingers.models;

import java.io.Serializable;

/**
 * One person of an account (both of a couple, or the single user).
 * fechaNacimiento is "dd/MM/yyyy".
 */
public class Perfil implements Serializable {
    /**
     * sexo can be set, but this class offers no getter for it.
     */
    private String sexo;
    private String nombre;
    private String fechaNacimiento;
    private int edad;
    /**
     * Usuario writes its list of Perfil through Java serialization, so every field added here must
     * itself be serializable or writing the Parcel fails.
     */
    private OrientacionSexual orientacionSexual;

    public Perfil() {
        this.sexo = "";
        this.nombre = "";
        this.fechaNacimiento = "";
        this.edad = 0;
        // Starts as an empty OrientacionSexual rather than null, so the getter returns an object
        // until a setter stores something else.
        this.orientacionSexual = new OrientacionSexual();
    }

    public int getEdad() {
        return edad;
    }

    public String getFechaNacimiento() {
        return fechaNacimiento;
    }

    public String getNombre() {
        return nombre;
    }

    public OrientacionSexual getOrientacionSexual() {
        return orientacionSexual;
    }

    public void setEdad(int edad) {
        this.edad = edad;
    }

    public void setFechaNacimiento(String fechaNacimiento) {
        this.fechaNacimiento = fechaNacimiento;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public void setOrientacionSexual(OrientacionSexual orientacionSexual) {
        this.orientacionSexual = orientacionSexual;
    }

    public void setSexo(String sexo) {
        this.sexo = sexo;
    }
}
