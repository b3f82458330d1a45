/*
 * Supplies the photo database as a Kotlin no-argument function. It serves as a lazy initializer,
 * so PhotoManager.getDatabase(false) runs only when the value is first needed.
 */
package com.evsatro.cloudikephotos.core.upload;

import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.core.data.PhotoDatabase;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class DatabaseProvider extends Lambda implements Function0 {
    /**
     * Holds no state, so one shared instance serves every caller.
     */
    public static final DatabaseProvider INSTANCE = new DatabaseProvider();

    DatabaseProvider() {
        super(0);
    }

    private PhotoDatabase createDatabase() {
        return PhotoManager.INSTANCE.getDatabase(false);
    }

    @Override
    public final PhotoDatabase invoke() {
        return createDatabase();
    }
}
