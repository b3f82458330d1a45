/*
 * Runnable that subscribe hands to the database transaction, carrying the scanned bucket set into
 * BucketUpdater.
 */
package com.evsatro.cloudikephotos.core.timeline.bucket;

import com.evsatro.cloudikephotos.core.data.PhotoDatabase;

import java.util.Set;

import kotlin.collections.CollectionsKt;

final class BucketSaver implements Runnable {
   final PhotoDatabase database;
   final BucketFetcher fetcher;
   final Set buckets;
   final io.reactivex.CompletableEmitter emitter;

   @Override
   public final void run() {
      // Copies the set to a list in its insertion order and runs the replace inside that
      // transaction.
      BucketUpdater.INSTANCE.replaceBuckets(CollectionsKt.toList((Iterable)this.buckets), this.database.itemDao());
   }

   BucketSaver(PhotoDatabase database, BucketFetcher fetcher, Set buckets, io.reactivex.CompletableEmitter emitter) {
      this.database = database;
      this.fetcher = fetcher;
      this.buckets = buckets;
      this.emitter = emitter;
   }
}
