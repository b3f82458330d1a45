/*
 * Writes the results of a device media scan into the photo database, turning each LocalScanItem
 * into local-file, photo-attr and photo-master rows. The single instance holds no state; each
 * public entry point wraps its work in one db.runInTransaction call and passes the daos it needs
 * down to the private steps. For each item, a local-file row already found by path is refreshed or
 * re-linked to the attr matching the item's checksum. A new path either joins an existing attr
 * with that checksum or gets a new attr, master and local file. After the items, and in
 * resetLocalScan, the same dao passes recompute buckets, attrs and day headers.
 */
package com.evsatro.cloudikephotos.core.timeline.bucket;

import com.evsatro.logging.Logger2;
import com.evsatro.cloudikephotos.core.data.PhotoDatabase;
import com.evsatro.cloudikephotos.core.data.combined.LocalFileWithChecksum;
import com.evsatro.cloudikephotos.core.data.dao.ItemDao;
import com.evsatro.cloudikephotos.core.data.dao.TimelineDao;
import com.evsatro.cloudikephotos.core.data.deletedphotos.DeletedPhoto;
import com.evsatro.cloudikephotos.core.data.deletedphotos.DeletedPhotoDao;
import com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity;

import java.io.File;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Here we want to map device's Photos to [PhotoAttrEntity] and [LocalFileEntity].
 * There are several situations possible:
 *  - completely new photo was added to device storage. In this case we need to
 *  create new entries in [PhotoAttrEntity] file information and in [LocalFileEntity] about
 *  this photo;
 *  - photo was taken from another device and copied to device storage. In
 *  this case [PhotoAttrEntity] already exists. So we need to attach new [LocalFileEntity]
 *  to the existing [PhotoAttrEntity].
 */
public final class PhotoLocalScanHelper {

    /**
     * Shared instance; the class keeps no fields, so all state lives in the database passed to
     * each call.
     */
    public static final PhotoLocalScanHelper instance = new PhotoLocalScanHelper();

    private PhotoLocalScanHelper() {

    }

    public final void cleanupDatabase(final PhotoDatabase db) {
        db.runInTransaction(new Runnable() {
            @Override
            public final void run() {
                db.timelineDao().markLocalFilesUnconfirmed();

            }
        });
    }

    public final void scanLocalItems(final List<LocalScanItem> itemList, final PhotoDatabase db) {
        Logger2.getLogger().info("PhLocalScanDaoHlp", "Mgr_34_35: table content " + db.deletedPhotoDao().getAll());
        // Read once per call, before the transaction starts. When the deleted-photo table is
        // empty, null is passed down, and markIfDeleted and unmarkIfDeleted then return without
        // doing anything.
        final boolean needMigration = !db.deletedPhotoDao().isEmpty();
        Logger2.getLogger().info("PhLocalScanDaoHlp", "Mgr_34_35: need migration: " + needMigration);

        // Processing every item of the batch and the recompute passes that follow run inside this
        // single transaction.
        db.runInTransaction(new Runnable() {
            @Override
            public final void run() {
                PhotoLocalScanHelper.instance.processLocalFiles(itemList, db.timelineDao(),
                        db.itemDao(), needMigration ? db.deletedPhotoDao() : null);
            }
        });
    }

    /**
     * Runs the cleanup passes, then empties the deleted-photo table. After this, later
     * scanLocalItems calls find it empty and stop passing the deleted-photo dao.
     */
    public final void resetLocalScan(final PhotoDatabase db) {
        db.runInTransaction(new Runnable() {
            @Override
            public final void run() {
                PhotoLocalScanHelper.instance.finishScanCleanup(db.timelineDao(), db.itemDao());
                db.deletedPhotoDao().deleteAll();
            }
        });
    }

