package com.evsatro.evsatro.ui.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.infinitescroll.CloudLayer;
import com.infinitescroll.CloudTile;
import com.infinitescroll.TileSize;
import com.telkomsel.cloudmax.R;

/**
 * Infinite scrolling clouds view.
 * <p>
 * Three {@link CloudLayer}s of repeating cloud tiles that can be scrolled together.
 * The layers are rebuilt when the view gets wider than the width they were built for.
 *
 * @see CloudLayer
 * @see CloudTile
 */
public class InfiniteCloudsView extends FrameLayout {

    /**
     * Created with the constructing thread's looper; all layer building is posted to it.
     */
    private Handler handler = new Handler();
    private CloudLayer backLayer; // the farthest clouds layer
    private CloudLayer middleLayer; // middle layer
    private CloudLayer frontLayer; // the nearest clouds layer
    /**
     * 0 until the first build finishes; before that onLayout only restarts a stalled build.
     */
    private int builtWidth = 0;
    private boolean animating = false;
    /**
     * Set when a posted build found no width; onLayout posts it again once there is one.
     */
    private boolean buildStalled = false;

    public InfiniteCloudsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if(buildStalled && getWidth() > 0) {
            buildStalled = false;
            buildClouds();
            return;
        }
        // Only growth triggers a rebuild; a narrower view keeps the wider layers.
        if(builtWidth == 0) return;
        int w = getWidth();
        if(w <= 0) return;
        if(w > builtWidth) {
            // Rebuild the layers for the new width, keeping the animation state
            boolean wasAnimating = animating;
            if(wasAnimating) {
                stopAnimation();
            }
            // The old layers are removed now, but the new ones are added only when the posted
            // build runs.
            removeAllViews();
            buildClouds();
            if(wasAnimating) {
                startAnimation();
            }
        }
    }

    private void buildClouds() {
        // Posted so it runs after the current layout pass; if the view has no width yet, onLayout
        // posts it again once it has one.
        handler.post(new Runnable() {
            @Override
            public void run() {
                int w = getWidth();
                if(w <= 0) {
                    buildStalled = true;
                    return;
                }
                boolean wasAnimating = animating;
                if(wasAnimating) {
                    stopAnimation();
                }
                int tileWidth = getResources().getInteger(R.integer.home_clouds_tile_width);
                int tileHeight = getResources().getInteger(R.integer.home_clouds_tile_height);

                int width = w;
                // At least two tiles, then enough to cover the width. Example: width 1080 and tile
                // width 400 give 3 tiles (1200 ≥ 1080).
                int numTiles=2;
                while (numTiles * tileWidth < width) {
                    numTiles++;
                }

                backLayer = createLayer(tileWidth, tileHeight, numTiles, R.drawable.home_clouds_45);
                middleLayer = createLayer(tileWidth, tileHeight, numTiles, R.drawable.home_clouds_70);
                frontLayer = createLayer(tileWidth, tileHeight, numTiles, R.drawable.home_clouds_100);

                // Added back to front, so the front layer draws on top.
                addView(backLayer);
                addView(middleLayer);
                addView(frontLayer);
                // Set last, so onLayout only compares against a width whose layers exist.
                builtWidth = w;
                if(wasAnimating) {
                    startAnimation();
                }
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        buildClouds();
    }

    /**
     * Start scrolling all cloud layers.
     */
    public void startAnimation() {
        // Stops first, so a repeated call never leaves layers scrolling twice.
        stopAnimation();
        // Layers not built yet are skipped, but animating is still set, so the posted build
        // starts them once it runs.
        if (backLayer != null) {
            backLayer.startScrolling(true, 1);
        }
        if (middleLayer != null) {
            middleLayer.startScrolling(false, 1);
        }
        if (frontLayer != null) {
            frontLayer.startScrolling(true, 2);
        }
        animating = true;
    }

    /**
     * Stop all animations.
     */
    public void stopAnimation() {
        if (backLayer != null) {
            backLayer.stopScrolling();
        }
        if (middleLayer != null) {
            middleLayer.stopScrolling();
        }
        if (frontLayer != null) {
            frontLayer.stopScrolling();
        }
        animating = false;
    }

    private CloudLayer createLayer(int tileWidth, int tileHeight, int numTiles, int imageResId) {
        CloudLayer layer = new CloudLayer(getContext(), new TileSize(tileWidth, tileHeight));
        layer.setClickable(false);
        layer.setFocusableInTouchMode(false);
        for (int i=0; i<numTiles; ++i) {
            CloudTile tile = new CloudTile(getContext());
            // Each tile gets its index as both id and tag; ids repeat across the three layers.
            tile.setId(i);
            tile.setImageResource(imageResId);
            tile.setScaleType(ImageView.ScaleType.CENTER_CROP);
            tile.setTag(i);
            layer.addTile(tile);
        }
        return layer;
    }
}
