/*
 * Writes backend photo items into the local timeline database and marks deleted items locally.
 * saveBackendItems picks one checksum per item. It then matches the item to an existing photo by
 * backend id, or to a photo attr found with that checksum. Matches are updated with backend
 * fields; otherwise new attr and photo rows are inserted. The copy helpers keep row ids and local
 * file details and take everything else from the item. After the batch, cleanup runs and day
 * headers are rebuilt. markDeleted passes each operation's item ids to the DAO's path-based local
 * file deletion.
 */
package com.evsatro.cloudikephotos.core.timeline.backend;

import com.evsatro.cloudikephotos.api.dto.BackendItem;
import com.evsatro.cloudikephotos.api.dto.ClientDataDto;
import com.evsatro.cloudikephotos.api.dto.GeoDto;
import com.evsatro.cloudikephotos.api.dto.Link;
import com.evsatro.cloudikephotos.api.dto.OperationDto;
import com.evsatro.cloudikephotos.api.dto.OperationItemIdsKt;
import com.evsatro.cloudikephotos.core.data.combined.PhotoMasterWithChecksum;
import com.evsatro.cloudikephotos.core.data.dao.TimelineDao;
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity;
import com.evsatro.cloudikephotos.network2.DigestHelper;
import com.evsatro.logging.Logger;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class BackendItemProcessor {
    @NotNull
    public static final BackendItemProcessor INSTANCE = new BackendItemProcessor();

    private BackendItemProcessor() {
    }

    public final void saveBackendItems(@NotNull List<BackendItem> itemList, @NotNull TimelineDao timelineDao) {
        String string;
        PhotoMasterWithChecksum existingPhoto;
        Intrinsics.checkNotNullParameter((Object)itemList, (String)"itemList");
        Intrinsics.checkNotNullParameter((Object)timelineDao, (String)"timelineDao");
        for (BackendItem item : itemList) {
            Logger.getInstance().log("PhBackScanDaoHlp", "Start processing backend item: " + item);
            // Prefer the item checksum, then the client-data checksum, then the item id
            if (DigestHelper.INSTANCE.hasSha1Prefix(item.getChecksum())) {
                string = item.getChecksum();
                Intrinsics.checkNotNull((Object)string);
            } else {
                ClientDataDto clientData = item.getClientData();
                if (DigestHelper.INSTANCE.hasSha1Prefix(clientData != null ? clientData.getChecksum() : null)) {
                    clientData = item.getClientData();
                    Logger.getInstance().log("PhBackScanDaoHlp", "Item " + item.getId() + " checksum is invalid: '" + item.getChecksum() + "', using client-data checksum: '" + (clientData != null ? clientData.getChecksum() : null) + '\'');
                    clientData = item.getClientData();
                    string = clientData != null ? clientData.getChecksum() : null;
                    Intrinsics.checkNotNull((Object)string);
                } else {
                    Logger.getInstance().log("PhBackScanDaoHlp", "Both " + item.getId() + " item and client-data checksums are invalid, using id " + item.getId());
                    string = item.getId();
                }
            }
            // The photo is looked up by backend item id, and the chosen checksum is compared with
            // its stored one further down to detect a change.
            existingPhoto = timelineDao.findPhotoWithChecksum(item.getId());
            if (existingPhoto == null) {
                // No photo has this backend id yet. An attr stored under the chosen checksum lets
                // a photo already attached to it be merged with the backend item rather than
                // duplicated.
                PhotoAttrEntity existingPhotoAttr = timelineDao.findPhotoAttrByPath(string);
                if (existingPhotoAttr != null) {
                    PhotoMasterEntity existingLocalPhoto = timelineDao.findPhotoByAttrId(existingPhotoAttr.getAutoId());
                    if (existingLocalPhoto != null) {
                        PhotoMasterEntity mergedPhoto = this.copyPhoto(existingLocalPhoto, item, timelineDao);
                        Logger.getInstance().log("PhBackScanDaoHlp", "Local photo was merged with backend photo: " + mergedPhoto);
                    } else {
                        PhotoMasterEntity newPhoto = this.createPhoto(item, existingPhotoAttr, timelineDao);
                        Logger.getInstance().log("PhBackScanDaoHlp", "New backend photo created " + newPhoto);
                    }
                    // The attr is refreshed in both branches and keeps its local file id, path and
                    // MIME type.
                    this.copyPhotoAttr(existingPhotoAttr, item, string, timelineDao);
                    continue;
                }
                // Nothing matched, so the attr is inserted first and the new photo can reference
                // its generated id.
                PhotoAttrEntity newAttr = this.createPhotoAttr(item, string, timelineDao);
                Logger.getInstance().log("PhBackScanDaoHlp", "New photo attr created " + newAttr);
                PhotoMasterEntity newPhoto = this.createPhoto(item, newAttr, timelineDao);
                Logger.getInstance().log("PhBackScanDaoHlp", "New backend photo created " + newPhoto);
                continue;
            }
            // The checksum is unchanged: the photo is updated in place, and so is its attr if that
            // row still exists.
            if (Intrinsics.areEqual((Object)string, (Object)existingPhoto.getChecksum())) {
                this.copyPhoto(existingPhoto.getPhoto(), item, timelineDao);
                PhotoAttrEntity photoAttrEntity = timelineDao.findPhotoAttrById(existingPhoto.getPhoto().getAttrId());
                if (photoAttrEntity == null) continue;
                this.copyPhotoAttr(photoAttrEntity, item, string, timelineDao);
                continue;
            }
            Logger.getInstance().log("PhBackScanDaoHlp", "Backend photo checksum was changed. New checksum: '" + string + "', existing photo: " + existingPhoto);
            // The checksum changed, so the photo moves to the attr for the new checksum, reusing
            // an existing one when there is one. The attr id is set before copyPhoto because
            // copyPhoto takes attrId from the photo it is given; in the other order the photo
            // would keep the old attr.
            long oldAttrId = existingPhoto.getPhoto().getAttrId();
            PhotoAttrEntity newAttr = timelineDao.findPhotoAttrByPath(string);
            if (newAttr == null) {
                newAttr = this.createPhotoAttr(item, string, timelineDao);
            }
            existingPhoto.getPhoto().setAttrId(newAttr.getAutoId());
            this.copyPhoto(existingPhoto.getPhoto(), item, timelineDao);
            this.copyPhotoAttr(newAttr, item, string, timelineDao);
            // These counts are taken after the move: with 0 photos left on the old attr but 2
            // buckets referring to it, a pending photo is created on it below.
            int countOfDanglingPhotos = timelineDao.countByAttrId(oldAttrId);
            int countOfBucketsWithDetachedAttr = timelineDao.countByBucket(oldAttrId);
            // The old attr lost its last photo but is still referenced: give it a pending photo
            if (countOfDanglingPhotos == 0 && countOfBucketsWithDetachedAttr > 0) {
                PhotoMasterEntity newPhoto = this.createPendingPhoto(item, oldAttrId, timelineDao);
                Logger.getInstance().log("PhBackScanDaoHlp", "New photo created for detached attr: " + newPhoto);
            }
        }
        // These run once after the whole batch, so they see every attr reassignment made above.
        timelineDao.deleteOrphanPhotoAttrs();
        timelineDao.updateAttrLocalFiles();
        timelineDao.rebuildDayHeaders();
    }

    /**
     * The returned row id is stored on the entity so callers can link a photo to it.
     */
    private final PhotoAttrEntity createPhotoAttr(BackendItem backItem, String checksum, TimelineDao timelineDao) {
        PhotoAttrEntity newAttr = this.toPhotoAttrEntity(backItem);
        newAttr.setChecksum(checksum);
        newAttr.setAutoId(timelineDao.insertPhotoAttr(newAttr));
        return newAttr;
    }

    /**
     * photoAttr must already be inserted, since its autoId becomes the new photo's attrId.
     */
    private final PhotoMasterEntity createPhoto(BackendItem backItem, PhotoAttrEntity photoAttr, TimelineDao timelineDao) {
        PhotoMasterEntity newPhoto = this.toPhotoEntity(backItem);
        newPhoto.setAttrId(photoAttr.getAutoId());
        newPhoto.setAutoId(timelineDao.insertPhotoMaster(newPhoto));
        return newPhoto;
    }

    /**
     * Builds a fresh attr from the backend item and carries over only the row id, file id, file
     * path and MIME type from the existing one. Every other field, checksum included, comes from
     * the item, and the row is updated rather than inserted.
     */
    private final PhotoAttrEntity copyPhotoAttr(PhotoAttrEntity existingPhotoAttr, BackendItem backItem, String checksum, TimelineDao timelineDao) {
        PhotoAttrEntity attrForInsert = this.toPhotoAttrEntity(backItem);
        attrForInsert.setAutoId(existingPhotoAttr.getAutoId());
        attrForInsert.setFileId(existingPhotoAttr.getFileId());
        attrForInsert.setFilePath(existingPhotoAttr.getFilePath());
        attrForInsert.setMimeType(existingPhotoAttr.getMimeType());
        attrForInsert.setChecksum(checksum);
        timelineDao.updatePhotoAttr(attrForInsert);
        return attrForInsert;
    }

    /**
     * Only the row id and attr id of the existing photo survive. Every other field is replaced by
     * what toPhotoEntity produces, including the DONE upload status.
     */
    private final PhotoMasterEntity copyPhoto(PhotoMasterEntity existingPhoto, BackendItem backItem, TimelineDao timelineDao) {
        PhotoMasterEntity photoForInsert = this.toPhotoEntity(backItem);
        photoForInsert.setAutoId(existingPhoto.getAutoId());
        photoForInsert.setAttrId(existingPhoto.getAttrId());
        timelineDao.updatePhotoMaster(photoForInsert);
        return photoForInsert;
    }

    /**
     * Inserts a PENDING photo with no backend id on the given attr. It carries only the item's
     * original creation time and its client-data dates, which are null when the item has no client
     * data.
     */
    private final PhotoMasterEntity createPendingPhoto(BackendItem backItem, long attrId, TimelineDao timelineDao) {
        ClientDataDto createdClientData = backItem.getClientData();
        ClientDataDto modifiedClientData = backItem.getClientData();
        PhotoMasterEntity photoForInsert = new PhotoMasterEntity(0L, attrId, null, null, null, null, backItem.getCreatedOrigAt(), null, null, null, null, createdClientData != null ? Long.valueOf(createdClientData.getCreatedAt()) : null, modifiedClientData != null ? Long.valueOf(modifiedClientData.getModifiedAt()) : null, false, PhotoMasterEntity.UploadStatus2.PENDING.name(), false, null, false, false, 501692, null);
        photoForInsert.setAutoId(timelineDao.insertPhotoMaster(photoForInsert));
        return photoForInsert;
    }

    /**
     * A missing geo block gives 0.0 for both longitude and latitude. Row ids come out as 0, and
     * callers set the checksum and ids afterwards.
     */
    @NotNull
    public final PhotoAttrEntity toPhotoAttrEntity(@NotNull BackendItem $this$toPhotoAttrEntity) {
        Intrinsics.checkNotNullParameter((Object)$this$toPhotoAttrEntity, (String)"$this$toPhotoAttrEntity");
        GeoDto longitudeGeo = $this$toPhotoAttrEntity.getGeo();
        double longitude = longitudeGeo != null ? longitudeGeo.getLongitude() : 0.0;
        GeoDto latitudeGeo = $this$toPhotoAttrEntity.getGeo();
        double latitude = latitudeGeo != null ? latitudeGeo.getLatitude() : 0.0;
        return new PhotoAttrEntity(0L, 0L, null, $this$toPhotoAttrEntity.getMediaType(), "", $this$toPhotoAttrEntity.getWidth(), $this$toPhotoAttrEntity.getHeight(), longitude, latitude, $this$toPhotoAttrEntity.getSize(), "", true);
    }

    /**
     * Each link href is null when the item has no links block or lacks that link, and the client
     * dates are null without client data. Ids are 0, so callers must set autoId and attrId before
     * writing.
     */
    @NotNull
    public final PhotoMasterEntity toPhotoEntity(@NotNull BackendItem $this$toPhotoEntity) {
        Intrinsics.checkNotNullParameter((Object)$this$toPhotoEntity, (String)"$this$toPhotoEntity");
        String id = $this$toPhotoEntity.getId();
        Long userId = $this$toPhotoEntity.getUserId();
        Long createdAt = $this$toPhotoEntity.getCreatedAt();
        Long updatedAt = $this$toPhotoEntity.getUpdatedAt();
        long createdOrigAt = $this$toPhotoEntity.getCreatedOrigAt();
        String description = $this$toPhotoEntity.getDescription();
        BackendItem.Links links = $this$toPhotoEntity.getLinks();
        Link link;
        String thumbnailHref = links != null && (link = links.getThumbnail()) != null ? link.getHref() : null;
        links = $this$toPhotoEntity.getLinks();
        String previewHref = links != null && (link = links.getPreview()) != null ? link.getHref() : null;
        links = $this$toPhotoEntity.getLinks();
        String originalHref = links != null && (link = links.getOriginal()) != null ? link.getHref() : null;
        ClientDataDto createdClientData = $this$toPhotoEntity.getClientData();
        Long clientCreatedAt = createdClientData != null ? Long.valueOf(createdClientData.getCreatedAt()) : null;
        ClientDataDto modifiedClientData = $this$toPhotoEntity.getClientData();
        Long clientModifiedAt = modifiedClientData != null ? Long.valueOf(modifiedClientData.getModifiedAt()) : null;
        String status = PhotoMasterEntity.UploadStatus2.DONE.name();
        return new PhotoMasterEntity(0L, 0L, id, userId, createdAt, updatedAt, createdOrigAt, description, thumbnailHref, previewHref, originalHref, clientCreatedAt, clientModifiedAt, true, status, false, "", false, false);
    }

    /**
     * Item ids collected from each operation are passed as paths. Day headers are rebuilt once at
     * the end, even when the list is empty.
     */
    public final void markDeleted(@NotNull List<OperationDto> operationList, @NotNull TimelineDao timelineDao) {
        Intrinsics.checkNotNullParameter((Object)operationList, (String)"operationList");
        Intrinsics.checkNotNullParameter((Object)timelineDao, (String)"timelineDao");
        for (OperationDto operation : operationList) {
            List<String> itemPathList = OperationItemIdsKt.collectItemIds(operation);
            timelineDao.deleteLocalFilesByPath(itemPathList);
            Logger.getInstance().log("PhBackScanDaoHlp", "Photos were marked as deleted: " + itemPathList.size());
        }
        timelineDao.rebuildDayHeaders();
    }
}
