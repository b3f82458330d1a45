/*
 * Singleton holding the two bucket writes: replaceBuckets swaps in a freshly scanned list, and
 * updateBucket applies one user toggle and then refreshes the timeline.
 */
package com.evsatro.cloudikephotos.core.timeline.bucket;

import com.evsatro.cloudikephotos.core.data.dao.ItemDao;
import com.evsatro.cloudikephotos.core.data.dao.TimelineDao;
import com.evsatro.cloudikephotos.core.data.entity.BucketEntity;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class BucketUpdater {
    public static final BucketUpdater INSTANCE = new BucketUpdater();

    private BucketUpdater() {
    }

    public final void replaceBuckets(List<BucketEntity> buckets, ItemDao bucketDao) {
        Intrinsics.checkNotNullParameter(buckets, "buckets");
        Intrinsics.checkNotNullParameter(bucketDao, "bucketDao");
        // The existing rows are deleted before the new list is inserted, so stored buckets are not
        // merged with the scanned ones.
        bucketDao.deleteAllItems();
        bucketDao.insertItems(buckets);

        List<BucketEntity> list = buckets;
        // The id list is sized to the bucket count, holding one id per bucket in list order.
        ArrayList<String> arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));

        for (BucketEntity item : list) {
            arrayList.add(item.getBucketId());
        }

        bucketDao.deleteItemsByIds(arrayList);
        bucketDao.clearSelectedItems();
    }

    public final void updateBucket(String bucketId, boolean isEnabled, ItemDao bucketDao, TimelineDao timelineDao) {
        Intrinsics.checkNotNullParameter(bucketId, "bucketId");
        Intrinsics.checkNotNullParameter(bucketDao, "bucketDao");
        Intrinsics.checkNotNullParameter(timelineDao, "timelineDao");
        // The enabled flag and the selected mark get the same value, and clearItems runs before
        // the timeline refresh, so updateTimelinePhotos runs after the new flag is written.
        bucketDao.setItemFlag(bucketId, isEnabled);
        bucketDao.setItemSelected(bucketId, isEnabled);
        bucketDao.clearItems();
        timelineDao.updateTimelinePhotos();
    }
}
