/*
 * Scans the device media store for the folders (buckets) that hold media and replaces the stored
 * bucket list with the result, as the body of an RxJava Completable. subscribe keeps the emitter
 * in a field and walks each media collection from MediaTypeContainers. For each one,
 * collectBuckets either reads pages of 100 rows (device and target SDK both 29 or above) or runs
 * one grouped query. Both paths turn rows into BucketEntity values through readBucket, which works
 * out the folder path, a display name and whether the folder is a camera folder. The combined set
 * is written by a BucketSaver inside a database transaction, and the emitter then completes, or
 * gets onError when the scan or write throws.
 */
package com.evsatro.cloudikephotos.core.timeline.bucket;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.evsatro.logging.Logger2;
import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.core.data.PhotoDatabase;
import com.evsatro.cloudikephotos.core.data.entity.BucketEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity;

import io.reactivex.CompletableOnSubscribe;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class BucketFetcher implements CompletableOnSubscribe {
    public static final Companion Companion = new Companion(null);
    /**
     * Absolute path of the shared DCIM directory, read once when the class loads; readBucket
     * treats any folder under it as a camera folder.
     */
    private static final String STANDARD_CAMERA_PATH;
    /**
     * Set at the start of subscribe and read by the query helpers to stop early once the
     * subscriber disposes; a helper reached before it is set fails on the uninitialized check.
     */
    private io.reactivex.CompletableEmitter emitter;

    static {
        File cameraDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        Intrinsics.checkNotNullExpressionValue(cameraDir, "Environment.getExternalS…vironment.DIRECTORY_DCIM)");
        STANDARD_CAMERA_PATH = cameraDir.getAbsolutePath();
    }

    // Number of segments after dropping trailing empty ones, minus one
    private final int lastSegmentIndex(String path, String separator) {
        // Example with separator "/0": "/storage/emulated/0/a.jpg" splits into "/storage/emulated"
        // and "/a.jpg", giving 1, while "/storage/emulated/0" splits into "/storage/emulated" and
        // an empty tail that is dropped, giving 0.
        List parts = kotlin.text.StringsKt.split((CharSequence) path, new String[]{separator}, false, 0);
        List trimmed;
        if (!parts.isEmpty()) {
            // Walks backwards to the last non-empty part and keeps everything up to it; if every
            // part is empty the list is empty and the method returns -1.
            ListIterator iterator = parts.listIterator(parts.size());
            while (true) {
                if (!iterator.hasPrevious()) {
                    trimmed = CollectionsKt.emptyList();
                    break;
                }
                String part = (String) iterator.previous();
                if (((CharSequence) part).length() != 0) {
                    trimmed = CollectionsKt.take((Iterable) parts, iterator.nextIndex() + 1);
                    break;
                }
            }
        } else {
            trimmed = CollectionsKt.emptyList();
        }

        return trimmed.size() - 1;
    }

    @Override
    public void subscribe(io.reactivex.CompletableEmitter emitter) {
        Intrinsics.checkNotNullParameter(emitter, "emitter");
        // Insertion-ordered set gathering buckets from every media collection, so results keep the
        // order of containers and of rows within them.
        Set buckets = (Set) (new LinkedHashSet());
        Logger2.getLogger().info("PhFetchBucketOnSubs", "Start reading buckets on thread " + Thread.currentThread().getName());
        // Stored before any query runs, because collectBuckets and its helpers read the field to
        // check for disposal.
        this.emitter = emitter;
        Logger2.getLogger().debug("PhFetchBucketOnSubs", "Standard path to camera folder: '" + STANDARD_CAMERA_PATH + "'");
        Logger2.getLogger().debug("PhFetchBucketOnSubs", "Camera path suffix: '/DCIM/'");

        try {
            long start = System.currentTimeMillis();
            Iterator iterator = MediaTypeContainers.getContainers().iterator();

            while (iterator.hasNext()) {
                MediaCollection mediaCollection = (MediaCollection) iterator.next();
                buckets.addAll(this.collectBuckets(mediaCollection));
                // When the emitter is disposed, this returns before the database write, and nothing
                // is signalled on it.
                if (emitter.isDisposed()) {
                    Logger2.getLogger().info("PhFetchBucketOnSubs", "Fetching cancelled");
                    return;
                }
            }

            Logger2.getLogger().debug("PhFetchBucketOnSubs", "Found buckets: " + buckets);
            // Only reached when no collection was cancelled; the stored buckets are replaced
            // inside one transaction through BucketSaver, and onComplete follows only after that
            // write returns.
            PhotoDatabase database = PhotoManager.INSTANCE.getDatabase(false);
            database.runInTransaction((Runnable) (new BucketSaver(database, this, buckets, emitter)));
            long est = System.currentTimeMillis() - start;
            Logger2.getLogger().debug("PhFetchBucketOnSubs", "Buckets scan took: " + est);
            emitter.onComplete();
        } catch (Throwable error) {
            emitter.onError(error);
        } finally {
            Logger2.getLogger().info("PhFetchBucketOnSubs", "Finished reading buckets");
        }

    }

    private final List<BucketEntity> collectBuckets(MediaCollection mediaType) {
        // Both the device level and the app's targetSdkVersion must be 29 or above for the paged
        // query; a device on 30 with a target of 28 still takes the grouped query.
        int targetSdk = PhotoManager.INSTANCE.getContext().getApplicationInfo().targetSdkVersion;
        Logger2.getLogger().debug("PhFetchBucketOnSubs", "Device API level " + Build.VERSION.SDK_INT + "; targetSdkVersion: " + targetSdk);
        List<BucketEntity> buckets;
        if (Build.VERSION.SDK_INT >= 29 && targetSdk >= 29) {
            Logger2.getLogger().debug("PhFetchBucketOnSubs", "Use Android 10+ approach");
            buckets = queryPagedBuckets(mediaType);
        } else {
            Logger2.getLogger().debug("PhFetchBucketOnSubs", "Use Android old approach");
            buckets = queryGroupedBuckets(mediaType);
        }
        return buckets;
    }

    private final List<BucketEntity> queryPagedBuckets(MediaCollection mediaType) {
        Logger2.getLogger().info("PhFetchBucketOnSubs", "Scanning buckets for mediaType: " + mediaType);
        Uri collection = mediaType.getMediaUri();
        // Both paths read the same three columns: bucket id, its display name and one file path
        // from that bucket.
        String[] projection = new String[]{"bucket_id", "bucket_display_name", "_data"};
        // The width and height minimums go in as selection arguments and apply to every media type
        // on this path, while the grouped path filters only photos.
        String[] selectionArgs = new String[]{String.valueOf(LocalScanOnSubs.Companion.getMinimumWidthOrHeight().x), String.valueOf(LocalScanOnSubs.Companion.getMinimumWidthOrHeight().y)};
        Map<String, BucketEntity> collected = new LinkedHashMap<>();
        // Page counter; the row offset is offset * 100, so the third pass (offset 2) asks for rows
        // 200 to 299 ordered by _id.
        int offset = 0;

        while (true) {
            String limit = " LIMIT 100";
            String offsetPart = " OFFSET " + offset * 100;
            String sortOrder = "_id" + limit + offsetPart;
            // From Android 11 the media provider takes paging only as query arguments.
            Cursor cursor = Build.VERSION.SDK_INT >= 30
                    ? PhotoManager.INSTANCE.getContext().getContentResolver().query(collection, projection,
                            LocalScanOnSubs.Companion.pageArgs("width >= ? AND height >= ?", selectionArgs, "_id", 100, offset * 100), null)
                    : PhotoManager.INSTANCE.getContext().getContentResolver()
                    .query(collection, projection, "width >= ? AND height >= ?", selectionArgs, sortOrder);
            Closeable closeable = (Closeable) cursor;
            Throwable failure = null;

            boolean hasMore;
            try {
                Cursor it = (Cursor) closeable;
                hasMore = false;
                // A null cursor or an empty page ends paging, and the buckets gathered so far are
                // still returned.
                if (it != null) {
                    if (it.getCount() <= 0) {
                        Logger2.getLogger().debug("PhFetchBucketOnSubs", "No more items found of type " + mediaType);
                        hasMore = false;
                    } else {
                        if (this.emitter == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("emitter");
                        }

                        // Disposal is checked before a page is read and again before the next page
                        // is requested, so a cancel takes effect within one page.
                        if (!this.emitter.isDisposed()) {
                            this.collectBucketEntries(it, collected, mediaType);
                            hasMore = true;
                        } else {
                            Logger2.getLogger().info("PhFetchBucketOnSubs", "Fetching items cancelled");
                            hasMore = false;
                        }
                    }
                }
            } catch (Throwable error) {
                failure = error;
                throw error;
            } finally {
                // Closes the cursor on every exit; when the block threw, that error is the one
                // that propagates.
                kotlin.io.CloseableKt.closeFinally(closeable, failure);
            }

            if (hasMore) {
                if (this.emitter == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("emitter");
                }

                if (!this.emitter.isDisposed()) {
                    ++offset;
                    continue;
                }

                Logger2.getLogger().info("PhFetchBucketOnSubs", "Fetching items cancelled");
            }

            // Reached once paging stops for any reason; buckets come back in the order their ids
            // were first seen.
            return CollectionsKt.toList((Iterable) collected.values());
        }
    }

    /**
     * Keeps only the first row seen for each bucket_id, so a bucket spread over many rows or pages
     * is read once; queryPagedBuckets passes the same map for every page.
     */
    private final void collectBucketEntries(Cursor cursor, Map<String, BucketEntity> collected, MediaCollection mediaType) {
        int idIdx = cursor.getColumnIndexOrThrow("bucket_id");
        int nameIdx = cursor.getColumnIndexOrThrow("bucket_display_name");
        int fileIdx = cursor.getColumnIndexOrThrow("_data");

        while (cursor.moveToNext()) {
            // A row that fails, for example one with no file path or no bucket id, is logged and
            // skipped, so one bad row does not end the page.
            try {
                String bucketId = cursor.getString(idIdx);
                if (!collected.containsKey(bucketId)) {
                    BucketEntity bucket = this.readBucket(cursor, idIdx, nameIdx, fileIdx);
                    Intrinsics.checkNotNullExpressionValue(bucketId, "bucketId");
                    collected.put(bucketId, bucket);
                    Logger2.getLogger().debug("PhFetchBucketOnSubs", "Bucket entity collected: " + bucket);
                }
            } catch (Exception error) {
                Logger2.getLogger().debugError("PhFetchBucketOnSubs", "Error processing bucket", (Throwable) error);
            }
        }

    }

    private final List<BucketEntity> queryGroupedBuckets(MediaCollection mediaType) {
        Logger2.getLogger().info("PhFetchBucketOnSubs", "Scanning buckets for mediaType: " + mediaType);
        Uri collection = mediaType.getMediaUri();
        String[] projection = new String[]{"bucket_id", "bucket_display_name", "_data"};
        StringBuilder selection = new StringBuilder();
        // The selection starts with the always-true "1" so the optional size filter can be
        // appended with AND; for non-photo collections it stays just "1".
        selection.append("1");
        if (mediaType.getMediaType() == PhotoAttrEntity.MediaType.PHOTO) {
            selection.append(" AND ");
            selection.append("width");
            selection.append(">=");
            selection.append(LocalScanOnSubs.Companion.getMinimumWidthOrHeight().x);
            selection.append(" AND ");
            selection.append("height");
            selection.append(">=");
            selection.append(LocalScanOnSubs.Companion.getMinimumWidthOrHeight().y);
        }

        // The unbalanced parentheses close the provider's wrapping of the selection so GROUP BY is applied
        selection.append(")");
        // For a photo collection the text becomes "1 AND width>=W AND height>=H) GROUP BY 1,(2",
        // with W and H the configured minimums.
        String groupedSelection = selection + " GROUP BY 1,(2";

        List buckets = (List) (new ArrayList());

        Cursor c = PhotoManager.INSTANCE.getContext().getContentResolver()
                .query(collection, projection, groupedSelection, null, "bucket_display_name ASC");
        if (c != null) {
            Closeable closeable = (Closeable) c;
            Throwable failure = null;

            try {
                Cursor it = (Cursor) closeable;
                Logger2.getLogger().debug("PhFetchBucketOnSubs", "Cursor has " + it.getCount() + " entries");
                int idIdx = it.getColumnIndexOrThrow("bucket_id");
                int nameIdx = it.getColumnIndexOrThrow("bucket_display_name");
                int fileIdx = it.getColumnIndexOrThrow("_data");

                while (it.moveToNext()) {
                    // Unlike the paged path, a failing row is not caught here, so it ends the
                    // whole scan through the onError in subscribe; rows are also not deduplicated
                    // by id.
                    BucketEntity bucket = this.readBucket(it, idIdx, nameIdx, fileIdx);
                    // isBucketIncluded accepts every bucket, so each row is kept, and disposal is
                    // checked only after a row has been added.
                    if (this.isBucketIncluded(bucket)) {
                        buckets.add(bucket);
                        Logger2.getLogger().debug("PhFetchBucketOnSubs", "Bucket entity collected: " + bucket);
                        if (this.emitter == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("emitter");
                        }

                        if (this.emitter.isDisposed()) {
                            Logger2.getLogger().info("PhFetchBucketOnSubs", "Collecting buckets cancelled");
                            break;
                        }
                    }
                }

                Unit unit = Unit.INSTANCE;
            } catch (Throwable error) {
                failure = error;
                throw error;
            } finally {
                kotlin.io.CloseableKt.closeFinally(closeable, failure);
            }
        }

        return (List) buckets;
    }

    private final BucketEntity readBucket(Cursor cursor, int idIdx, int nameIdx, int fileIdx) {
        String bucketId = cursor.getString(idIdx);
        String bucketName = cursor.getString(nameIdx);
        // A missing display name becomes "/", the same name given to the storage root below.
        if (bucketName == null) {
            bucketName = "/";
        }

        String filePath = cursor.getString(fileIdx);
        Logger2.getLogger().debug("PhFetchBucketOnSubs", "Bucket found. id: '" + bucketId + "', name: '" + bucketName + "', path: '" + filePath + "'");
        Intrinsics.checkNotNullExpressionValue(filePath, "path");
        String separator = File.separator;
        Intrinsics.checkNotNullExpressionValue(separator, "File.separator");
        // Parent folder of the sample file: "/storage/emulated/0/DCIM/Camera/a.jpg" gives
        // "/storage/emulated/0/DCIM/Camera"; a path with no separator is kept whole.
        String parentPath = kotlin.text.StringsKt.substringBeforeLast(filePath, separator, filePath);
        Intrinsics.checkNotNullExpressionValue(bucketId, "bucketId");
        // A bucket named "0" whose path splits into exactly two non-trailing parts around "/0",
        // such as "/storage/emulated/0/a.jpg", is taken as the storage root and renamed "/".
        boolean isRootBucket = Intrinsics.areEqual((Object) bucketName, (Object) "0") && this.lastSegmentIndex(filePath, "/0") == 1;
        boolean isCamera = false;
        if (isRootBucket) {
            bucketName = "/";
        }

        String cameraPath = STANDARD_CAMERA_PATH;
        Intrinsics.checkNotNullExpressionValue(cameraPath, "STANDARD_CAMERA_PATH");
        // A folder counts as camera when it sits under the standard DCIM path or has "/DCIM/"
        // anywhere in it, which also catches DCIM folders on other storage paths; the bare DCIM
        // folder has no trailing slash, so it matches only through the prefix test.
        if (kotlin.text.StringsKt.startsWith(parentPath, cameraPath, false) || kotlin.text.StringsKt.contains((CharSequence) parentPath, (CharSequence) "/DCIM/", false)) {
            isCamera = true;
        }

        return new BucketEntity(bucketId, parentPath, bucketName, isCamera, false, 16, null);
    }

    private final boolean isBucketIncluded(BucketEntity bucket) {
        return true;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }
}
