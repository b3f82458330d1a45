package com.evsatro.evsatro.ui.settings;

import android.content.Intent;
import android.os.Bundle;

import com.evsatro.evsatro.BaseCloudActivity;
import com.telkomsel.cloudmax.R;

/** The settings screen: for now its logout action, answered to the dashboard as the "logout" extra. */
public class SettingsActivity extends BaseCloudActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        findViewById(R.id.settings_logout).setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("logout", true));
            finish();
        });
    }
}
