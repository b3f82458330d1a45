/*
 * Fills one album row of a list: each bind stores the given selection manager, then either blanks
 * the recycled views for a missing item or shows the album's cover thumbnail, title, photo count
 * and date range. Views are looked up by id from itemView on every bind rather than cached. The
 * layout must therefore contain album_cover, album_title, album_count_items, album_date,
 * layout_gradient, album_gradient_top, checkbox_selected and layout_clickable, or the null checks
 * on the looked-up views throw. Tap handling and the selection checkbox's checked state come from
 * the SelectionManager, which owns the selected ids.
 */
package com.evsatro.evsatro.ui.photos.albums;

import android.view.View;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;
import com.evsatro.evsatro.tool.UiUtils;
import com.evsatro.evsatro.ui.photos.helper.DateRangeFormatter;
import com.evsatro.evsatro.ui.photos.helper.PhotosHelper;
import com.evsatro.evsatro.ui.utils.SelectionManager;
import com.evsatro.evsatro.ui.utils.ViewUtilsKt;
import com.evsatro.evsatro.ui.view.FontTextView;
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem;
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;
import com.telkomsel.cloudmax.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Keeps no view references of its own; apart from itemView, its only state is the selection
 * manager from the latest bind.
 */
public final class AlbumViewHolder extends RecyclerView.ViewHolder {

    public static final Companion Companion = new Companion(null);

    /**
     * Overwritten on every bind, including placeholder binds, so it always holds whatever the
     * adapter passed most recently, possibly null.
     */
    private SelectionManager selectionListener;

    public AlbumViewHolder(View view) {
        super(view);
        // Throws a NullPointerException for a null view before the holder is used.
        Intrinsics.checkNotNullParameter(view, "view");
    }

