/*
 * A Glide listener for one full-screen page. When the image is ready, it hides the spinner and
 * shows the play button only for videos. When loading fails, it delegates to the shared failure
 * action. Both callbacks return false, so Glide still handles the target itself.
 */
package com.evsatro.evsatro.ui.photos.preview;

import com.telkomsel.cloudmax.R;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.evsatro.evsatro.ui.utils.SpinnerImageView;
import com.evsatro.evsatro.ui.utils.ViewUtilsKt;
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

final class PhotoLoadListener implements RequestListener<Drawable> {
    final View view;
    final PhotoItem item;
    final ShowLoadFailureAction failureAction;
    final ImageViewTouch touch;

    PhotoLoadListener(View view, PhotoItem item, ShowLoadFailureAction failureAction, ImageViewTouch touch) {
        this.view = view;
        this.item = item;
        this.failureAction = failureAction;
        this.touch = touch;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        // The page may already be detached or hidden by the time Glide calls back, and in that
        // case its views are left unchanged.
        if (view != null && view.isShown()) {
            SpinnerImageView progressBar = view.findViewById(R.id.progress_bar);
            ViewUtilsKt.setVisible(progressBar, false);

            AppCompatImageView playVideo = view.findViewById(R.id.play_video);
            ViewUtilsKt.setVisible(playVideo, item.getMediaType() == PhotoItem.MediaType.VIDEO);
        }

        // Returning false tells Glide the event was not consumed, so Glide still sets the drawable
        // on the ImageViewTouch.
        return false;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        // This shows the same failure state as a missing item or a null request.
        failureAction.invoke();
        return false;
    }
}
