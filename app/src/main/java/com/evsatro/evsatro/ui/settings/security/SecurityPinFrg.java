/*
 * A four-digit keypad fragment: the keyboard view calls handleAction for each key, characters
 * build up in the display view, and when the fourth arrives onPinEntered acts on the current mode.
 * Setup keeps the first entry and switches this same fragment to confirmation; a matching second
 * entry is saved to PreferencesStore, a differing one restarts setup. Erase and verify compare the
 * entry with the stored PIN. Only when the work succeeds does the host activity, which must
 * implement Listener, get onPinDone.
 */
package com.evsatro.evsatro.ui.settings.security;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evsatro.evsatro.ui.view.ActionCallback;
import com.evsatro.evsatro.ui.view.VerifyCodeDisplayView;
import com.evsatro.evsatro.ui.view.VerifyCodeKeyboardView;
import com.evsatro.evsatro.work.PreferencesStore;
import com.telkomsel.cloudmax.R;

/**
 * The PIN pad: sets up a PIN (entered twice), erases the stored one or verifies it. The host
 * activity hears when the mode's work is done.
 */
public class SecurityPinFrg extends Fragment implements ActionCallback {
    public enum Mode { SETUP_PIN, CONFIRM_PIN, ERASE_PIN, VERIFY_PIN }

    public interface Listener {
        void onPinDone(Mode mode);
    }

    /**
     * The entry is checked as soon as the display holds this many characters.
     */
    private static final int PIN_LENGTH = 4;
    private Mode mode;
    /**
     * Held only between the setup step and the confirm step.
     */
    private String firstPin;
    private TextView title;
    private VerifyCodeDisplayView display;

    /**
     * The mode goes in the arguments bundle so it survives fragment recreation; onCreateView reads
     * it back under the same key.
     */
    public static SecurityPinFrg newInstance(Mode mode) {
        SecurityPinFrg frg = new SecurityPinFrg();
        Bundle args = new Bundle();
        args.putSerializable("mode", mode);
        frg.setArguments(args);
        return frg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_security_pin, container, false);
        title = view.findViewById(R.id.title);
        display = view.findViewById(R.id.verify_code_display);
        ((VerifyCodeKeyboardView) view.findViewById(R.id.verify_code_keyboard)).setListener(this);
        showMode((Mode) requireArguments().getSerializable("mode"));
        return view;
    }

    /**
     * Every mode change clears the entered digits. The title comes from a lookup on the mode's
     * ordinal, and every mode that the first two cases do not match gets the enter-PIN text.
     */
    private void showMode(Mode newMode) {
        mode = newMode;
        display.setValue("");
        switch (SecurityPinModeSwitchMap.$SwitchMap$com$evsatro$evsatro$ui$settings$security$SecurityPinFrg$Mode[mode.ordinal()]) {
            case 1:
                title.setText(R.string.security__pin__setup);
                break;
            case 2:
                title.setText(R.string.security__pin__confirm);
                break;
            default:
                title.setText(R.string.security__pin__enter);
        }
    }

    @Override
    public boolean isActionEnabled() {
        return true;
    }

    @Override
    public boolean handleAction(String actionId) {
        String value = display.getValue();
        // Backspace on an empty entry does nothing but is still reported as handled.
        if (VerifyCodeKeyboardView.BACKSPACE.equals(actionId)) {
            if (!value.isEmpty()) {
                display.setValue(value.substring(0, value.length() - 1));
            }
            return true;
        }
        // Any other action id is appended as text; the display is not cleared here, so the mode
        // handlers or showMode clear it.
        display.setValue(value + actionId);
        if (display.getValue().length() == PIN_LENGTH) {
            onPinEntered(display.getValue());
        }
        return true;
    }

    private void onPinEntered(String pin) {
        PreferencesStore prefs = PreferencesStore.getInstance(requireContext());
        // Chosen by a lookup on the mode's ordinal. The first case keeps the entry and shows
        // CONFIRM_PIN; the second saves the PIN only if both entries match; the last two check the
        // stored PIN, and only ERASE_PIN then removes it and turns fingerprint unlock off.
        switch (SecurityPinModeSwitchMap.$SwitchMap$com$evsatro$evsatro$ui$settings$security$SecurityPinFrg$Mode$[mode.ordinal()]) {
            case 1:
                firstPin = pin;
                showMode(Mode.CONFIRM_PIN);
                return;
            case 2:
                if (!pin.equals(firstPin)) {
                    showMode(Mode.SETUP_PIN);
                    // Set after showMode so the mismatch message replaces the setup title.
                    title.setText(R.string.security__error__pinsDiffer);
                    return;
                }
                prefs.setSecurityPinCode(pin);
                break;
            case 3:
            case 4:
                if (!pin.equals(prefs.getSecurityPinCode())) {
                    // A wrong PIN clears the digits and stays in the same mode; the shown code
                    // sets no limit on retries.
                    display.setValue("");
                    title.setText(R.string.security__error__wrongPin);
                    return;
                }
                if (mode == Mode.ERASE_PIN) {
                    prefs.setSecurityPinCode(null);
                    prefs.setFingerprintUsed(false);
                }
                // A mismatch or a wrong PIN has already returned, so only finished work reaches
                // the listener; requireActivity throws if the fragment is detached, and the cast
                // fails if the host is not a Listener.
                break;
        }
        ((Listener) requireActivity()).onPinDone(mode);
    }
}
