/*
 * Takes one websocket text frame, parses it as a JSON array of events and routes each event by its
 * "group" and "type" strings. Every "fs" event goes to the file event handler. A "storage_info"
 * event also updates the auto-quota flag or sends a payment-alert broadcast, and is passed to the
 * photo event handler too. Family events of five types are only remembered during the loop. After
 * the loop, the last one remembered is passed to the photo handler and then applied to
 * PhotosHelper according to its type. Exceptions from org.json or number parsing are caught and
 * rethrown unchanged through sneakyThrow.
 */
package com.evsatro.evsatro.websocket;

import com.evsatro.logging.Logger2;
import com.evsatro.evsatro.ui.photos.helper.PhotosHelper;
import com.evsatro.evsatro.work.ConnectionManager;
import com.evsatro.evsatro.work.PreferencesStore;
import com.evsatro.cloudikefiles.core.FileManager;
import com.evsatro.cloudikefiles.events.FsWsEventHandler;
import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.core.websocket.WsEventHandler;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MessageDispatcher {
    public static final Companion companion = new Companion(null);

    public final void dispatch(String msgContent) {
        try {
            // Only one family event is kept, so when a frame holds several, later ones overwrite
            // earlier ones and just the last is acted on after the loop.
            JSONObject familySharedProfileJson = null;
            Intrinsics.checkNotNullParameter(msgContent, "msgContent");
            JSONArray msgJsonArray = new JSONArray();
            try {
                // An unparsable frame is logged and leaves the empty array in place, so the loop
                // runs zero times and nothing is dispatched.
                msgJsonArray = new JSONArray(msgContent);
            } catch (Exception e) {
                Logger2.getLogger().verbose("MessageDispatcher", "Error parsing message", e);
            }
            int i = 0;
            int len = msgJsonArray.length();
            while (i < len) {
                int index = i;
                int i2 = i + 1;
                // getJSONObject throws if an element is not a JSON object, and that exception ends
                // processing of the rest of the frame.
                JSONObject msgJson = msgJsonArray.getJSONObject(index);
                // An element lacking either key is skipped without logging.
                if (msgJson.has("group") && msgJson.has("type")) {
                    String group = msgJson.getString("group");
                    String type = msgJson.getString("type");
                    if (group != null) {
                        // Equal hashes do not prove equal strings, so each case confirms the group
                        // with equals before acting.
                        switch (group.hashCode()) {
                            case -1281860764:
                                if (group.equals("family")) {
                                    // family_member_left is captured here, but the switch after
                                    // the loop has no case for it, so it only reaches the photo
                                    // handler.
                                    if (Intrinsics.areEqual((Object) type, (Object) "family_created") || Intrinsics.areEqual((Object) type, (Object) "family_deleted") || Intrinsics.areEqual((Object) type, (Object) "family_member_revoked") || Intrinsics.areEqual((Object) type, (Object) "family_user_joined") || Intrinsics.areEqual((Object) type, (Object) "family_member_left")) {
                                        familySharedProfileJson = msgJson;
                                        // This break leaves only the switch; the loop goes on to
                                        // the next element.
                                        break;
                                    }
                                }
                                break;
                            case -989034367:
                                group.equals("photos");
                                break;
                            case 3277:
                                if (group.equals("fs")) {
                                    if (Intrinsics.areEqual((Object) type, (Object) "storage_info")) {
                                        String quotaSizeText = msgJson.getString("quota_size");
                                        Intrinsics.checkNotNullExpressionValue(quotaSizeText, "msgJson.getString(\"quota_size\")");
                                        // parseLong throws NumberFormatException on non-numeric
                                        // text, which aborts the frame before any handler sees
                                        // this event.
                                        long quotaSize = Long.parseLong(quotaSizeText);
                                        String homeStorageText = msgJson.getString("home_storage_size");
                                        Intrinsics.checkNotNullExpressionValue(homeStorageText, "msgJson.getString(\"home_storage_size\")");
                                        long homeStorageSize = Long.parseLong(homeStorageText);
                                        // Example: quota 100 and home storage 40 clears the
                                        // auto-quota-exceeded flag. Quota 100 and home storage 100
                                        // is not less-than, so the payment alert broadcast is sent
                                        // instead and the flag is left as it was.
                                        if (homeStorageSize < quotaSize) {
                                            PreferencesStore prefs = ConnectionManager.getPrefs();
                                            Intrinsics.checkNotNullExpressionValue(prefs, "Connection.getPrefs()");
                                            prefs.setAutoQuotaExceeded(false);
                                        } else androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(ConnectionManager.getContext()).sendBroadcast(new android.content.Intent("com.telkomsel.cloudmax.ACTION_PAYMENT_ALERT"));
                                        // A storage_info event reaches the photo handler here and
                                        // then also the file handler below.
                                        WsEventHandler photosHandler = PhotoManager.getWsEventHandler();
                                        Intrinsics.checkNotNullExpressionValue(msgJson, "msgJson");
                                        photosHandler.handleEvent(msgJson);
                                    }
                                    // Runs for every "fs" event, whatever its type.
                                    FsWsEventHandler fsHandler = FileManager.getWsEventHandler();
                                    Intrinsics.checkNotNullExpressionValue(msgJson, "msgJson");
                                    fsHandler.handleEvent(msgJson);
                                    break;
                                }
                                break;
                        }
                    }
                }
                i = i2;
            }
            JSONObject familySharedProfileJson2 = familySharedProfileJson;
            if (familySharedProfileJson2 != null) {
                // The photo handler gets the family event before its fields are read, so it has
                // already run even if reading "resource" below throws.
                PhotoManager.getWsEventHandler().handleEvent(familySharedProfileJson2);
                String type2 = familySharedProfileJson2.getString("type");
                String familyId = familySharedProfileJson2.getString("family_id");
                Long sharedUserId = null;
                // "resource" is required for every family type, and getJSONObject throws when it
                // is absent.
                JSONObject resource = familySharedProfileJson2.getJSONObject("resource");
                if (resource.has("shared_user_id")) {
                    // shared_user_id is optional; when absent, null is passed on to
                    // onFamilyChanged.
                    sharedUserId = Long.valueOf(resource.getLong("shared_user_id"));
                }
                if (type2 != null) {
                    switch (type2) {
                        case "family_deleted":
                            PhotosHelper.instance.resetFamilyProfile();
                            return;
                        case "family_created":
                            PhotosHelper photosHelper = PhotosHelper.instance;
                            Intrinsics.checkNotNullExpressionValue(familyId, "familyId");
                            photosHelper.onFamilyChanged(familyId, sharedUserId);
                            return;
                        case "family_member_revoked":
                            // For a revoked member, "user_id" inside resource is required, and
                            // getLong throws if it is missing or not numeric.
                            PhotosHelper.instance.onFamilyIdUpdated(Long.valueOf(resource.getLong("user_id")));
                            return;
                        case "family_user_joined":
                            PhotosHelper.instance.refreshFamily();
                            return;
                    }
                }
            }
        } catch (Throwable t) {
            // Catches everything, including runtime exceptions, and rethrows the same object
            // without wrapping it.
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked JSON exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original Throwable is thrown as is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
