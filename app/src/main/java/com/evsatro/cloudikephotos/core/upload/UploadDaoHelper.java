/*
 * Keeps the upload tables in step with the uploader through a stateless singleton that works only
 * on the given PhUploadDao and the objects passed in. It picks the next photo to upload, marks it
 * UPLOADING and can later restore its earlier status. Where it writes to the database it usually
 * mirrors the change into the in-memory objects, so callers see current values without reading
 * again. Other methods re-link local files, attrs and photos when a file is removed or its
 * checksum changes. The rest merge a backend result into the uploaded photo, force photos to
 * upload and delete upload rows.
 */
package com.evsatro.cloudikephotos.core.upload;

import com.evsatro.cloudikephotos.api.dto.BackendItem;
import com.evsatro.cloudikephotos.core.data.combined.PhotoWithAttrAndUpload;
import com.evsatro.cloudikephotos.core.data.combined.UploadCompAndStatus;
import com.evsatro.cloudikephotos.core.data.dao.PhUploadDao;
import com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity;
import com.evsatro.cloudikephotos.core.data.entity.UploadEntity;
import com.evsatro.cloudikephotos.core.timeline.backend.BackendItemProcessor;
import com.evsatro.cloudikephotos.core.upload.legacy.UploadHandler.UploaderItem;
import com.evsatro.logging.Logger2;

import java.util.List;
import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

public final class UploadDaoHelper {
    public static final UploadDaoHelper INSTANCE = new UploadDaoHelper();
    private UploadDaoHelper() {
    }

    /**
     * Tries statuses in the order INTERRUPTED, PENDING, ERROR, first within the retryBefore cutoff
     * and then with Long.MAX_VALUE. A PENDING row inside the cutoff therefore beats an INTERRUPTED
     * row outside it. Returns null only when all six queries find nothing.
     */
    public final UploadCompAndStatus findNextUploadForMediaTypes(List<String> mediaTypes, long retryBefore, PhUploadDao uploadDao) {
        PhotoWithAttrAndUpload candidate = uploadDao.findPhotoForUploadByMediaTypes(PhotoMasterEntity.UploadStatus2.INTERRUPTED.name(), mediaTypes, retryBefore);
        if (candidate == null) {
            candidate = uploadDao.findPhotoForUploadByMediaTypes(PhotoMasterEntity.UploadStatus2.PENDING.name(), mediaTypes, retryBefore);
        }

        if (candidate == null) {
            candidate = uploadDao.findPhotoForUploadByMediaTypes(PhotoMasterEntity.UploadStatus2.ERROR.name(), mediaTypes, retryBefore);
        }

        // Nothing due yet: take any waiting item regardless of its retry time
        if (candidate == null) {
            candidate = uploadDao.findPhotoForUploadByMediaTypes(PhotoMasterEntity.UploadStatus2.INTERRUPTED.name(), mediaTypes, Long.MAX_VALUE);
            if (candidate == null) {
                candidate = uploadDao.findPhotoForUploadByMediaTypes(PhotoMasterEntity.UploadStatus2.PENDING.name(), mediaTypes, Long.MAX_VALUE);
            }

            if (candidate == null) {
                candidate = uploadDao.findPhotoForUploadByMediaTypes(PhotoMasterEntity.UploadStatus2.ERROR.name(), mediaTypes, Long.MAX_VALUE);
            }
        }

        return this.prepareUpload(candidate, uploadDao);
    }

    /**
     * Follows the same six-step order as findNextUploadForMediaTypes but without a media-type
     * filter; note that the DAO comes first in the argument order here.
     */
    public final UploadCompAndStatus findNextUpload( PhUploadDao uploadDao, long retryBefore ) {
        PhotoWithAttrAndUpload candidate = uploadDao.findPhotoForUpload(PhotoMasterEntity.UploadStatus2.INTERRUPTED.name(), retryBefore);
        if (candidate == null) {
            candidate = uploadDao.findPhotoForUpload(PhotoMasterEntity.UploadStatus2.PENDING.name(), retryBefore);
        }

        if (candidate == null) {
            candidate = uploadDao.findPhotoForUpload(PhotoMasterEntity.UploadStatus2.ERROR.name(), retryBefore);
        }

        // Nothing due yet: take any waiting item regardless of its retry time
        if (candidate == null) {
            candidate = uploadDao.findPhotoForUpload(PhotoMasterEntity.UploadStatus2.INTERRUPTED.name(), Long.MAX_VALUE);
            if (candidate == null) {
                candidate = uploadDao.findPhotoForUpload(PhotoMasterEntity.UploadStatus2.PENDING.name(), Long.MAX_VALUE);
            }

            if (candidate == null) {
                candidate = uploadDao.findPhotoForUpload(PhotoMasterEntity.UploadStatus2.ERROR.name(), Long.MAX_VALUE);
            }
        }

        return this.prepareUpload(candidate, uploadDao);
    }

