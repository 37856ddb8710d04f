/*
 * Declares a paired realmGet$ and realmSet$ accessor for each persisted field of a notification
 * record. The fields are codigo, usuario, visto, tipo, titulo, subtitulo, imagen, fecha,
 * timestamp, boton1, boton2, amistadRespondida and url. Realm reads and writes these values
 * through the interface.
 */
package io.realm;

public interface NotificacionBDRealmProxyInterface {
    public String realmGet$codigo();
    public void realmSet$codigo(String value);
    public String realmGet$usuario();
    public void realmSet$usuario(String value);
    public int realmGet$visto();
    public void realmSet$visto(int value);
    public String realmGet$tipo();
    public void realmSet$tipo(String value);
    public String realmGet$titulo();
    public void realmSet$titulo(String value);
    public String realmGet$subtitulo();
    public void realmSet$subtitulo(String value);
    public String realmGet$imagen();
    public void realmSet$imagen(String value);
    public String realmGet$fecha();
    public void realmSet$fecha(String value);
    /**
     * The timestamp is a 32-bit int, so it cannot store values above Integer.MAX_VALUE.
     */
    public int realmGet$timestamp();
    public void realmSet$timestamp(int value);
    public String realmGet$boton1();
    public void realmSet$boton1(String value);
    public String realmGet$boton2();
    public void realmSet$boton2(String value);
    /**
     * As an int, this value cannot be null, whereas the String fields can.
     */
    public int realmGet$amistadRespondida();
    public void realmSet$amistadRespondida(int value);
    public String realmGet$url();
    public void realmSet$url(String value);
}
