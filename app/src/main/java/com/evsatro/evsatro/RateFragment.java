/*
 * Runs a rating prompt inside the fragment's own layout, in up to three steps that reuse one title
 * and two buttons. onViewCreated binds the views and wires step one, and each onResume shows the
 * prompt when shouldShowRate allows it. A positive answer moves to step two, which opens the store
 * page. A negative answer moves to step three, which opens FeedbackActivity. Every final choice,
 * including either dismissal, stores the shown flag in the preferences and hides the prompt, so it
 * is not offered again. The fragment also tells an optional Listener when the activity is created
 * and when it detaches, and logs its lifecycle calls.
 */
package com.evsatro.evsatro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evsatro.evsatro.tool.AppUtils2;
import com.evsatro.evsatro.tool.LogUtils;
import com.evsatro.evsatro.tool.UiUtils;
import com.evsatro.evsatro.ui.settings.FeedbackActivity;
import com.evsatro.evsatro.ui.utils.ViewItem;
import com.evsatro.evsatro.work.ConnectionManager;
import com.telkomsel.cloudmax.R;

public class RateFragment extends Fragment {
  protected Bundle savedState;
  /**
   * Single-shot callback for onActivityResult: it is cleared after one delivery.
   */
  private ResultCallback resultCallback = null;
  private View windowLayout;

  private Button positiveButton;

  private Button negativeButton;

  private TextView titleView;



  protected static interface ResultCallback {
    void onResult(Bundle result);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only RESULT_OK goes on. A cancel or any other code returns early and leaves the callback
    // set.
    switch (resultCode) {
      case Activity.RESULT_OK:
        break;
      default:
        return;
    }
    if (resultCallback == null) {
      return;
    }
    // With no result Intent, the callback gets null rather than an empty Bundle.
    Bundle result = (data != null) ? data.getExtras() : null;
    resultCallback.onResult(result);
    // Cleared so that a later result cannot fire the same callback again.
    resultCallback = null;
  }

  protected BaseActivity getBaseActivity() {
    // Casts the host without a check, so a host that is not a BaseActivity throws
    // ClassCastException here.
    return (BaseActivity) getActivity();
  }

  public void setSavedState(Bundle bundle) {
    savedState = bundle;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Pairs with onDetach. The listener hears about this fragment only once its activity exists.
    if (listener != null) listener.onAttach(this);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LogUtils.logDebug("AppLifeCycle", getClass().getName() + "> onCreate()");
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    LogUtils.logDebug("AppLifeCycle", getClass().getName() + "> onDestroy()");
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    LogUtils.logDebug("AppLifeCycle", getClass().getName() + "> onDestroyView()");
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // The listener is notified and then dropped, so after a re-attach setListener must be called
    // again to get callbacks.
    if (listener != null) listener.onDetach(this);
    listener = null;
  }

  @Override
  public void onPause() {
    super.onPause();
    LogUtils.logDebug("AppLifeCycle", getClass().getName() + "> onPause()");
  }

  @Override
  public void onResume() {
    super.onResume();
    LogUtils.logDebug("AppLifeCycle", getClass().getName() + "> onResume()");
    // Checked on every resume. onViewCreated runs before onResume, so windowLayout has already
    // been looked up by this point.
    if (shouldShowRate()) showRateWindow();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    LogUtils.logDebug("AppLifeCycle", getClass().getName() + "> onSaveInstanceState()");
  }

  @Override
  public void onStart() {
    super.onStart();
    LogUtils.logDebug("AppLifeCycle", getClass().getName() + "> onStart()");
  }

  @Override
  public void onStop() {
    super.onStop();
    LogUtils.logDebug("AppLifeCycle", getClass().getName() + "> onStop()");
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    LogUtils.logDebug("AppLifeCycle", getClass().getName() + "> onViewCreated()");
    bindRateWindow(view);
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
  }

  public interface Listener {
    void onAttach(RateFragment fragment);
    void onDetach(RateFragment fragment);
  }

  /**
   * The host-facing flags below all default to false, and getActionBarState to null, so this
   * fragment claims no menu items, back presses or toolbar changes.
   */
  public boolean isHandled(int menuItemId) {
    return false;
  }

  public boolean allowsRefresh() {
    return false;
  }

  public boolean showsBottomBar() {
    return false;
  }

  public boolean isRootFragment() {
    return false;
  }

  public boolean isFullscreen() {
    return false;
  }

