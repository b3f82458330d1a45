/*
 * A concrete choosing screen that, after the base views are set up, turns off selectability on the
 * adapter's item listener; a missing adapter or listener leaves it unchanged.
 */
package com.evsatro.evsatro.ui.files.fragments;

import android.os.Bundle;
import android.view.View;

import com.evsatro.evsatro.ui.files.adapter.FilesAdapter;
import com.evsatro.evsatro.ui.utils.SelectionManager;

import java.util.HashMap;

public final class FilesSelectFrg extends BaseFilesSelectFrg {
   private HashMap viewCache;

   @Override
   public void clearViewCache() {
      if (this.viewCache != null) {
         this.viewCache.clear();
      }

   }

   @Override
   protected void setupViews(View view, Bundle savedInstanceState) {
      super.setupViews(view, savedInstanceState);
      FilesAdapter adapter = this.getFilesAdapter();
      if (adapter != null) {
         SelectionManager selectionManager = adapter.getItemListener();
         if (selectionManager != null) {
            // This runs on every setupViews call, so it applies again after the view is recreated.
            selectionManager.setSelectable(false);
         }
      }

   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      this.clearViewCache();
   }
}
