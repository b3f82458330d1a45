/*
 * Base for screens that need a signed-in user. onCreate and onResume send the user to MainActivity
 * when no auth token is stored. While the screen is resumed, a local-broadcast receiver shows a
 * storage-quota dialog for a payment alert, and a preference flag limits it to once until the flag
 * is set again. The class also replaces task completion so that a pending splash view is dismissed
 * or turned into an error, handles the settings result that can log the user out, and clears the
 * app cache on stop.
 */
package com.evsatro.evsatro;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evsatro.evsatro.tool.LogUtils;
import com.evsatro.evsatro.ui.DialogUtils;
import com.evsatro.evsatro.ui.MainActivity;
import com.evsatro.evsatro.ui.settings.SettingsActivity;
import com.evsatro.evsatro.work.ConnectionManager;
import com.evsatro.evsatro.work.PreferencesStore;
import com.evsatro.logging.Logger2;
import com.telkomsel.cloudmax.R;

import java.io.File;
import java.util.ArrayList;

@SuppressWarnings({"deprecation", "unchecked" })
public class BaseCloudActivity extends ServiceTaskActivity {
	@Override
    public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

	// Sets the payment alert flag at every creation, so the next alert broadcast can show its
	// dialog.
	ConnectionManager.getPrefs().setAutoShowPaymentAlert(true);
	ConnectionManager.getPrefs().setCanShowEnableAutoUploadNotification(false);

	PreferencesStore mPrefs=ConnectionManager.getPrefs();