    /**
     * Four cases per item. Known path with equal checksum: refresh in place. Known path with a
     * changed checksum: re-link. Known path with no checksum: refresh the local file only. New
     * path: join or create an attr by checksum, or skip when the checksum is null.
     */
    private final void processLocalFiles(List<LocalScanItem> list, TimelineDao timelineDao,
            ItemDao itemDao,
            DeletedPhotoDao deletedPhotoDao) {
        List<LocalScanItem> localItems = list;
        for (LocalScanItem item : localItems) {
            Logger2.getLogger().info("PhLocalScanDaoHlp", "Start processing local file: " + item);

            String checksum = item.getChecksum();
            // Applies only to rows created here; refreshed local files keep their own bucket flag
            // because copyLocalFile copies it from the original row.
            boolean isThereItem = itemDao.hasItem(item.getBucketId());
            boolean isBucketEnabled = isThereItem;

            // A hit means this path was seen before, so the existing row is reused instead of
            // inserting a duplicate.
            LocalFileWithChecksum existingLocalFileWithChecksum = timelineDao.findLocalFileWithChecksum(item.getPath());

            if (existingLocalFileWithChecksum != null) {
                if (checksum != null) {
                    if (Intrinsics.areEqual(existingLocalFileWithChecksum.getChecksum(), checksum)) {
                        // Same content at the same path: overwrite the local-file row, keeping its
                        // id, attr and bucket flag, then refresh the attr and master if still
                        // pending upload.
                        copyLocalFile(existingLocalFileWithChecksum.getFile(), item, timelineDao);
                        updateExistingMaster(item, existingLocalFileWithChecksum.getFile().getAttrId(),
                                timelineDao, deletedPhotoDao);
                    } else {
                        Logger2.getLogger().info("PhLocalScanDaoHlp", "Local file checksum was changed. New checksum: '" + checksum + "', existing local file " + existingLocalFileWithChecksum);

                        // Content changed: the existing local-file row is moved to the attr
                        // matching the new checksum, creating that attr and a master when none
                        // exists.
                        attachLocalFile(existingLocalFileWithChecksum.getFile(), item, timelineDao,
                                deletedPhotoDao);
                    }
                } else {
                    // No checksum: only the local-file data is refreshed
                    copyLocalFile(existingLocalFileWithChecksum.getFile(), item, timelineDao);
                }
            } else {
                if (checksum != null) {
                    // The checksum is used as the lookup value; a hit means the same content
                    // already has an attr, e.g. a copy of a photo at a new path.
                    PhotoAttrEntity attachToAttr = timelineDao.findPhotoAttrByPath(checksum);
                    if (attachToAttr != null) {
                        LocalFileEntity localFile = createLocalFileFor(item, attachToAttr, isBucketEnabled, timelineDao);

                        Logger2.getLogger().info("PhLocalScanDaoHlp", "Local file created for existing photo-attr. Local file: " + localFile);

                        updateExistingMaster(item, attachToAttr.getAutoId(), timelineDao, deletedPhotoDao);
                        // Re-read because updateExistingMaster may have rewritten this attr row,
                        // and the checks below need its current file reference.
                        PhotoAttrEntity curAttachedToAttr = timelineDao.findPhotoAttrById(attachToAttr.getAutoId());
                        Intrinsics.checkNotNull(curAttachedToAttr);

                        // A fileId of 0 means the attr points to no local file yet, so the new
                        // file becomes its reference; an existing reference is kept.
                        if (curAttachedToAttr.getFileId() == 0L) {
                            curAttachedToAttr.setFileId(localFile.getAutoId());
                            curAttachedToAttr.setFilePath(localFile.getPath());
                            timelineDao.updatePhotoAttr(curAttachedToAttr);
                            Logger2.getLogger().info("PhLocalScanDaoHlp", "Existing photo-attr's refs assigned to local file. Photo-attr: " + curAttachedToAttr + ", local-file: " + localFile);
                        }
                    } else {
                        // Order matters here: the attr is inserted first to get its id, the master
                        // and local file then reference it, and finally the attr is updated with
                        // the local file's id and path.
                        PhotoAttrEntity attr = createPhotoAttr(item, isBucketEnabled, timelineDao);

                        Logger2.getLogger().info("PhLocalScanDaoHlp", "Photo-attr created: " + attr);
                        PhotoMasterEntity photo = createPhotoMaster(item, attr, timelineDao, deletedPhotoDao);
                        Logger2.getLogger().info("PhLocalScanDaoHlp", "Photo created: " + photo);
                        LocalFileEntity localFile = createLocalFileFor(item, attr, isBucketEnabled,
                                timelineDao);
                        Logger2.getLogger().info("PhLocalScanDaoHlp", "Local file created: " + localFile);

                        attr.setFileId(localFile.getAutoId());
                        attr.setFilePath(localFile.getPath());
                        timelineDao.updatePhotoAttr(attr);
                        Logger2.getLogger().info("PhLocalScanDaoHlp", "Photo-attr's refs assigned to local file. Photo-attr: " + attr + ", local-file: " + localFile);
                    }
                } else {
                    // Without a checksum a new file cannot be matched to or create an attr, so it
                    // is only logged.
                    Logger2.getLogger().error("PhLocalScanDaoHlp", "Item has no checksum, but it\'s new file, skipping: " + item);
                }
            }
        }
        // Recompute passes over the whole database after the loop; the same sequence as
        // finishScanCleanup, without removeNonExistingFiles.
        timelineDao.updateBuckets();
        timelineDao.updatePhotoAttrs();
        timelineDao.deleteOrphanPhotoAttrs();
        timelineDao.updateAttrLocalFiles();
        itemDao.clearItems();
        timelineDao.rebuildDayHeaders();
    }