    /**
     * Claims the chosen photo by setting it to UPLOADING in memory and in the database. It returns
     * the photo together with its prior status so updateStatus can put that status back. valueOf
     * throws if the stored status string is not a constant name. A null photo gives a null result.
     */
    private UploadCompAndStatus prepareUpload(
            PhotoWithAttrAndUpload photo,
            PhUploadDao uploadDao
    ) {
        UploadCompAndStatus result = null;
        if ( photo != null) {
            // Captured before the status is overwritten on the next line; reading it afterwards
            // would always give UPLOADING.
            PhotoMasterEntity.UploadStatus2 compStatus = PhotoMasterEntity.UploadStatus2.valueOf(photo.getPhoto().getUploadStatus());
            photo.getPhoto().setUploadStatus(PhotoMasterEntity.UploadStatus2.UPLOADING.name());
            uploadDao.updatePhotoStatus(photo.getPhoto().getAutoId(), photo.getPhoto().getUploadStatus());
            if ( photo.getUpload() == null ) {
                photo.setUpload(new UploadEntity(0L, photo.getPhoto().getAutoId(), null, null, false, 0, 0L, 0.0F, 252, null));
                UploadEntity upload = Objects.requireNonNull(photo.getUpload());
                UploadEntity uploadToInsert = Objects.requireNonNull(photo.getUpload());
                // The id returned by the insert is stored on the entity, so later updates by
                // autoId reach the new row.
                upload.setAutoId(uploadDao.insertPhotoLink(uploadToInsert));
                Logger2.getLogger().info("PhUploadDaoHlp", "Upload entity created for photo: " + photo);
            }

            result = new UploadCompAndStatus(photo, compStatus);
        }

        return result;
    }

    /**
     * The attr is read before the file row is deleted. reassignAttr runs after the delete, so its
     * lookup for a remaining local file no longer sees the removed one.
     */
    public final void handleLocalFileRemoved(LocalFileEntity localFileEntity, PhUploadDao uploadDao) {
        PhotoAttrEntity attr = uploadDao.getPhotoById(localFileEntity.getAttrId());
        uploadDao.deleteLocalFile(localFileEntity.getAutoId());
        if (attr != null) {
            this.reassignAttr(attr, uploadDao);
        }
    }

    /**
     * Moves a local file whose content changed to an attr matching the new checksum. If another
     * attr already has that checksum, the file joins it. If none does and the file is the attr's
     * only one, the attr is edited in place. Otherwise the attr and photo are cloned, with the new
     * photo set to PENDING. Nothing happens when the attr or its photo is missing.
     */
    public final void reassignChecksum(
            LocalFileEntity localFileEntity, String newChecksum,
            long size, PhUploadDao uploadDao
    ) {
        Logger2.getLogger().info("PhUploadDaoHlp", "Reassigning local-file " + localFileEntity + " to new checksum '" + newChecksum + "' and size " + size);

        PhotoAttrEntity attr = uploadDao.getPhotoById(localFileEntity.getAttrId());
        if (attr != null) {
            PhotoMasterEntity photo = uploadDao.getPhotoByAttrId(localFileEntity.getAttrId());
            if (photo != null) {
                Logger2.getLogger().info("PhUploadDaoHlp", "Current attr " + attr);
                Logger2.getLogger().info("PhUploadDaoHlp", "Current photo " + photo);
                PhotoAttrEntity currentAttr = uploadDao.getAttrByChecksum(newChecksum);
                PhotoAttrEntity targetAttr;

                if (currentAttr == null) {
                    PhotoMasterEntity newPhoto;
                    Logger2.getLogger().info("PhUploadDaoHlp", "No attr found with checksum " + newChecksum);
                    // A count of one means this file is the only one on the attr, so it can be
                    // rewritten without affecting other files. The target then stays the same
                    // attr, and both later re-link checks are skipped.
                    if (uploadDao.countLocalFilesForAttr(attr.getAutoId()) == 1) {
                        Logger2.getLogger().info("PhUploadDaoHlp", "Current attr has only one file " + attr + "; update it with new checksum '" + newChecksum + "' and size " + size + " ");
                        targetAttr = attr;
                        targetAttr.setChecksum(newChecksum);
                        targetAttr.setSize(size);
                        uploadDao.updatePhoto(targetAttr);
                    } else {
                        targetAttr = attr;
                        // The clone points at this local file and carries the new size and
                        // checksum; the autoId of 0 is replaced by the id from the insert.
                        targetAttr = PhotoAttrEntity.copy$default(targetAttr, 0L,
                            localFileEntity.getAutoId(), localFileEntity.getPath(),
                            null, null, 0, 0,
                            0.0D, 0.0D, size, newChecksum,
                            localFileEntity.isBucketEnabled(), 504, null
                        );
                        targetAttr.setAutoId(uploadDao.insertPhoto(targetAttr));
                        Logger2.getLogger().info("PhUploadDaoHlp", "New attr created from current one with new checksum and size " + targetAttr);
                        newPhoto = PhotoMasterEntity.copy$default(photo, 0L,
                            targetAttr.getAutoId(), null, null, null,
                            null, 0L, null, null, null,
                            null, null, null, false, PhotoMasterEntity.UploadStatus2.PENDING.name(),
                            false, null, false, false, 507900, null
                        );
                        newPhoto.setAutoId(uploadDao.insertPhUpload(newPhoto));
                        Logger2.getLogger().info("PhUploadDaoHlp", "New photo created from current one " + newPhoto);
                    }
                } else {
                    targetAttr = currentAttr;
                }

                // Worked case: attr A has files f1 and f2, and f1 gets a new checksum with no
                // matching attr. Attr B and a PENDING photo are created, and f1 moves to B. Then A
                // no longer holds f1, so the next step lets A switch to f2.
                if (localFileEntity.getAttrId() != targetAttr.getAutoId()) {
                    Logger2.getLogger().info("PhUploadDaoHlp", "Assigning local-file to attr. Local-file: " + localFileEntity + "; attr: " + targetAttr);
                    localFileEntity.setAttrId(targetAttr.getAutoId());
                    uploadDao.updateLocalFileRow(localFileEntity);
                    this.reassignAttr(targetAttr, uploadDao);
                }

                // Runs after the file has moved, so the old attr can pick another remaining file
                // or remove its local-only photo.
                if (attr.getAutoId() != localFileEntity.getAttrId()) {
                    this.reassignAttr(attr, uploadDao);
                }
            }
        }
    }

