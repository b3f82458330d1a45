/*
 * Shows a cloud folder listing, search results or the offline file list in one RecyclerView, with
 * a strip of path segments above it. setMode and openFolder change the mode or currentPath and
 * call loadContent. loadContent resets the selection, shows or hides the search field, path strip
 * and button layout, and subscribes to the list source for the mode; each emitted list goes to
 * showFiles. A SelectionManager on the files adapter turns clicks into folder opens, file opens or
 * selection toggles, and a second one opens strip segments.
 */
package com.evsatro.evsatro.ui.files.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsatro.evsatro.tool.CloudApiClient;
import com.evsatro.evsatro.tool.LogUtils;
import com.evsatro.evsatro.tool.UiUtils;
import com.evsatro.evsatro.ui.base.FragmentChildBase;
import com.evsatro.evsatro.ui.files.adapter.CurrentFolderAdapter;
import com.evsatro.evsatro.ui.files.adapter.FilesAdapter;
import com.evsatro.evsatro.ui.files.helper.DividerDecoration;
import com.evsatro.evsatro.ui.files.helper.FolderData;
import com.evsatro.evsatro.ui.utils.SelectionManager;
import com.evsatro.cloudikefiles.core.FileManager;
import com.evsatro.cloudikefiles.core.browser.FileBrowser;
import com.evsatro.cloudikefiles.core.dto.FileItem;
import com.evsatro.cloudikefiles.core.model.SyncItem;
import com.telkomsel.cloudmax.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;
import io.realm.Realm;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Lists one cloud folder (NORMAL), the results of a search under it (SEARCH) or the files kept
 * offline (OFFLINE). A click opens a folder or hands a file to loadFile; a long click starts the
 * selection.
 */
public abstract class BaseFilesFrg extends FragmentChildBase implements SelectionManager.SelectionListener {
   private static final String TAG = "BaseFilesFrg";
   private HashMap viewCache;
   /**
    * Holds every subscription of the view, both the content one and each folder fetch; it is
    * cleared when the view is destroyed.
    */
   private final CompositeDisposable disposables = new CompositeDisposable();
   /**
    * The current content subscription; it is disposed before a new one starts so only one source
    * feeds the list.
    */
   private Disposable contentDisposable;
   /**
    * A BehaviorSubject hands its latest value to each new subscriber, so a search that is started
    * again sees the query already typed.
    */
   private final BehaviorSubject<String> querySubject = BehaviorSubject.createDefault("");
   /**
    * An absolute cloud path with no trailing slash, such as "/a/b", or just "/" for the root;
    * handleBackPressed and buildFolderList depend on this form.
    */
   private String currentPath = "/";
   private Mode mode = Mode.NORMAL;
   private FilesAdapter filesAdapter;
   private CurrentFolderAdapter folderAdapter;
   private RecyclerView recyclerView;
   private RecyclerView pathView;
   private View emptyView;
   private EditText searchInput;
   private FrameLayout buttonLayout;
   private Function1<Integer, Unit> onSelectedCountChanged;

   public enum Mode {
      NORMAL,
      SEARCH,
      OFFLINE
   }

   public void clearViewCache() {
      if (this.viewCache != null) {
         this.viewCache.clear();
      }

   }

   public final String getCurrentPath() {
      return this.currentPath;
   }

   public final Mode getMode() {
      return this.mode;
   }

   public final FilesAdapter getFilesAdapter() {
      return this.filesAdapter;
   }

   public final void setOnSelectedCountChanged(Function1<Integer, Unit> listener) {
      this.onSelectedCountChanged = listener;
   }

   public final void setButtonLayout(FrameLayout layout) {
      this.buttonLayout = layout;
      // A layout attached after a mode change still gets the visibility that matches the current
      // mode.
      UiUtils.setViewVisibility(layout, this.mode == Mode.NORMAL ? View.VISIBLE : View.GONE);
   }

   /** The selected items, in the order they were selected. */
   public final ArrayList<FileItem> getSelectedFiles() {
      ArrayList<FileItem> selected = new ArrayList<>();
      SelectionManager selection = this.filesAdapter != null ? this.filesAdapter.getItemListener() : null;
      // Before setupViews there is no adapter, and the result is an empty list.
      if (selection == null) {
         return selected;
      }

      // Each selected id, taken in selection order, is matched against the paths of the shown
      // files. An id that is no longer among the shown files adds nothing.
      for (Object id : selection.getSelectedIds()) {
         for (FileItem item : this.filesAdapter.getFiles()) {
            if (item.getPath().equals(id)) {
               selected.add(item);
            }
         }
      }

      return selected;
   }

   /** Called for a click on a file (not a folder) outside the selection. */
   protected abstract void loadFile(FileItem fileItem);

