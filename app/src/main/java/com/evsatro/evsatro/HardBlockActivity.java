/*
 * Screen whose layout offers a single update button; tapping it calls openStorePage, which is
 * inherited from BaseActivity.
 */
package com.evsatro.evsatro;

import android.os.Bundle;
import android.view.View;

import com.telkomsel.cloudmax.R;

public class HardBlockActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hard_block);

        findViewById(R.id.btn_update).setOnClickListener(this::onUpdateClicked);
    }

    private void onUpdateClicked(final View view) {
        openStorePage();
    }

}
