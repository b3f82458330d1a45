/*
 * Loads one album from the backend into the local database and emits the stored album entity
 * through an Rx Single. subscribe runs fetchAlbumContent, which blocks on each network call, so it
 * belongs on a background scheduler (AlbumRepository.getAlbum uses Schedulers.io). The album's
 * properties are synced first. Unless the mode is PROPERTIES_ONLY, its photos are then paged in,
 * and each page is written in its own transaction. A per-album timestamp in the prefs links one
 * incremental run to the next. On a full run, markAlbumPhotosMissing and deleteMissingAlbumPhotos
 * bracket the paging to prune photos no longer in the album.
 */
package com.evsatro.cloudikephotos.core.albums;

import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.core.data.PhotoDatabase;
import com.evsatro.cloudikephotos.core.data.dao.AlbumDao;
import com.evsatro.cloudikephotos.core.data.dao.AlbumPhotoDao;
import com.evsatro.cloudikephotos.core.data.entity.AlbumEntity;
import com.evsatro.cloudikephotos.core.timeline.backend.BackendItemProcessor;
import com.evsatro.cloudikephotos.network.PhotoApi;
import com.evsatro.cloudikephotos.network.RetryPolicyKt;
import com.evsatro.cloudikephotos.api.dto.AlbumDto;
import com.evsatro.cloudikephotos.api.dto.AlbumPhotoListDto;
import com.evsatro.cloudikephotos.api.dto.BackendItem;
import com.evsatro.cloudikephotos.network2.ModeSuffix;
import com.evsatro.logging.Logger2;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Ref;

public final class AlbumContentFetcher implements SingleOnSubscribe<AlbumEntity> {

    public static final Companion2 Companion = new Companion2();
    private final String logTag;
    private final String albumId;
    private final PhotoApi evsatroService;
    private final PhotoDatabase database;
    private final AlbumContentFetcher.RefreshMode refreshMode;
    private final boolean debugMode;

    public AlbumContentFetcher(
            String albumId,
            RefreshMode mode,
            boolean debugMode,
            PhotoApi evsatroService,
            PhotoDatabase db)
    {
        this.debugMode = debugMode;
        // The tag depends on debugMode through ModeSuffix, the same suffix AlbumRepository uses
        // for its own tag.
        this.logTag = "PhFetchAlbumContent" + ModeSuffix.getSuffix(this.debugMode);
        this.albumId = albumId;
        this.refreshMode = mode;
        this.evsatroService = evsatroService;
        this.database = db;
    }

    @Override
    public void subscribe(SingleEmitter<AlbumEntity> emitter) {
        Logger2.getLogger().debug(this.logTag, "Start reading album from backend '" + this.albumId
                + "', refreshMode " + refreshMode);
        try {
            // A null result means the album row was not found locally after the sync, and it
            // becomes an AlbumNotFoundException rather than a success.
            AlbumEntity albumEntity = fetchAlbumContent(emitter);
            if (albumEntity != null) {
                emitter.onSuccess(albumEntity);
            } else {
                emitter.onError(new AlbumNotFoundException(albumId));
            }
        } catch (Throwable t) {
            emitter.onError(t);
        } finally {
            Logger2.getLogger().debug(this.logTag, "Finished reading album from backend " + albumId);
        }
    }