  public boolean onBackPressed() {
    return false;
  }

  public boolean isToolbarVisible() {
    return false;
  }

  public ViewItem getActionBarState() {
    return null;
  }

  private Listener listener;

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  public boolean hasListener() { return listener != null; }

  protected boolean hasActivity() {
    return getContext() != null;
  }

  protected void bindRateWindow(View root) {
    // When the inflated view has no rate_window_layout, nothing is bound. windowLayout stays null,
    // so shouldShowRate always returns false.
    windowLayout = root.findViewById(R.id.rate_window_layout);
    if(windowLayout != null) {
      titleView = root.findViewById(R.id.rate_window_title);
      // The step-one title is a format string that takes the app name as its argument.
      titleView.setText(getString(R.string.rate__step1__title, getString(R.string.app__name)));
      positiveButton = root.findViewById(R.id.rate_window_button_positive);
      negativeButton = root.findViewById(R.id.rate_window_button_negative);
      // Step-one handlers. showStep2 and showStep3 replace them on the same buttons, so each click
      // moves the flow forward one step.
      positiveButton.setOnClickListener((view) -> onRatePositive(view));
      negativeButton.setOnClickListener((view) -> onRateNegative(view));
    }
  }

  private void onRatePositive(View view) {
    showStep2();
  }

  private void onRateNegative(View view) {
    showStep3();
  }

  private void showStep2() {
    titleView.setText(R.string.rate__step2__title);
    positiveButton.setText(R.string.rate__action__positive);
    negativeButton.setText(R.string.rate__action__negative);
    // Replaces the step-one handler, so a second positive click opens the store instead of showing
    // step two again.
    positiveButton.setOnClickListener((view) -> openStore(view));
    negativeButton.setOnClickListener((view) -> dismissRate(view));
  }

  private void openStore(View view) {
    Context context = requireContext();
    String appPackageName = context.getPackageName(); // Package name
    try {
      // Tries the market: scheme first. When no installed app handles it, it falls back to the
      // Play Store web page. If that launch also throws, the exception escapes and
      // markRatedAndHide is not reached.
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
    } catch (android.content.ActivityNotFoundException anfe) {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
    }
    // Marked as rated once the store is launched, whether or not the user actually rates.
    markRatedAndHide();
  }

  private void dismissRate(View view) {
    markRatedAndHide();
  }

  private void showRateWindow() {
    UiUtils.show(windowLayout);
  }

  protected void hideRateWindow() {
    UiUtils.hide(windowLayout);
  }

  private void showStep3() {
    titleView.setText(R.string.rate__step3__title);
    positiveButton.setText(R.string.rate__action__positive);
    negativeButton.setText(R.string.rate__action__negative);
    // Step three offers feedback instead of the store. Either button ends the flow.
    positiveButton.setOnClickListener((view) -> openFeedback(view));
    negativeButton.setOnClickListener((view) -> onStep3Dismiss(view));
  }

  private void openFeedback(View view) {
    startActivity(new Intent(getContext(), FeedbackActivity.class));
    markRatedAndHide();
  }

  private void onStep3Dismiss(View view) {
    markRatedAndHide();
  }

  private void markRatedAndHide() {
    // Persisting this flag makes isRateShown true, so shouldShowRate fails on every later resume.
    ConnectionManager.getPrefs().setRateShown(true);
    hideRateWindow();
  }

  private boolean shouldShowRate() {
    // Requires Google services availability first. Without it, no network or preference check runs
    // and the result is false.
    boolean res = com.evsatro.evsatro.tool.ServiceUtil.INSTANCE.isGoogleAvailable(requireContext());
    if(res) {
      boolean isNetworkAvailable = false;
      // Short-circuit OR: the mobile check runs only when Wi-Fi is not connected.
      isNetworkAvailable = isNetworkAvailable || AppUtils2.isWifiConnected(requireActivity());
      isNetworkAvailable = isNetworkAvailable || AppUtils2.isMobileConnected(requireActivity());
      // All must hold: the prompt not shown before, some network connection, and a bound layout.
      // For example, Wi-Fi on, not shown yet, layout bound: true, so the due check below runs.
      res = !ConnectionManager.getPrefs().isRateShown() && isNetworkAvailable && windowLayout != null;
      // Last gate: the preference decides from the arguments 7 and 10 whether the prompt is due.
      res = res && ConnectionManager.getPrefs().isRatePromptDue(7, 10);
    }
    return res;
  }

}
