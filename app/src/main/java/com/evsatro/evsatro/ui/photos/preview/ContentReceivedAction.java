/*
 * Handles a resolved stream link for a video page on the main thread: it dismisses the progress
 * dialog if there is one, logs the content, and passes it to the adapter that owns the clicked
 * page, which opens it in an external viewer.
 */
package com.evsatro.evsatro.ui.photos.preview;

import android.content.Context;

import com.evsatro.cloudikephotos.core.data.dto.PhotoItemContent;
import com.evsatro.logging.Logger2;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class ContentReceivedAction extends Lambda<Unit> implements Function1<PhotoItemContent, Unit> {
    final androidx.appcompat.app.AlertDialog dialog;
    final Context context;
    final PlayVideoClickListener playVideoClickListener;

    @Override
    public Unit invoke(PhotoItemContent content) {
        onContentReceived(content);
        return Unit.INSTANCE;
    }

    public final void onContentReceived(PhotoItemContent it) {
        if (dialog != null)
            dialog.dismiss();
        Logger2.getLogger().info("PreviewItemAdapter", "Received PhotoItemContent: " + it);
        FullScreenPhotoAdapter.launchContent(playVideoClickListener.adapter, context, it);
    }

    ContentReceivedAction(androidx.appcompat.app.AlertDialog dialog, Context context, PlayVideoClickListener playVideoClickListener) {
        // The 1 is the Kotlin lambda arity, matching the single PhotoItemContent argument of
        // invoke.
        super(1);
        this.dialog = dialog;
        this.context = context;
        this.playVideoClickListener = playVideoClickListener;
    }
}
