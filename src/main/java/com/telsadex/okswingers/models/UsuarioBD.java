/*
 * Realm model pairing a code string with an int gusta; public accessors forward to realmGet$ and
 * realmSet$ methods that, here, read or write the fields. A Realm proxy can override those methods
 * so managed objects use the database.
 */
package com.telsadex.okswingers.models;

import io.realm.RealmObject;
import io.realm.UsuarioBDRealmProxyInterface;

public class UsuarioBD extends RealmObject implements UsuarioBDRealmProxyInterface {
    private String codigo;
    private int gusta;

    public UsuarioBD() {
    }

    /**
     * A new unmanaged instance returns 0 here and null from getCodigo until set.
     */
    public int getGusta() {
        return realmGet$gusta();
    }

    public void setGusta(int gusta) {
        realmSet$gusta(gusta);
    }

    public String getCodigo() {
        return realmGet$codigo();
    }

    public void setCodigo(String codigo) {
        realmSet$codigo(codigo);
    }

    @Override
    public String realmGet$codigo() {
        return codigo;
    }

    @Override
    public int realmGet$gusta() {
        return gusta;
    }

    @Override
    public void realmSet$codigo(String codigo) {
        this.codigo = codigo;
    }

    @Override
    public void realmSet$gusta(int gusta) {
        this.gusta = gusta;
    }
}
