/*
 * Orders buckets by name for the list; Kotlin's compareValues places a null name before any
 * non-null name.
 */
package com.evsatro.evsatro.ui.settings.autoupload;

import com.evsatro.cloudikephotos.core.data.dto.BucketItem;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class BucketNameComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T t, T t2) {
        return ComparisonsKt.compareValues(((BucketItem) t).getName(), ((BucketItem) t2).getName());
    }
}
