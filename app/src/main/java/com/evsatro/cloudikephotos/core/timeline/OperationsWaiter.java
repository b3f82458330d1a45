/*
 * Blocks the subscribing thread until the backend reports every given operation as done, then
 * completes. subscribe takes a creation-time window from the oldest and newest operations and
 * collects their ids. It then pages through the backend's operations in that window, 500 per
 * request, and after each 500 ms pause starts again from the first page. It stops once a single
 * sweep has seen every tracked id in the done state. If the emitter is disposed, polling stops
 * silently; if the pause is interrupted, the Completable ends with an error.
 */
package com.evsatro.cloudikephotos.core.timeline;

import com.evsatro.cloudikephotos.network.PhotoApi;
import com.evsatro.cloudikephotos.network.RetryPolicyKt;
import com.evsatro.cloudikephotos.api.dto.OperationDto;
import com.evsatro.cloudikephotos.api.dto.OperationListDto;
import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.logging.Logger;

import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class OperationsWaiter
implements CompletableOnSubscribe {
    @NotNull
    public static final Companion Companion = new Companion(null);
	/**
	 * Each request is wrapped by withRetry and awaited with blockingGet, so a failure that
	 * survives the retries is thrown out of subscribe.
	 */
	@NotNull
	private final PhotoApi evsatroService;
	/**
	 * Must not be empty, since subscribe derives the time window from its oldest and newest
	 * elements.
	 */
	@NotNull
	private final List<OperationDto> operations;
	@NotNull
	private final String userId;

	public OperationsWaiter(@NotNull List<OperationDto> operations, 
                            @NotNull String userId, 
                            @NotNull PhotoApi evsatroService) {
        Intrinsics.checkNotNullParameter(operations, "operations");
        Intrinsics.checkNotNullParameter(userId, "userId");
        Intrinsics.checkNotNullParameter(evsatroService, "evsatroService");
        this.operations = operations;
        this.userId = userId;
        this.evsatroService = evsatroService;
    }

	@Override
	public void subscribe(@NotNull CompletableEmitter emitter) {
        boolean operationsDone;
        Intrinsics.checkNotNullParameter((Object)emitter, (String)"emitter");
        Logger.getInstance().log("PhWaitOpersTimeline", "Start waiting for operations to complete for user " + this.userId);
        // Oldest operation
        Iterator<OperationDto> iterator = this.operations.iterator();
        // The scan keeps the first element with the smallest createdAt, so for creation times 30,
        // 10, 20 it picks the one at 10. An empty list leaves this null, and the check below
        // throws.
        OperationDto oldestOperation = null;
        if (iterator.hasNext()) {
            oldestOperation = iterator.next();
            if (iterator.hasNext()) {
                long minCreatedAt = oldestOperation.getCreatedAt();
                do {
                    OperationDto candidate = iterator.next();
                    long createdAt = candidate.getCreatedAt();
                    if (minCreatedAt > createdAt) {
                        oldestOperation = candidate;
                        minCreatedAt = createdAt;
                    }
                } while (iterator.hasNext());
            }
        }
        Intrinsics.checkNotNull((Object)oldestOperation);
        long fromCreatedAt = oldestOperation.getCreatedAt();
        // Newest operation
        Iterator<OperationDto> newestIterator = this.operations.iterator();
        OperationDto newestOperation = null;
        if (newestIterator.hasNext()) {
            newestOperation = newestIterator.next();
            if (newestIterator.hasNext()) {
                long maxCreatedAt = newestOperation.getCreatedAt();
                do {
                    OperationDto candidate = newestIterator.next();
                    long createdAt = candidate.getCreatedAt();
                    if (maxCreatedAt < createdAt) {
                        newestOperation = candidate;
                        maxCreatedAt = createdAt;
                    }
                } while (newestIterator.hasNext());
            }
        }
        Intrinsics.checkNotNull((Object)newestOperation);
        long toCreatedAt = newestOperation.getCreatedAt();
        // Pages for the window can hold other operations, and this id list filters them out.
        Collection collection = new ArrayList(CollectionsKt.collectionSizeOrDefault(this.operations, 10));
        for (OperationDto operation : this.operations) {
            collection.add(operation.getId());
        }
        List ids = (List)collection;
        // Poll the backend page by page until every tracked operation is done
        do {
            // Each round restarts at the first page with an empty doneIds, so an operation counts
            // only if it is seen done in the current sweep.
            int offset = 0;
            List<OperationDto> trackedOperations;
            List<OperationDto> pageOperations;
            Set<Object> doneIds = new HashSet<Object>();
            do {
                // Page index times 500 gives the item offset: page 0 starts at item 0, page 1 at
                // item 500.
                OperationListDto operationsResponse = RetryPolicyKt.withRetry(this.evsatroService.getPhotoOperationsInRange(PhotoManager.INSTANCE.getToken(), this.userId, offset * 500, 500, fromCreatedAt, toCreatedAt)).blockingGet();
                ++offset;
                // Disposal is noticed only after the blocking request returns, and no terminal
                // event is emitted then.
                if (emitter.isDisposed()) {
                    return;
                }
                OperationListDto.OperationListEmbedded embedded = operationsResponse.getEmbedded();
                if (embedded == null || (pageOperations = embedded.getOperations()) == null) {
                    pageOperations = CollectionsKt.emptyList();
                }
                trackedOperations = new ArrayList<OperationDto>();
                for (OperationDto operation : pageOperations) {
                    if (ids.contains(operation.getId())) {
                        trackedOperations.add(operation);
                    }
                }
                // A page with no tracked operations leaves this true, so the sweep moves on to the
                // next page.
                operationsDone = true;
                for (OperationDto operation : trackedOperations) {
                    if (!Intrinsics.areEqual(operation.getState(), (Object)"done")) {
                        operationsDone = false;
                        break;
                    }
                }
                if (!operationsDone) {
                    Logger.getInstance().log("PhWaitOpersTimeline", "Not all operations done, operations: " + trackedOperations);
                } else {
                    for (OperationDto operation : trackedOperations) {
                        doneIds.add(operation.getId());
                    }
                }
            } while (operationsDone && !pageOperations.isEmpty());
            // A sweep ends at the first page with a pending tracked operation or at an empty page.
            // After a clean sweep the set must still cover all ids: if ids are A, B and C but only
            // A and B were seen done, polling continues.
            if (operationsDone && !doneIds.containsAll(ids)) {
                operationsDone = false;
            }
            if (!operationsDone) {
                try {
                    Logger.getInstance().log("PhWaitOpersTimeline", "Waiting for " + 500L + " millis");
                    // There is no overall timeout; polling goes on until everything is done, the
                    // emitter is disposed or the thread is interrupted.
                    Thread.sleep(500L);
                }
                catch (InterruptedException e) {
                    emitter.onError(e);
                    return;
                }
            }
        } while (!operationsDone);
        Logger.getInstance().log("PhWaitOpersTimeline", "All operations done");
        emitter.onComplete();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
