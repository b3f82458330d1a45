/*
 * Opens a local file in another app through an ACTION_VIEW intent. FileActions supplies the file
 * URI and MIME type, and the URI carries a read grant so the receiving app can open it. It is used
 * directly by PhotosHelper.downloadPhoto and by DownloadCompleteAction after a download.
 */
package com.evsatro.evsatro.ui.photos.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evsatro.evsatro.ui.files.helper.FileActions;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

final class OpenFileHandler implements Function1<String, Unit> {
    final Context context;

    OpenFileHandler(Context context) {
        this.context = context;
    }

    @Override
    public Unit invoke(String path) {
        openFile(path);
        return Unit.INSTANCE;
    }

    public final void openFile(String path) {
        Intent intent = new Intent("android.intent.action.VIEW");
        Uri uri = FileActions.instance.getFileUri(this.context, new File(path));
        // The MIME type is looked up from the URI string, not from the original path.
        intent.setDataAndType(uri, FileActions.instance.getMimeType(String.valueOf(uri)));
        // Flag value 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION, which lets the receiving app read
        // the file URI.
        intent.addFlags(1);
        try {
            // When no installed app can handle the intent, the ActivityNotFoundException is
            // swallowed and the user gets no feedback.
            this.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No installed app can view this file type.
        }
    }
}
