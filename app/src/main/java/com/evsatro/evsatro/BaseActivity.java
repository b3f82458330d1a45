/*
 * Base activity for the app's screens. It keeps the App's current-activity record in step with the
 * lifecycle, shows a toolbar spinner and an optional progress overlay and message view, and runs
 * one background request Step at a time through RequestTask. RequestTask reports each outcome back
 * on the UI thread as onTaskDone, onTaskFailed or onTaskCancelled, and subclasses override these
 * to react. Subclasses call bindViews before runTask so that the overlay and message view exist.
 * Enter and exit transitions are applied unless the theme is translucent.
 */
package com.evsatro.evsatro;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evsatro.evsatro.tool.AppUtils2;
import com.evsatro.evsatro.tool.AnswerException;
import com.evsatro.evsatro.tool.ClientException;
import com.evsatro.evsatro.tool.HttpException;
import com.evsatro.evsatro.tool.LogUtils;
import com.evsatro.evsatro.tool.NetworkDisabledException;
import com.evsatro.evsatro.tool.NetworkException;
import com.evsatro.evsatro.tool.ServerException;
import com.evsatro.evsatro.tool.UiUtils;
import com.evsatro.evsatro.tool.b.PermissionsHandler;
import com.evsatro.evsatro.tool.errors.FileAlreadyExistsException;
import com.evsatro.evsatro.tool.errors.FileNotFoundException;
import com.evsatro.evsatro.tool.errors.LoginException;
import com.evsatro.evsatro.tool.errors.PasswordException;
import com.evsatro.evsatro.tool.errors.SmsSendException;
import com.evsatro.evsatro.tool.errors.UserNotFoundException;
import com.evsatro.evsatro.ui.DialogUtils;
import com.evsatro.evsatro.ui.base.FragmentsContainerController;
import com.evsatro.evsatro.ui.utils.ViewItem;
import com.telkomsel.cloudmax.R;

