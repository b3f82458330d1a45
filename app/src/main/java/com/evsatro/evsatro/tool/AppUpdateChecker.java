/*
 * Checks on a background thread whether the server reports a newer app version, and offers a soft
 * update dialog for it. A separate path stores a hard-blocked version and replaces the current
 * screen with HardBlockActivity. checkForUpdate starts the thread and checkRemoteVersion fetches
 * and compares the versions. promptUpdate then either shows the dialog on the current activity's
 * UI thread, or keeps the version in two volatile static fields until showPendingUpdate is called.
 * Both dialog buttons record the version as skipped, and isBlockedVersion compares the running
 * version with the stored hard-blocked one.
 */
package com.evsatro.evsatro.tool;

import android.content.Intent;

import com.evsatro.evsatro.App;
import com.evsatro.evsatro.BaseActivity;
import com.evsatro.evsatro.HardBlockActivity;
import com.evsatro.evsatro.ui.DialogUtils;
import com.evsatro.evsatro.work.Api;
import com.evsatro.evsatro.work.ConnectionManager;
import com.telkomsel.cloudmax.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdateChecker {

    private static volatile boolean updatePending = false;
    private static volatile String pendingVersion = "";

    public static void checkForUpdate(String currentVersion) {
        // The network call must stay off the UI thread, so each call starts a new thread; nothing
        // prevents two checks from running at once.
        new Thread(() -> checkRemoteVersion(currentVersion)).start();
    }

    private static void checkRemoteVersion(String currentVersion) {
        Api api = Api.getApi();
        try {
            // Expects a response shaped like {"version":{"version":"1.4.0"}}; a missing key throws
            // JSONException, which is only printed.
            JSONObject response = api.getVersionInfo();
            if (response != null) {
                JSONObject version = response.getJSONObject("version");
                String lowestVersion = version.getString("version");

                // The server's value counts as the version to move to; no prompt appears when it
                // is not ahead of currentVersion or equals the version the user already answered.
                if (isNewerVersion(currentVersion, lowestVersion) &&
                        !lowestVersion.equals(ConnectionManager.getPrefs().getSkippedVersion())) {
                    promptUpdate(lowestVersion);
                }
            }
        } catch (HttpException | AnswerException | JSONException | NetworkException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    // Shows the dialog now, or keeps it pending until an activity is available
    private static void promptUpdate(String version) {
        BaseActivity activity = App.getInstance().getCurrentActivity();
        // With no current activity, the version waits for showPendingUpdate; a later check
        // overwrites an earlier pending version.
        if (activity == null) {
            pendingVersion = version;
            updatePending = true;
            return;
        }
        // The dialog must be built on the UI thread, while this runs on the checker thread.
        activity.runOnUiThread(() -> showUpdateDialog(version, activity));
    }

    private static void showUpdateDialog(String version, BaseActivity activity) {
        // Cleared before showing, so a later showPendingUpdate call does not open a second dialog.
        updatePending = false;
        pendingVersion = "";
        // Checked again because a pending prompt may be shown long after checkRemoteVersion ran,
        // by which time the stored skipped version may have changed.
        if (!version.equals(ConnectionManager.getPrefs().getSkippedVersion())) {
            DialogUtils.createConfirmDialog(
                    activity,
                    activity.getString(R.string.update__softDialog__message),
                    activity.getString(R.string.update__softDialog__title),
                    R.string.common__action__update,
                    R.string.common__action__skip,
                    new DialogUtils.DialogCallback() {
                        @Override
                        public void onConfirm() {
                            // Confirm and cancel both record the version as skipped, so neither
                            // check offers it again.
                            ConnectionManager.getPrefs().setSkippedVersion(version);
                            activity.openStorePage();
                        }

                        @Override
                        public void onCancel() {
                            ConnectionManager.getPrefs().setSkippedVersion(version);
                        }
                    });
        }
    }

    public static void applyHardBlock(BaseActivity activity, String version) {
        // With a null activity nothing is stored and no screen opens.
        if (activity == null) return;
        // The version is persisted before the screen switch, so isBlockedVersion reports the block
        // on later launches too.
        ConnectionManager.getPrefs().setHardBlockedVersion(version);
        activity.runOnUiThread(() -> startHardBlockActivity(activity));
    }

    private static void startHardBlockActivity(BaseActivity activity) {
        Intent intent = new Intent(activity, HardBlockActivity.class);
        // CLEAR_TOP removes activities above the target, and finishing the caller keeps the user
        // from returning to it with Back.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public static boolean isBlockedVersion(String currentVersion) {
        if (currentVersion == null || currentVersion.isEmpty()) return false;
        String blockedVersion = ConnectionManager.getPrefs().getHardBlockedVersion();
        return currentVersion.equals(blockedVersion);
    }

    // True when lowestVersion is ahead of currentVersion, compared part by part
    private static boolean isNewerVersion(String currentVersion, String lowestVersion) {
        if (lowestVersion == null || currentVersion == null || currentVersion.isEmpty()) return false;
        // Each dot-separated part is parsed as an int and compared left to right over the shorter
        // length; a non-numeric part throws NumberFormatException, which checkRemoteVersion
        // catches.
        String[] currentVersionSplit = currentVersion.split("\\.");
        String[] lowestVersionSplit = lowestVersion.split("\\.");
        if (currentVersionSplit.length >= lowestVersionSplit.length) {
            for (int i = 0; i < lowestVersionSplit.length; i++) {
                if (Integer.parseInt(lowestVersionSplit[i]) > Integer.parseInt(currentVersionSplit[i]))
                    return true;
                else if (Integer.parseInt(currentVersionSplit[i]) > Integer.parseInt(lowestVersionSplit[i]))
                    return false;
            }
            // Current has at least as many parts, so an equal prefix means not newer: "1.2.0"
            // against "1.2" gives false, while "1.2.3" against "1.3" gives true at the second
            // part.
            return false;
        } else {
            for (int i = 0; i < currentVersionSplit.length; i++) {
                if (Integer.parseInt(lowestVersionSplit[i]) > Integer.parseInt(currentVersionSplit[i]))
                    return true;
                else if (Integer.parseInt(currentVersionSplit[i]) > Integer.parseInt(lowestVersionSplit[i]))
                    return false;
            }
            // Lowest has extra parts beyond an equal prefix, so it counts as newer whatever they
            // hold: current "1.2" against "1.2.1" or "1.2.0" both give true.
            return true;
        }
    }

    public static void showPendingUpdate() {
        // If there is still no current activity, promptUpdate keeps the version pending.
        if (updatePending) promptUpdate(pendingVersion);
    }
}
