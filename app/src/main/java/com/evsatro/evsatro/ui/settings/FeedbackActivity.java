/*
 * Shows a text box and a send button; a press wraps the typed text, with the app name as subject,
 * in a plain-text send intent, opens the system chooser for it and closes this screen.
 */
package com.evsatro.evsatro.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.evsatro.evsatro.BaseActivity;
import com.telkomsel.cloudmax.R;

/** Feedback after a low rating: the user's text goes out through the device's share sheet. */
public class FeedbackActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        findViewById(R.id.feedback_send).setOnClickListener(v -> {
            String text = ((EditText) findViewById(R.id.feedback_text)).getText().toString();
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app__name))
                    .putExtra(Intent.EXTRA_TEXT, text);
            // The chooser gets no title, and the activity finishes right after starting it, so the
            // form is not there to come back to; empty text is sent as it is.
            startActivity(Intent.createChooser(send, null));
            finish();
        });
    }
}