import java.util.List;

  public class BaseActivity extends AppCompatActivity
    implements View.OnClickListener, PermissionsHandler.PermissionRequester, FragmentsContainerController
  {
    /**
     * Set in onCreate from the application context. Used to register this activity as current in
     * onResume and to clear that record in clearCurrentActivity.
     */
    protected App app;
    /**
     * Set only by bindViews. While it is null, the overlay steps in runTask, cancelTask,
     * finishTask and resetProgress do nothing.
     */
    private View progressLayout = null;
    /**
     * Set only by bindViews. showMessage and showMessageRes return early while it is null.
     */
    private TextView messageView = null;
    /**
     * Reference to the task last started by runTask. cancelTask, finishTask, resetProgress and
     * onTaskCancelled set it back to null, and onBackPressed reads it to decide whether back
     * cancels a task or leaves the screen.
     */
    private AsyncTask<Void, Void, Void> currentTask = null;
    /**
     * True from the end of onResume until onPause or onDestroy.
     */
    private boolean resumed = false;
    /**
     * Read by onPrepareOptionsMenu to hide the search item while a task runs.
     */
    private boolean loading = false;

    public void onCreate(Bundle paramBundle)
    {
      super.onCreate(paramBundle);
      this.app = ((App)getApplicationContext());
      if (getSupportActionBar() != null)
      {
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
      }
      // If toolbar has not been assigned yet, this only resets the loading flag and rebuilds the
      // options menu.
      setLoading(false);
      if (!isTranslucent()) {
        applyEnterAnimation();
      }
    }

    public void onStart()
    {
       super.onStart();
       LogUtils.logDebug("AppLifeCycle", getClass().getName() + "> start()");
    }

    public void onStop()
    {
      super.onStop();
      // Clears the record only if it still points to this activity. Otherwise a screen that has
      // already resumed would lose its registration when this one stops.
      clearCurrentActivity();
      LogUtils.logDebug("AppLifeCycle", getClass().getName() + "> onStop()");
    }

    public ComponentName startService(Intent intent)
    {
      // Setting the package limits the intent to this app's own components before it goes to the
      // wrapped context.
      intent.setPackage(getPackageName());
      return App.getInstance().getWrappedContext().startService(intent);
    }

    public boolean isActivityResumed() {
      return this.resumed;
    }

    public void onPause()
    {
      super.onPause();
      clearCurrentActivity();
      this.resumed = false;
      LogUtils.logDebug("AppLifeCycle", getClass().getName() + "> onPause()");
    }

    public void onResume()
    {
      super.onResume();
      // Paired with clearCurrentActivity in onPause, onStop and onDestroy.
      this.app.setCurrentActivity(this);
      com.evsatro.evsatro.tool.AppUpdateChecker.showPendingUpdate();
      // A blocked version stays blocked on every screen but the block screen itself.
      String version = com.evsatro.evsatro.work.ConnectionManager.getPrefs().getVersion();
      if (!(this instanceof HardBlockActivity) && com.evsatro.evsatro.tool.AppUpdateChecker.isBlockedVersion(version)) com.evsatro.evsatro.tool.AppUpdateChecker.applyHardBlock(this, version);
      // Set only after a possible hard block has been applied.
      this.resumed = true;
      LogUtils.logDebug("AppLifeCycle", getClass().getName() + "> onResume()");
    }

    public void onDestroy()
    {
      super.onDestroy();
      clearCurrentActivity();
      this.resumed = false;
      LogUtils.logDebug("AppLifeCycle", getClass().getName() + "> onDestroy()");
      AppUtils2.logActivityStack(this);
      if (this.progressLayout != null) {
        // Dropping the listener releases the overlay's reference to this activity, which was
        // registered as its click listener.
        this.progressLayout.setOnClickListener(null);
      }
    }

    /**
     * Runs one Step off the UI thread, maps what it throws to a string resource and an optional
     * message, and posts the result back to the activity.
     */
    private class RequestTask extends AsyncTask<Void, Void, Void>
    {
      Step step = null;

      public RequestTask(Step step) {
        this.step = step;
      }

      public Step getStep() {
        return this.step;
      }

      protected Void doInBackground(Void[] paramArrayOfVoid) {
        // Priority 4 is one below Thread.NORM_PRIORITY (5).
        Thread.currentThread().setPriority(4);
        String msg = null;
        // Zero means success. Any non-zero value marks a failure and is the resource that
        // onTaskFailed falls back to.
        int stringId = 0;
        // Passed as the pass number. If execute returns true twice and then false, it is called
        // with 0, 1 and 2.
        int retry = 0;
        try {
          // The step is executed again, with the next pass number, as long as it returns true
          while (!isCancelled() && this.step.execute(retry) && !isCancelled())
            retry++;
        } catch (HttpException e) {
            // The exception's own text wins, and the connection hint is used only when it has
            // none.
            msg = e.getErrorMessage();
            if (msg == null)
              msg = BaseActivity.this.getString(R.string.common__error__checkConnection);
            stringId = R.string.label_reg_errHttp;
        } catch (PasswordException e) {
        	msg = getString(R.string.common__error__invalidLoginOrPassword);
            stringId = R.string.common__error__invalidLoginOrPassword;
        } catch (LoginException e) {
        	msg = getString(R.string.common__error__invalidLogin);
            stringId = R.string.common__error__invalidLogin;
        } catch (UserNotFoundException e) {
          msg = BaseActivity.this.getString(R.string.common__error__userWithEmailNotRegistered);
          stringId = R.string.common__error__userWithEmailNotRegistered;
        } catch (AnswerException e) {
          msg = e.getMessage();
          stringId = R.string.label_reg_errProtocol;
        } catch (ClientException e1) {
          // No message is set here, so onTaskFailed shows the text of common__error__unknown.
          stringId = R.string.common__error__unknown;
        } catch (NetworkDisabledException e2) {
          stringId = R.string.label_reg_errNetworkDisabled;
        } catch (NetworkException e3) {
        	msg = getString(R.string.common__error__checkConnection);
          stringId = R.string.common__error__networkError;
        } catch (FileAlreadyExistsException e4) {
          stringId = R.string.common__error__objectExists;
        } catch (FileNotFoundException e5) {
        	msg = e5.getLocalizedMessage();
        	stringId = R.string.common__error__objectNotFound;
        } catch (ServerException e6) {
          stringId = R.string.label_reg_errResponse;
        } catch (SmsSendException e7) {
          stringId = R.string.label_reg_errSms;
        } catch (Exception e8) {
          // Catches anything the earlier clauses did not match, including runtime exceptions, so
          // the task always reaches the reporting step below.
          e8.printStackTrace();
          stringId = R.string.common__error__unknown;
        }
        // The step's message is logged only for failed tasks.
        if (stringId != 0) {
          if (this.step.message != null) {
            LogUtils.logInfo("Bug", "Failed task: " + this.step.message);
          }
        }
        // A cancelled task posts no callback at all. cancelTask has already reset the task
        // reference.
        if (isCancelled())
          return null;
        // There are four outcomes. A failure with updateUi calls onTaskFailed. A success with
        // updateUi calls onTaskDone. Without updateUi, both success and failure call
        // onTaskCancelled.
        if (stringId != 0)
          if (!this.step.updateUi) {
            BaseActivity.this.runOnUiThread(new Runnable()
            {
              public void run() {
                BaseActivity.this.onTaskCancelled();
              }
            });
          }
          else {
            // Copied into final locals so the anonymous Runnable can capture them.
            final int finalStringId = stringId;
            final String finalMsg = msg;
            BaseActivity.this.runOnUiThread(new Runnable() {
              public void run() {
                BaseActivity.RequestTask.this.showFailure(finalStringId, finalMsg);
              }
            });
          }
        else if (!this.step.updateUi)
          BaseActivity.this.runOnUiThread(new Runnable()
          {
            public void run() {
              BaseActivity.this.onTaskCancelled();
            }
          });
        else {
          BaseActivity.this.runOnUiThread(new Runnable() {
            public void run() {
              BaseActivity.this.onTaskDone();
            }
          });
        }

        return null;
       }

       private void showFailure(int msgId, String msg) {
        BaseActivity.this.onTaskFailed(msgId, msg);
      }
    }

    /**
     * A unit of background work run by runTask. Subclasses implement execute and return true to be
     * called again with the next pass number.
     */
    public abstract class Step
    {
      /**
       * When false, every outcome is reported through onTaskCancelled, so no failure dialog
       * appears and onTaskDone is not called.
       */
      private boolean updateUi = true;
      private long timeout = -1L;
      private int retryCount = 1;
      /**
       * Logged under the "Bug" tag when the task fails.
       */
      public String message = null;
      /**
       * Only checked by runTask when a new task replaces this one. cancelTask, onClick and
       * onBackPressed cancel regardless of it.
       */
      public boolean cancellable = true;

      /**
       * stepNumber starts at 0 and goes up by one for each repeat. Exceptions not listed here are
       * still caught by RequestTask.
       */
      public abstract boolean execute(int stepNumber)
        throws NetworkException, ServerException, ClientException, SmsSendException;

      public Step() {
      }

      public Step(boolean updateUi, boolean cancellable) {
        this.updateUi = updateUi;
        this.cancellable = cancellable;
      }
    }

    @SuppressWarnings({"RedundantCast" })
	public void setLoading(boolean loading)
    {
      Toolbar localToolbar = this.toolbar;
      if (localToolbar != null) {
        // Visibility 0 is View.VISIBLE and 8 is View.GONE.
        UiUtils.setViewVisibility(localToolbar.findViewById(R.id.toolbarProgress), loading ? 0 : 8);
      }
      this.loading = loading;
      // Invalidating makes the system call onPrepareOptionsMenu again, which reads the loading
      // flag just stored.
      invalidateOptionsMenu();
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
      if (this.loading) {
        // Hides the search item while a task runs.
        UiUtils.setMenuItemVisible(menu, R.id.menu_search, false);
      }
      if (menu.findItem(R.id.menu_search) != null) {
        // Tints the search icon with the icon colour of the configured theme.
        menu.findItem(R.id.menu_search).getIcon().setColorFilter(getResources().getColor(com.ApiConfig.getTheme().iconColor), PorterDuff.Mode.SRC_ATOP);
      }
      return true;
    }

    protected boolean isTranslucent()
    {
      // Reads windowIsTranslucent from the current theme and defaults to false. The TypedArray
      // must be recycled after use.
      TypedArray typedArray = this.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowIsTranslucent });
      boolean is_translucent = typedArray.getBoolean(0, false);
      typedArray.recycle();
      return is_translucent;
      }

    public void finish() {
      // Both checks run before super.finish(), while this activity is still the top of its task.
      boolean isTopActivityAlone = isTopActivityAlone();
      boolean isTranslucent = isTranslucent();
      super.finish();
      // Skips the exit transition when this is the only activity in its task, or when the window
      // is translucent.
      if ((!isTopActivityAlone) && (!isTranslucent))
    	  applyExitAnimation();
      }

    protected void applyEnterAnimation() {
      overridePendingTransition(R.anim.in_animation, R.anim.out_animation);
    }

    protected void applyExitAnimation()
    {		
      overridePendingTransition(R.anim.out_reverse_animation, R.anim.in_reverse_animation);
    }

    /**
     * True only when the first running task has this class on top and holds exactly one activity.
     * A host that reports no task (Robolectric) counts as not alone.
     */
    private boolean isTopActivityAlone()
    {		
      // The string "activity" is the value of Context.ACTIVITY_SERVICE.
      ActivityManager activityManager = (ActivityManager)getSystemService("activity");
      List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(10);
      boolean isTopActivityAlone = !runningTaskInfo.isEmpty() && runningTaskInfo.get(0).topActivity.getClassName().equals(getClass().getName());
        if (isTopActivityAlone) {
          isTopActivityAlone = runningTaskInfo.get(0).numActivities == 1;
        }

      return isTopActivityAlone;
    }

    private void clearCurrentActivity() {
      // Identity check through equals, so only this instance's own registration is cleared.
      if (this.equals(this.app.getCurrentActivity()))
        this.app.setCurrentActivity(null);
    }

    /**
     * Ids of 0 or less skip the lookup and keep any view bound earlier. The overlay starts hidden,
     * and a tap on it reaches onClick.
     */
    public void bindViews(int id_prog_layout, int id_messages)
    {
      if (id_prog_layout > 0) {
        this.progressLayout = findViewById(id_prog_layout);
      }
      if (id_messages > 0) {
        this.messageView = ((TextView)findViewById(id_messages));
      }
      if (this.progressLayout != null) {
        this.progressLayout.setOnClickListener(this);
        this.progressLayout.setVisibility(View.GONE);
      }
    }

    protected ActionBar actionBar = null;
    protected View actionBarView = null;
    protected TextView actionBarTitle = null;

    protected Toolbar toolbar = null;

    protected void setupActionBar(String title)
    {
      // Requires a support action bar. getSupportActionBar() returning null would fail on the next
      // line.
      this.actionBar = getSupportActionBar();
      this.actionBar.setDisplayShowHomeEnabled(true);
      this.actionBar.setDisplayShowHomeEnabled(false);
      this.actionBar.setDisplayShowCustomEnabled(true);
      this.actionBar.setDisplayShowTitleEnabled(false);
      this.actionBar.setDisplayHomeAsUpEnabled(false);
      this.actionBar.setDisplayOptions(16);
      if (com.AppFlags.useActivityActionBar) {
        this.actionBar.setIcon(android.R.color.transparent);
      }
      // The custom view is inflated once and reused, and later calls only change the title.
      if (this.actionBarView == null) {
        this.actionBarView = getLayoutInflater().inflate(com.AppFlags.useActivityActionBar ? R.layout.inc_action_bar_activity : R.layout.inc_action_bar_title, null);
        this.actionBarTitle = ((TextView)this.actionBarView.findViewById(R.id.ab_title));
      }
      if (com.AppFlags.useActivityActionBar) {
        // The back button calls finish(), which may apply the exit transition.
        this.actionBarView.findViewById(R.id.homeup_back).setOnClickListener(new View.OnClickListener() {
          public void onClick(View paramAnonymousView) {
            BaseActivity.this.finish();
          }
        });
      }

      // Width wraps the content, and -1 is ViewGroup.LayoutParams.MATCH_PARENT for the height.
      ActionBar.LayoutParams llp=new ActionBar.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, -1);

      this.actionBarTitle.setText(title);
      this.actionBar.setCustomView(this.actionBarView, llp);
    }

    /**
     * A resource id of 0 clears the message text.
     */
    public void showMessageRes(int messageRes)
    {
      if (this.messageView == null) {
        return;
      }
      if (messageRes != 0) {
        showMessage(getString(messageRes));
      }
      else
        showMessage("");
    }

    /**
     * Posted through runOnUiThread, so background threads may call it.
     */
    protected void showMessage(final String message)
    {
      if (this.messageView == null) {
        return;
      }
      runOnUiThread(new Runnable() {
        public void run() {
          BaseActivity.this.setMessageText(message);
        }
      });
    }

    private void setMessageText(String message)
    {
      this.messageView.setText(message);
    }

    protected void runTask(Step step)
    {
      // By default the overlay is shown and a tap on it cancels the task.
      runTask(step, true, true);
    }

    protected void runTask(Step step, boolean showProgress) {
      runTask(step, showProgress, true);
    }

    /**
     * showProgress shows the overlay, and cancelOnTap makes a tap on it cancel the task. A
     * previous task whose step is not cancellable is left running; only the reference is replaced.
     */
    protected void runTask(Step step, boolean showProgress, boolean cancelOnTap) {
      RequestTask localAsyncTask = new RequestTask(step);
      if (this.currentTask != null)
      {
        // A previous task is cancelled only if its step allows it.
        if (((RequestTask)this.currentTask).getStep().cancellable) {
          cancelTask();
        }
      }
      // The overlay is shown only if bindViews found one.
      if ((this.progressLayout != null) && (showProgress)) {
        this.progressLayout.setVisibility(0);
        // A null listener makes the overlay ignore taps, so the task cannot be cancelled from
        // there.
        if (cancelOnTap)
          this.progressLayout.setOnClickListener(this);
        else {
          this.progressLayout.setOnClickListener(null);
        }
      }
      this.currentTask = localAsyncTask;
      // Execution is handed to AppUtils2.
      AppUtils2.executeAsyncTask(localAsyncTask);
    }

    protected void cancelTask()
    {
      if (this.currentTask == null) {
        return;
      }
      // cancel(false) does not interrupt the thread. A running execute call finishes its pass, the
      // loop stops before the next one, and no callback is posted.
      this.currentTask.cancel(false);
      this.currentTask = null;
      if (this.progressLayout != null)
        this.progressLayout.setVisibility(8);
    }

    protected void onTaskDone()
    {
      finishTask(true);
    }

    /**
     * An explicit message is used when present. Otherwise the text is chosen from the id. For
     * example, NetworkDisabledException arrives with no message and the id
     * label_reg_errNetworkDisabled, so the dialog shows the common__error__networkError text. An
     * id of 0 maps to label_reg_errServer.
     */
    protected void onTaskFailed(int paramInt, String paramString)
    {
      resetProgress();
      String str = paramString;
      if (str == null) {
        if ((paramInt == R.string.label_reg_errNetworkDisabled) || (paramInt == R.string.common__error__networkError))
          str = getString(R.string.common__error__networkError);
        else if (paramInt == R.string.label_reg_errSms)
          str = getString(R.string.label_reg_errSms);
        else if (paramInt == 0)
          str = getString(R.string.label_reg_errServer);
        else {
          str = getString(paramInt);
        }
      }

      LogUtils.logInfo("BaseActivity", "taskFailed: " + str);

      DialogUtils.createMessageDialog(this, str);
     }

    /**
     * The overlay is hidden only when the argument is true. The task reference and the loading
     * flag are always reset.
     */
    protected void finishTask(boolean paramBoolean) {
      if ((paramBoolean) && (this.progressLayout != null)) {
        this.progressLayout.setVisibility(8);
      }
      this.currentTask = null;
      setLoading(false);
    }

    /**
     * Resets the task reference and the loading flag, and hides the overlay.
     */
    protected void resetProgress() {
      this.currentTask = null;
      setLoading(false);
      if (this.progressLayout != null) {
        this.progressLayout.setVisibility(8);
      }
    }

    /**
     * Resets the task reference and the loading flag. The overlay's visibility is left unchanged.
     */
    protected void onTaskCancelled() {
      this.currentTask = null;
      setLoading(false);
    }

    public void openStorePage()
    {
      String str = getPackageName();
      try {
        // First tries the store app's market scheme, then the web page if no activity can handle
        // that scheme.
        startActivity(new Intent(
          "android.intent.action.VIEW", Uri.parse("market://details?id=" + str)));
      }
      catch (ActivityNotFoundException localActivityNotFoundException) {
        startActivity(new Intent(
          "android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + str)));
      }
    }

    public void onClick(View paramView) {
      // Only taps on the progress overlay cancel the task.
      if (paramView.getId() == R.id.layout_progress) {
        cancelTask();
      }
    }

    public void onBackPressed() {
      // While a task is still running, back cancels it instead of leaving the screen. The exit
      // transition is applied in both cases.
      if ((this.currentTask != null) && (!this.currentTask.isCancelled()))
        cancelTask();
      else {
    	  super.onBackPressed();
      }
      applyExitAnimation();
    }

    public void onRequestPermissionsResult(int paramInt, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(paramInt, permissions, grantResults);
      // Forwards the results to PermissionsHandler with this activity as the context.
      PermissionsHandler.sendPermissionsResult(this, paramInt, permissions, grantResults);
    }

    @Override
    public void applyToolbar(ViewItem item, boolean replace) {
    }

  }
