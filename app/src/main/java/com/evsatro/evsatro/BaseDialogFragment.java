/*
 * Dialog fragment base that logs its lifecycle events, forwards permission results to
 * PermissionsHandler with the host activity as context, and caches view lookups by id.
 * onDestroyView clears the cache, so views from a destroyed layout are never returned.
 */
package com.evsatro.evsatro;

import androidx.fragment.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.evsatro.evsatro.tool.LogUtils;
import com.evsatro.evsatro.tool.b.PermissionsHandler;

import java.util.HashMap;

public class BaseDialogFragment
  extends DialogFragment
  implements PermissionsHandler.PermissionRequester
{
  /**
   * Maps an Integer view id to the View found in the current fragment view.
   */
  private HashMap viewCache;

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    com.evsatro.evsatro.tool.LogUtils.logDebug("AppLifeCycle", getClass().getSimpleName() + "> onCreate()" + (savedInstanceState != null ? ": recreated" : ""));
  }

  public void onDestroy()
  {
    super.onDestroy();
    LogUtils.logDebug("AppLifeCycle", getClass().getSimpleName() + "> onDestroy()");
  }

  public void onDestroyView()
  {
    super.onDestroyView();
    LogUtils.logDebug("AppLifeCycle", getClass().getSimpleName() + "> onDestroyView()");

    clearViewCache();
  }

  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    LogUtils.logDebug("AppLifeCycle", getClass().getSimpleName() + "> onViewCreated()");
  }

  public void onResume()
  {
    super.onResume();
    LogUtils.logDebug("AppLifeCycle", getClass().getSimpleName() + "> onResume()");
  }

  public void onPause()
  {
    super.onPause();
    LogUtils.logDebug("AppLifeCycle", getClass().getSimpleName() + "> onPause()");
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    PermissionsHandler.sendPermissionsResult((Context)getActivity(), requestCode, permissions, grantResults);
  }

  /**
   * Returns null without caching when the fragment has no view. A lookup that finds nothing stores
   * null, and because null is treated as a miss, that id is searched again on the next call.
   */
  public View getCachedView(int paramInt) {
    if (this.viewCache == null) {
      this.viewCache = new HashMap();
    }
    View view = (View)this.viewCache.get(Integer.valueOf(paramInt));
    if (view == null) {
      View localView = getView();
      if (localView == null) {
        return null;
      }
      view = localView.findViewById(paramInt);
      this.viewCache.put(Integer.valueOf(paramInt), view);
    }
    return view;
  }

  /**
   * Called from onDestroyView so that the next view hierarchy is looked up fresh.
   */
  public void clearViewCache()
  {
    HashMap localHashMap = this.viewCache;
    if (localHashMap != null)
      localHashMap.clear(); 
  }
}
