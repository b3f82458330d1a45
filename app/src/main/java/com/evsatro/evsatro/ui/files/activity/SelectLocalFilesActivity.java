/*
 * Lets the user choose local files to upload and returns their paths to the caller. onCreate
 * chooses the list fragment once from EXTRA_MEDIA and finds it again after recreation. The bar
 * buttons and the confirm button all act through that one fragment, and confirm copies its
 * selected paths into the result. Back is handed to the storage browser while it is inside a
 * folder.
 */
package com.evsatro.evsatro.ui.files.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evsatro.evsatro.ui.files.fragments.local.BaseFilesFragment;
import com.evsatro.evsatro.ui.files.fragments.local.LocalFilesFragment;
import com.evsatro.evsatro.ui.files.fragments.local.MediaSelectionFragment;
import com.evsatro.files.FileManager;
import com.telkomsel.cloudmax.R;

/**
 * Picks local files to upload: the device's photos and videos (EXTRA_MEDIA) or any file on its
 * storage. The paths chosen are returned in EXTRA_FILE_PATHS.
 */
public final class SelectLocalFilesActivity extends AppCompatActivity {
    public static final String EXTRA_MEDIA = "EXTRA_MEDIA";
    public static final String EXTRA_FILE_PATHS = "EXTRA_FILE_PATHS";
    /**
     * Assigned on both branches of onCreate before any click handler can run; every handler and
     * onBackPressed use it.
     */
    private BaseFilesFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files_local_select);
        boolean media = getIntent().getBooleanExtra(EXTRA_MEDIA, false);
        // On a fresh start the fragment is added with commitNow so it exists at once. After
        // recreation the fragment manager has already restored it, and adding another would stack
        // two lists in the container.
        if (savedInstanceState == null) {
            this.fragment = media ? new MediaSelectionFragment() : new LocalFilesFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, this.fragment).commitNow();
        } else {
            this.fragment = (BaseFilesFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
        ((TextView) findViewById(R.id.btn_confirm)).setText(R.string.files__action__addFiles);
        findViewById(R.id.ab_cancel_button).setOnClickListener(v -> finish());
        // The bar's action button toggles select-all in whichever list fragment is shown.
        findViewById(R.id.ab_action_button).setOnClickListener(v -> this.fragment.toggleSelectAll());
        findViewById(R.id.btn_confirm).setOnClickListener(this::confirm);
    }

    public final void setToolbarTitle(String title) {
        ((TextView) findViewById(R.id.ab_title)).setText(title);
    }

    private void confirm(View view) {
        Intent data = new Intent();
        data.putStringArrayListExtra(EXTRA_FILE_PATHS, this.fragment.getSelectedPathList());
        // Cancel and back finish without setResult, so the caller gets RESULT_CANCELED and no
        // paths.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // in the storage browser back goes up one folder until the storage list
        if (this.fragment instanceof LocalFilesFragment && !FileManager.Companion.isAtRoot()) {
            ((LocalFilesFragment) this.fragment).loadAllItems();
        } else {
            super.onBackPressed();
        }
    }
}
