/*
 * A lock screen that holds a verify-mode SecurityPinFrg and, when fingerprint use is stored as on,
 * a FingerprintAuthHandler bound to the icon and status views. A correct PIN through onPinDone and
 * a fingerprint through onSuccess both lead to unlock, which tells the SecurityController and
 * closes the screen.
 */
package com.evsatro.evsatro.ui.settings.security;

import android.os.Bundle;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.evsatro.evsatro.BaseActivity;
import com.evsatro.evsatro.work.ConnectionManager;
import com.telkomsel.cloudmax.R;

/**
 * The app lock: the stored PIN, or a recognised fingerprint when the user turned it on, unlocks
 * the app; Back leaves it locked in the background.
 */
public class VerifyActivity extends BaseActivity implements SecurityPinFrg.Listener, FingerprintAuthHandler.FingerprintCallback {
    /**
     * Must be set through setSecurityController before any unlock, which calls it with no null
     * check.
     */
    private SecurityController securityController;
    private FingerprintAuthHandler fingerprintHandler;

    public void setSecurityController(SecurityController controller) {
        securityController = controller;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);
        // After recreation the fragment manager restores the pad on its own; commitNow attaches it
        // before onCreate returns.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, SecurityPinFrg.newInstance(SecurityPinFrg.Mode.VERIFY_PIN))
                    .commitNow();
        }
        if (ConnectionManager.getPrefs().isFingerprintUsed()) {
            fingerprintHandler = new FingerprintAuthHandler(FingerprintManagerCompat.from(this),
                    findViewById(R.id.fingerprint_icon), findViewById(R.id.fingerprint_status), this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The sensor is listened to only while this screen is in front; onPause stops it.
        if (fingerprintHandler != null) {
            fingerprintHandler.startListening(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (fingerprintHandler != null) {
            fingerprintHandler.stopListening();
        }
    }

    @Override
    public void onPinDone(SecurityPinFrg.Mode mode) {
        unlock();
    }

    @Override
    public void onSuccess() {
        unlock();
    }

    @Override
    public void onErrorTimeout() {
        // The fingerprint session ended; the PIN pad still unlocks.
    }

    private void unlock() {
        securityController.onAppUnlocked();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Passing true lets this work from any activity of the task, not only from its root.
        moveTaskToBack(true);
    }
}
