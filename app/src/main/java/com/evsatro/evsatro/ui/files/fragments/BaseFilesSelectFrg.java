/*
 * Adapts the base files fragment for choosing items: it exposes the current folder path and the
 * selected files under selection names, passes selection start and end to the files adapter, and
 * stops files from being opened.
 */
package com.evsatro.evsatro.ui.files.fragments;

import com.evsatro.evsatro.tool.LogUtils;
import com.evsatro.evsatro.ui.files.adapter.FilesAdapter;
import com.evsatro.cloudikefiles.core.dto.FileItem;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseFilesSelectFrg extends BaseFilesFrg {
   private HashMap viewCache;

   @Override
   public void clearViewCache() {
      if (this.viewCache != null) {
         this.viewCache.clear();
      }

   }

   public final String getFolderPath() {
      return this.getCurrentPath();
   }

   public final ArrayList<FileItem> getSelectedItems() {
      return this.getSelectedFiles();
   }

   public final void onSelectionEnd() {
      // A null adapter turns both selection calls into no-ops.
      FilesAdapter adapter = this.getFilesAdapter();
      if (adapter != null) {
         adapter.lockSelection();
      }

   }

   public final void onSelectionStart() {
      FilesAdapter adapter = this.getFilesAdapter();
      if (adapter != null) {
         adapter.selectAll();
      }

   }

   @Override
   protected void loadFile(FileItem fileItem) {
      LogUtils.logWarning("FilesChoose", "loadFile> " + fileItem.getPath());
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      this.clearViewCache();
   }

   public final void refreshFiles() {
      this.reloadContent();
   }
}
