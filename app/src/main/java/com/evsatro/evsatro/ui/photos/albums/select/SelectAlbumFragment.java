/*
 * Lists albums so the user can open one or create a new one, under a header showing how many
 * photos are selected. Albums come from an AlbumRepository, personal or family depending on the
 * album type. The fragment observes the repository's paged album stream while
 * PhotosHelper.reloadAlbums refreshes it. Each emitted list, together with the latest refresh
 * result, decides whether the loading, list, empty or error panel is visible. The first onResume
 * of each view starts both the reload and the subscription and onDestroyView resets that, while
 * pull-to-refresh, or a restart after an error, reloads again.
 */
package com.evsatro.evsatro.ui.photos.albums.select;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telkomsel.cloudmax.R;
import com.evsatro.evsatro.ui.photos.BasePhotosFragment;
import com.evsatro.evsatro.ui.photos.albums.content.AlbumContentFragment;
import com.evsatro.evsatro.ui.photos.albums.create.CreateAlbumFragment;
import com.evsatro.evsatro.ui.photos.helper.LoadState;
import com.evsatro.evsatro.ui.photos.helper.PhotosHelper;
import com.evsatro.evsatro.ui.utils.SpinnerImageView;
import com.evsatro.evsatro.ui.utils.ViewItem;
import com.evsatro.evsatro.ui.utils.ViewUtilsKt;
import com.evsatro.evsatro.ui.view.FontButton;
import com.evsatro.evsatro.ui.view.FontTextView;
import com.evsatro.evsatro.ui.view.SwipeRefreshLayout;
import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.core.albums.AlbumRepository;
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem;
import com.evsatro.logging.Logger2;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.rxkotlin.DisposableKt;
import io.reactivex.rxkotlin.SubscribersKt;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SelectAlbumFragment extends BasePhotosFragment {
   public static final SelectAlbumFragmentCompanion Companion = new SelectAlbumFragmentCompanion(null);
   /**
    * Set by the first onResume of each view and cleared in onDestroyView. It keeps resumes from
    * restarting the load and stops finished reloads from resubscribing once the view is gone.
    */
   private boolean refreshStarted;
   /**
    * Outcome of the latest reload: null until one finishes, then true or false. An empty album
    * list is shown as loading, empty or error according to this value.
    */
   private Boolean lastRefreshResult;
   private View selectionHeaderView;
   private FontTextView titleView2;
   /**
    * Views found by id under the current root, keyed by id; emptied in onDestroyView.
    */
   private HashMap viewCache;
   /**
    * Last state passed to updateState; onStart retries the reload when this is ERROR.
    */
   private LoadState contentState = LoadState.LOADING;
   /**
    * Built on first use with LazyThreadSafetyMode.NONE, which takes no lock, so first use must
    * happen on a single thread. getAlbumType is read at that moment, which fixes the choice of
    * personal or family albums for the fragment's life.
    */
   private final Lazy<AlbumRepository> albumsRepository$delegate;
   /**
    * Kept across view recreation, so a new view can show the items already submitted.
    */
   private SelectAlbumAdapter adapter;
   /**
    * Holds at most the one album subscription, because subscribeToAlbums clears it before adding a
    * new one.
    */
   private final CompositeDisposable disposables;

   public SelectAlbumFragment() {
      this.albumsRepository$delegate = LazyKt.lazy(LazyThreadSafetyMode.NONE,
            () -> getAlbumType() == PhotosHelper.OwnerType.PERSONAL
                  ? PhotoManager.getAlbums()
                  : PhotoManager.getFamilyAlbums());
      this.adapter = new SelectAlbumAdapter(item -> {
         onAlbumSelected(item);
         return Unit.INSTANCE;
      });
      this.disposables = new CompositeDisposable();
   }

   @Override
   protected void initViews(View view, Bundle bundle) {
      Intrinsics.checkNotNull(view);
      RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
      recyclerView.setMotionEventSplittingEnabled(false);
      // An adapter still holding items from an earlier view shows the list at once; the new view
      // is passed in rather than found through the cache.
      if (this.adapter.getItemCount() > 0) {
         this.updateState(LoadState.NOT_EMPTY, view);
      }

      RecyclerView recyclerView2 = (RecyclerView) view.findViewById(R.id.recycler_view);
      recyclerView2.setLayoutManager(new LinearLayoutManager(this.getContext()));
      ((RecyclerView) view.findViewById(R.id.recycler_view)).setHasFixedSize(true);
      RecyclerView recyclerView3 = (RecyclerView) view.findViewById(R.id.recycler_view);
      recyclerView3.setAdapter(this.adapter);
      ((ConstraintLayout) view.findViewById(R.id.top_create_album_btn)).setOnClickListener(v -> openCreateAlbum());
      ((FontButton) view.findViewById(R.id.buttonCreateAlbum)).setOnClickListener(v -> openCreateAlbum());
   }

   @Override
   public ViewItem getActionBarState() {
      ViewItem viewItem = createPickerConfig();
      viewItem.showBackButton = true;
      // Inflated only on the first call that has a context; later calls reuse the same header as
      // the anchor view.
      initHeaderView();
      viewItem.anchorView = this.selectionHeaderView;
      return viewItem;
   }

   // Inflates the header showing how many photos are selected
   private void initHeaderView() {
      if (this.selectionHeaderView == null && this.getContext() != null) {
         LayoutInflater inflater = LayoutInflater.from(this.getContext());
         View headerView;
         if (inflater != null) {
            headerView = inflater.inflate(getActionBarButtonLayout(), null);
         } else {
            headerView = null;
         }
         this.selectionHeaderView = headerView;
         if (headerView != null) {
            // The confirm button of the shared action bar layout is hidden; a choice is made by
            // tapping an album row instead.
            View confirmButton = headerView.findViewById(com.telkomsel.cloudmax.R.id.btn_confirm);
            if (confirmButton != null) {
               ViewUtilsKt.setVisible(confirmButton, false);
            }
         }
         View header = this.selectionHeaderView;
         this.titleView2 = header != null ? (FontTextView) header.findViewById(R.id.title) : null;
         Bundle arguments = this.getArguments();
         if (arguments != null) {
            // getInt returns 0 when the key is missing. With selected_count 3, the plural format
            // gets quantity 3 and 3 as its argument.
            int selectedCount = arguments.getInt("selected_count");
            FontTextView title = this.titleView2;
            if (title != null) {
               title.setText(this.getResources().getQuantityString(
                     com.telkomsel.cloudmax.R.plurals.photos__selection__format, selectedCount,
                     Integer.valueOf(selectedCount)));
            }
         }
      }
   }

   @Override
   public void onDestroyView() {
      // Resetting the flag lets the next onResume reload and resubscribe for a new view. Clearing
      // the disposables stops list updates from reaching views that are being destroyed.
      this.refreshStarted = false;
      this.disposables.clear();
      super.onDestroyView();
      // Cleared after the view is torn down so lookups for the next view do not return views from
      // this one.
      clearFindViewByIdCache();
   }

   @Override
   public void onStart() {
      super.onStart();
      // Retries only after a failed load, and only once onResume has started the first load for
      // this view.
      if (this.refreshStarted && this.contentState == LoadState.ERROR) {
         PhotosHelper.reloadAlbums(getAlbumsRepository(), (Function1<Boolean, Unit>) result -> {
            onRefreshFinished(result);
            return Unit.INSTANCE;
         });
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      // Runs once per view: the reload refreshes the repository while the subscription delivers
      // its album pages.
      if (!this.refreshStarted) {
         this.refreshStarted = true;
         PhotosHelper.reloadAlbums(getAlbumsRepository(), (Function1<Boolean, Unit>) result -> {
            onRefreshFinished(result);
            return Unit.INSTANCE;
         });
         subscribeToAlbums();
      }
   }

   private void onAlbumSelected(AlbumItem item) {
      openFragment(AlbumContentFragment.Companion.newInstance(item, true), false, "AlbumContentFragment");
   }

   private void subscribeToAlbums() {
      // Dropping the previous subscription first means repeated calls, one after each finished
      // reload, never leave two streams updating the adapter.
      this.disposables.clear();
      // Pages are fetched on the io scheduler and delivered on the main thread, where the adapter
      // and views are touched.
      Observable<PagedList<AlbumItem>> albums = getAlbumsRepository().getAlbumPages()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
      Function1<PagedList<AlbumItem>, Unit> onNext = list -> {
         Logger2.getLogger().debug("SelectAlbumFragment", "Album list received: " + list.size());
         // With an empty list, lastRefreshResult picks the panel: true gives EMPTY, false gives
         // ERROR and null gives LOADING. For example, an empty list that arrives before
         // reloadAlbums answers shows the spinner. Once the reload reports true, onRefreshFinished
         // resubscribes, the new emission is empty again, and EMPTY is shown.
         if (list.size() > 0) {
            this.adapter.submitList(list);
            updateState(LoadState.NOT_EMPTY, null);
         } else {
            Boolean result = this.lastRefreshResult;
            if (Intrinsics.areEqual(result, Boolean.valueOf(true))) {
               updateState(LoadState.EMPTY, null);
            } else if (Intrinsics.areEqual(result, Boolean.valueOf(false))) {
               updateState(LoadState.ERROR, null);
            } else {
               updateState(LoadState.LOADING, null);
            }
         }
         FragmentActivity activity = this.getActivity();
         if (activity != null) {
            activity.invalidateOptionsMenu();
         }
         return Unit.INSTANCE;
      };
      // Completion only hides the spinner; an error also sets contentState to ERROR.
      Function0<Unit> onComplete = () -> {
         SpinnerImageView indicator = (SpinnerImageView) findCachedViewById(R.id.albums_update_indicator);
         if (indicator != null) {
            ViewUtilsKt.setVisible(indicator, false);
         }
         return Unit.INSTANCE;
      };
      Function1<Throwable, Unit> onError = it -> {
         SpinnerImageView indicator = (SpinnerImageView) findCachedViewById(R.id.albums_update_indicator);
         if (indicator != null) {
            ViewUtilsKt.setVisible(indicator, false);
         }
         updateState(LoadState.ERROR, null);
         return Unit.INSTANCE;
      };
      // rxkotlin's subscribeBy takes onError, onComplete and onNext in that order. The disposable
      // goes into disposables so clear() can cancel it.
      DisposableKt.plusAssign(this.disposables, SubscribersKt.subscribeBy(albums, onError, onComplete, onNext));
   }

   private void updateState(LoadState state, View view) {
      // Stored even when no view is found, so the ERROR retry check in onStart() still sees it.
      this.contentState = state;
      // initViews passes the view being created; otherwise views are found through the cache under
      // getView(), and missing views are skipped. Each state shows exactly one group: the spinner
      // for LOADING, the list plus the top create button for NOT_EMPTY, the empty panel for EMPTY
      // and the error panel for ERROR.
      if (view != null) {
         SpinnerImageView indicator = (SpinnerImageView) view.findViewById(R.id.albums_update_indicator);
         if (indicator != null) {
            ViewUtilsKt.setVisible(indicator, state == LoadState.LOADING);
         }
         LinearLayoutCompat content = (LinearLayoutCompat) view.findViewById(R.id.albums_content);
         if (content != null) {
            ViewUtilsKt.setVisible(content, state == LoadState.NOT_EMPTY);
         }
         ConstraintLayout createButton = (ConstraintLayout) view.findViewById(R.id.top_create_album_btn);
         if (createButton != null) {
            ViewUtilsKt.setVisible(createButton, state == LoadState.NOT_EMPTY);
         }
         ConstraintLayout empty = (ConstraintLayout) view.findViewById(R.id.albums_empty);
         if (empty != null) {
            ViewUtilsKt.setVisible(empty, state == LoadState.EMPTY);
         }
         ScrollView error = (ScrollView) view.findViewById(R.id.error_message);
         if (error != null) {
            ViewUtilsKt.setVisible(error, state == LoadState.ERROR);
         }
      } else {
         ScrollView error = (ScrollView) findCachedViewById(R.id.error_message);
         if (error != null) {
            ViewUtilsKt.setVisible(error, state == LoadState.ERROR);
         }
         SpinnerImageView indicator = (SpinnerImageView) findCachedViewById(R.id.albums_update_indicator);
         if (indicator != null) {
            ViewUtilsKt.setVisible(indicator, state == LoadState.LOADING);
         }
         ConstraintLayout createButton = (ConstraintLayout) findCachedViewById(R.id.top_create_album_btn);
         if (createButton != null) {
            ViewUtilsKt.setVisible(createButton, state == LoadState.NOT_EMPTY);
         }
         LinearLayoutCompat content = (LinearLayoutCompat) findCachedViewById(R.id.albums_content);
         if (content != null) {
            ViewUtilsKt.setVisible(content, state == LoadState.NOT_EMPTY);
         }
         ConstraintLayout empty = (ConstraintLayout) findCachedViewById(R.id.albums_empty);
         if (empty != null) {
            ViewUtilsKt.setVisible(empty, state == LoadState.EMPTY);
         }
      }
   }

   @Override
   protected void onRefresh() {
      super.onRefresh();
      // Pull-to-refresh runs the same reload, and its completion resubscribes just like the first
      // load.
      PhotosHelper.reloadAlbums(getAlbumsRepository(), (Function1<Boolean, Unit>) result -> {
         onRefreshFinished(result);
         return Unit.INSTANCE;
      });
   }

   private void onRefreshFinished(boolean result) {
      // Stored before resubscribing, so the next empty emission becomes EMPTY or ERROR instead of
      // LOADING.
      this.lastRefreshResult = result;
      SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findCachedViewById(R.id.refreshLayout);
      if (refreshLayout != null) {
         // setRefreshing(false) is posted to the layout's queue, and the layout is looked up again
         // when it runs. If the view was destroyed in between, the cache is empty and getView()
         // gives null, so the call is skipped.
         refreshLayout.post(() -> {
            SwipeRefreshLayout layout = (SwipeRefreshLayout) findCachedViewById(R.id.refreshLayout);
            if (layout != null) {
               layout.setRefreshing(false);
            }
         });
      }
      // After onDestroyView the flag is false, so a reload that finishes late starts no
      // subscription.
      if (this.refreshStarted) {
         subscribeToAlbums();
      }
   }

   private void openCreateAlbum() {
      openFragment(CreateAlbumFragment.FACTORY.newInstance(true), false, "CreateAlbumFragment");
   }

   private AlbumRepository getAlbumsRepository() {
      return this.albumsRepository$delegate.getValue();
   }

   @Override
   protected int getLayoutRes() {
      return com.telkomsel.cloudmax.R.layout.fragment_albums_select;
   }

   public void clearFindViewByIdCache() {
      HashMap cache = this.viewCache;
      if (cache != null) {
         cache.clear();
      }
   }

   public View findCachedViewById(int id) {
      // The cache is created on first lookup.
      if (this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      View view = (View) this.viewCache.get(id);
      // On a miss, the id is looked up under the current root and the result is stored; with no
      // root, null is returned and nothing is cached. A stored null reads as a miss, so a missing
      // id is looked up again on each call.
      if (view == null) {
         View root = this.getView();
         if (root == null) {
            return null;
         }

         view = root.findViewById(id);
         this.viewCache.put(id, view);
      }

      return view;
   }

   public static final class SelectAlbumFragmentCompanion {
      private SelectAlbumFragmentCompanion() {
      }

      public SelectAlbumFragmentCompanion(DefaultConstructorMarker marker) {
         this();
      }

      /**
       * Stores the count under selected_count, which initHeaderView reads for the header title.
       */
      public final SelectAlbumFragment newInstance(int selectedCount) {
         SelectAlbumFragment fragment = new SelectAlbumFragment();
         Bundle bundle = new Bundle();
         bundle.putInt("selected_count", selectedCount);
         fragment.setArguments(bundle);
         return fragment;
      }
   }
}