    /**
     * If a local file exists and differs from the attr's current one, the attr is repointed to it.
     * If none exists, a photo that has no backend id is deleted along with its attr and upload
     * row, while a photo with a backend id keeps its attr. If the file already matches, nothing
     * changes.
     */
    private void reassignAttr(PhotoAttrEntity attr, PhUploadDao uploadDao) {
        LocalFileEntity localFile = uploadDao.getLocalFileForAttr(attr.getAutoId());
        PhotoMasterEntity photo = uploadDao.getPhotoByAttrId(attr.getAutoId());
        if ( localFile != null && attr.getFileId() != localFile.getAutoId()) {
            Logger2.getLogger().info("PhUploadDaoHlp", "Reassigning attr to new local-file. attr: " + attr + "; local-file: " + localFile);
            attr.setFileId(localFile.getAutoId());
            attr.setFilePath(localFile.getPath());
            uploadDao.updatePhoto(attr);
        } else if (localFile == null) {
            Logger2.getLogger().info("PhUploadDaoHlp", "Can't reassign attr to new local-file (local-file entity not found). " + attr);
            if ( photo != null ) {
                if (photo.getBackendId() == null) {
                    Logger2.getLogger().info("PhUploadDaoHlp", "Deleting local-only photo: " + photo + "; attr: " + attr + "; and upload entities");
                    uploadDao.deletePhUpload(photo);
                    uploadDao.deletePhoto(attr);
                    uploadDao.deletePhotoLink(photo.getAutoId());
                }
            }
        }
    }

