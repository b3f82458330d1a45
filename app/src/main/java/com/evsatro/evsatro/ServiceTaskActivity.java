/*
 * Activity base that dismisses its progress dialog whenever a task finishes or fails, then defers
 * to BaseActivity. Its ServiceConnection records the bound state and, on connect, queues a task
 * step that releases connectedLatch. onStop unbinds only when a connection is recorded.
 * handlePushIntent waits until the activity is resumed, then acts on the push details carried in
 * the intent extras.
 */
package com.evsatro.evsatro;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.evsatro.evsatro.notifications.NotificationHelper;
import com.evsatro.evsatro.notifications.PushDetails;
import com.evsatro.evsatro.subscriptions.SubscriptionsNavigator;
import com.evsatro.evsatro.tool.ClientException;
import com.evsatro.evsatro.tool.LogUtils;
import com.evsatro.evsatro.tool.NetworkException;
import com.evsatro.evsatro.tool.ServerException;
import com.evsatro.evsatro.ui.utils.ViewItem;

import java.util.concurrent.CountDownLatch;

public class ServiceTaskActivity extends BaseActivity {
  private androidx.appcompat.app.AlertDialog progressDialog;
  private boolean serviceBound = false;
  /**
   * Starts at one and is counted down by the connection step. A CountDownLatch cannot be reset, so
   * once released it stays open for the life of this activity.
   */
  private CountDownLatch connectedLatch = new CountDownLatch(1);
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      serviceBound = true;
      // The countdown runs inside a task step, not directly in the callback, so the latch opens
      // only when runTask executes the step. The step returns false.
      runTask(new Step(false, false) {
        @Override
        public boolean execute(int executeCount) throws NetworkException, ServerException, ClientException {
          connectedLatch.countDown();
          return false;
        }
      }, false);
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  public void onUiState(ViewItem uiState) {
  }

  @Override
  public void onStop() {
    super.onStop();
    // Unbinding a connection that is not bound throws IllegalArgumentException, so the flag guards
    // the call. It is cleared here because onServiceDisconnected is not called on an explicit
    // unbind.
    if(serviceBound) {
      unbindService(serviceConnection);
      serviceBound = false;
    }
  }

  @Override
  protected void finishTask(boolean excecuted) {
    // The dialog is closed before the base class handles completion.
    dismissProgressDialog();
    super.finishTask(excecuted);
  }

  @Override
  protected void onTaskFailed(int code, final String message) {
    LogUtils.logInfo("Bug", "Task failed: " + message);
    dismissProgressDialog();
    super.onTaskFailed(code, message);
  }

  protected void handlePushIntent(Intent intent) {
    if(intent != null && intent.getExtras() != null) {
      // The no-argument Handler posts to the looper of the calling thread.
      Handler handler = new Handler();
      handler.post(new Runnable() {
        @Override
        public void run() {
          // Re-posts itself every 500 ms until the activity is resumed. For example, a push opened
          // while the activity is still starting retries at 500 ms, 1000 ms and so on.
          if(!isActivityResumed()) {
            handler.postDelayed(this, 500);
            return;
          }
          Bundle extras = intent.getExtras();
          PushDetails details = extras.getParcelable("extra_push_details");
          // Push type 1 opens subscriptions from whichever activity the App reports as current.
          if(details.type == 1) {
            SubscriptionsNavigator.openSubscriptions(App.getInstance().getCurrentActivity());
          }
          int notificationId = extras.getInt("extra_notification_id", -1);
          // The default -1, and also 0, skip cancelling. Only positive ids are removed from the
          // notification tray.
          if(notificationId > 0) NotificationHelper.cancelNotification(ServiceTaskActivity.this, notificationId);
        }
      });
    }
  }

  private void dismissProgressDialog() {
    if(progressDialog != null) {
      // Nulled after dismissal, so repeated calls from finishTask and onTaskFailed do nothing.
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  public interface ResultHandler<T> {
    void run(T result);
  }
}
