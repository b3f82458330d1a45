/*
 * Drives one fingerprint authentication through FingerprintManagerCompat, shows its progress in an
 * icon and a status text, and reports the outcome to a FingerprintCallback. startListening creates
 * a fresh CancellationSignal and starts authentication with this object as the callback.
 * stopListening cancels the signal and marks the cancellation as self-caused, so the error it
 * produces stays silent. Errors, help hints and failed matches all go through showError, which
 * shows a warning for 1.6 s before resetHintRunnable restores the hint. A match shows a success
 * state and calls onSuccess 1.3 s later. An error the handler did not cause calls onErrorTimeout
 * 1.6 s later.
 */
package com.evsatro.evsatro.ui.settings.security;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.telkomsel.cloudmax.R;

public class FingerprintAuthHandler extends FingerprintManagerCompat.AuthenticationCallback {
    /**
     * Null until startListening runs and again after stopListening. Each attempt gets a new
     * signal, because a cancelled signal stays cancelled.
     */
    private CancellationSignal cancellationSignal;
    private final FingerprintManagerCompat fingerprintManager;
    private final FingerprintCallback callback;
    private final ImageView iconView;
    private final TextView statusText;
    /**
     * Set by stopListening just before it cancels, so onAuthenticationError ignores the error that
     * follows. startListening clears it for each new attempt.
     */
    private boolean selfCancelled;
    /**
     * Restores the idle hint colour, text and icon. It is posted on statusText and removed before
     * each repost, so only the latest 1.6 s timer can fire.
     */
    private Runnable resetHintRunnable = new Runnable() {
        @Override // java.lang.Runnable
        public final void run() {
           FingerprintAuthHandler.this.statusText.setTextColor(ResourcesCompat.getColor(FingerprintAuthHandler.this.statusText.getResources(), R.color.security_hint, null));
           FingerprintAuthHandler.this.statusText.setText(FingerprintAuthHandler.this.statusText.getResources().getString(R.string.security__fingerprint__hint));
           FingerprintAuthHandler.this.iconView.setImageResource(R.drawable.ic_fp_40px);
        }
    };

    FingerprintAuthHandler(FingerprintManagerCompat fingerprintManager, ImageView iconView, TextView statusText, FingerprintCallback callback) {
        this.fingerprintManager = fingerprintManager;
        this.iconView = iconView;
        this.statusText = statusText;
        this.callback = callback;
    }

    public boolean isAvailable() {
        return this.fingerprintManager.isHardwareDetected() && this.fingerprintManager.hasEnrolledFingerprints();
    }

    public void startListening(FingerprintManagerCompat.CryptoObject cryptoObject) {
        // Without hardware or an enrolled fingerprint nothing starts, and cancellationSignal keeps
        // its previous value.
        if (!isAvailable()) {
            return;
        }
        this.cancellationSignal = new CancellationSignal();
        this.selfCancelled = false;
        this.fingerprintManager.authenticate(cryptoObject, 0, this.cancellationSignal, this, null);
        this.iconView.setImageResource(R.drawable.ic_fp_40px);
    }

    public void stopListening() {
        // Copied to a local so the field can be set to null after cancelling. A second call then
        // finds null and does nothing.
        CancellationSignal signal = this.cancellationSignal;
        if (signal != null) {
            this.selfCancelled = true;
            signal.cancel();
            this.cancellationSignal = null;
        }
    }

    @Override // androidx.core.hardware.fingerprint.FingerprintManagerCompat.AuthenticationCallback
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // A self-caused error skips both the UI and the callback. Any other error shows its text,
        // and onErrorTimeout fires on iconView after the same 1.6 s that the hint reset uses.
        if (!this.selfCancelled) {
            showError(errString);
            this.iconView.postDelayed(new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                   FingerprintAuthHandler.this.callback.onErrorTimeout();
                }
            }, 1600L);
        }
    }

    @Override // androidx.core.hardware.fingerprint.FingerprintManagerCompat.AuthenticationCallback
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Help hints get the same warning style and 1.6 s reset as errors. The callback is not
        // notified.
        showError(helpString);
    }

    @Override // androidx.core.hardware.fingerprint.FingerprintManagerCompat.AuthenticationCallback
    public void onAuthenticationFailed() {
        showError(this.iconView.getResources().getString(R.string.security__error__fingerprintNotRecognized));
    }

    @Override // androidx.core.hardware.fingerprint.FingerprintManagerCompat.AuthenticationCallback
    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
        // Cancels a pending hint reset, so an earlier error's timer cannot overwrite the success
        // state.
        this.statusText.removeCallbacks(this.resetHintRunnable);
        this.iconView.setImageResource(R.drawable.ic_fingerprint_success);
        TextView textView = this.statusText;
        textView.setTextColor(ResourcesCompat.getColor(textView.getResources(), R.color.security_fingerprintSuccess, null));
        TextView textView2 = this.statusText;
        textView2.setText(textView2.getResources().getString(R.string.security__fingerprint__recognized__message));
        // onSuccess waits 1.3 s so the success icon and message are seen first.
        this.iconView.postDelayed(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
               FingerprintAuthHandler.this.notifySuccess();
            }
        }, 1300L);
    }

    private void notifySuccess() {
        this.callback.onSuccess();
    }

    private void showError(CharSequence error) {
        this.iconView.setImageResource(R.drawable.ic_fingerprint_error);
        this.statusText.setText(error);
        TextView textView = this.statusText;
        textView.setTextColor(ResourcesCompat.getColor(textView.getResources(), R.color.security_fingerprintWarning, null));
        // Removing before posting restarts the timer. With errors at 0 s and 1 s, the hint returns
        // at 2.6 s, not at 1.6 s.
        this.statusText.removeCallbacks(this.resetHintRunnable);
        this.statusText.postDelayed(this.resetHintRunnable, 1600L);
    }

    public interface FingerprintCallback {
        void onErrorTimeout();

        void onSuccess();
    }
}
