/*
 * Realm write transaction that records a file entry fetched from the server into the local file
 * tree, delegating to FileTreeSync.findOrCreateNode inside whatever transaction the caller runs.
 */
package com.evsatro.cloudikefiles.core.offline;

import io.realm.Realm;

import org.jetbrains.annotations.NotNull;

import com.evsatro.cloudikefiles.api.model.ApiFileEntry;
import com.evsatro.cloudikefiles.core.browser.FileTreeSync;

final class OfflineItemSaveTransaction implements Realm.Transaction {

    @NotNull final ApiFileEntry apiFileEntry;

    OfflineItemSaveTransaction(@NotNull ApiFileEntry apiFileEntry) {
        this.apiFileEntry = apiFileEntry;
    }

    @Override
    public final void execute(@NotNull Realm realm) {
        FileTreeSync.Companion.findOrCreateNode(apiFileEntry, realm);
    }
}
