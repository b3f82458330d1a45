/*
 * Opens the preview screen for an image or video. A focus item of any other kind returns false and
 * starts nothing. Otherwise the list is filtered to images and videos, passed with the focus item
 * to FilesPreviewActivity, and the method returns true.
 */
package com.evsatro.evsatro.ui.files.helper;

import android.app.Activity;

import com.evsatro.evsatro.ui.files.activity.FilesPreviewActivity;
import com.evsatro.cloudikefiles.core.dto.FileItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class FilePreviewLauncher {
   public static final FilePreviewLauncher.Companion companion = new FilePreviewLauncher.Companion();

   public static final class Companion {
      private Companion() {
      }

      public final boolean openPreview(FileItem focusItem, List<FileItem> items, Activity context) {
         if (!FileItemExtensionsKt.isImage(focusItem) && !FileItemExtensionsKt.isVideo(focusItem)) {
            return false;
         } else {
            // The focus item is not added on its own, so it is in the filtered list only if items
            // holds it.
            Collection<FileItem> previewItems = new ArrayList<>();
            Iterator<FileItem> iterator = items.iterator();

            // only images and videos can be shown in the preview
            while(iterator.hasNext()) {
               FileItem item = iterator.next();
               boolean previewable;
               if (FileItemExtensionsKt.isImage(item) || FileItemExtensionsKt.isVideo(item)) {
                  previewable = true;
               } else {
                  previewable = false;
               }

               if (previewable) {
                  previewItems.add(item);
               }
            }

            // previewItems is an ArrayList, so the cast to List holds.
            context.startActivity(FilesPreviewActivity.companion.newIntent(context, focusItem, (List<FileItem>)previewItems));
            return true;
         }
      }
   }
}
