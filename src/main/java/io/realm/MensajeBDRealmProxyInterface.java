/*
 * Declares a paired realmGet$ and realmSet$ accessor for each stored field of a message record:
 * id, usuario, propio, mensaje, archivo, codigo, fecha, visto and timestamp. Realm reads and
 * writes the persisted values through these accessors.
 */
package io.realm;

public interface MensajeBDRealmProxyInterface {
    /**
     * Int fields are primitives and cannot hold null, unlike the String fields.
     */
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$usuario();
    public void realmSet$usuario(String value);
    public int realmGet$propio();
    public void realmSet$propio(int value);
    public String realmGet$mensaje();
    public void realmSet$mensaje(String value);
    public String realmGet$archivo();
    public void realmSet$archivo(String value);
    public String realmGet$codigo();
    public void realmSet$codigo(String value);
    public String realmGet$fecha();
    public void realmSet$fecha(String value);
    public int realmGet$visto();
    public void realmSet$visto(int value);
    public int realmGet$timestamp();
    public void realmSet$timestamp(int value);
}
