package com.evsatro.evsatro.ui.settings.security;

import android.os.Bundle;
import android.widget.EditText;

import com.evsatro.evsatro.BaseActivity;
import com.evsatro.evsatro.work.ConnectionManager;
import com.telkomsel.cloudmax.R;

/** The app lock: the stored PIN unlocks the app; Back leaves it locked in the background. */
public class VerifyActivity extends BaseActivity {
    private SecurityController securityController;

    public void setSecurityController(SecurityController controller) {
        securityController = controller;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);
        findViewById(R.id.verify_unlock).setOnClickListener(v -> {
            EditText pin = findViewById(R.id.verify_pin);
            if (pin.getText().toString().equals(ConnectionManager.getPrefs().getSecurityPinCode())) {
                securityController.onAppUnlocked();
                finish();
            } else {
                pin.setError(getString(R.string.security__error__wrongPin));
            }
        });
    }

    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }
}
