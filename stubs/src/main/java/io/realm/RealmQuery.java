/*
 * Stand-in for Realm's io.realm.RealmQuery (see InMemoryStore): conditions on fields (a path such
 * as "coreEvent.createdAt" follows links), run over a class's rows or over a RealmResults.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

/**
 * Keeps each condition as a predicate on the value at a dotted field path, with the path checked
 * against the class when the condition is added, and not() negating only the next condition added.
 * findAll, findFirst and count then filter every row of the class, or of the source results, in
 * memory and apply the last sort set, so each sort call replaces the earlier order.
 */
public class RealmQuery<E> {
    private final Realm realm;
    final Class<E> clazz;
    private final RealmResults<E> source;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private boolean negateNext;
    private Comparator<Object> order;

    RealmQuery(Realm realm, Class<E> clazz, RealmResults<E> source) {
        this.realm = realm;
        this.clazz = clazz;
        this.source = source;
    }

    private RealmQuery<E> add(String fieldName, Predicate<Object> test) {
        InMemoryStore.checkPath(clazz, fieldName);
        Predicate<Object> condition = row -> test.test(InMemoryStore.valueAt(row, fieldName));
        conditions.add(negateNext ? condition.negate() : condition);
        negateNext = false;
        return this;
    }

    private RealmQuery<E> compare(String fieldName, long value, Predicate<Integer> wanted) {
        return add(fieldName, v -> v != null && wanted.test(Long.compare(toLong(v), value)));
    }

    private static long toLong(Object v) {
        return v instanceof Date ? ((Date) v).getTime() : ((Number) v).longValue();
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, v -> InMemoryStore.equalValues(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, v -> InMemoryStore.equalValues(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, v -> InMemoryStore.equalValues(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return add(fieldName, v -> InMemoryStore.equalValues(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return add(fieldName, v -> !InMemoryStore.equalValues(v, value));
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException("Non-empty 'values' must be provided.");
        }
        List<String> list = Arrays.asList(values);
        return add(fieldName, list::contains);
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        return compare(fieldName, value, c -> c > 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, long value) {
        return compare(fieldName, value, c -> c >= 0);
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return compare(fieldName, value, c -> c < 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, long value) {
        return compare(fieldName, value, c -> c <= 0);
    }

    public RealmQuery<E> and() {
        return this;
    }

    /** Negates the condition that follows. */
    public RealmQuery<E> not() {
        negateNext = true;
        return this;
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    /** Nulls come first in ascending order, as in Realm. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        InMemoryStore.checkPath(clazz, fieldName);
        Comparator<Object> byField = Comparator.comparing(row -> (Comparable) InMemoryStore.valueAt(row, fieldName),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        order = sortOrder == Sort.DESCENDING ? byField.reversed() : byField;
        return this;
    }

    public RealmResults<E> findAll() {
        realm.checkIfValid();
        return new RealmResults<>(realm, copy());
    }

    public E findFirst() {
        realm.checkIfValid();
        List<E> rows = rows();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        realm.checkIfValid();
        return rows().size();
    }

    private RealmQuery<E> copy() {
        RealmQuery<E> copy = new RealmQuery<>(realm, clazz, source);
        copy.conditions.addAll(conditions);
        copy.order = order;
        return copy;
    }

    @SuppressWarnings("unchecked")
    List<E> rows() {
        List<E> rows = new ArrayList<>();
        for (Object row : source != null ? source.rows() : realm.rows(clazz)) {
            boolean match = true;
            for (Predicate<Object> condition : conditions) match &= condition.test(row);
            if (match) rows.add((E) row);
        }
        if (order != null) rows.sort((Comparator<? super E>) order);
        return rows;
    }
}
