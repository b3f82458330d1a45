/*
 * Finds local images and videos whose content already exists remotely, and deletes them.
 * findCleanable queries MediaStore for all images and then all videos, and loads the remote
 * metadata for a directory. It keeps a file only if a remote entry has the file's path as its
 * device reference, the same byte length, the same modification time and a matching checksum.
 * cleanDirectory runs that scan, then deletes each kept file and its MediaStore row while
 * reporting progress. Both methods poll a CancelSignal and throw InterruptedException when it
 * reports true.
 */
package com.evsatro.cloudikecleaner.core;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import com.evsatro.cloudikecleaner.api.model.FilePage;
import com.evsatro.cloudikecleaner.api.model.RemoteFile;
import com.evsatro.cloudikecleaner.cleaning.ApiStorage;
import com.evsatro.cloudikecleaner.cleaning.CleanerApiException;
import com.evsatro.cloudikecleaner.cleaning.MetadataClient;

public class MediaCleaner {
    private final MetadataClient cacheStore;
    private final Context context;

    /**
     * One MediaStore row: the file path, whether it came from the image table, and its row id,
     * which is needed to delete the matching row.
     */
    private class MediaFile {
        private final String path;
        private final boolean image;
        private final long mediaId;

        private MediaFile(String path, boolean image, long mediaId) {
            this.path = path;
            this.image = image;
            this.mediaId = mediaId;
        }

        public String getPath() {
            return path;
        }

        /**
         * The MediaStore row is deleted only if the file existed and File.delete returned true, so
         * a file that cannot be deleted keeps its row.
         */
        public void deleteFile(Context context) {
            File file = new File(path);
            if (file.exists() && file.delete()) {
                Uri uri = ContentUris.withAppendedId(image ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaId);
                context.getContentResolver().delete(uri, null, null);
            }
        }

        /**
         * Reads the current length; a missing file counts as 0 bytes.
         */
        public long getSize() {
            File file = new File(path);
            return file.exists() ? file.length() : 0;
        }

        public boolean isEligible() {
            new File(path);
            return true;
        }

        public boolean needsChecksum() {
            return true;
        }
    }

    public interface CancelSignal {
        boolean isCancelled();
    }

    public interface ScanCallback extends CancelSignal {

        void onStart();

        void onScanComplete(long freeSpaceAfterClean);
    }

    public interface CleanCallback extends CancelSignal {

        void onStart();

        void onProgress(String filePath, int progress, int max, long capacitySaved);

        void onFinished(int count, long capacitySaved);
    }

    public MediaCleaner(Context context) {
        this.context = context;
        cacheStore = new MetadataClient(context, ApiStorage.getGlobalBaseUrl(context));
    }

