/*
 * Handles a tap on the play button of a video page. If the item has a non-empty local path, it
 * hands the item and the adapter's timeline to PhotosHelper.downloadPhoto. Otherwise it shows a
 * progress dialog and asks the timeline for a stream link. The result comes back on the main
 * thread to ContentReceivedAction, or to ContentErrorAction on error.
 */
package com.evsatro.evsatro.ui.photos.preview;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.evsatro.evsatro.ui.DialogUtils;
import com.evsatro.evsatro.ui.photos.helper.PhotosHelper;
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;
import com.evsatro.cloudikephotos.core.data.dto.PhotoItemContent;
import com.telkomsel.cloudmax.R;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.rxkotlin.SubscribersKt;
import io.reactivex.schedulers.Schedulers;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

final class PlayVideoClickListener implements View.OnClickListener {
    final FullScreenPhotoAdapter adapter;
    final PhotoItem item;
    final View view;

    PlayVideoClickListener(FullScreenPhotoAdapter adapter, PhotoItem item, View view) {
        this.adapter = adapter;
        this.item = item;
        this.view = view;
    }

    @Override
    public final void onClick(View v) {
        CharSequence localPath = item.getLocalPath();

        // Both null and an empty path count as having no local copy, so they take the stream-link
        // branch.
        if (!(localPath == null || localPath.length() == 0)) {
            View root = view;
            AppCompatImageView playVideo = root.findViewById(R.id.play_video);
            PhotosHelper.instance.downloadPhoto(playVideo.getContext(), FullScreenPhotoAdapter.getTimeline(adapter), item);
        } else {
            View root = view;
            Context context = root.getContext();

            // Without a context, no dialog is shown and no stream link is requested, so the tap
            // does nothing.
            if (context != null) {
                final androidx.appcompat.app.AlertDialog dialog = DialogUtils.factory.showProgressDialog(
                        context,
                        context.getString(R.string.common__progress__pleaseWait),
                        R.string.common__action__cancel,
                        true,
                        null);
                // The link is fetched on the io scheduler, and results are delivered on the main
                // thread so the dialog can be dismissed and an activity started.
                Single single = FullScreenPhotoAdapter.getTimeline(adapter).getStreamLink(item)
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
                Function1<PhotoItemContent, Unit> receivedAction =
                        new ContentReceivedAction(dialog, context, this);
                // The same dialog goes to both callbacks so that either a success or an error can
                // close it.
                SubscribersKt.subscribeBy(
                        single,
                        new ContentErrorAction(dialog),
                        receivedAction);
            }
        }
    }
}
