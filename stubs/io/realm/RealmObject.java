/* Stand-in for Realm (io.realm), which cannot run off a device: the superclass of a stored model. */
package io.realm;

public abstract class RealmObject {
}
