/*
 * Turns a list of timeline rows into photo items, one for one and in the same order, for the
 * header item stream. apply forwards to mapPhotoItems, and the stateless INSTANCE is shared by
 * every caller.
 */
package com.evsatro.cloudikephotos.core.timeline;

import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;
import com.evsatro.cloudikephotos.core.data.combined.TimelineItem;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;

final class PhotoItemsMapper implements Function<List<TimelineItem>, List<PhotoItem>> {
    public static final PhotoItemsMapper INSTANCE = new PhotoItemsMapper();

    @Override
    public List<PhotoItem> apply(List<TimelineItem> entities) {
        return mapPhotoItems(entities);
    }

    public final List<PhotoItem> mapPhotoItems(List<TimelineItem> entities) {
        final Iterable<TimelineItem> iterable = entities;
        // Presizes the list to the input size; collectionSizeOrDefault falls back to 10 only for
        // an iterable that is not a Collection.
        final Collection<PhotoItem> destination = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(iterable, 10));

        for (TimelineItem it : iterable) {
            destination.add(it.toPhotoItem());
        }

        return (List<PhotoItem>) destination;
    }

}
