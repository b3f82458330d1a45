/*
 * Turns a list of bucket entities into bucket items, one for one and in the same order, so an
 * RxJava map can apply it. apply forwards to mapBuckets, and the stateless INSTANCE is shared by
 * every caller.
 */
package com.evsatro.cloudikephotos.core.timeline;

import com.evsatro.cloudikephotos.core.data.entity.BucketEntity;
import com.evsatro.cloudikephotos.core.data.dto.BucketItem;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;

final class BucketItemsMapper implements Function<List<BucketEntity>, List<BucketItem>> {
    public static final BucketItemsMapper INSTANCE = new BucketItemsMapper();

    @Override
    public List<BucketItem> apply(List<BucketEntity> buckets) {
        return mapBuckets(buckets);
    }

    public final List<BucketItem> mapBuckets(List<BucketEntity> it) {
        final Iterable<BucketEntity> iterable = it;
        // Presizes the list to the input size; collectionSizeOrDefault falls back to 10 only for
        // an iterable that is not a Collection.
        final Collection<BucketItem> destination = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(iterable, 10));

        for (BucketEntity bucket : iterable) {
            destination.add(bucket.toBucketItem());
        }

        return (List<BucketItem>) destination;
    }

}
