/*
 * Removes photos from an album on the backend and then emits the album read from the local
 * database. subscribe blocks on the subscribing thread: it turns each photo id into an item URL,
 * sends them in "delete_items" requests of up to 100, then blocks on WaitOperationsCompletable
 * until the album's operations since the first request's creation time are all done. emitAlbum
 * finishes either path, emitting the stored album or an AlbumNotFoundException. An empty photo
 * list skips every network call.
 */
package com.evsatro.cloudikephotos.core.albums;

import com.evsatro.logging.Logger;
import com.evsatro.cloudikephotos.api.dto.OperationDto;
import com.evsatro.cloudikephotos.api.dto.OperationRequest;
import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.core.data.PhotoDatabase;
import com.evsatro.cloudikephotos.core.data.entity.AlbumEntity;
import com.evsatro.cloudikephotos.network.PhotoApi;
import com.evsatro.cloudikephotos.network.RetryPolicyKt;
import com.evsatro.cloudikephotos.network2.ModeSuffix;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class RemovePhotosSingle implements SingleOnSubscribe<AlbumEntity> {
    private final String albumId;
    private final List<String> photoIds;
    private final boolean forOwner;
    private final PhotoApi evsatroService;
    private final PhotoDatabase db;
    private final String logTag;

    public RemovePhotosSingle(String albumId, List<String> photoIds, boolean forOwner, PhotoApi evsatroService, PhotoDatabase db) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(albumId, "albumId");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(photoIds, "photoIds");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(evsatroService, "evsatroService");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(db, "db");
        this.albumId = albumId;
        this.photoIds = photoIds;
        this.forOwner = forOwner;
        this.evsatroService = evsatroService;
        this.db = db;
        // The suffix depends on forOwner, so owner and non-owner runs log under different tags.
        this.logTag = "PhRemovePhotos" + ModeSuffix.getSuffix(this.forOwner);
    }

    @Override
    public void subscribe(SingleEmitter<AlbumEntity> emitter) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(emitter, "emitter");
        Logger.getLogger().info(this.logTag, "Removing photos from album '" + this.albumId + "', photos: " + this.photoIds);
        // With no photos there is nothing to send, and skipping ahead also matters because
        // firstOperation would stay null and the check below would throw.
        if (this.photoIds.isEmpty()) {
            this.emitAlbum(emitter);
            return;
        }
        String profileId = PhotoManager.INSTANCE.getProfileId(this.forOwner);
        // Trailing slashes are trimmed from the base URL first, so a base ending in "/" does not
        // produce "//api"; only {userId} is filled here, leaving {itemId} for each photo.
        String photoUrlTemplate = kotlin.text.StringsKt.replace(kotlin.text.StringsKt.trimEnd(PhotoManager.INSTANCE.getBaseUrl(), new char[]{'/'})
                + "/api/2/users/{userId}/photos/items/{itemId}", "{userId}", profileId, false);
        OperationDto firstOperation = null;
        // Photos are removed in chunks of 100 per backend operation
        for (Iterator iterator = kotlin.collections.CollectionsKt.chunked((Iterable) this.photoIds, 100).iterator(); iterator.hasNext();) {
            List chunk = (List) iterator.next();
            Iterable chunkIterable = (Iterable) chunk;
            // For a list chunk this returns its size, so the ArrayList is sized to hold exactly
            // the chunk's URLs.
            int capacity = kotlin.collections.CollectionsKt.collectionSizeOrDefault(chunkIterable, 10);
            Collection photoUrls = new ArrayList<>(capacity);
            for (String photoId : (Iterable<String>) chunkIterable) {
                photoUrls.add(kotlin.text.StringsKt.replace(photoUrlTemplate, "{itemId}", photoId, false));
            }
            List photoUrlList = (List) photoUrls;
            // Each request runs under the retry policy and blocks; if it still fails, blockingGet
            // throws, and Single.create turns an exception thrown from subscribe into onError.
            OperationDto operation = (OperationDto) RetryPolicyKt.withRetry(this.evsatroService.createAlbumOperation(PhotoManager.INSTANCE.getToken(), profileId,
                    this.albumId, new OperationRequest("delete_items", photoUrlList, null))).blockingGet();
            Logger.getLogger().info(this.logTag, "Chunk of photos removed from album '" + this.albumId + "', backend operation: " + operation);
            // Only the first operation's creation time is kept; it becomes sinceTimestamp for the
            // wait below, so the wait covers operations from that time onward.
            if (firstOperation == null) {
                firstOperation = operation;
            }
            // Disposal stops further chunks from being sent, but the wait and emission below still
            // run.
            if (emitter.isDisposed()) {
                break;
            }
        }
        // Non-null here because a non-empty list yields at least one chunk and each chunk assigns
        // an operation on the first pass.
        kotlin.jvm.internal.Intrinsics.checkNotNull(firstOperation);
        long createdAt = firstOperation.getCreatedAt();
        // Blocks until every operation for the album since createdAt reports done; a failure there
        // is thrown from blockingAwait.
        io.reactivex.Completable.create(new WaitOperationsCompletable(this.albumId, createdAt, this.forOwner, this.evsatroService)).blockingAwait();
        this.emitAlbum(emitter);
    }

    private final void emitAlbum(SingleEmitter<AlbumEntity> emitter) {
        // The album comes from the local database, not from any backend response.
        AlbumEntity album = this.db.albumDao().loadAlbum(this.albumId);
        if (album == null) {
            Logger.getLogger().warn(this.logTag, "Album not found '" + this.albumId + "'");
            emitter.onError(new AlbumNotFoundException(this.albumId));
        } else {
            Logger.getLogger().info(this.logTag, "All photos removed from album '" + this.albumId + "'");
            emitter.onSuccess(album);
        }
    }
}
