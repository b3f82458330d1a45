/* Stand-in for Realm's io.realm.OrderedRealmCollectionSnapshot (see InMemoryStore): the rows of a RealmResults at one moment. */
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class OrderedRealmCollectionSnapshot<E> extends AbstractList<E> {
    private final List<E> rows;

    OrderedRealmCollectionSnapshot(List<E> rows) {
        this.rows = rows;
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }
}