    /**
     * removeNonExistingFiles runs first so the passes after it work on the pruned set of local
     * files.
     */
    private final void finishScanCleanup(TimelineDao timelineDao, ItemDao itemDao) {
        timelineDao.removeNonExistingFiles();
        timelineDao.updateBuckets();
        timelineDao.updatePhotoAttrs();
        timelineDao.deleteOrphanPhotoAttrs();
        timelineDao.updateAttrLocalFiles();
        itemDao.clearItems();
        timelineDao.rebuildDayHeaders();
    }

    /**
     * Inserts the attr and stores the returned row id as its autoId; it has no local-file
     * reference yet, so callers set fileId and filePath afterwards.
     */
    private final PhotoAttrEntity createPhotoAttr(LocalScanItem item, boolean isBucketEnabled,
            TimelineDao timelineDao) {
        PhotoAttrEntity attr = newPhotoAttr(item);
        attr.setBucketEnabled(isBucketEnabled);
        attr.setAutoId(timelineDao.insertPhotoAttr(attr));

        return attr;
    }

    /**
     * markIfDeleted runs before the insert so a deleted flag is part of the stored row.
     */
    private final PhotoMasterEntity createPhotoMaster(LocalScanItem item, PhotoAttrEntity attr,
            TimelineDao timelineDao,
            DeletedPhotoDao deletedPhotoDao) {
        PhotoMasterEntity photo = newPhotoMaster(item);
        photo.setAttrId(attr.getAutoId());

        markIfDeleted(photo, item, deletedPhotoDao);

        photo.setAutoId(timelineDao.insertPhotoMaster(photo));

        return photo;
    }

    /**
     * The insert's returned id becomes autoId, which callers then copy into the attr's fileId.
     */
    private final LocalFileEntity createLocalFileFor(LocalScanItem item, PhotoAttrEntity attr,
            boolean isBucketEnabled, TimelineDao timelineDao) {
        LocalFileEntity localFile = newLocalFile(item);
        localFile.setAttrId(attr.getAutoId());
        localFile.setBucketEnabled(isBucketEnabled);
        localFile.setAutoId(timelineDao.insertLocalFile(localFile));

        return localFile;
    }

    /**
     * Builds a fresh entity from the scanned data but keeps the original's autoId, attrId and
     * bucket flag, so the update overwrites the same row. Callers that re-link must set attrId on
     * the original first.
     */
    private final LocalFileEntity copyLocalFile(LocalFileEntity originalFile, LocalScanItem item,
            TimelineDao timelineDao) {
        LocalFileEntity localFile = newLocalFile(item);
        localFile.setAutoId(originalFile.getAutoId());
        localFile.setAttrId(originalFile.getAttrId());
        localFile.setBucketEnabled(originalFile.isBucketEnabled());
        timelineDao.updateLocalFile(localFile);

        return localFile;
    }

    /**
     * checkNotNull throws on a null checksum; every caller here reaches this only on paths where
     * the item's checksum was non-null.
     */
    private final PhotoAttrEntity newPhotoAttr(LocalScanItem item) {
        String mediaType = item.getMediaType().name();
        String mimeType = item.getMimeType();
        int width = item.getWidth();
        int height = item.getHeight();
        double longitude = item.getLongitude();
        double latitude = item.getLatitude();
        long size = item.getSize();
        String str = item.getChecksum();
        Intrinsics.checkNotNull(str);

        return new PhotoAttrEntity(0L, 0L, null, mediaType, mimeType, width, height, longitude, latitude, size, str, false);
    }