    /**
     * position is only forwarded to the selection manager's click setup, while thumbWidth and
     * thumbHeight become the Glide override size of the cover request, so the decoded bitmap
     * matches the cell rather than the original photo size.
     */
    public final void bind(AlbumItem item, int position, SelectionManager listener, int thumbWidth, int thumbHeight) {
        selectionListener = listener;
        // A placeholder row clears the cover, the three texts, the gradient, the checkbox and the
        // click binding that the recycled view last showed.
        if (item == null) {
            // Placeholder row of a paged list: clear every field
            View itemView = this.itemView;
            Intrinsics.checkNotNullExpressionValue(itemView, "itemView");
            ((AppCompatImageView) itemView.findViewById(R.id.album_cover)).setImageDrawable(null);
            View itemView2 = this.itemView;
            Intrinsics.checkNotNullExpressionValue(itemView2, "itemView");
            FontTextView title = (FontTextView) itemView2.findViewById(R.id.album_title);
            Intrinsics.checkNotNullExpressionValue(title, "itemView.album_title");
            title.setText("");
            View itemView3 = this.itemView;
            Intrinsics.checkNotNullExpressionValue(itemView3, "itemView");
            FontTextView countView = (FontTextView) itemView3.findViewById(R.id.album_count_items);
            Intrinsics.checkNotNullExpressionValue(countView, "itemView.album_count_items");
            countView.setText("");
            View itemView4 = this.itemView;
            Intrinsics.checkNotNullExpressionValue(itemView4, "itemView");
            FontTextView dateView = (FontTextView) itemView4.findViewById(R.id.album_date);
            Intrinsics.checkNotNullExpressionValue(dateView, "itemView.album_date");
            dateView.setText("");
            View itemView5 = this.itemView;
            // The no-photo gradient replaces whatever gradient the previously bound album used.
            itemView5.findViewById(R.id.layout_gradient).setBackgroundResource(R.drawable.album_gradient_no_photo);
            ViewUtilsKt.setVisible(itemView5.findViewById(R.id.album_gradient_top), false);
            // The checkbox is unchecked and hidden and the top gradient hidden, so a placeholder
            // never looks selectable.
            AppCompatCheckBox checkbox = (AppCompatCheckBox) itemView5.findViewById(R.id.checkbox_selected);
            checkbox.setChecked(false);
            ViewUtilsKt.setVisible(checkbox, false);
            View clickable = itemView5.findViewById(R.id.layout_clickable);
            // Removing both listeners makes a tap or long press on a placeholder do nothing, even
            // if the view was last bound to a real album.
            clickable.setOnClickListener(null);
            clickable.setOnLongClickListener(null);
        } else {
            final PhotoItem photo = item.getCover();
            // An album without a cover photo or without photos gets an empty cover and the
            // no-photo gradient.
            if (photo == null || item.getPhotoCount() == 0) {
                View itemView = this.itemView;
                Intrinsics.checkNotNullExpressionValue(itemView, "itemView");
                ((AppCompatImageView) itemView.findViewById(R.id.album_cover)).setImageDrawable(null);
                View itemView2 = this.itemView;
                Intrinsics.checkNotNullExpressionValue(itemView2, "itemView");
                itemView2.findViewById(R.id.layout_gradient).setBackgroundResource(R.drawable.album_gradient_no_photo);
            } else {
                View itemView = this.itemView;
                Intrinsics.checkNotNullExpressionValue(itemView, "itemView");
                // Set before the load starts, so this gradient also stays when loadThumbnail
                // returns null and the cover is cleared below.
                itemView.findViewById(R.id.layout_gradient).setBackgroundResource(R.drawable.album_gradient);
                PhotosHelper helper = PhotosHelper.instance;
                View itemView3 = this.itemView;
                Intrinsics.checkNotNullExpressionValue(itemView3, "itemView");
                AppCompatImageView cover = (AppCompatImageView) itemView3.findViewById(R.id.album_cover);
                Intrinsics.checkNotNullExpressionValue(cover, "itemView.album_cover");
                // The helper returns a Glide request for this photo, or null when it cannot build
                // one; the tag string and the two flags are passed through as given.
                RequestBuilder request = helper.loadThumbnail((View) cover, photo, "AlbumVH", true, false);
                if (request != null) {
                    // override fixes the decode size and centerCrop fills it by cropping the
                    // longer side; e.g. a 4000 by 3000 photo into a 300 by 300 cell is scaled to
                    // 400 by 300 and 50 pixels are cut from each side.
                    request.override(thumbWidth, thumbHeight);
                    request.centerCrop();
                    View itemView4 = this.itemView;
                    Intrinsics.checkNotNullExpressionValue(itemView4, "itemView");
                    request.into((AppCompatImageView) itemView4.findViewById(R.id.album_cover));
                } else {
                    // Clearing here keeps the previous album's picture from staying in the
                    // recycled view.
                    cover.setImageDrawable(null);
                }
            }
            View itemView = this.itemView;
            Intrinsics.checkNotNullExpressionValue(itemView, "itemView");
            FontTextView title = (FontTextView) itemView.findViewById(R.id.album_title);
            Intrinsics.checkNotNullExpressionValue(title, "itemView.album_title");
            title.setText((CharSequence) item.getDescription());
            View itemView2 = this.itemView;
            Intrinsics.checkNotNullExpressionValue(itemView2, "itemView");
            FontTextView countView = (FontTextView) itemView2.findViewById(R.id.album_count_items);
            Intrinsics.checkNotNullExpressionValue(countView, "itemView.album_count_items");
            View itemView3 = this.itemView;
            Intrinsics.checkNotNullExpressionValue(itemView3, "itemView");
            // The plural form is chosen by the photo count, so a count of 1 and a count of 5 can
            // select different strings of the photos__album__countItems__format resource.
            countView.setText((CharSequence) UiUtils.getQuantityString(itemView3.getContext(), R.plurals.photos__album__countItems__format, item.getPhotoCount()));
            // Without a start/end range the album's own date is shown as a single-day range
            if (item.getFirstPhotoCreatedAt() == 0 && item.getLastPhotoCreatedAt() == 0) {
                View itemView4 = this.itemView;
                Intrinsics.checkNotNullExpressionValue(itemView4, "itemView");
                FontTextView dateView = (FontTextView) itemView4.findViewById(R.id.album_date);
                Intrinsics.checkNotNullExpressionValue(dateView, "itemView.album_date");
                // createdAt is passed as both start and end; this branch needs both timestamps to
                // be 0, so an album with only one of them 0 takes the range branch with that 0 as
                // an endpoint.
                dateView.setText((CharSequence) DateRangeFormatter.INSTANCE.formatRange(item.getCreatedAt(), item.getCreatedAt()));
            } else {
                View itemView4 = this.itemView;
                Intrinsics.checkNotNullExpressionValue(itemView4, "itemView");
                FontTextView dateView = (FontTextView) itemView4.findViewById(R.id.album_date);
                Intrinsics.checkNotNullExpressionValue(dateView, "itemView.album_date");
                dateView.setText((CharSequence) DateRangeFormatter.INSTANCE.formatRange(item.getFirstPhotoCreatedAt(), item.getLastPhotoCreatedAt()));
            }
            // With no selection manager, this branch leaves the click binding, the checkbox and
            // the top gradient as the previous bind left them.
            if (this.selectionListener != null) {
                SelectionManager selection = this.selectionListener;
                Intrinsics.checkNotNull(selection);
                View itemView5 = this.itemView;
                Intrinsics.checkNotNullExpressionValue(itemView5, "itemView");
                View clickable = itemView5.findViewById(R.id.layout_clickable);
                Intrinsics.checkNotNullExpressionValue(clickable, "itemView.layout_clickable");
                // The manager attaches the tap handling to the clickable layout, keyed by the row
                // position and the album id.
                selection.setupItemClick(clickable, position, item, item.getId());
                SelectionManager selection2 = this.selectionListener;
                Intrinsics.checkNotNull(selection2);
                // In multiple-choice mode the top gradient and checkbox are shown; otherwise both
                // are hidden and the box is unchecked.
                if (selection2.isMultipleChoice()) {
                    View itemView6 = this.itemView;
                    Intrinsics.checkNotNullExpressionValue(itemView6, "itemView");
                    View gradientTop = itemView6.findViewById(R.id.album_gradient_top);
                    Intrinsics.checkNotNullExpressionValue(gradientTop, "itemView.album_gradient_top");
                    ViewUtilsKt.setVisible(gradientTop, true);
                    View itemView7 = this.itemView;
                    Intrinsics.checkNotNullExpressionValue(itemView7, "itemView");
                    AppCompatCheckBox checkbox = (AppCompatCheckBox) itemView7.findViewById(R.id.checkbox_selected);
                    Intrinsics.checkNotNullExpressionValue(checkbox, "itemView.checkbox_selected");
                    ViewUtilsKt.setVisible(checkbox, true);
                    View itemView8 = this.itemView;
                    Intrinsics.checkNotNullExpressionValue(itemView8, "itemView");
                    AppCompatCheckBox checkbox2 = (AppCompatCheckBox) itemView8.findViewById(R.id.checkbox_selected);
                    Intrinsics.checkNotNullExpressionValue(checkbox2, "itemView.checkbox_selected");
                    SelectionManager selection3 = this.selectionListener;
                    Intrinsics.checkNotNull(selection3);
                    // The checked state is read from the manager on every bind, so a selection
                    // survives view recycling as long as the manager still holds the album's id.
                    checkbox2.setChecked(selection3.isSelected(item.getId()));
                } else {
                    View itemView9 = this.itemView;
                    Intrinsics.checkNotNullExpressionValue(itemView9, "itemView");
                    View gradientTop2 = itemView9.findViewById(R.id.album_gradient_top);
                    Intrinsics.checkNotNullExpressionValue(gradientTop2, "itemView.album_gradient_top");
                    ViewUtilsKt.setVisible(gradientTop2, false);
                    View itemView10 = this.itemView;
                    Intrinsics.checkNotNullExpressionValue(itemView10, "itemView");
                    AppCompatCheckBox checkbox3 = (AppCompatCheckBox) itemView10.findViewById(R.id.checkbox_selected);
                    Intrinsics.checkNotNullExpressionValue(checkbox3, "itemView.checkbox_selected");
                    checkbox3.setChecked(false);
                    View itemView11 = this.itemView;
                    Intrinsics.checkNotNullExpressionValue(itemView11, "itemView");
                    AppCompatCheckBox checkbox4 = (AppCompatCheckBox) itemView11.findViewById(R.id.checkbox_selected);
                    Intrinsics.checkNotNullExpressionValue(checkbox4, "itemView.checkbox_selected");
                    ViewUtilsKt.setVisible(checkbox4, false);
                }
            }
        }
    }

    /**
     * Has no members; the marker constructor only delegates to the private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
