package com.evsatro.cloudikephotos.core.data.dao;

import com.evsatro.logging.Logger2;
import com.evsatro.cloudikephotos.core.data.combined.HeaderDto;
import com.evsatro.cloudikephotos.core.data.combined.LocalFileWithChecksum;
import com.evsatro.cloudikephotos.core.data.combined.PhotoMasterWithChecksum;
import com.evsatro.cloudikephotos.core.data.combined.TimelineItem;
import com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity;

import io.reactivex.Observable;
import androidx.paging.DataSource;

import java.util.ArrayList;
import java.util.List;

public abstract class TimelineDao {

    public static final Companion Companion = new Companion();

    /**
     * deleteRemovedPhotos runs before the rebuild, and rebuildDayHeaders itself starts with
     * markHeadersStale.
     */
    public void clearTimeline() {
        deleteRemovedPhotos();
        rebuildDayHeaders();
    }

    /**
     * The photos are deleted first, so rebuildDayHeaders rebuilds only from what remains.
     */
    public void deletePhotosByIds(List<Long> photoAutoIdList) {
        deletePhotosByAutoIds(photoAutoIdList);
        rebuildDayHeaders();
    }

    public void rebuildDayHeaders() {
        // This runs before getDayHeaderRows, so the rows are read after the headers are marked
        // stale.
        markHeadersStale();
        List<HeaderDto> rows = getDayHeaderRows();
        List<PhotoMasterEntity> updatedRecords = new ArrayList<>();
        List<PhotoMasterEntity> newRecords = new ArrayList<>();
        for (HeaderDto row : rows) {
            // The lookup sees only stored data, and new records are inserted after the loop. Two
            // rows sharing a date that is not yet stored therefore both land in newRecords.
            HeaderDto existing = findHeaderByDate(row.getDate());
            if (existing != null) {
                // A known header keeps its id and date and takes the newest time of its day
                updatedRecords.add(HeaderDto.copy(existing, 0L, null, row.getCreatedOrigAt(), 3, null).toPhoto());
                continue;
            }
            newRecords.add(row.toPhoto());
        }
        // New records are inserted before existing ones are updated, and deleteStaleHeaders runs
        // last, after both writes.
        insertPhotos(newRecords);
        updatePhotos(updatedRecords);
        deleteStaleHeaders();
    }

    public void removeNonExistingFiles() {
        // The returned count is what gets logged below.
        int deleted = deleteMissingLocalFileRecords();
        Logger2.getLogger().logDebug("PhTimelineDao", "Deleted non existing local file records: " + deleted);
    }

    public abstract long insertLocalFile(LocalFileEntity file);

    public abstract long insertPhotoAttr(PhotoAttrEntity attr);

    public abstract long insertPhotoMaster(PhotoMasterEntity photo);

    public abstract DataSource.Factory<Integer, TimelineItem> getPhotoPages();

    public abstract PhotoMasterEntity findPhotoById(long id);

    public abstract TimelineItem getTimelineItem(String id);

    public abstract void deleteLocalFilesByPath(List<String> paths);

    public abstract int updateLocalFile(LocalFileEntity file);

    public abstract int updatePhotoAttr(PhotoAttrEntity attr);

    public abstract int updatePhotoMaster(PhotoMasterEntity photo);

    public abstract DataSource.Factory<Integer, TimelineItem> getTimelinePages();

    public abstract PhotoMasterEntity findPhotoByLocalFileId(long id);

    public abstract PhotoMasterEntity findPhotoByPath(String path);

    public abstract PhotoMasterEntity findPhotoByBackendId(String backendId);

    public abstract void deletePhotosByAutoIds(List<Long> photoAutoIds);

    public abstract int countPhotos();

    public abstract PhotoMasterEntity findPhotoByAttrId(long id);

    public abstract PhotoMasterWithChecksum findPhotoWithChecksum(String id);

    public abstract HeaderDto findHeaderByDate(String date);

    public abstract List<Long> insertPhotos(List<PhotoMasterEntity> photos);

    public abstract void deleteOrphanPhotoAttrs();

    public abstract boolean hasPhoto(long id);

    public abstract int countByAttrId(long id);

    public abstract PhotoAttrEntity findPhotoAttrByPath(String path);

    public abstract void deleteRemovedPhotos();

    public abstract void updatePhotos(List<PhotoMasterEntity> photos);

    public abstract LocalFileEntity findLocalFile(String path);

    public abstract Observable<List<TimelineItem>> observePhotosByBucket(long bucketId);

    /** The photos of the day of the given time, newest first. */
    public abstract Observable<List<TimelineItem>> getAll(long dayTime);

    public abstract PhotoAttrEntity findPhotoAttrById(long id);

    public abstract LocalFileWithChecksum findLocalFileWithChecksum(String path);

    public abstract void deleteCloudOnlyPhotos();

    public abstract int countByBucket(long bucketId);

    public abstract void markHeadersStale();

    public abstract void deleteStaleHeaders();

    public abstract List<HeaderDto> getDayHeaderRows();

    public abstract void markLocalFilesUnconfirmed();

    public abstract void refreshBuckets();

    public abstract void deleteLocalFilesOfMissingBuckets();

    public abstract void updateBuckets();

    public abstract int deleteMissingLocalFileRecords();

    public abstract void updatePhotoAttrs();

    public abstract void updateAttrLocalFiles();

    public abstract void updateTimelinePhotos();

    public abstract void resetTimeline();

    public static final class Companion {
        private Companion() {
        }
    }
}
