/*
 * Declares the data-access operations for photo upload records (PhotoMasterEntity), photo
 * attributes (PhotoAttrEntity), local file rows (LocalFileEntity) and upload links (UploadEntity),
 * with lookups by id, path, checksum, bucket and state. Every method is abstract except
 * resetUploadingPhotos, which combines getUploadingPhUploads and updatePhUpload. Two methods,
 * observePhUploadsByIds and observeUploadCount, return RxJava Observable streams rather than
 * one-shot values. Upload state is passed as an int to updatePhUploadState but as a String to
 * updatePhotoStatus and to the two findPhotoFor* queries.
 */
package com.evsatro.cloudikephotos.core.data.dao;

import com.evsatro.cloudikephotos.core.data.combined.PhotoWithAttrAndUpload;
import com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity;
import com.evsatro.cloudikephotos.core.data.entity.UploadEntity;
import com.evsatro.logging.Logger;

import io.reactivex.Observable;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.List;

public abstract class PhUploadDao {
    public abstract long insertPhUpload(PhotoMasterEntity photoUploadEntity);

    public abstract int updatePhUpload(PhotoMasterEntity photoUploadEntity);

    public abstract void deletePhUpload(PhotoMasterEntity photoUploadEntity);

    public abstract PhotoMasterEntity getPhUploadById(long id);

    public abstract PhotoMasterEntity getPhUploadByPath(String path);

    public abstract PhotoMasterEntity getPhUploadByLocalId(long localId);

    public abstract Observable<List<PhotoMasterEntity>> observePhUploadsByIds(List<Long> ids);

    public abstract void updatePhUploadTime(long uploadId, long time);

    public abstract void updatePhUploadState(long uploadId, int uploadStatus, long time);

    public abstract int countPhUploads();

    public abstract int countPhotosByPaths(List<String> paths);


    public abstract List<PhotoMasterEntity> getUploadingPhUploads();

    public abstract Observable<Integer> observeUploadCount();

    /**
     * Moves every record returned by getUploadingPhUploads to the INTERRUPTED state with one
     * updatePhUpload call per record, then logs that record. An empty list does nothing, and the
     * row count returned by updatePhUpload is ignored.
     */
    public void resetUploadingPhotos() {
        List<PhotoMasterEntity> uploadingPhotos = getUploadingPhUploads();
        for (PhotoMasterEntity photo : uploadingPhotos) {
            // The status is stored as the enum constant's name() string. It must be set before
            // updatePhUpload, which writes the whole entity back.
            photo.setUploadStatus(PhotoMasterEntity.UploadStatus2.INTERRUPTED.name());
            updatePhUpload(photo);
            // The message uses the entity's string form taken after the status change, so it
            // already shows INTERRUPTED.
            Logger.getLogger().log("PhUploadDao", "Photo was reset from UPLOADING to INTERRUPTED: " + photo);
        }
    }


    public abstract void insertLocalFile(LocalFileEntity localFileEntity);

    public abstract long insertPhoto(PhotoAttrEntity photoEntity);

    public abstract int updatePhoto(PhotoAttrEntity photoEntity);

    public abstract void deletePhoto(PhotoAttrEntity photoEntity);

    public abstract void deletePhotos(List<Long> photoIds);

    public abstract PhotoAttrEntity getPhotoById(long id);

    public abstract PhotoAttrEntity getPhotoByPath(String path);

    public abstract void deleteLocalFile(long localId);

    public abstract LocalFileEntity getLocalFileByLocalId(long localId);

    public abstract int updateLocalFileRow(LocalFileEntity localFileEntity);

    public abstract LocalFileEntity getLocalFile(long autoId);

    public abstract PhotoWithAttrAndUpload findPhotoByPath(String path, long exceptId);

    public abstract PhotoWithAttrAndUpload findPhotoByPathInBuckets(String path,
                                                                    List<String> bucketIds,
                                                                    long exceptId);

    public abstract void updatePhotoPath(long id, String path);

    public abstract long insertPhotoLink(UploadEntity photoLinkEntity);

    public abstract void updatePhotoLink(UploadEntity photoLinkEntity);

    public abstract int countPhotoLinks(long photoId);

    public abstract void deletePhotoLink(long photoId);

    public abstract UploadEntity getPhotoLinkById(long photoId);

    public abstract UploadEntity getPhotoLinkByAlbumId(long albumId);

    public abstract int countLocalFilesInBucket(long bucketId);

    /** A forced upload in this state whose file fits in maxSize bytes. */
    public abstract PhotoWithAttrAndUpload findPhotoForUpload(String status, long maxSize);

    /** A photo of an enabled bucket, of one of these media types, in this state, whose file fits in maxSize bytes. */
    public abstract PhotoWithAttrAndUpload findPhotoForUploadByMediaTypes(String status, List<String> mediaTypes, long maxSize);

    public abstract void updatePhotoStatus(long photoId, String status);

    public abstract PhotoMasterEntity getPhotoByAttrId(long attrId);

    public abstract PhotoAttrEntity getAttrByChecksum(String checksum);

    public abstract int countLocalFilesForAttr(long attrId);

    public abstract LocalFileEntity getLocalFileForAttr(long attrId);

    public abstract PhotoMasterEntity getPhotoByBackendId(String backendId);

    public abstract int countPhotosForAttr(long attrId);

    public abstract void reassignLocalFiles(long fromAttrId, long toAttrId);

    /** Points the attr at one of its local files. */
    public abstract void updateAttrLocalFile(long attrId);

    public abstract void updateUploadRetry(long uploadId, int retryCount, long nextRetryAt);

    public abstract UploadEntity getUploadForPhoto(long photoId);

    public abstract void deleteUploadsForPhotos(List<Long> photoIds);

    /**
     * A single shared Companion, built through the marker constructor with a null marker. The
     * Companion itself holds no state.
     */
    public static final Companion companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        /**
         * The marker argument is ignored. This only forwards to the private no-argument
         * constructor, so code outside the class can create a Companion.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
