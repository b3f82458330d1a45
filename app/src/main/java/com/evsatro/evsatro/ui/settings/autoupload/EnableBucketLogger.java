/*
 * A no-argument function that logs at debug level that a bucket enable request succeeded, naming
 * the bucket's path. enableBucket runs it on completion, after the confirmed value is stored.
 */
package com.evsatro.evsatro.ui.settings.autoupload;

import com.evsatro.logging.Logger2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class EnableBucketLogger extends Lambda implements Function0 {
    final BucketListAdapter.SelectableBucket $bucket;

    EnableBucketLogger(BucketListAdapter.SelectableBucket selectableBucket) {
        super(0);
        this.$bucket = selectableBucket;
    }

    @Override
    public Object invoke() {
        logSuccess();
        return Unit.INSTANCE;
    }

    public final void logSuccess() {
        Logger2.getLogger().debug("BucketListAdapter", "enableBucket operation success. For - " + this.$bucket.getBucket().getPath());
    }
}