    /**
     * Returns whatever loadAlbum finds after the writes, so the result can be null. Disposal of
     * the emitter is checked between network calls, not during them.
     */
    private AlbumEntity fetchAlbumContent(SingleEmitter<AlbumEntity> emitter) {
        // withRetry wraps the request, and blockingGet holds this thread until the album arrives
        // or the request finally fails.
        final AlbumDto album = (AlbumDto) RetryPolicyKt.withRetry(evsatroService.getAlbum(
                PhotoManager.INSTANCE.getToken(),
                PhotoManager.INSTANCE.getProfileId(debugMode),
                albumId)).blockingGet();
        final AlbumDao albumDao = database.albumDao();

        database.runInTransaction(new Runnable() {
            @Override
            public final void run() {
                // syncAlbums is given a one-element list holding just this album.
                AlbumMapper.INSTANCE.syncAlbums(CollectionsKt.listOf(album), albumDao);
            }
        });

        // If the subscriber has already gone, or only properties were asked for, the photos are
        // not read and the album is returned as it was just stored.
        if (emitter.isDisposed() || refreshMode == RefreshMode.PROPERTIES_ONLY) {
            Logger2.getLogger().debug(this.logTag, "Reading album photos skipped '" + albumId + "', refreshMode " + refreshMode);
            return albumDao.loadAlbum(albumId);
        } else {
            boolean finished = false;
            int pagesFetched = 0;
            // Tracks the highest item timestamp seen across all pages of this run. It starts at 0,
            // so nothing is written to the prefs unless some item has a positive timestamp.
            long latestTimestamp = 0;
            final AlbumPhotoDao photoDao = database.albumContentDao();
            // An incremental run asks only for the photos changed since the stored time.
            long stored = PhotoManager.INSTANCE.getPrefs(debugMode).getAlbumPhotosLastUpdatedAt(albumId);
            // since is null for FULL, and also for INCREMENTAL when nothing positive is stored.
            // For example, INCREMENTAL with a stored value of 0 gives null, and the run then
            // behaves like FULL, including the marking and deletion of missing photos.
            final Long since = refreshMode == RefreshMode.INCREMENTAL && stored > 0 ? Long.valueOf(stored) : null;
            // On a full run the album's photos are marked missing before paging. Deletion happens
            // only after a full uncancelled pass, so a partial view never deletes anything.
            if (since == null) {
                photoDao.markAlbumPhotosMissing(albumId);
            }

            // Pages of 500 photos are read until the backend returns an empty page
            do {
                // The offset comes from the pages already read: page 0 starts at 0, page 1 at 500
                // and page 2 at 1000.
                final AlbumPhotoListDto albumPhotos = (AlbumPhotoListDto) RetryPolicyKt.withRetry(evsatroService.getAlbumPhotos(
                        PhotoManager.INSTANCE.getToken(),
                        PhotoManager.INSTANCE.getProfileId(debugMode),
                        albumId,
                        pagesFetched * 500,
                        500,
                        since))
                        .blockingGet();

                // On cancellation the loop is left with finished still false. The deletion below
                // is skipped because isDisposed stays true.
                if (emitter.isDisposed()) {
                    Logger2.getLogger().debug(this.logTag, "Reading album from backend cancelled '" + albumId + "'");
                    break;
                } else {
                    final List<BackendItem> backendItems = albumPhotos.getEmbedded().getPhotos();
                    // An empty page is the only normal way out of the loop.
                    if (backendItems.isEmpty()) {
                        finished = true;
                    } else {
                        Logger2.getLogger().debug(this.logTag, "Photos read: " + backendItems.size()
                                + ", album '" + albumId + "'");
                        backendItems.size();
                        // A LongRef lets the Runnable pass the measured time back out, since a
                        // local variable captured by an anonymous class must be final.
                        final Ref.LongRef updateDuration = new Ref.LongRef();
                        updateDuration.element = 0;
                        long now = System.currentTimeMillis();
                        // The timeline items and the album links for one page are written in a
                        // single transaction, so either both are stored or neither is.
                        database.runInTransaction(new Runnable() {
                            @Override
                            public final void run() {
                                Ref.LongRef durationRef = updateDuration;
                                long updateStart = System.currentTimeMillis();
                                BackendItemProcessor.INSTANCE.saveBackendItems(backendItems, database.timelineDao());

                                AlbumContentHelper.INSTANCE.addContent(albumId,
                                        backendItems,
                                        photoDao);

                                durationRef.element = System.currentTimeMillis() - updateStart;
                            }
                        });
                        // dbDuration also covers beginning and committing the transaction, and the
                        // log reports its difference from the inner work as overhead.
                        long dbDuration = System.currentTimeMillis() - now;
                        Logger2.getLogger().verbose(this.logTag, "DB transaction took " + dbDuration
                                + "; updatePhotosAndLinks took " + updateDuration.element
                                + "; transaction overhead time: " + (dbDuration - updateDuration.element));
                        // Takes the page's maximum timestamp. For a page with timestamps 100, 250
                        // and 180, highest is 250, and latestTimestamp becomes 250 unless an
                        // earlier page went higher.
                        long highest = 0;
                        for (BackendItem item : backendItems) {
                            highest = Math.max(highest, item.getTimestamp());
                        }
                        latestTimestamp = Math.max(latestTimestamp, highest);
                        if (latestTimestamp > 0) {
                            // The timestamp is saved after every page, so a run that is cancelled
                            // part-way still keeps the time reached by the pages it stored.
                            PhotoManager.INSTANCE.getPrefs(debugMode).setAlbumPhotosLastUpdatedAt(albumId, latestTimestamp);
                        }

                        pagesFetched++;
                    }
                }
            } while (!finished);
            // Photos still marked missing are removed only after a full, uncancelled pass; an
            // incremental run never deletes.
            if (!emitter.isDisposed() && since == null) {
                photoDao.deleteMissingAlbumPhotos(albumId);
            }
            Logger2.getLogger().debug(this.logTag, "Album reading done '" + albumId + "'");

            // The album is reloaded after the photo writes, so the result reflects this run.
            return albumDao.loadAlbum(albumId);
        }
    }

    /**
     * PROPERTIES_ONLY syncs just the album row. INCREMENTAL asks for photos changed since the
     * stored timestamp, when one is stored. FULL re-reads every photo and prunes those that are
     * gone.
     */
    public enum RefreshMode {
        PROPERTIES_ONLY,
        INCREMENTAL,
        FULL
    }

    /**
     * Has no members and a private constructor; only the static Companion instance exists.
     */
    public static final class Companion2 {

        private Companion2() {}
    }

}
