/* Stand-in for Realm (io.realm): a filter over the stored rows of one class. */
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final List<RealmObject> table;
    private final List<Object[]> conditions = new ArrayList<>();

    RealmQuery(Realm realm, List<RealmObject> table) {
        this.realm = realm;
        this.table = table;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        conditions.add(new Object[]{field, value});
        return this;
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        conditions.add(new Object[]{field, value});
        return this;
    }

    /**
     * Gives a list filled once, at this call, whereas Realm's results update themselves as the
     * stored data changes.
     */
    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>(realm, table);
        for (RealmObject row : table) {
            boolean match = true;
            for (Object[] c : conditions) match &= Objects.equals(Realm.get(row, (String) c[0]), c[1]);
            if (match) results.add((E) row);
        }
        return results;
    }

    public E findFirst() {
        RealmResults<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }

    public long count() {
        return findAll().size();
    }
}
