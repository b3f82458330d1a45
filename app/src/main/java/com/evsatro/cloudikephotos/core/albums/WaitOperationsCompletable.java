/*
 * Blocks until every backend operation on one album, created from a given timestamp on, reports
 * the state "done". Each round pages through the operation list 500 at a time from offset 0; a
 * page holding any operation not done ends the round, then the thread sleeps 500 ms and starts
 * again from the first page. Once a round has walked every page with only done operations and
 * reached an empty page, the emitter completes. Disposal stops the loop with no signal, and an
 * interrupted sleep becomes onError.
 */
package com.evsatro.cloudikephotos.core.albums;

import com.evsatro.logging.Logger;
import com.evsatro.cloudikephotos.api.dto.OperationDto;
import com.evsatro.cloudikephotos.api.dto.OperationListDto;
import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.network.PhotoApi;
import com.evsatro.cloudikephotos.network.RetryPolicyKt;
import com.evsatro.cloudikephotos.network2.ModeSuffix;

import io.reactivex.CompletableOnSubscribe;

import java.util.List;

public final class WaitOperationsCompletable implements io.reactivex.CompletableOnSubscribe {
    /**
     * Holds no members; it exists only with its two constructors.
     */
    public static final Companion Companion = new Companion(null);
    private final String albumId;
    /**
     * Passed as the last query argument of every page request to limit which operations are
     * listed.
     */
    private final long sinceTimestamp;
    private final boolean forOwner;
    private final PhotoApi evsatroService;
    private final String logTag;

    public WaitOperationsCompletable(String albumId, long sinceTimestamp, boolean forOwner, PhotoApi evsatroService) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(albumId, "albumId");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(evsatroService, "evsatroService");
        this.albumId = albumId;
        this.sinceTimestamp = sinceTimestamp;
        this.forOwner = forOwner;
        this.evsatroService = evsatroService;
        this.logTag = "PhWaitOpersAlbum" + ModeSuffix.getSuffix(this.forOwner);
    }

    @Override
    public void subscribe(io.reactivex.CompletableEmitter emitter) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(emitter, "emitter");
        Logger.getLogger().info(this.logTag, "Start waiting for operations to complete for album '" + this.albumId + "'");
        boolean allDone;
        do {
            // Reset on each round, so a new check starts again from offset 0 rather than from the
            // page that was not done.
            int page = 0;
            List operations;
            // Pages through the operations until one is not done or no more operations are returned
            do {
                // Offset is page * 500, so pages ask for offsets 0, 500, 1000 and so on, each with
                // a limit of 500.
                OperationListDto response = (OperationListDto) RetryPolicyKt.withRetry(this.evsatroService.getAlbumOperations(PhotoManager.INSTANCE.getToken(),
                        PhotoManager.INSTANCE.getProfileId(this.forOwner), this.albumId, Integer.valueOf(page * 500),
                        Integer.valueOf(500), Long.valueOf(this.sinceTimestamp))).blockingGet();
                page++;
                // Returns without onComplete or onError once the subscriber is gone.
                if (emitter.isDisposed()) {
                    return;
                }
                OperationListDto.OperationListEmbedded embedded = response.getEmbedded();
                // A missing embedded block or operation list counts as an empty page, which ends
                // the paging.
                if (embedded == null || (operations = embedded.getOperations()) == null) {
                    operations = kotlin.collections.CollectionsKt.emptyList();
                }
                allDone = true;
                for (Object operation : operations) {
                    // Only the exact string "done" counts; any other state, including null, marks
                    // the page not done.
                    if (!kotlin.jvm.internal.Intrinsics.areEqual((Object) ((OperationDto) operation).getState(), (Object) "done")) {
                        allDone = false;
                        break;
                    }
                }
                if (!allDone) {
                    Logger.getLogger().info(this.logTag, "Not all operations done for album '" + this.albumId + "', operations: " + operations);
                }
            } while (allDone && !operations.isEmpty());
            if (!allDone) {
                try {
                    Logger.getLogger().info(this.logTag, "Waiting for 500 millis, album '" + this.albumId + "'");
                    // The fixed 500 ms pause comes before every new round, with no limit on how
                    // many rounds run.
                    Thread.sleep(500L);
                } catch (InterruptedException exception) {
                    // Interruption ends the wait with the InterruptedException as the error.
                    emitter.onError((Throwable) exception);
                    return;
                }
            }
        } while (!allDone);
        Logger.getLogger().info(this.logTag, "All operations done for album '" + this.albumId + "'");
        emitter.onComplete();
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Delegates to the private constructor; the marker argument is not used.
         */
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }
}
