package com.evsatro.evsatro.ui;

import android.os.Bundle;

import com.telkomsel.cloudmax.R;

/**
 * The signed-in home: the side menu and action bar of DashboardActivity2 around the content area
 * where the selected item's screen is shown.
 */
public class DashboardActivity extends DashboardActivity2 {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
    }
}
