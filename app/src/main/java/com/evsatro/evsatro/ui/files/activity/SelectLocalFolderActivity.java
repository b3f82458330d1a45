/*
 * Lets the user pick a writable folder on the device and returns its path. LocalFilesFragment runs
 * in folder mode and reports each folder it shows to updateFolder, which sets the bar title and
 * enables or disables confirm. confirm reads the folder from FileManager's current position, not
 * from the fragment. Back goes through the fragment until the root is reached.
 */
package com.evsatro.evsatro.ui.files.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evsatro.evsatro.ui.files.fragments.local.LocalFilesFragment;
import com.evsatro.files.FileManager;
import com.telkomsel.cloudmax.R;

import java.io.File;
import java.io.Serializable;

/**
 * Picks a folder of the device's storage. It returns EXTRA_FOLDER_PATH and hands back the
 * EXTRA_SOURCE_FILES it was given.
 */
public final class SelectLocalFolderActivity extends AppCompatActivity {
    private LocalFilesFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files_local_select);
        if (savedInstanceState == null) {
            this.fragment = new LocalFilesFragment();
            Bundle args = new Bundle();
            // The fragment reads this flag from its arguments; it is set before the add so the
            // fragment has it from its first lifecycle call.
            args.putBoolean("folderMode", true);
            this.fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, this.fragment).commitNow();
        } else {
            this.fragment = (LocalFilesFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
        ((TextView) findViewById(R.id.btn_confirm)).setText(R.string.common__action__saveOnSD);
        findViewById(R.id.ab_cancel_button).setOnClickListener(v -> finish());
        findViewById(R.id.ab_action_button).setOnClickListener(v -> this.fragment.loadAllItems());
        findViewById(R.id.btn_confirm).setOnClickListener(v -> confirm());
    }

    /** Called by the list each time it shows a folder. */
    public final void updateFolder(File folder) {
        ((TextView) findViewById(R.id.ab_title)).setText(FileManager.Companion.isAtRoot() ? "" : folder.getName());
        // Confirm stays disabled at the root and in any folder that FileManager reports as not
        // writable, so neither can be returned.
        findViewById(R.id.btn_confirm).setEnabled(!FileManager.Companion.isAtRoot() && FileManager.Companion.canWriteCurrentDir());
    }

    private void confirm() {
        Intent data = new Intent();
        // The path is the folder FileManager is in at the moment of the tap, which is the one last
        // passed to updateFolder.
        data.putExtra("EXTRA_FOLDER_PATH", FileManager.Companion.currentFolder().getAbsolutePath());
        // EXTRA_SOURCE_FILES is passed back unchanged, so the caller learns which files the folder
        // was picked for; if the launch intent had none, the result carries only the path.
        Serializable sourceFiles = getIntent().getSerializableExtra("EXTRA_SOURCE_FILES");
        if (sourceFiles != null) {
            data.putExtra("EXTRA_SOURCE_FILES", sourceFiles);
        }
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (!FileManager.Companion.isAtRoot()) {
            this.fragment.loadAllItems();
        } else {
            super.onBackPressed();
        }
    }
}
