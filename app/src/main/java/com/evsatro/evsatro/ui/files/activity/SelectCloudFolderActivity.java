package com.evsatro.evsatro.ui.files.activity;

import com.telkomsel.cloudmax.R;

/**
 * Folder picker of the cloud tree (move, copy): folder mode, the chosen folder is returned in
 * EXTRA_FOLDER_PATH.
 */
public final class SelectCloudFolderActivity extends BaseSelectCloudActivity {

    @Override
    public String getDefaultButtonText() {
        return getString(R.string.common__action__move);
    }

    @Override
    public String getDefaultTitle() {
        return getString(R.string.files__selectFolder__title);
    }

    @Override
    public boolean isFolderMode() {
        return true;
    }
}
