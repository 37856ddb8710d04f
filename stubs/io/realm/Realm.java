/*
 * Stand-in for Realm (io.realm), whose native library cannot run off a device. It keeps the
 * RealmObject rows of each class in memory, reads and writes them through the models'
 * realmGet$/realmSet$ accessors, and saves them as JSON to the configured file on every commit.
 * A file of an older schema version goes through the configuration's migration when opened.
 */
package io.realm;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    private static RealmConfiguration defaultConfiguration;
    private static final Map<String, Store> stores = new HashMap<>();

    private final Store store;

    private Realm(Store store) {
        this.store = store;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) throw new IllegalStateException("Call Realm.setDefaultConfiguration first");
        String key = defaultConfiguration.file.getAbsolutePath();
        Store store = stores.get(key);
        if (store == null) {
            store = new Store(defaultConfiguration);
            stores.put(key, store);
        }
        return new Realm(store);
    }

    /**
     * Nothing stops a second call while a transaction is already open in this stub, whereas Realm
     * throws IllegalStateException.
     */
    public void beginTransaction() {
        store.inTransaction = true;
    }

    /**
     * Saves even when no transaction was begun, whereas Realm throws IllegalStateException.
     */
    public void commitTransaction() {
        store.inTransaction = false;
        store.save();
    }

    /**
     * Keeps and returns the very object passed in, so the table holds that object and any later
     * change to it, even outside a transaction; Realm returns a separate managed copy.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        checkTransaction();
        store.table(object.getClass()).add(object);
        return object;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, store.table(clazz));
    }

    /**
     * Does nothing, so the instance stays usable after closing, whereas Realm throws
     * IllegalStateException on any later use of a closed instance.
     */
    public void close() {
    }

    void checkTransaction() {
        if (!store.inTransaction) throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
    }

    static Object get(Object row, String field) {
        try {
            return row.getClass().getMethod("realmGet$" + field).invoke(row);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Field not found: " + field, e);
        }
    }

    /** The persisted fields of a model: those with a realmGet$ accessor, with their types. */
    static Map<String, Class<?>> fields(Class<?> clazz) {
        Map<String, Class<?>> fields = new LinkedHashMap<>();
        for (Method m : clazz.getMethods()) {
            if (m.getName().startsWith("realmGet$")) fields.put(m.getName().substring(9), m.getReturnType());
        }
        return fields;
    }

    private static final class Store {
        final RealmConfiguration configuration;
        final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
        final RealmSchema schema = new RealmSchema();
        JSONObject unread = new JSONObject();
        boolean inTransaction;

        Store(RealmConfiguration configuration) {
            this.configuration = configuration;
            File file = configuration.file;
            if (!file.exists()) return;
            try {
                JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                JSONObject classes = json.getJSONObject("classes");
                for (java.util.Iterator<String> it = classes.keys(); it.hasNext(); ) {
                    String name = it.next();
                    JSONArray fields = classes.getJSONObject(name).getJSONArray("fields");
                    RealmSchema.RealmObjectSchema s = schema.create(name);
                    for (int i = 0; i < fields.length(); i++) s.fields.add(fields.getString(i));
                }
                long version = json.optLong("version");
                if (version < configuration.schemaVersion && configuration.migration != null) {
                    configuration.migration.migrate(new DynamicRealm(schema), version, configuration.schemaVersion);
                }
                unread = classes;
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }

        List<RealmObject> table(Class<?> clazz) {
            List<RealmObject> rows = tables.get(clazz);
            if (rows != null) return rows;
            rows = new ArrayList<>();
            tables.put(clazz, rows);
            Map<String, Class<?>> fields = fields(clazz);
            if (schema.get(clazz.getSimpleName()) == null) schema.create(clazz.getSimpleName()).fields.addAll(fields.keySet());
            JSONObject stored = unread.optJSONObject(clazz.getSimpleName());
            if (stored == null) return rows;
            try {
                RealmSchema.RealmObjectSchema s = schema.get(clazz.getSimpleName());
                JSONArray json = stored.getJSONArray("rows");
                for (int i = 0; i < json.length(); i++) {
                    JSONObject o = json.getJSONObject(i);
                    RealmObject row = (RealmObject) clazz.getConstructor().newInstance();
                    for (Map.Entry<String, Class<?>> f : fields.entrySet()) {
                        if (!s.hasField(f.getKey()) || o.isNull(f.getKey()) || !o.has(f.getKey())) continue;
                        Object v = o.get(f.getKey());
                        if (f.getValue() == int.class || f.getValue() == Integer.class) v = o.getInt(f.getKey());
                        else if (f.getValue() == long.class || f.getValue() == Long.class) v = o.getLong(f.getKey());
                        else if (f.getValue() == String.class) v = o.getString(f.getKey());
                        clazz.getMethod("realmSet$" + f.getKey(), f.getValue()).invoke(row, v);
                    }
                    rows.add(row);
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read " + clazz.getSimpleName(), e);
            }
            return rows;
        }

        void save() {
            try {
                JSONObject classes = new JSONObject(unread.toString());
                for (Map.Entry<Class<?>, List<RealmObject>> t : tables.entrySet()) {
                    Map<String, Class<?>> fields = fields(t.getKey());
                    JSONArray rows = new JSONArray();
                    for (RealmObject row : t.getValue()) {
                        JSONObject o = new JSONObject();
                        for (String f : fields.keySet()) o.put(f, get(row, f));
                        rows.put(o);
                    }
                    classes.put(t.getKey().getSimpleName(), new JSONObject().put("fields", new JSONArray(fields.keySet())).put("rows", rows));
                }
                JSONObject json = new JSONObject().put("version", configuration.schemaVersion).put("classes", classes);
                configuration.file.getParentFile().mkdirs();
                Files.write(configuration.file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException("Cannot write " + configuration.file, e);
            }
        }
    }
}
