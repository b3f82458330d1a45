/*
 * Reacts to file-system change events that arrive as JSON objects. handleEvent reads the event
 * type and path and rewrites the version field as a number. Depending on the type, it then
 * refreshes the browser listing, invalidates cached content, deletes stored records or refreshes
 * storage info. Deletions go through deletePath, which opens a Realm from FileManager, runs a
 * FileDeleteTransaction that finds the FileRecord by path and deletes it recursively, and then
 * closes the Realm. Events are dropped while FileManager reports it is not prepared.
 */
package com.evsatro.cloudikefiles.events;

import com.evsatro.logging.Logger2;
import com.evsatro.cloudikefiles.core.FileManager;
import com.evsatro.cloudikefiles.core.model.FileRecord;
import com.evsatro.cloudikefiles.core.browser.FileTreeSync;
import com.evsatro.cloudikefiles.fs.PathUtilsKt;

import io.realm.Realm;

import java.io.Closeable;

import kotlin.io.CloseableKt;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless handler used through the single INSTANCE; the private constructor blocks other
 * instances.
 */
public final class FsWsEventHandler {

    public static final FsWsEventHandler INSTANCE = new FsWsEventHandler();

    private FsWsEventHandler() {
    }

    public final void handleEvent(JSONObject event) throws JSONException {
        Logger2.getLogger().info("FsWsEventHandler", "Event received " + event);

        String type = event.getString("type");
        Logger2.getLogger().info("FsWsEventHandler", "Event received of type '" + type + "'");

        // The type is read before this check, so an event without "type" still throws
        // JSONException to the caller even when FileManager is not prepared.
        if (!FileManager.Companion.getInstance().isPrepared()) {
            Logger2.getLogger().warn("FsWsEventHandler", "FileManager is not prepared to work");
            return;
        }

        // Events without a "path" fall back to "/", so a delete event with no path reaches
        // deletePath as root and is refused there.
        String path = "/";
        try {
            path = event.getString("path");
        } catch (JSONException ignored) {
        }

        // parseVersion changes the given event object in place, so the caller sees the numeric
        // version afterwards.
        parseVersion(event);

        String oldPath;

        switch (type) {
            case "file_created":
                FileManager.Companion.getBrowser().refreshPath(path);
                break;
            case "link_created":
                FileManager.Companion.getBrowser().refreshPath(path);
                break;
            case "file_new_content":
                FileManager.Companion.getBrowser().refreshPath(path);
                FileManager.Companion.getCache().invalidate(path);
                break;

            case "file_deleted":
            case "folder_deleted":
                deletePath(path);
                break;

            // The old location is removed from local records before the new path is refreshed; if
            // "oldpath" is missing, this is only logged and the refresh still runs.
            case "file_moved":
                try {
                    oldPath = event.getString("oldpath");
                    deletePath(oldPath);
                } catch (JSONException e) {
                    Logger2.getLogger().info("FsWsEventHandler", "No value for 'oldpath'", e);
                }
                FileManager.Companion.getBrowser().refreshPath(path);
                break;
            case "file_renamed":
                try {
                    oldPath = event.getString("oldname");
                    // "oldname" carries only a name, so the old full path is built from the new
                    // path's parent: if safeParentPath2 gives "/docs", withTrailingSlash makes
                    // "/docs/" and oldname "a.txt" yields "/docs/a.txt".
                    String oldPathDeletePath = PathUtilsKt.withTrailingSlash(PathUtilsKt.safeParentPath2(path)) + oldPath;
                    deletePath(oldPathDeletePath);
                } catch (JSONException e) {
                    Logger2.getLogger().info("FsWsEventHandler", "No value for 'oldname'", e);
                }
                FileManager.Companion.getBrowser().refreshPath(path);
                break;
            case "file_undeleted":
                FileManager.Companion.getBrowser().refreshPath(path);
                break;
            case "file_version_restored":
                FileManager.Companion.getBrowser().refreshPath(path);
                FileManager.Companion.getCache().invalidate(path);
                break;

            case "folder_created":
                FileManager.Companion.getBrowser().refreshPath(path);
                break;
            case "folder_moved":
                try {
                    oldPath = event.getString("oldpath");
                    deletePath(oldPath);
                } catch (JSONException e) {
                    Logger2.getLogger().info("FsWsEventHandler", "No value for 'oldpath'", e);
                }
                FileManager.Companion.getBrowser().refreshPath(path);
                break;
            case "folder_renamed":
                try {
                    oldPath = event.getString("oldname");
                    String oldPathDeletePath = PathUtilsKt.withTrailingSlash(PathUtilsKt.safeParentPath2(path)) + oldPath;
                    deletePath(oldPathDeletePath);
                } catch (JSONException e) {
                    Logger2.getLogger().info("FsWsEventHandler", "No value for 'oldname'", e);
                }
                FileManager.Companion.getBrowser().refreshPath(path);
                break;
            case "folder_undeleted":
                FileManager.Companion.getBrowser().refreshPath(path);
                break;

            case "link_deleted":
                FileManager.Companion.getBrowser().refreshPath(path);
                break;

            // Extradata events and unknown types (default) cause no local change.
            case "extradata_created":
            case "extradata_updated":
                // Do nothing
                break;

            case "storage_info":
                FileManager.Companion.getStorage().refresh();
                break;

            default:
                break;
        }
    }

    // Replaces the string "version" field of the event with its numeric value
    private final void parseVersion(JSONObject event) {
        try {
            String verStr = event.getString("version");
            // The field is removed before parsing, so a non-numeric value such as "abc" leaves the
            // event with no version at all, while "12" becomes 12L. A missing field throws at
            // getString, so the event stays unchanged.
            event.remove("version");
            long ver = Long.parseLong(verStr);
            event.put("version", ver);
        } catch (JSONException e) {
            Logger2.getLogger().error("FsWsEventHandler", "Error getting version, " + e.getMessage());
        } catch (NumberFormatException e) {
            Logger2.getLogger().error("FsWsEventHandler", "Error getting version, " + e.getMessage());
        }
    }

    private final void deletePath(String path) {
        // The root path is never deleted; the request is logged as critical and dropped.
        if (Intrinsics.areEqual(path, "/")) {
            Logger2.getLogger().critical("FsWsEventHandler", "Can't delete root folder: '" + path + "'", null);
            return;
        }

        // The try/finally with closeFinally closes the Realm as Kotlin's use does: any failure
        // from the transaction is rethrown, and a failure during close is added to it as
        // suppressed.
        Closeable closeable = (Closeable) FileManager.Companion.getInstance().getRealm();
        Throwable primary = null;
        try {
            ((Realm) closeable).executeTransaction(new FileDeleteTransaction(path));
        } catch (Throwable t) {
            primary = t;
            throw t;
        } finally {
            CloseableKt.closeFinally(closeable, primary);
        }
    }

    // Removes the stored record with the given path, if there is one
    private static final class FileDeleteTransaction implements Realm.Transaction {
        private final String path;

        @Override
        public final void execute(Realm realm) {
            // Matching is an exact string comparison on the "path" field; if no record is stored
            // for that path, the transaction does nothing.
            FileRecord fileRec = (FileRecord) realm.where(FileRecord.class).equalTo("path", this.path)
                    .findFirst();
            if (fileRec != null) {
                FileTreeSync.Companion.deleteRecursive(fileRec, realm);
            }

        }

        FileDeleteTransaction(String path) {
            this.path = path;
        }
    }
}