   /** Called when the selection starts, changes or ends. */
   protected void onSelectionUpdated(boolean selected, FileItem item) {
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_files, container, false);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // setupViews has to come first: loadContent returns early while the adapter is null.
      this.setupViews(view, savedInstanceState);
      this.loadContent();
   }

   protected void setupViews(View view, Bundle savedInstanceState) {
      this.filesAdapter = new FilesAdapter();
      // Selection ids are compared with item paths in getSelectedFiles, so the adapter's ids are
      // expected to be those paths.
      this.filesAdapter.setItemListener(new SelectionManager(this, this.filesAdapter, false, false, true));
      this.recyclerView = view.findViewById(R.id.recyclerView);
      this.recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
      this.recyclerView.setAdapter(this.filesAdapter);
      this.folderAdapter = new CurrentFolderAdapter();
      // The path strip has its own SelectionManager with a separate listener, so a tap on a
      // segment never changes the file selection.
      this.folderAdapter.setListener(new SelectionManager(new FolderClickListener(), this.folderAdapter, false, false, true));
      this.pathView = view.findViewById(R.id.path);
      this.pathView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
      this.pathView.setAdapter(this.folderAdapter);
      this.pathView.addItemDecoration(new DividerDecoration(view.getContext(), R.drawable.current_folder_divider));
      this.emptyView = view.findViewById(R.id.emptyView);
      this.searchInput = view.findViewById(R.id.search_input);
      this.searchInput.addTextChangedListener(new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
         }

         @Override
         public void afterTextChanged(Editable s) {
            // Each edit pushes the full text to the subject; the running search receives it
            // without needing a new subscription.
            BaseFilesFrg.this.querySubject.onNext(s.toString());
         }
      });
   }

   /** Opens a folder of the cloud tree in NORMAL mode. */
   public final void openFolder(String path) {
      this.currentPath = path;
      this.setMode(Mode.NORMAL);
   }

   public final void setMode(Mode mode) {
      this.mode = mode;
      // Leaving SEARCH clears the field. That setText fires afterTextChanged, which pushes an
      // empty query to the subject.
      if (mode != Mode.SEARCH && this.searchInput != null) {
         this.searchInput.setText("");
      }

      this.loadContent();
   }

   /** Back: leaves the selection, then the search or offline list, then goes up one folder. */
   public boolean handleBackPressed() {
      SelectionManager selection = this.filesAdapter != null ? this.filesAdapter.getItemListener() : null;
      if (selection != null && selection.isMultipleChoice()) {
         selection.setMultipleChoice(false);
         return true;
      } else if (this.mode != Mode.NORMAL) {
         this.setMode(Mode.NORMAL);
         return true;
      } else if (!"/".equals(this.currentPath)) {
         // Drops the last segment: "/a/b" gives "/a", and "/a" gives an empty string, which
         // becomes "/".
         String parent = this.currentPath.substring(0, this.currentPath.lastIndexOf('/'));
         this.openFolder(parent.isEmpty() ? "/" : parent);
         return true;
      }

      // At the root in NORMAL mode with no selection, back is not consumed and goes on to the
      // host.
      return false;
   }

   public boolean onBackPressed() {
      return this.handleBackPressed();
   }

   /** Asks the server again for what is shown. */
   public void reloadContent() {
      // One branch only lists again. Another starts the offline sync queue before listing again.
      // The default only asks the server for the current folder and keeps the present
      // subscription.
      switch (FragmentSwitchMaps.$EnumSwitchMapping$0[this.mode.ordinal()]) {
         case 1:
            this.loadContent();
            break;
         case 2:
            FileManager.getOffline().getSyncQueue().startSync();
            this.loadContent();
            break;
         default:
            this.fetchFolder();
      }

   }

   private void loadContent() {
      // Before the views exist, a mode or folder change only stores the new value; onViewCreated
      // loads it later.
      if (this.filesAdapter == null) {
         return;
      }

      // Disposing the old subscription stops a previous folder or search from overwriting the new
      // list.
      if (this.contentDisposable != null) {
         this.contentDisposable.dispose();
      }

      SelectionManager selection = this.filesAdapter.getItemListener();
      // Any change of content drops the selection, because the selected ids may not be in the new
      // list.
      if (selection.isMultipleChoice() || selection.getSelectedCount() > 0) {
         selection.setMultipleChoice(false);
      }

      // search results and offline files come from several folders: their rows show the folder
      this.filesAdapter.setSelectionMode(this.mode != Mode.NORMAL);
      UiUtils.setViewVisibility(this.searchInput, this.mode == Mode.SEARCH ? View.VISIBLE : View.GONE);
      UiUtils.setViewVisibility(this.pathView, this.mode == Mode.NORMAL ? View.VISIBLE : View.GONE);
      UiUtils.setViewVisibility(this.buttonLayout, this.mode == Mode.NORMAL ? View.VISIBLE : View.GONE);
      // The strip is rebuilt from currentPath every time, even when it is hidden.
      this.folderAdapter.setItems(this.buildFolderList());
      Observable<List<FileItem>> source;
      switch (FragmentSwitchMaps.$EnumSwitchMapping$1[this.mode.ordinal()]) {
         case 1:
            // fromCallable reads the offline records once per subscription, so the list changes
            // only when loadContent runs again.
            source = Observable.fromCallable(BaseFilesFrg::listOfflineFiles);
            break;
         case 2:
            source = FileManager.getBrowser().searchFiles(this.querySubject, this.currentPath);
            break;
         default:
            source = FileManager.getBrowser().listDirectory(this.currentPath, FileBrowser.SortOrder.NAME_ASC_DIR_FIRST);
            // The fetch subscriber ignores the result, so newly fetched files appear only if
            // listDirectory emits again.
            this.fetchFolder();
      }

      // Lists are delivered to showFiles on the main thread; an error is only logged, and the list
      // keeps what it was showing.
      this.contentDisposable = source.observeOn(AndroidSchedulers.mainThread()).subscribe(this::showFiles,
              error -> LogUtils.logErrorWithThrowable(TAG, "list> " + this.currentPath, error));
      this.disposables.add(this.contentDisposable);
   }

   private void fetchFolder() {
      // Without a network the fetch is skipped silently.
      if (!CloudApiClient.isNetworkAvailable()) {
         return;
      }

      // The path is copied so the error log names the folder that was asked for, even if
      // currentPath has changed since.
      String path = this.currentPath;
      this.disposables.add(FileManager.getBrowser().fetchDirectory(path).observeOn(AndroidSchedulers.mainThread()).subscribe(() -> {
      }, error -> LogUtils.logErrorWithThrowable(TAG, "fetch> " + path, error)));
   }

   private void showFiles(List<FileItem> files) {
      this.filesAdapter.setFiles(files);
      UiUtils.setViewVisibility(this.emptyView, files.isEmpty() ? View.VISIBLE : View.GONE);
   }

   private static List<FileItem> listOfflineFiles() {
      List<FileItem> items = new ArrayList<>();
      // try-with-resources closes the Realm after all items are built.
      try (Realm realm = FileManager.getInstance().getRealm()) {
         for (SyncItem sync : realm.where(SyncItem.class).findAll()) {
            // Records marked DELETE_REQUIRED are left out; every other sync record becomes a
            // FileItem built from its remote path.
            if (!SyncItem.SyncStatus.DELETE_REQUIRED.name().equals(sync.getStatus())) {
               items.add(FileItem.create(realm, sync.getRemotePath(), null));
            }
         }
      }

      return items;
   }

   /** The root and each folder down to the current one. */
   private List<FolderData> buildFolderList() {
      List<FolderData> folders = new ArrayList<>();
      folders.add(new FolderData(this.getString(R.string.sidemenu__item__files), "/"));
      String path = "";
      // For "/a/b" this gives the root, then ("a", "/a"), then ("b", "/a/b"); the empty piece
      // before the leading slash is skipped.
      for (String name : this.currentPath.split("/")) {
         if (!name.isEmpty()) {
            path = path + "/" + name;
            folders.add(new FolderData(name, path));
         }
      }

      return folders;
   }

   @Override
   public void onMultipleChoiceChanged(boolean enabled) {
      this.notifySelectedCount();
      // A start or end of multiple choice is reported with no item.
      this.onSelectionUpdated(false, null);
   }

   @Override
   public void onSelectionChanged(boolean selected, View view, int position, Object item, Object id) {
      this.notifySelectedCount();
      this.onSelectionUpdated(selected, (FileItem)item);
   }

   @Override
   public void onSelectionClick(View view, int position, Object item, Object id) {
      FileItem fileItem = (FileItem)item;
      SelectionManager selection = this.filesAdapter.getItemListener();
      // Folders are checked first, so a folder opens even while files are being picked.
      if (fileItem.isDirectory()) {
         this.openFolder(fileItem.getPath());
      } else if (this.filesAdapter.isSelectionLocked()) {
         // a picker of files: a click checks or unchecks the file
         selection.updateSelection(!selection.getSelectedIds().contains(id), Collections.singletonList(id));
         this.notifySelectedCount();
      } else {
         this.loadFile(fileItem);
      }

   }

   private void notifySelectedCount() {
      if (this.onSelectedCountChanged != null) {
         this.onSelectedCountChanged.invoke(this.filesAdapter.getItemListener().getSelectedCount());
      }

   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // clear, unlike dispose, leaves the composite usable when the view is created again.
      this.disposables.clear();
      this.clearViewCache();
   }

   /** A click on a folder of the current-folder strip opens it. */
   private final class FolderClickListener implements SelectionManager.SelectionListener {
      @Override
      public void onMultipleChoiceChanged(boolean enabled) {
      }

      @Override
      public void onSelectionChanged(boolean selected, View view, int position, Object item, Object id) {
      }

      @Override
      public void onSelectionClick(View view, int position, Object item, Object id) {
         // Opening a segment goes through openFolder, so it also returns to NORMAL mode and clears
         // any search.
         BaseFilesFrg.this.openFolder(((FolderData)item).getPath());
      }
   }
}