    /**
     * If no photo holds the backend id yet, the current row is replaced by one built from the
     * backend item. It keeps its own autoId and attrId, so the row identity and its attr link
     * survive. If the id belongs to the current photo, nothing changes.
     */
    public final void updateFromBackend(UploaderItem uploaderItem, BackendItem mediaItem, PhUploadDao uploadDao) {
        PhotoMasterEntity existingPhoto = uploadDao.getPhotoByBackendId(mediaItem.getId());
        if (existingPhoto == null) {
            Logger2.getLogger().info("PhUploadDaoHlp", "Updating existing currently uploaded photo with backend item. Uploader item: " + uploaderItem + "; media item: " + mediaItem);
            PhotoMasterEntity newPhoto = BackendItemProcessor.INSTANCE.toPhotoEntity(mediaItem);
            newPhoto.setAutoId(uploaderItem.getPhoto().getAutoId());
            newPhoto.setAttrId(uploaderItem.getPhoto().getAttrId());
            uploadDao.updatePhUpload( newPhoto );
            uploaderItem.setPhoto( newPhoto );
        } else {
            if (existingPhoto.getAutoId() != uploaderItem.getPhoto().getAutoId()) {
                Logger2.getLogger().warn("PhUploadDaoHlp", "Unexpected case occurred: received media item has backend id which is already in DB, but belongs to another photo (not currently uploaded). Uploader item: " + uploaderItem + "; existing photo: " + existingPhoto + ", media item: " + mediaItem);
                // The current photo row is dropped and the existing photo's own upload row is
                // removed. Then the current upload row is moved over to the existing photo.
                uploadDao.deletePhUpload(uploaderItem.getPhoto());
                uploadDao.deletePhotoLink(existingPhoto.getAutoId());
                uploaderItem.getUpload().setPhotoId(existingPhoto.getAutoId());
                uploadDao.updatePhotoLink(uploaderItem.getUpload());
                // An attr left with no photos is deleted, and its local files are moved to the
                // existing photo's attr.
                if (uploadDao.countPhotosForAttr(uploaderItem.getAttr().getAutoId()) == 0) {
                    Logger2.getLogger().info("PhUploadDaoHlp", "No more photos associated with attr, deleting attr: " + uploaderItem);
                    uploadDao.deletePhoto(uploaderItem.getAttr());
                    uploadDao.reassignLocalFiles(uploaderItem.getAttr().getAutoId(), existingPhoto.getAttrId());
                    uploadDao.updateAttrLocalFile(existingPhoto.getAttrId());
                }

                uploaderItem.setPhoto(existingPhoto);
                PhotoAttrEntity existingAttr = uploadDao.getPhotoById(existingPhoto.getAttrId());
                // Throws NullPointerException if the existing photo's attr row is missing.
                Objects.requireNonNull(existingAttr);
                uploaderItem.setAttr(existingAttr);
                LocalFileEntity localFile;
                // A fileId of 0 means the attr points at no file; in that case, or when the lookup
                // fails, the item keeps its current file.
                if (uploaderItem.getAttr().getFileId() != 0L) {
                    localFile = uploadDao.getLocalFile(uploaderItem.getAttr().getFileId());
                    if (localFile == null) {
                        localFile = uploaderItem.getFile();
                    }
                } else {
                    localFile = uploaderItem.getFile();
                }

                uploaderItem.setFile(localFile);
            }
        }

    }
    /**
     * Writes the status and the retry data to the database and copies the same values onto the
     * item.
     */
    public final void setUploadStatus(UploaderItem uploaderItem, PhotoMasterEntity.UploadStatus2 status, int retryCount, long nextRetryAt, PhUploadDao uploadDao) {
        uploadDao.updatePhotoStatus(uploaderItem.getPhoto().getAutoId(), status.name());
        uploaderItem.getPhoto().setUploadStatus(status.name());
        uploadDao.updateUploadRetry(uploaderItem.getUpload().getAutoId(), retryCount, nextRetryAt);
        uploaderItem.getUpload().setRetryCount(retryCount);
        uploaderItem.getUpload().setNextRetryAt(nextRetryAt);
    }

    /**
     * Restores the status that prepareUpload saved. For example, an ERROR row claimed as UPLOADING
     * goes back to ERROR.
     */
    public final void updateStatus( UploadCompAndStatus compAndStatus, PhUploadDao uploadDao ) {
        uploadDao.updatePhotoStatus( compAndStatus.getComposite().getPhoto().getAutoId(), compAndStatus.getOriginalStatus().name());
        compAndStatus.getComposite().getPhoto().setUploadStatus( compAndStatus.getOriginalStatus().name() );
    }

    /**
     * An empty list does nothing. For each id, the existing upload row is marked forced, or a
     * forced row is inserted if none exists.
     */
    public final void forceUploadPhotos(List<Long> photoAutoIdList, PhUploadDao uploadDao) {
        for (Number number : photoAutoIdList) {
            long photoAutoId = number.longValue();
            UploadEntity entity = uploadDao.getUploadForPhoto(photoAutoId);
            if (entity != null) {
                entity.setForced(true);
                uploadDao.updatePhotoLink( entity );
            } else {
                uploadDao.insertPhotoLink(new UploadEntity(0L, photoAutoId, null, null, true, 0, 0L, 0.0F, 236, null));
            }

            PhotoMasterEntity photo = uploadDao.getPhUploadById(photoAutoId);
            // The lookups in findNextUpload only ask for INTERRUPTED, PENDING and ERROR. A
            // PERMANENT_ERROR photo must therefore be reset to PENDING before it can be picked
            // again.
            if (photo != null && Intrinsics.areEqual(photo.getUploadStatus(), PhotoMasterEntity.UploadStatus2.PERMANENT_ERROR.name())) {
                uploadDao.updatePhotoStatus(photoAutoId, PhotoMasterEntity.UploadStatus2.PENDING.name());
            }
        }
    }

    public final void deleteUploadEntities(List<Long> photoAutoIdList, PhUploadDao uploadDao) {
        uploadDao.deleteUploadsForPhotos(photoAutoIdList);
    }
}
