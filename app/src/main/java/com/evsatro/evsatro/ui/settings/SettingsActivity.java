/*
 * Fills the settings screen from the shared PreferencesStore in onCreate and wires each control to
 * write back to it. Upload switches go through bindUploadSwitch, which stores the value and then
 * rebuilds the upload config. The PIN switch opens a SecurityPinFrg in the fragment container, and
 * this activity, as its Listener, closes the pad and redraws both lock switches from prefs through
 * showLockState. Logout only sets a result and finishes, leaving the sign-out to whoever started
 * this screen.
 */
package com.evsatro.evsatro.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.evsatro.evsatro.BaseCloudActivity;
import com.evsatro.evsatro.subscriptions.SubscriptionsNavigator;
import com.evsatro.evsatro.notifications.backup.BackupNotificationScheduler;
import com.evsatro.evsatro.tool.AppUtils;
import com.evsatro.evsatro.tool.AppUtils2;
import com.evsatro.evsatro.ui.photos.helper.PhotosHelper;
import com.evsatro.evsatro.ui.settings.autoupload.BucketActivity;
import com.evsatro.evsatro.ui.settings.security.SecurityController;
import com.evsatro.evsatro.ui.settings.security.SecurityPinFrg;
import com.evsatro.evsatro.work.ConnectionManager;
import com.evsatro.evsatro.work.PreferencesStore;
import com.telkomsel.cloudmax.R;

/**
 * The settings screen: account and storage use, the photo auto-upload settings and folders, the
 * app lock, subscriptions, feedback and logout (answered to the dashboard as the "logout" extra).
 */
public class SettingsActivity extends BaseCloudActivity implements SecurityPinFrg.Listener {
    /**
     * Set in onCreate before any listener is attached; every listener and showLockState read and
     * write through it.
     */
    private PreferencesStore prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        prefs = ConnectionManager.getPrefs();
        ((TextView) findViewById(R.id.settings_account)).setText(prefs.getLogin());
        Long used = prefs.getProfileStorageSize();
        Long quota = prefs.getProfileStorageQuota();
        // Both values must be known; if either is null, the storage line keeps whatever text the
        // layout gives it.
        if (used != null && quota != null) {
            String format = getString(R.string.byteCountFormatter__format__integer);
            ((TextView) findViewById(R.id.settings_storage)).setText(getString(R.string.sidemenu__storageUsage__format,
                    AppUtils2.formatByteCount(used, false, format), AppUtils2.formatByteCount(quota, false, format)));
        }
        // Each upload setting is stored, then the upload manager's config is built again from the prefs.
        // Turned on, the upload reminder and its logbook banner go.
        bindUploadSwitch(R.id.settings_autoupload, prefs.isAutoUpload(), on -> {
            prefs.setAutoUpload(on);
            if (on) BackupNotificationScheduler.cancelAlarm(0);
        });
        bindUploadSwitch(R.id.settings_autoupload_wifi, prefs.isAutoUploadWifi(), prefs::setAutoUploadWifi);
        bindUploadSwitch(R.id.settings_autoupload_video, prefs.isAutoUploadVideo(), prefs::setAutoUploadVideo);
        findViewById(R.id.settings_upload_folders).setOnClickListener(v -> startActivity(new Intent(this, BucketActivity.class)));
        // The PIN switch opens the PIN pad: set up when none is stored, else erase; it shows the stored state.
        findViewById(R.id.settings_pin).setOnClickListener(v -> {
            // Clicking a SwitchCompat has already flipped it, so showLockState sets it back to the
            // stored state; it changes only when onPinDone redraws after the pad finishes.
            SecurityPinFrg.Mode mode = prefs.getSecurityPinCode().isEmpty() ? SecurityPinFrg.Mode.SETUP_PIN : SecurityPinFrg.Mode.ERASE_PIN;
            showLockState();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, SecurityPinFrg.newInstance(mode))
                    .addToBackStack(null)
                    .commit();
        });
        ((SwitchCompat) findViewById(R.id.settings_fingerprint)).setOnCheckedChangeListener((b, checked) -> prefs.setFingerprintUsed(checked));
        // Runs after the fingerprint listener is attached, so setting the stored value on that
        // switch can fire the listener, which writes the same value back.
        showLockState();
        if (AppUtils.hasStoredValue()) {
            findViewById(R.id.settings_subscriptions).setOnClickListener(v -> SubscriptionsNavigator.openSubscriptions(this));
        } else {
            findViewById(R.id.settings_subscriptions).setVisibility(android.view.View.GONE);
        }
        findViewById(R.id.settings_feedback).setOnClickListener(v -> startActivity(new Intent(this, FeedbackActivity.class)));
        findViewById(R.id.settings_logout).setOnClickListener(v -> {
            // The caller learns of a logout only from this extra on RESULT_OK; this method clears
            // no session itself.
            setResult(RESULT_OK, new Intent().putExtra("logout", true));
            finish();
        });
    }

    /**
     * The initial state is set before the listener is attached, so showing the screen neither
     * writes prefs nor rebuilds the upload config; each later toggle stores first and then calls
     * applyUploadConfig, so the rebuild sees the new value.
     */
    private void bindUploadSwitch(int id, boolean checked, Setter setter) {
        SwitchCompat view = findViewById(id);
        view.setChecked(checked);
        view.setOnCheckedChangeListener((CompoundButton b, boolean on) -> {
            setter.set(on);
            PhotosHelper.applyUploadConfig();
        });
    }

    /** The fingerprint can unlock only in addition to a PIN, on a device with enrolled prints. */
    private void showLockState() {
        boolean pinSet = !prefs.getSecurityPinCode().isEmpty();
        ((SwitchCompat) findViewById(R.id.settings_pin)).setChecked(pinSet);
        SwitchCompat fingerprint = findViewById(R.id.settings_fingerprint);
        fingerprint.setChecked(prefs.isFingerprintUsed());
        // Without a PIN the fingerprint switch is disabled but still shows the stored flag;
        // erasing a PIN also clears that flag in SecurityPinFrg.
        fingerprint.setEnabled(pinSet && SecurityController.Companion.isFingerprintEnrolled(this));
    }

    @Override
    public void onPinDone(SecurityPinFrg.Mode mode) {
        // Removes the PIN pad from the back stack before redrawing, whichever mode finished.
        getSupportFragmentManager().popBackStack();
        showLockState();
    }

    /**
     * Lets bindUploadSwitch take both the method references to prefs setters and the lambda that
     * also cancels the reminder.
     */
    private interface Setter {
        void set(boolean value);
    }
}
