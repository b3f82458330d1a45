/*
 * A ViewPager adapter that shows one full-screen page per PhotoItem from the paged list kept by
 * its superclass. Each page is inflated, wired to the caller's tap, dismiss and fling callbacks,
 * and then handed to Glide, whose listener hides the spinner or shows the failure text. On video
 * pages, the play button triggers a click listener that either downloads the local file or asks
 * the timeline for a stream link. That link comes back through ContentReceivedAction to
 * launchViewIntent. The timeline passed to the constructor is shared with those listeners through
 * the static accessors.
 */
package com.evsatro.evsatro.ui.photos.preview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.evsatro.evsatro.ui.photos.helper.PhotosHelper;
import com.evsatro.evsatro.ui.utils.FlingLayout;
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;
import com.evsatro.cloudikephotos.core.data.dto.PhotoItemContent;
import com.evsatro.cloudikephotos.core.timeline.PhotoTimeline;
import com.evsatro.logging.Logger2;
import com.telkomsel.cloudmax.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;

public final class FullScreenPhotoAdapter extends PagedPagerAdapter<PhotoItem> {
    public static final Companion Companion = new Companion();

    /**
     * The single-tap listener is set on every photo view this adapter creates.
     */
    private final ImageViewTouch.OnImageViewTouchSingleTapListener touchListener;
    private final Function0<Unit> dismissAction;
    /**
     * This receives the fling updates from each page's FlingLayout, while dismissAction is called
     * when a fling closes the page.
     */
    private final Function3<Integer, Integer, Float, Unit> flingListener;
    private final PhotoTimeline timeline;

    // Accessors used by the click listener and its callbacks
    public static final PhotoTimeline getTimeline(FullScreenPhotoAdapter adapter) {
        return adapter.timeline;
    }

    /**
     * This is the entry point ContentReceivedAction uses to reach the private launchViewIntent
     * once a stream link has arrived.
     */
    public static final void launchContent(FullScreenPhotoAdapter adapter, Context context, PhotoItemContent content) {
        adapter.launchViewIntent(context, content);
    }

    public FullScreenPhotoAdapter(ImageViewTouch.OnImageViewTouchSingleTapListener onViewTapListener,
                                  Function0<Unit> disListener,
                                  Function3<? super Integer, ? super Integer, ? super Float, Unit> flingListener,
                                  PhotoTimeline timeline) {
        super();
        touchListener = onViewTapListener;
        dismissAction = disListener;
        this.flingListener = (Function3<Integer, Integer, Float, Unit>) flingListener;
        this.timeline = timeline;
    }

    @Override
    public Object createItemView(ViewGroup container, int position) {
        final View root = LayoutInflater.from(container.getContext())
                .inflate(R.layout.item_full_screen_photo, container, false);
        final ShowLoadFailureAction failureAction = new ShowLoadFailureAction(root);

        FlingLayout flingLayout = (FlingLayout) root.findViewById(R.id.fl_root);
        flingLayout.setDismissListener(dismissAction);
        flingLayout.setFlingChangeListener(flingListener);

        // If the paged list is missing or the position is past its end, the item is null and the
        // page shows the failure state instead of binding.
        final PhotoItem photoItem = (getPages() != null && position < getPages().size()) ? getPages().get(position) : null;

        ImageViewTouch img;

        if (photoItem != null) {
            img = (ImageViewTouch) root.findViewById(R.id.photo_img);
            img.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
            // Pinch zoom and double-tap zoom are enabled only for photos, so video thumbnails stay
            // fixed at fit-to-screen.
            img.setScaleEnabled(photoItem.getMediaType() == PhotoItem.MediaType.PHOTO);
            img.setSingleTapListener(touchListener);
            img.setDoubleTapEnabled(photoItem.getMediaType() == PhotoItem.MediaType.PHOTO);
            img.setOnDrawableChangedListener(null);

            bindPhotoItem(root, photoItem, img, failureAction);
        } else {
            // The root is not attached yet at this point, so the isShown check inside the failure
            // action leaves the layout unchanged; only the error is logged.
            failureAction.invoke();
            Logger2.getLogger().error("PreviewItemAdapter", "photoItem is null, position " + position + " size " + (getPages() != null ? Integer.valueOf(getPages().size()) : null));
        }
        // The pager expects the created view to be added here, and the same root is returned as
        // the key that isViewFromObject compares against.
        container.addView(root);
        return root;
    }

    @Override
    public void destroyItemView(ViewGroup container, int position, Object obj) {
        // The object passed in is the root returned by createItemView, so removing it undoes the
        // addView.
        container.removeView((View) obj);
    }

    private void bindPhotoItem(final View view,
                               PhotoItem photoItem,
                               final ImageViewTouch img,
                               ShowLoadFailureAction failureAction) {

        // The helper returns null when it has no request for this item, and that case goes
        // straight to the failure state.
        RequestBuilder request = PhotosHelper.loadThumbnail$default(PhotosHelper.instance, img, photoItem,
                "PreviewItemAdapter", false, false, 16, null);
        if (request != null) {
            request.priority(Priority.HIGH);

            // The listener updates the spinner and play button of this page only, because it holds
            // this page's root view.
            request.listener(new PhotoLoadListener(view, photoItem, failureAction, img));
            request.into((ImageView) img);
            if (request == null) {
                failureAction.invoke();
            }
        } else {
            failureAction.invoke();
        }

        // Only video pages get a click handler on the play button; the button is made visible
        // later by PhotoLoadListener.
        if (photoItem.getMediaType() == PhotoItem.MediaType.VIDEO) {
            AppCompatImageView playVideo = view.findViewById(R.id.play_video);
            playVideo.setOnClickListener(new PlayVideoClickListener(this, photoItem, view));
        }
    }

    /**
     * With a null context nothing is launched and no error is reported.
     */
    private final void launchViewIntent(Context context, final PhotoItemContent content) {
        if (context != null) {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(content.getUrl()), content.getMimeType());
            // This grants the chosen viewer read access to the URI, since it may point at content
            // the viewer cannot otherwise open.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                ContextCompat.startActivity(context, intent, null);
            } catch (android.content.ActivityNotFoundException e) {
                // No installed app can play this file type.
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
