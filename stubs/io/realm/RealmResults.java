/* Stand-in for Realm (io.realm): the rows a query found. */
package io.realm;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable snapshot, unlike Realm's live read-only results.
 */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {
    private final Realm realm;
    private final List<RealmObject> table;

    RealmResults(Realm realm, List<RealmObject> table) {
        this.realm = realm;
        this.table = table;
    }

    public boolean deleteAllFromRealm() {
        realm.checkTransaction();
        boolean any = !isEmpty();
        for (E row : this) table.remove(row);
        clear();
        return any;
    }
}
