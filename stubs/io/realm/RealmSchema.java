/* Stand-in for Realm (io.realm): the classes of a stored file and their fields. */
package io.realm;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RealmSchema {
    final Map<String, RealmObjectSchema> classes = new HashMap<>();

    public RealmObjectSchema get(String className) {
        return classes.get(className);
    }

    /**
     * An existing class of the same name is silently replaced in this stub; Realm throws
     * IllegalArgumentException instead.
     */
    public RealmObjectSchema create(String className) {
        RealmObjectSchema s = new RealmObjectSchema();
        classes.put(className, s);
        return s;
    }

    public static class RealmObjectSchema {
        final Set<String> fields = new java.util.HashSet<>();

        public boolean hasField(String name) {
            return fields.contains(name);
        }

        /**
         * The type is ignored here.
         */
        public RealmObjectSchema addField(String name, Class<?> type) {
            fields.add(name);
            return this;
        }
    }
}