    /**
     * The new master starts with upload status PENDING and the item's taken time.
     */
    private final PhotoMasterEntity newPhotoMaster(LocalScanItem item) {
        // the trailing mask and marker select default values for the omitted arguments
        return new PhotoMasterEntity(0L, 0L, null, null, null, null, item.getTakenAt(), null, null, null, null, null, null, false, PhotoMasterEntity.UploadStatus2.PENDING.name(), false, null, false, false, 507836, null);
    }

    /**
     * Carries the scanned id, path, bucket and timestamps; callers set the row id and attr link.
     */
    private final LocalFileEntity newLocalFile(LocalScanItem item) {
        return new LocalFileEntity(0L, 0L, item.getLocalId(), item.getPath(), item.getBucketId(), item.getTakenAt(), item.getAddedAt(), item.getModifiedAt(), false, true);
    }

    /**
     * Set up already existed photo-master with new local file item
     *
     * @param localFileItem scanned Photo
     * @param attrAutoId    attr_id reference to photo-master to update
     */
    private final void updateExistingMaster(LocalScanItem localFileItem, long attrAutoId,
            TimelineDao timelineDao,
            DeletedPhotoDao deletedPhotoDao) {
        // No master for this attr means there is nothing to refresh, so both attr and master are
        // left unchanged.
        if (!timelineDao.hasPhoto(attrAutoId)) {
            Logger2.getLogger().info("PhLocalScanDaoHlp", "Photo-master nor photo-attr were not updated because it\'s not local-only: attrAutoId: " + attrAutoId);

            return;
        }

        PhotoAttrEntity oldAttr = timelineDao.findPhotoAttrById(attrAutoId);
        if (oldAttr != null) {
            PhotoMasterEntity curMaster = timelineDao.findPhotoByAttrId(attrAutoId);
            boolean isCurMasterUploading;

            // Treated as still uploading only if a master exists, has no backend id, and its
            // status is PENDING, ERROR or PERMANENT_ERROR. E.g. ERROR with a null backend id is
            // updated, while any row with a backend id is left as is.
            isCurMasterUploading = curMaster != null && curMaster.getBackendId() == null && CollectionsKt.listOf(new Object[]{
                    PhotoMasterEntity.UploadStatus2.PENDING.name(),
                    PhotoMasterEntity.UploadStatus2.ERROR.name(),
                    PhotoMasterEntity.UploadStatus2.PERMANENT_ERROR.name()}).contains(curMaster.getUploadStatus());

            if (isCurMasterUploading) {
                PhotoAttrEntity newAttr = newPhotoAttr(localFileItem);
                // Only metadata comes from the scan; the attr's id, file reference and bucket flag
                // are carried over so existing links stay valid.
                newAttr.setAutoId(oldAttr.getAutoId());
                newAttr.setFileId(oldAttr.getFileId());
                newAttr.setFilePath(oldAttr.getFilePath());
                newAttr.setBucketEnabled(oldAttr.isBucketEnabled());
                timelineDao.updatePhotoAttr(newAttr);

                Logger2.getLogger().info("PhLocalScanDaoHlp", "Photo-attr was updated from " + oldAttr + " to " + newAttr);

                // snapshot of the master before it is changed, kept for logging
                PhotoMasterEntity oldMaster = PhotoMasterEntity.copy$default(curMaster, 0L, 0L, null, null, null, null, 0L, null, null, null, null, null, null, false, null, false, null, false, false, 524287, null);

                // The master's original creation time follows the file's taken time.
                curMaster.setCreatedOrigAt(localFileItem.getTakenAt());

                // Done before the update so any cleared deleted flag is saved with the master.
                unmarkIfDeleted(curMaster, localFileItem, deletedPhotoDao);

                timelineDao.updatePhotoMaster(curMaster);
                Logger2.getLogger().info("PhLocalScanDaoHlp", "Photo-master was updated from " + oldMaster + " to " + curMaster);
            } else {
                Logger2.getLogger().info("PhLocalScanDaoHlp", "Photo-master nor photo-attr were not updated because of photo-master status: " + curMaster);
            }
        } else {
            Logger2.getLogger().warn("PhLocalScanDaoHlp", "Photo-master nor photo-attr were not updated because  photo-attr not found. attrAutoId: " + attrAutoId);
        }
    }

