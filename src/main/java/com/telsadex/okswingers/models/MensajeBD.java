/*
 * Realm model for one stored record with an int id, user and code strings, message text,
 * attachment, date string and three int fields. Every public getter and setter goes through the
 * realmGet$ or realmSet$ method declared by MensajeBDRealmProxyInterface, and here those methods
 * only read or write the plain fields. The extra step lets a Realm proxy override the pair, so a
 * managed object reads and writes the database while an unmanaged one keeps using the fields.
 */
package com.telsadex.okswingers.models;

import io.realm.MensajeBDRealmProxyInterface;
import io.realm.RealmObject;

public class MensajeBD extends RealmObject implements MensajeBDRealmProxyInterface {
    private int id;
    private String usuario;
    private String codigo;
    private String mensaje;
    private String archivo;
    private String fecha;
    private int propio;
    private int visto;
    private int timestamp;

    /**
     * Realm needs a public no-argument constructor to build instances; no field is set here, so
     * strings start null and ints start at 0.
     */
    public MensajeBD() {
    }

    /**
     * Calling realmGet$id instead of reading id directly is what lets a managed proxy return the
     * stored value; a direct field read would return the stale in-memory value.
     */
    public int getId() {
        return realmGet$id();
    }

    public void setId(int id) {
        realmSet$id(id);
    }

    public String getUsuario() {
        return realmGet$usuario();
    }

    public void setUsuario(String usuario) {
        realmSet$usuario(usuario);
    }

    public String getCodigo() {
        return realmGet$codigo();
    }

    public void setCodigo(String codigo) {
        realmSet$codigo(codigo);
    }

    public String getMensaje() {
        return realmGet$mensaje();
    }

    public void setMensaje(String mensaje) {
        realmSet$mensaje(mensaje);
    }

    public String getArchivo() {
        return realmGet$archivo();
    }

    public void setArchivo(String archivo) {
        realmSet$archivo(archivo);
    }

    public String getFecha() {
        return realmGet$fecha();
    }

    public void setFecha(String fecha) {
        realmSet$fecha(fecha);
    }

    public int getPropio() {
        return realmGet$propio();
    }

    public void setPropio(int propio) {
        realmSet$propio(propio);
    }

    public int getVisto() {
        return realmGet$visto();
    }

    public void setVisto(int visto) {
        realmSet$visto(visto);
    }

    public int getTimestamp() {
        return realmGet$timestamp();
    }

    public void setTimestamp(int timestamp) {
        realmSet$timestamp(timestamp);
    }

    /**
     * These bodies only touch the fields, which is the behavior an unmanaged object, created with
     * new and not yet stored, relies on.
     */
    @Override
    public String realmGet$archivo() {
        return archivo;
    }

    @Override
    public String realmGet$codigo() {
        return codigo;
    }

    @Override
    public String realmGet$fecha() {
        return fecha;
    }

    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$mensaje() {
        return mensaje;
    }

    @Override
    public int realmGet$propio() {
        return propio;
    }

    @Override
    public int realmGet$timestamp() {
        return timestamp;
    }

    @Override
    public String realmGet$usuario() {
        return usuario;
    }

    @Override
    public int realmGet$visto() {
        return visto;
    }

    /**
     * On an unmanaged object a setter changes memory only; nothing reaches the database until the
     * object is added to or copied into a Realm.
     */
    @Override
    public void realmSet$archivo(String archivo) {
        this.archivo = archivo;
    }

    @Override
    public void realmSet$codigo(String codigo) {
        this.codigo = codigo;
    }

    @Override
    public void realmSet$fecha(String fecha) {
        this.fecha = fecha;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public void realmSet$mensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    @Override
    public void realmSet$propio(int propio) {
        this.propio = propio;
    }

    @Override
    public void realmSet$timestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public void realmSet$usuario(String usuario) {
        this.usuario = usuario;
    }

    @Override
    public void realmSet$visto(int visto) {
        this.visto = visto;
    }
}
