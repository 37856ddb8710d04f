package com.telsadex.okswingers.models;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

/**
 * Brings a stored file of schema version 0 to version 1: each model class, and each field of it,
 * that the file lacks is added, so rows written before keep their values and read the new fields
 * as their defaults.
 */
public class MyRealmMigration implements RealmMigration {
    private static final String[][] SCHEMA_V1 = {
            {"MensajeBD", "id", "usuario", "propio", "mensaje", "archivo", "codigo", "fecha", "visto", "timestamp"},
            {"NotificacionBD", "tipo", "usuario", "codigo", "imagen", "fecha", "visto", "timestamp", "titulo", "subtitulo", "boton1", "boton2", "url", "amistadRespondida"},
            {"UsuarioBD", "codigo", "gusta"},
    };
    private static final String[] INT_FIELDS = {"id", "propio", "visto", "timestamp", "amistadRespondida", "gusta"};

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();
        if (oldVersion == 0) {
            for (String[] clazz : SCHEMA_V1) {
                if (schema.get(clazz[0]) == null) schema.create(clazz[0]);
                for (int i = 1; i < clazz.length; i++) {
                    if (!schema.get(clazz[0]).hasField(clazz[i])) {
                        schema.get(clazz[0]).addField(clazz[i], java.util.Arrays.asList(INT_FIELDS).contains(clazz[i]) ? int.class : String.class);
                    }
                }
            }
        }
    }
}
