/*
 * Hosts the files tab as a container of child fragments. Once its view exists, it reuses or
 * creates the home child tagged FILES_HOME. Back presses go to the current child before this
 * container pops its own stack. On each resume it records tab 2 in preferences. The action bar
 * title comes from the files menu string, and it reports 0 as its navigation icon resource.
 */
package com.evsatro.evsatro.ui.files.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.evsatro.evsatro.RateFragment;
import com.evsatro.evsatro.ui.base.FragmentsContainerBase;
import com.evsatro.evsatro.ui.utils.ViewItem;
import com.evsatro.evsatro.work.PreferencesStore;
import com.telkomsel.cloudmax.R;

import java.util.HashMap;

public final class FilesRootFrg extends FragmentsContainerBase {
   private HashMap viewCache;

   @Override
   protected ViewItem getDefaultActionBarState() {
      ViewItem item = new ViewItem(null, false);
      item.titleRes = R.string.sidemenu__item__files;
      return item;
   }

   @Override
   public boolean isRootFragment() {
      return true;
   }

   public boolean isTabFragment() {
      return true;
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // The home child is set up only once the container view exists, and again each time the view
      // is recreated.
      this.restoreHomeFragment();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // With a null parent the root's XML layout parameters are not applied and the view is not
      // attached; the fragment framework adds the returned view to the container.
      return inflater.inflate(R.layout.fragment_files_root_container, null);
   }

   /**
    * Clears only the view cache.
    */
   public void clearViewCache() {
      if (this.viewCache != null) {
         this.viewCache.clear();
      }

   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      this.clearViewCache();
   }

   @Override
   public boolean onBackPressed() {
      // The child gets the back press first, and only when it does not consume it does this
      // container pop its own stack.
      if (this.currentFragment != null && this.currentFragment.onBackPressed()) {
         return true;
      } else {
         return this.popFragment();
      }
   }

   @Override
   public int getContainerId() {
      return R.id.fragment_container;
   }

   @Override
   public int getNavigationIconRes() {
      return 0;
   }

   @Override
   public void onResume() {
      super.onResume();
      PreferencesStore prefs = PreferencesStore.getInstance(this.getContext());
      // Stores tab 2 in Prefs every time this runs, after super.onResume().
      prefs.setCurrentTab(2);
   }

   private final void showHomeFragment() {
      // The tag must match the one restoreHomeFragment looks up, or an existing home fragment is
      // never reused.
      this.showFragment(new FilesHomeFrg(), false, "FILES_HOME");
   }

   // reuses the home fragment kept by the fragment manager unless there is saved state to apply
   private final void restoreHomeFragment() {
      Fragment fragment = this.getChildFragmentManager().findFragmentByTag("FILES_HOME");
      if (fragment != null && this.savedState == null) {
         // The tagged fragment must be a RateFragment or the cast throws; listeners are attached
         // here because the reused child does not go through showFragment.
         this.currentFragment = (RateFragment)fragment;
         this.attachChildListeners();
      } else {
         this.showHomeFragment();
         // Clearing savedState lets a later view creation reuse the home fragment found by its
         // tag.
         this.savedState = null;
      }
   }
}
