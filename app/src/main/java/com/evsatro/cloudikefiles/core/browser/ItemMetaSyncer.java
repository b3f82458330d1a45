/*
 * Refreshes the stored metadata of one item from the server as an RxJava Completable source.
 * subscribe fetches the item's metadata through a blocking, retried API call. Unless the
 * subscriber has already disposed, saveItemMeta then cancels any download and upload for that
 * path, and inside one Realm transaction writes the server entry into the file tree and clears the
 * pending operation for the path. Any failure along the way is reported through onError.
 */
package com.evsatro.cloudikefiles.core.browser;

import com.evsatro.cloudikefiles.api.RestHelper;
import com.evsatro.cloudikefiles.api.model.ApiFileEntry;
import com.evsatro.cloudikefiles.core.FileManager;

import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.realm.Realm;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ItemMetaSyncer implements CompletableOnSubscribe {
    public static final Companion Companion = new Companion(null);
    private final String itemPath;

    public ItemMetaSyncer(String itemPath) {
        this.itemPath = itemPath;
    }

    @Override
    public void subscribe(final CompletableEmitter emitter) {
        // The API receives the path without its leading slashes, e.g. "/docs/a.txt" becomes
        // "docs/a.txt", while the unstripped itemPath is the one used for cancelling and saving.
        String path = dropSlash(this.itemPath);
        try {
            ApiFileEntry meta = (ApiFileEntry) RestHelper.withRetry(FileManager.Companion.getBrowser().getApi()
                    .getMetadata(FileManager.Companion.getInstance().getToken(),
                            path, false, 10, 0)).blockingGet();
            // If the subscriber disposed during the blocking call, nothing is saved and no
            // terminal event is sent.
            if (!emitter.isDisposed()) {
                String str = this.itemPath;
                saveItemMeta(str, meta);
                emitter.onComplete();
            }
        } catch (Throwable th) {
            // Errors from the request, the retry helper or the save all end up here.
            emitter.onError(th);
        }
    }

    // Strips leading '/' characters; a path made only of slashes becomes empty
    private final String dropSlash(String path) {
        int length = path.length();
        for (int i = 0; i < length; i++) {
            if (path.charAt(i) != '/') {
                return path.subSequence(i, path.length()).toString();
            }
        }
        return "";
    }

    private final void saveItemMeta(final String path, final ApiFileEntry meta) {
        FileManager.Companion.getDownloader().cancelByPath(path);
        FileManager.Companion.getUploader().cancelByPath(path);

        FileManager fileManager = FileManager.Companion.getInstance();
        try (Realm db = (Realm) fileManager.getRealm()) {
            db.executeTransaction(new Realm.Transaction() {
                @Override
                public final void execute(Realm realm) {
                    FileTreeSync.Companion.findOrCreateNode(meta, realm);
                    FileManager.Companion.getOperations().removeOperation(path);
                }
            });
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
