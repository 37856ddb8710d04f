/* Stand-in for Realm (io.realm): brings a stored file from an older schema version to the current one. */
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
