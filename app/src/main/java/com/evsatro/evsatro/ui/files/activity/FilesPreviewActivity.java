/*
 * Builds and reads the launch intent of a file preview. newIntent puts the whole item list in the
 * shared FileItemsHolder, sorts the focus item into a type, and puts the item and its type in the
 * extras. onCreate reads both back, then either shows the preview fragment or finishes. The list
 * goes through the holder and not through the intent, so the holder is filled by newIntent before
 * the activity starts.
 */
package com.evsatro.evsatro.ui.files.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evsatro.evsatro.ui.files.fragments.preview.FileItemsHolder;
import com.evsatro.evsatro.ui.files.fragments.preview.FilePreviewFragment;
import com.evsatro.evsatro.ui.files.helper.FileItemExtensionsKt;
import com.evsatro.cloudikefiles.core.dto.FileItem;

import java.util.List;

/**
 * Hosts the preview of a file among the items given to newIntent, which are kept in
 * FileItemsHolder. Pictures and videos (MEDIA) open in FilePreviewFragment; there is no preview
 * for the other types.
 */
public final class FilesPreviewActivity extends AppCompatActivity {
    public static final Companion companion = new Companion();
    /**
     * Keys of the focus item and its type in the launch intent; both values go in as Serializable
     * and are read back with getSerializableExtra.
     */
    private static final String EXTRA_FOCUS_ITEM = "EXTRA_FOCUS_ITEM";
    private static final String EXTRA_PREVIEW_TYPE = "EXTRA_PREVIEW_TYPE";

    public enum PreviewType {
        MEDIA,
        AUDIO,
        DOC
    }

    public static final class Companion {
        private Companion() {
        }

        public final Intent newIntent(Activity activity, FileItem focusItem, List<FileItem> items) {
            FileItemsHolder.INSTANCE.setItems(items);
            PreviewType type;
            // The checks run in order: an image or video is MEDIA; otherwise an item with the
            // AUDIO icon type is AUDIO; anything else, including a folder, falls through to DOC.
            if (FileItemExtensionsKt.isImage(focusItem) || FileItemExtensionsKt.isVideo(focusItem)) {
                type = PreviewType.MEDIA;
            } else if (focusItem.getIconType() == FileItem.IconType.AUDIO) {
                type = PreviewType.AUDIO;
            } else {
                type = PreviewType.DOC;
            }
            Intent intent = new Intent(activity, FilesPreviewActivity.class);
            intent.putExtra(EXTRA_FOCUS_ITEM, focusItem);
            intent.putExtra(EXTRA_PREVIEW_TYPE, type);
            return intent;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreviewType type = (PreviewType) getIntent().getSerializableExtra(EXTRA_PREVIEW_TYPE);
        FileItem focusItem = (FileItem) getIntent().getSerializableExtra(EXTRA_FOCUS_ITEM);
        // Only the branch that shows FilePreviewFragment keeps the activity open; any other type
        // finishes it at once, so AUDIO and DOC items open nothing.
        switch (FilesPreviewTypeMapping.$SwitchMap$com$evsatro$evsatro$ui$files$activity$FilesPreviewActivity$PreviewType[type.ordinal()]) {
            case 1:
                // a recreated activity gets its fragment back from the fragment manager
                if (savedInstanceState == null) {
                    // The fragment is shown with show() as a dialog, not added to a container, so
                    // the activity sets no content view of its own.
                    FilePreviewFragment.Companion.newInstance(focusItem).show(getSupportFragmentManager(), "preview");
                }
                break;
            default:
                finish();
        }
    }
}
