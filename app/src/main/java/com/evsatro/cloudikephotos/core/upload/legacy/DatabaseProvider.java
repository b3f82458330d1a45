/*
 * Singleton no-argument function that the worker wraps in a Kotlin Lazy. As a result the photo
 * database is fetched from PhotoManager, with false as the argument, only on first access.
 */
package com.evsatro.cloudikephotos.core.upload.legacy;

import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.core.data.PhotoDatabase;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class DatabaseProvider extends Lambda implements Function0 {
    public static final DatabaseProvider instance = new DatabaseProvider();

    DatabaseProvider() {
        super(0);
    }

    @Override
    public Object invoke() {
        return this.getDatabase();
    }

    public final PhotoDatabase getDatabase() {
        return PhotoManager.INSTANCE.getDatabase(false);
    }
}
