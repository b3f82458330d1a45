/*
 * Adds a list of photo ids to an album on the backend, then emits that album's row from the local
 * database, as the body of an RxJava Single. subscribe builds one item URL per photo from the base
 * URL and the profile id. It sends the URLs in batches of 100 as "add_items" album operations,
 * blocking on each request with retry. It then blocks on WaitOperationsCompletable, keyed on the
 * creation time of the first operation, and reads the album through emitAlbum. The whole sequence
 * blocks the subscribing thread.
 */
package com.evsatro.cloudikephotos.core.albums;

import com.evsatro.cloudikephotos.network.PhotoApi;
import com.evsatro.cloudikephotos.network.RetryPolicyKt;
import com.evsatro.cloudikephotos.api.dto.OperationDto;
import com.evsatro.cloudikephotos.api.dto.OperationRequest;
import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.core.data.PhotoDatabase;
import com.evsatro.cloudikephotos.core.data.entity.AlbumEntity;
import com.evsatro.cloudikephotos.network2.ModeSuffix;
import com.evsatro.logging.Logger2;

import io.reactivex.Completable;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

public final class AddPhotosToAlbumSource implements SingleOnSubscribe<AlbumEntity> {

    private final PhotoApi evsatroService;
    private final PhotoDatabase database;
    private final String tag;

    private final String albumId;
    private final List<String> photoIds;
    /**
     * Picks which profile id is used, the suffix of the log tag, and the mode passed to
     * WaitOperationsCompletable.
     */
    private final boolean shared;

    public AddPhotosToAlbumSource(@NotNull String albumId, @NotNull List<String> photoIds, boolean shared,
                           @NotNull PhotoApi evsatroService, @NotNull PhotoDatabase db) {
        this.albumId = albumId;
        this.photoIds = photoIds;
        this.shared = shared;
        this.evsatroService = evsatroService;
        this.database = db;
        this.tag = "PhAddPhotos" + ModeSuffix.getSuffix(this.shared);
    }

    @Override
    public void subscribe(@NotNull SingleEmitter<AlbumEntity> emitter) {
        Logger2.getLogger().info(tag, "Adding photos to album '" + albumId + "', photos: " + photoIds);
        // An empty list makes no backend call; it only reports the stored album. Without this
        // return, firstOperation would stay null at the wait below.
        if (this.photoIds.isEmpty()) {
            emitAlbum(emitter);
            return;
        }
        String userId = PhotoManager.INSTANCE.getProfileId(shared);
        // Trailing slashes are trimmed from the base URL so that joining it to "/api" gives a
        // single slash. {userId} is filled here once, and {itemId} is filled per photo in the
        // loop.
        String url = StringsKt.replace(StringsKt.trimEnd(PhotoManager.INSTANCE.getBaseUrl(),
                new char[]{'/'}) + "/api/2/users/{userId}/photos/items/{itemId}", "{userId}",
                userId, false);
        OperationDto firstOperation = null;
        // Ids are sent in batches of 100; for example, 250 ids give batches of 100, 100 and 50, so
        // three requests.
        Iterator chunks = CollectionsKt.chunked((Iterable) photoIds, 100).iterator();

        while (chunks.hasNext()) {
            List chunk = (List) chunks.next();
            Collection itemUrls = new ArrayList<>(CollectionsKt.collectionSizeOrDefault((Iterable) chunk, 10));
            for (String itemId : (Iterable<String>) chunk) {
                itemUrls.add(StringsKt.replace(url, "{itemId}", itemId, false));
            }
            // blockingGet throws once the retries are used up; because this runs inside a Single's
            // subscribe, the throw ends the Single with that error and no album is emitted.
            OperationDto operation = (OperationDto) RetryPolicyKt.withRetry(evsatroService.createAlbumOperation(
                    PhotoManager.INSTANCE.getToken(), userId, this.albumId,
                    new OperationRequest("add_items", (List) itemUrls, null))).blockingGet();
            Logger2.getLogger().info(tag, "Chunk of photos added to album '" + albumId + "', backend operation: " + operation);
            // Only the first batch's operation is kept, because the final wait takes its creation
            // time.
            if (firstOperation == null) {
                firstOperation = operation;
            }
            // Disposal is checked only after a batch has been sent, so the current batch always
            // goes out. Later batches are skipped, but the wait and emitAlbum still run.
            if (emitter.isDisposed()) {
                break;
            }
        }

        Completable.create(new WaitOperationsCompletable(albumId, firstOperation.getCreatedAt(), shared, evsatroService)).blockingAwait();
        emitAlbum(emitter);
    }

    /**
     * Reads the album from the local database, not from the backend; a missing row ends the Single
     * with AlbumNotFoundException.
     */
    private final void emitAlbum(SingleEmitter<AlbumEntity> emitter) {
        AlbumEntity album = database.albumDao().loadAlbum(albumId);
        if (album == null) {
            Logger2.getLogger().warn(tag, "Album not found '" + albumId + "'");
            emitter.onError(new AlbumNotFoundException(albumId));
        } else {
            Logger2.getLogger().info(tag, "All photos added to album '" + albumId + "'");
            emitter.onSuccess(album);
        }
    }
}