    /**
     * Rows come newest first by date_modified, and column indexes 0 and 1 follow the projection
     * order of path, then id. The signal is checked on every row, and the finally block closes the
     * cursor even when cancellation throws.
     */
    public List<MediaFile> queryMedia(Uri media, boolean images, CancelSignal signal) throws InterruptedException {
        List<MediaFile> files = new LinkedList<>();
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(media, projection, null, null, "date_modified DESC");
            while (cursor != null && cursor.moveToNext()) {
                if (signal.isCancelled()) {
                    throw new InterruptedException();
                }
                String path = cursor.getString(0);
                long id = cursor.getLong(1);
                files.add(new MediaFile(path, images, id));
            }
        } finally {
            FileHasher.closeCursor(cursor);
        }
        return files;
    }

    /**
     * Progress is counted from 1: with three files, onProgress reports 1/3, 2/3 and 3/3.
     * capacitySaved is a running sum of sizes read before each delete. Cancellation is checked
     * after a file is deleted, so the file in the last progress call is already gone when
     * InterruptedException is thrown, and onFinished is not called.
     */
    public void cleanDirectory(String remoteDir, CleanCallback callback) throws InterruptedException, CleanerApiException, IOException {
        callback.onStart();
        // A null ScanCallback means no scan start or scan-complete calls; the clean callback
        // serves only as the cancel signal.
        List<MediaFile> mediaEligibleForClean = findCleanable(remoteDir, null, callback);
        int total = mediaEligibleForClean.size();
        int cleaned = 1;
        long capacitySaved = 0;
        for (MediaFile mediaFile: mediaEligibleForClean) {
            capacitySaved += mediaFile.getSize();
            callback.onProgress(mediaFile.getPath(), cleaned, total, capacitySaved);
            mediaFile.deleteFile(getContext());
            if (callback.isCancelled()) {
                throw new InterruptedException();
            }
            cleaned += 1;
        }
        // The state listener gets the count, the bytes and the current time before the callback
        // learns of the end.
        CleanerClient.getStateListener().onStateChanged(mediaEligibleForClean.size(), capacitySaved, System.currentTimeMillis());
        callback.onFinished(mediaEligibleForClean.size(), capacitySaved);
    }

    /**
     * onStart is called only after the media query and the metadata load, and the result keeps
     * query order.
     */
    public List<MediaFile> findCleanable(String remoteDir, ScanCallback callback, CancelSignal signal) throws InterruptedException, IOException, CleanerApiException {
        List<MediaFile> media = queryAllMedia(signal);
        FilePage firstPage = getCacheStore().loadMetadata(remoteDir);
        if (callback != null) {
            callback.onStart();
        }
        List<MediaFile> mediaForClean = new LinkedList<>();
        long freeSpaceAfterClean = 0;
        for (MediaFile mediaFile: media) {
            if (signal.isCancelled()) {
                throw new InterruptedException();
            }
            String path = mediaFile.getPath();
            if (path == null || path.isEmpty()) {
                continue;
            }
            File file = new File(path);
            if (!file.exists()) {
                continue;
            }
            long localModified = file.lastModified();
            long localSize = file.length();
            RemoteFile remoteFile = firstPage.getFilesByReference().get(path);
            if (remoteFile == null) {
                continue;
            }
            RemoteFile.ClientData clientData = remoteFile.getClientData();
            // Size and modification time must match exactly; for example, a local file of 2048
            // bytes against a remote entry of 2047 bytes is skipped without hashing.
            if (!path.equals(clientData.getDeviceReference()) || localSize != remoteFile.getBytes() || localModified != clientData.getModified()) {
                continue;
            }
            if (mediaFile.needsChecksum()) {
                String remoteChecksum = remoteFile.getChecksum();
                // A checksum of the form sha1:<digest> is compared with the SHA-1 of the whole
                // file, after substring(5) drops the five-character prefix.
                if (remoteChecksum.startsWith("sha1:")) {
                    // if started with sha1 - we calculate whole file sha1
                    String sha1 = FileHasher.computeSha1(file);
                    String remoteSha1 = remoteChecksum.substring(5);
                    if (sha1 == null || !sha1.equals(remoteSha1)) {
                        continue;
                    }
                } else {
                    // Any other checksum is compared with computeDigest(file, false). If that
                    // differs and the option isHexDigest is set, computeDigest(file, true) is
                    // tried once more before the file is skipped.
                    String md5 = FileHasher.computeDigest(file, false);
                    if (md5 == null || !md5.equals(remoteChecksum)) {
                        if (CleanerClient.getOptions().isHexDigest()) {
                            md5 = FileHasher.computeDigest(file, true);
                            if (md5 == null || !md5.equals(remoteChecksum)) {
                                continue;
                            }
                        } else {
                            continue;
                        }
                    }
                }
            }
            if (!mediaFile.isEligible()) {
                continue;
            }
            // The sum uses the length read before hashing.
            freeSpaceAfterClean += localSize;
            mediaForClean.add(mediaFile);
        }
        if (callback != null) {
            callback.onScanComplete(freeSpaceAfterClean);
        }
        return mediaForClean;
    }

    /**
     * Images come before videos in the list, so cleaning handles them first.
     */
    private List<MediaFile> queryAllMedia(CancelSignal signal) throws InterruptedException {
        Uri imageMediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Uri videoMediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        List<MediaFile> media = new LinkedList<>();
        media.addAll(queryMedia(imageMediaUri, true, signal));
        media.addAll(queryMedia(videoMediaUri, false, signal));
        return media;
    }

    public MetadataClient getCacheStore() {
        return cacheStore;
    }

    public Context getContext() {
        return context;
    }
}