	// With a token, the intent's extras are processed. Without one, the user goes to MainActivity
	// and this screen finishes.
	if (mPrefs != null && mPrefs.getAuthToken() != null) {
	    handleIntent(getIntent());

	} else {
	    startActivity(new Intent(this, MainActivity.class));
	    finish();
	}
    }

	@Override
	public void onStop() {
		super.onStop();
		// onStop already runs on the UI thread, so runOnUiThread runs the cache clear at once.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				BaseCloudActivity.clearAppState();
			}
		});
	}

    private static void clearAppState() {
        if (com.evsatro.evsatro.App.getCache() != null) {
            com.evsatro.evsatro.App.getCache().clear();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    handleIntent(intent);
    }

    @Override
    public void onPause() {
    // Paired with the registration in onResume. Setting the field to null also makes a late
    // onReceive return early.
    if (paymentReceiver != null) {
	// Unregister receiver
	LocalBroadcastManager.getInstance(ConnectionManager.getContext())
		.unregisterReceiver(paymentReceiver);
	paymentReceiver = null;
    }
    super.onPause();
    }

    private BroadcastReceiver paymentReceiver = null;
	@Override
	public void onResume() {
		super.onResume();
		// The check runs before registration, so no receiver is left registered when the user is
		// redirected to login.
		if (ConnectionManager.getPrefs().getAuthToken()==null) {
			this.goToLogin();
			return;
		}
		// The receiver acts only once. It clears the alert flag, unregisters itself and shows the
		// quota dialog, and later broadcasts are ignored until the flag is set true again.
		paymentReceiver=new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.e("ASD_", "Payment> context= "+context);
				Log.e("ASD_", "Payment> intent= "+intent);
				if (paymentReceiver == null)
					return;
				if (!ConnectionManager.getPrefs().isAutoShowPaymentAlert())
					return;
				ConnectionManager.getPrefs().setAutoShowPaymentAlert(false);
				LocalBroadcastManager.getInstance(ConnectionManager.getContext())
								.unregisterReceiver(paymentReceiver);
				paymentReceiver = null;
				com.evsatro.evsatro.ui.DialogUtils.createMessageDialog(BaseCloudActivity.this,getString(R.string.error__storageQuotaExceeded));
			}
		};

		// Initialize a receiver
		final IntentFilter intentFilter=new IntentFilter("com.telkomsel.cloudmax.ACTION_PAYMENT_ALERT");
		// LocalBroadcastManager delivers only broadcasts sent inside this app's process.
		LocalBroadcastManager.getInstance(ConnectionManager.getContext())
				.registerReceiver(paymentReceiver,intentFilter);
	}

    public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
	switch (keyCode) {
	// Consuming the menu key-up keeps the default handling from running.
	case KeyEvent.KEYCODE_MENU:
	    return true;
	}
	return super.onKeyUp(keyCode, event);
    }

    public void openSettings() {
	// Request code 3 is handled in onActivityResult, where a logout extra ends the session.
	startActivityForResult(new Intent(this, SettingsActivity.class), 3);
    }

    @Override
    protected void onTaskDone() {
    // When a splash is pending, it is hidden before the normal task cleanup runs.
    if (splashPending) {
	hideSplash();
	splashPending = false;
    }
    super.finishTask(true);
    }

    @Override
    protected void onTaskFailed(int messageId, String message) {
    // With a pending splash, a failure shows the splash error in place of the generic dialog, and
    // resetProgress hides the overlay.
    if (splashPending) {
	showSplashError();
	splashPending = false;
	resetProgress();
    } else {
    	super.onTaskFailed(messageId, message);
    }
    }

    final private static String TAG = "BaseCloudActivity";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    LogUtils.logDebug(TAG, "onActivityResult> requestCode=" + requestCode
	    + ", resultCode=" + resultCode + ", data=" + data + ":"
	    + (data != null ? data.getExtras() : ""));

    switch (requestCode) {

    case 3: {
	if (data == null)
	    break;
	// do something after edit settings
	Bundle extras = data.getExtras();
	if (extras != null) {
	    for (String key : extras.keySet()) {
		Object obj = extras.get(key);
		LogUtils.logDebug(TAG, String.format("Settings result> key: %s - %s(%s)",
			key, obj.toString(), obj.getClass().getName()));
	    }
	}
	// A true "logout" extra from the settings screen logs the user out through App.
	if (extras != null && extras.getBoolean("logout", false))
	    App.getInstance().logout();

	break;
    }

    // Resolves a local file from the returned URI. The URI path is tried first. If that file does
    // not exist, for example for a content URI, the "_data" column from the content resolver is
    // used.
    case 4: {

	if (resultCode != Activity.RESULT_OK)
		break;

	if (data == null) {
		Logger2.getLogger().e(TAG, "data is null");
		break;
	}

	Uri uri = data.getData();
	if (uri == null) {
		Logger2.getLogger().e(TAG, "uri is null");
		break;
	}

	@SuppressWarnings("unused")
	String type = data.getType();
		
	String path_from_uri = uri.getPath();

	if (path_from_uri == null)
	    break;

	File file = new File(path_from_uri);

	if (!file.exists()) {

	    Cursor c = getContentResolver().query(uri,
		    new String[] { "_data", },
		    null, null, null);
	    file = null;
	    if (c != null && c.moveToFirst()) {
		path_from_uri = c.getString(0);
		if (path_from_uri != null)
		    file = new File(path_from_uri);
	    } else
		path_from_uri = null;
	    if (c != null && !c.isClosed())
		c.close();

	}

	// If neither route gives an existing file, nothing more is done.
	if (file == null || !file.exists())
	    break;

	final ArrayList<String> selected = new ArrayList<String>();
	selected.add(path_from_uri);

	// Sets the payment alert flag again, so a later alert broadcast shows its dialog.
	ConnectionManager.getPrefs().setAutoShowPaymentAlert(true);

	break;
    }

    default: {
	super.onActivityResult(requestCode, resultCode, data);
	break;
    }
    }
    return;

    }

    private boolean splashPending = false;

    private void showSplashError() {
	final View splash = findViewById(R.id.splash);
	// Acts only while the splash is visible. The message depends on whether a network is
	// available.
	if (splash.getVisibility() != View.VISIBLE)
	    return;
	setLoading(false);

	String error = null;

	if (!com.evsatro.evsatro.tool.CloudApiClient.isNetworkAvailable())
	    error = getString(R.string.common__error__networkError);
	else
	    error = getString(R.string.label_reg_errServer);

	DialogUtils.createMessageDialog(BaseCloudActivity.this, error);
	splash.setVisibility(View.GONE);

	getSupportActionBar().show();
    }

    // The action bar is shown and the first-run flag is cleared even when the splash is already
    // hidden. A visible splash then fades out while scaling up five times around its centre over
    // 500 ms, and becomes GONE when the animation ends.
    private void hideSplash() {
	final View splash = findViewById(R.id.splash);

	getSupportActionBar().show();
	ConnectionManager.getPrefs().setFirstTimeRun(false);

	if (splash.getVisibility() != View.VISIBLE)
	    return;
	setLoading(false);

	splash.setVisibility(View.VISIBLE);

	AnimationSet set = new AnimationSet(true);
	Animation animation = new AlphaAnimation(1.0f, 0.0f);

	set.addAnimation(animation);

	animation = new ScaleAnimation(1.0f, 5.0f, 1.0f, 5.0f,
		Animation.RELATIVE_TO_SELF, 0.5f,
		Animation.RELATIVE_TO_SELF, 0.5f);
	set.addAnimation(animation);
	set.setDuration(500);
	set.setAnimationListener(new Animation.AnimationListener() {
	    @Override
	    public void onAnimationStart(Animation animation) {
	    }

	    @Override
	    public void onAnimationRepeat(Animation animation) {
	    }

	    @Override
	    public void onAnimationEnd(Animation arg0) {
		splash.setVisibility(View.GONE);
	    }
	});

	splash.startAnimation(set);
    }

    private void handleIntent(Intent intent) {
    if (intent != null) {
	Bundle extras = intent.getExtras();
	if (extras != null) {
		// Push intents go to handlePushIntent and return early, so their extras are not removed.
		if (extras.containsKey("extra_push_details")) {
		    handlePushIntent(intent);
		    return;
		}
	    extras.getLong("EXTRA_FOCUS_HACK_HASH", 0l);
	}
	// Removing these extras keeps them from being acted on again when the same intent is read
	// later.
	intent.removeExtra("logout");
	intent.removeExtra("EXTRA_FOCUS_PATHES");
	intent.removeExtra("EXTRA_FOCUS_ID");
    }
   }

	public void onLoadingChanged(boolean loading)
    {

    }

	// Opens MainActivity and finishes this screen.
	protected void goToLogin() {
		Intent login = new Intent(this, MainActivity.class);
		startActivity(login);
		BaseCloudActivity.this.finish();
	}

}
