package io.realm;

/**
 * One realmGet$/realmSet$ pair per persisted field; names and types must match the model class.
 */
public interface UsuarioBDRealmProxyInterface {
    public String realmGet$codigo();
    public void realmSet$codigo(String value);
    public int realmGet$gusta();
    public void realmSet$gusta(int value);
}