    /**
     * Re-links an existing local-file row whose content changed to the attr for its new checksum,
     * creating that attr and a master when the lookup finds none.
     */
    private final void attachLocalFile(
            LocalFileEntity originalLocalFile,
            LocalScanItem localFileItem,
            TimelineDao timelineDao,
            DeletedPhotoDao deletedPhotoDao
    ) {
        String checksum = localFileItem.getChecksum();
        Intrinsics.checkNotNull(checksum);

        PhotoAttrEntity attrOfLocalFileItem = timelineDao.findPhotoAttrByPath(checksum);
        PhotoAttrEntity curAttr;
        if (attrOfLocalFileItem == null) {
            // The new attr inherits the original file's bucket flag and points to that file at
            // once, so the fileId check at the end does not fire for it.
            curAttr = createPhotoAttr(localFileItem, originalLocalFile.isBucketEnabled(), timelineDao);
            curAttr.setFileId(originalLocalFile.getAutoId());
            curAttr.setFilePath(originalLocalFile.getPath());
            timelineDao.updatePhotoAttr(curAttr);
            Logger2.getLogger().info("PhLocalScanDaoHlp", "Photo-attr created: " + curAttr);

            PhotoMasterEntity master = createPhotoMaster(localFileItem, curAttr, timelineDao, deletedPhotoDao);

            Logger2.getLogger().info("PhLocalScanDaoHlp", "Photo-master created: " + master);
        } else {
            updateExistingMaster(localFileItem, attrOfLocalFileItem.getAutoId(), timelineDao, deletedPhotoDao);
            // Re-read because updateExistingMaster may have replaced this attr's data.
            PhotoAttrEntity cirAttr = timelineDao.findPhotoAttrById(attrOfLocalFileItem.getAutoId());
            Intrinsics.checkNotNull(cirAttr);

            curAttr = cirAttr;
        }
        // Set before copyLocalFile, which reads attrId from the original row, so the stored row
        // moves to curAttr.
        originalLocalFile.setAttrId(curAttr.getAutoId());
        copyLocalFile(originalLocalFile, localFileItem, timelineDao);

        // Only an attr without a file reference adopts this file; an attr already pointing
        // elsewhere keeps its reference.
        if (curAttr.getFileId() == 0L) {
            curAttr.setFileId(originalLocalFile.getAutoId());
            curAttr.setFilePath(originalLocalFile.getPath());
            timelineDao.updatePhotoAttr(curAttr);
        }
    }

    /**
     * Matches by full path, file name and size; e.g. path "/dcim/a.jpg" is looked up with name
     * "a.jpg". This only ever sets the deleted flag, never clears it.
     */
    private final void markIfDeleted(PhotoMasterEntity curPhoto, LocalScanItem localFileItem,
            DeletedPhotoDao deletedPhotoDao) {
        if (deletedPhotoDao != null) {
            String fileName = (new File(localFileItem.getPath())).getName();
            String path = localFileItem.getPath();
            DeletedPhoto deletedPhoto = deletedPhotoDao.findDeletedPhoto(path, fileName,
                    localFileItem.getSize());
            if (deletedPhoto != null) {
                curPhoto.setDeleted(true);
                Logger2.getLogger().info("PhLocalScanDaoHlp", "Mgr_34_35: found deleted photo " + deletedPhoto + " for item " + localFileItem + ". Made new photo deleted: " + curPhoto);
            }
        }
    }

    /**
     * Only clears the flag, and only when the master is deleted and no matching record exists; a
     * master with a matching record stays deleted.
     */
    private final void unmarkIfDeleted(PhotoMasterEntity curPhoto, LocalScanItem localFileItem,
            DeletedPhotoDao deletedPhotoDao) {
        if (deletedPhotoDao != null && curPhoto.isDeleted()) {
            String fileName = (new File(localFileItem.getPath())).getName();
            String path = localFileItem.getPath();
            DeletedPhoto deletedPhoto = deletedPhotoDao.findDeletedPhoto(path, fileName,
                    localFileItem.getSize());
            if (deletedPhoto == null) {
                Logger2.getLogger().info("PhLocalScanDaoHlp", "Mgr_34_35: deleted photo not found for item " + localFileItem + ", but existing photo marked as deleted: " + curPhoto + ". Making it non-deleted.");
                curPhoto.setDeleted(false);
            }
        }
    }

}
