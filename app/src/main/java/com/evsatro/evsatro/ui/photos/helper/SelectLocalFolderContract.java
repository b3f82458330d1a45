/*
 * Activity-result contract that opens SelectLocalFolderActivity with no input and returns the
 * folder path it reports, or null.
 */
package com.evsatro.evsatro.ui.photos.helper;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import com.evsatro.evsatro.ui.files.activity.SelectLocalFolderActivity;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class SelectLocalFolderContract extends ActivityResultContract<Unit, String> {
    @Override
    public String parseResult(int resultCode, Intent intent) {
        // -1 is RESULT_OK. A cancel or a missing intent gives null, and so does a result intent
        // without the EXTRA_FOLDER_PATH extra.
        if (resultCode != -1 || intent == null) {
            return null;
        }
        return intent.getStringExtra("EXTRA_FOLDER_PATH");
    }

    @Override
    public Intent createIntent(Context context, Unit input) {
        Intrinsics.checkNotNullParameter(context, "context");
        return new Intent(context, SelectLocalFolderActivity.class);
    }
}
