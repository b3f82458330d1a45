/*
 * Shows or hides two child icons found by id after inflation; updateState sets both from three
 * flags and skips any icon the layout lacks.
 */
package com.evsatro.evsatro.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.telkomsel.cloudmax.R;

/**
 * Overlay on top of a cell that shows the cell's state icons
 * (offline/processing status and shared status).
 */
public class CellOverlayView extends FrameLayout {

    private ImageView favoriteIcon = null;
    private View shareIcon = null;

    public CellOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The lookups wait for onFinishInflate because the children exist only once inflation
        // ends; until then updateState changes nothing.
        favoriteIcon = findViewById(R.id.favoriteIcon);
        shareIcon = findViewById(R.id.shareIcon);
    }

    public void updateState(boolean isFavorite, boolean isShared, boolean isActive) {
        if (favoriteIcon != null) {
            if(isActive) {
                favoriteIcon.setImageResource(R.drawable.ic_fileitem_processing);
            } else {
                favoriteIcon.setImageResource(R.drawable.ic_fileitem_offline);
            }
            // One icon serves two flags: isActive picks the processing drawable, otherwise the
            // offline one, and the icon shows if either flag is set, e.g. favorite false and
            // active true shows the processing icon.
            favoriteIcon.setVisibility((isFavorite || isActive) ? VISIBLE : GONE);
        }
        if (shareIcon != null) {
            shareIcon.setVisibility(isShared ? VISIBLE : GONE);
        }
    }
}
