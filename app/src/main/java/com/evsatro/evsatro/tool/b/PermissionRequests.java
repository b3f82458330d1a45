/*
 * Builds permission requests for storage and contacts features and hands them to
 * PermissionsHandler, adding an optional toast when the user denies them. Each public method picks
 * the permissions and a formatted denial message, then goes through
 * requestPermissionsWithRationale. That method can show a confirm dialog first, but only when a
 * rationale message is given, and every public method here passes null for it. The request then
 * goes to PermissionsHandler.requestPermissions. Its result passes through notifyPermissionResult,
 * which may show the toast and always forwards the outcome to the caller's callback.
 */
package com.evsatro.evsatro.tool.b;

import static com.evsatro.evsatro.tool.b.PermissionsHandler.hasPermission;
import static com.evsatro.evsatro.tool.b.PermissionsHandler.requestPermissions;

import android.Manifest;
import android.content.Context;
import android.widget.Toast;

import com.evsatro.evsatro.tool.AppUtils;
import com.evsatro.evsatro.tool.b.PermissionsHandler.PermissionRequester;
import com.evsatro.evsatro.tool.b.PermissionsHandler.ResultCallback;
import com.evsatro.evsatro.ui.DialogUtils;
import com.telkomsel.cloudmax.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PermissionRequests {

    public static void requestStoragePermission(
            Context ctx,
            PermissionRequester r,
            ResultCallback callback,
            boolean showSkipBtn,
            boolean showMessage) {

        // When showMessage is false the message stays null, so a denial produces no toast and only
        // the callback reports it.
        String msg = showMessage ? String.format(
                ctx.getString(R.string.permissions__denied__mediaUpload),
                ctx.getString(R.string.app__name)) : null;

        requestSinglePermission(
                ctx,
                r,
                callback,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                null,
                msg
        );
    }

    public static void requestContactsSyncPermission(
            Context ctx,
            PermissionRequester r,
            ResultCallback callback,
            boolean showSkipBtn,
            boolean showMessage) {

        // Both contacts permissions go in one request, so the result is ok only when read and
        // write are both granted.
        List<String> permissions = Arrays.asList(
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS
        );
        String msg = showMessage ? String.format(
                ctx.getString(R.string.permissions__denied__contactsSync),
                ctx.getString(R.string.app__name)) : null;

        requestPermissionsWithRationale(
                ctx,
                r,
                callback,
                permissions,
                null,
                null,
                msg
        );
    }

    public static void requestContactsBackupPermission(
            Context ctx,
            PermissionRequester r,
            ResultCallback callback,
            boolean showSkipBtn,
            boolean showMessage) {

        // Backup asks only for READ_CONTACTS, unlike sync, which also needs WRITE_CONTACTS.
        String msg = showMessage ? String.format(
                ctx.getString(R.string.permissions__denied__contactsBackup),
                ctx.getString(R.string.app__name)) : null;

        requestSinglePermission(
                ctx,
                r,
                callback,
                Manifest.permission.READ_CONTACTS,
                null,
                msg
        );
    }


    /**
     * The caller supplies the denial text directly; passing null suppresses the toast.
     */
    public static void requestStoragePermissionWithMessage(
            Context ctx,
            PermissionRequester r,
            ResultCallback callback,
            boolean showSkipBtn,
            String messageText) {

        requestSinglePermission(
                ctx,
                r,
                callback,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                null,
                messageText
        );
    }

    private static void requestSinglePermission(
            Context ctx,
            PermissionRequester r,
            ResultCallback callback,
            String permission,
            String rationaleMessage,
            String deniedMessage) {

        // The single permission is wrapped in a one-element list, and the rationale title is
        // always null on this path.
        requestPermissionsWithRationale(
                ctx,
                r,
                callback,
                Collections.singletonList(permission),
                null,
                rationaleMessage,
                deniedMessage
        );
    }

    private static void requestPermissionsWithRationale(
            Context ctx,
            PermissionRequester r,
            ResultCallback callback,
            List<String> permissions,
            String rationaleTitle,
            String rationaleMessage,
            String deniedMessage) {

        // The rationale is needed only if at least one permission is still missing; if all are
        // held, no dialog appears and the handler answers ok at once.
        boolean needRationale = false;

        if (rationaleMessage != null) {
            // The loop stops at the first missing permission because one is enough to require the
            // dialog.
            for (String p : permissions) {
                if (!hasPermission(ctx, p)) {
                    needRationale = true;
                    break;
                }
            }
        }

        // Deferring the request in a Runnable lets the same call run either immediately or from
        // the dialog's confirm button.
        Runnable requestingPermission = () ->
                requestPermissionsAndRun(ctx, r, permissions, deniedMessage, callback);

        if (rationaleMessage == null || !needRationale) {
            requestingPermission.run();
        } else {

            DialogUtils.createConfirmDialog(ctx, rationaleMessage, rationaleTitle,
                    R.string.common__action__ok, 0, new DialogUtils.DialogCallback() {
                        @Override
                        public void onConfirm() {
                            requestingPermission.run();
                        }

                        // Cancelling does nothing, so if the user dismisses the rationale the
                        // callback is never invoked.
                        @Override
                        public void onCancel() {
                        }
                    });
        }
    }

    private static void requestPermissionsAndRun(
            Context ctx,
            PermissionRequester r,
            List permissions,
            String deniedMessage,
            ResultCallback callback) {

        // The raw List is passed where a Collection of strings is expected; the lambda adapts the
        // handler's result to the toast-and-forward step.
        requestPermissions(ctx, r, permissions, (ok, ps) ->
                notifyPermissionResult(deniedMessage, callback, ok, ps));
    }


    private static void notifyPermissionResult(String deniedMessage, ResultCallback callback, boolean ok, String[] ps) {
        // The toast appears only on failure and only when a denial message was built; the callback
        // below still runs in every case.
        if (!ok && deniedMessage != null) {
            AppUtils.showToastText(deniedMessage, Toast.LENGTH_LONG);
        }
        callback.onPermissionsReqResult(ok, ps);
    }
}
