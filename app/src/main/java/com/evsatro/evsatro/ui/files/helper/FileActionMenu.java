/*
 * Decides which file actions the menu may offer for the current selection. updateSelection keeps
 * SelectionCounter in step as items are ticked or unticked, adding or removing one from a count
 * for each trait of the item. isActionAllowed checks those counts against the asked action's
 * MenuItemInfo flags and refuses the action as soon as a trait it does not accept has a positive
 * count. Callers must pass each item once with true when it is picked and once with false when it
 * is dropped, or the counts drift. The flags are fixed in buildMenuItems and looked up by menu id
 * through itemsById.
 */
package com.evsatro.evsatro.ui.files.helper;

import com.evsatro.cloudikefiles.core.dto.FileItem;
import com.telkomsel.cloudmax.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class FileActionMenu {
    /**
     * Filled in the constructor from menuItems. Field initialisers run first, so menuItems is
     * already built by then. A repeated id would keep only its last entry.
     */
    private Map<Integer, MenuItemInfo> itemsById = new LinkedHashMap<>();
    private List<MenuItemInfo> menuItems = buildMenuItems();
    private final SelectionCounter selectionCounter = new SelectionCounter();

    public FileActionMenu() {
        for (MenuItemInfo menuItemInfo : this.menuItems) {
            this.itemsById.put(Integer.valueOf(menuItemInfo.getItemId()), menuItemInfo);
        }
    }

    public final List<MenuItemInfo> buildMenuItems() {
        List<MenuItemInfo> arrayList = new ArrayList<>();
        // Arguments after the id are: multi, single, file, folder, favourite, not favourite,
        // shared, not shared, downloading, uploading, not loading, not media, not my photos. Rows
        // ending in 8192 go through the masked constructor, and 8192 is 0x2000, so their last flag
        // becomes false. Only rename, move and copy end up with it true.
        arrayList.add(new MenuItemInfo(R.id.menu_fav_add, true, true, true, false, false, true, true, true, false, false, true, true, false, 8192, null));
        arrayList.add(new MenuItemInfo(R.id.menu_fav_del, true, true, true, false, true, false, true, true, false, false, true, true, false, 8192, null));
        arrayList.add(new MenuItemInfo(R.id.menu_share, false, true, true, true, true, true, true, true, false, false, true, true, false, 8192, null));
        arrayList.add(new MenuItemInfo(R.id.menu_unshare, false, true, true, true, true, true, true, false, false, false, true, true, false, 8192, null));
        arrayList.add(new MenuItemInfo(R.id.menu_delete, true, true, true, true, true, true, true, true, false, false, true, true, false, 8192, null));
        arrayList.add(new MenuItemInfo(R.id.menu_rename, false, true, true, true, true, true, true, true, false, false, true, true, true));
        arrayList.add(new MenuItemInfo(R.id.menu_move, true, true, true, true, true, true, true, true, false, false, true, true, true));
        arrayList.add(new MenuItemInfo(R.id.menu_copy, true, true, true, true, true, true, true, true, false, false, true, true, true));
        arrayList.add(new MenuItemInfo(R.id.menu_cancel, true, true, true, true, true, true, true, true, true, true, false, true, false, 8192, null));
        arrayList.add(new MenuItemInfo(R.id.menu_export_export, true, true, true, false, true, true, true, true, false, false, true, true, false, 8192, null));
        arrayList.add(new MenuItemInfo(R.id.menu_export_save, true, true, true, false, true, true, true, true, false, false, true, true, false, 8192, null));
        return arrayList;
    }

    /**
     * Returns false for an id not in the table.
     */
    public final boolean isActionAllowed(int i) {
        MenuItemInfo menuItemInfo = this.itemsById.get(Integer.valueOf(i));
        if (menuItemInfo == null) {
            return false;
        }
        // With zero or one item counted, hasMultiple is false and the single check applies
        // instead. Every entry in buildMenuItems accepts a single item.
        if (!menuItemInfo.getIsForMulti() && this.selectionCounter.hasMultiple()) {
            return false;
        }
        if (!menuItemInfo.getIsForSingle() && !this.selectionCounter.hasMultiple()) {
            return false;
        }
        if (!menuItemInfo.getIsNotMedia() && this.selectionCounter.isSelected(9)) {
            return false;
        }
        // The index pairs follow updateSelection: 0 file and 1 folder, 2 offline status AVAILABLE
        // and 3 any other status, 4 shared and 5 not shared.
        if (!menuItemInfo.getIsForFile() && this.selectionCounter.isSelected(0)) {
            return false;
        }
        if (!menuItemInfo.getIsForFolder() && this.selectionCounter.isSelected(1)) {
            return false;
        }
        if (!menuItemInfo.getIsForFavorite() && this.selectionCounter.isSelected(2)) {
            return false;
        }
        if (!menuItemInfo.getIsForNotFavorite() && this.selectionCounter.isSelected(3)) {
            return false;
        }
        if (!menuItemInfo.getIsForShared() && this.selectionCounter.isSelected(4)) {
            return false;
        }
        if (!menuItemInfo.getIsForNotShared() && this.selectionCounter.isSelected(5)) {
            return false;
        }
        if (!menuItemInfo.getIsForDownloading() && this.selectionCounter.isSelected(6)) {
            return false;
        }
        if (!menuItemInfo.getIsForUploading() && this.selectionCounter.isSelected(7)) {
            return false;
        }
        // Index 8 rises with every item passed to updateSelection, so menu_cancel, whose
        // isForNotLoading is false, is refused while any counted item is selected.
        if (!menuItemInfo.getIsForNotLoading() && this.selectionCounter.isSelected(8)) {
            return false;
        }
        // Worked case: rename has isNotMyPhotos true, so it is refused while count 10 is positive.
        // The masked rows have the flag false and pass this check.
        return !menuItemInfo.getIsNotMyPhotos() || !this.selectionCounter.isSelected(10);
    }

    /**
     * Each item moves one of 0/1, one of 2/3, one of 4/5, always 8, and 9 only when it is neither
     * image nor video; passing false reverses the same steps. For example, a shared file that is
     * not AVAILABLE offline and has icon type IMAGE raises 0, 3, 4 and 8.
     */
    public final void updateSelection(boolean selected, FileItem fileItem) {
        if (fileItem.isDirectory()) {
            this.selectionCounter.adjustCount(1, selected);
        } else {
            this.selectionCounter.adjustCount(0, selected);
        }
        if (fileItem.getOfflineStatus() == FileItem.OfflineStatus.AVAILABLE) {
            this.selectionCounter.adjustCount(2, selected);
        } else {
            this.selectionCounter.adjustCount(3, selected);
        }
        if (FileItemExtensionsKt.isShared(fileItem)) {
            this.selectionCounter.adjustCount(4, selected);
        } else {
            this.selectionCounter.adjustCount(5, selected);
        }
        this.selectionCounter.adjustCount(8, selected);
        if (!FileItemExtensionsKt.isImage(fileItem) && !FileItemExtensionsKt.isVideo(fileItem)) {
            this.selectionCounter.adjustCount(9, selected);
        }
    }

    public static final class SelectionCounter {
        public static final SelectionCounterCompanion Companion = new SelectionCounterCompanion(null);
        /**
         * One slot per trait, indexes 0 to 10. A count drops below zero if an item is removed more
         * often than it was added, and isSelected treats that like zero.
         */
        private int[] counts = new int[11];

        public final void adjustCount(int index, boolean increment) {
            int[] iArr;
            if (increment) {
                iArr = this.counts;
                iArr[index] = iArr[index] + 1;
                return;
            }
            iArr = this.counts;
            iArr[index] = iArr[index] - 1;
        }

        public final boolean isSelected(int i) {
            return this.counts[i] > 0;
        }

        public final boolean hasMultiple() {
            // Counts only slots 0 and 1, so two picked items make this true and one does not.
            return getTotalCount() > 1;
        }

        // Files and folders together make up the selection size
        public final int getTotalCount() {
            int[] iArr = this.counts;
            return iArr[0] + iArr[1];
        }

        public static final class SelectionCounterCompanion {
            private SelectionCounterCompanion() {
            }

            public SelectionCounterCompanion(DefaultConstructorMarker marker) {
                this();
            }
        }
    }

    /**
     * Holds the fixed rules for one menu action. Each flag says whether the action stays allowed
     * while items with that trait are selected. isNotMyPhotos is the exception: when it is true,
     * the action is refused while count 10 is positive.
     */
    public static final class MenuItemInfo {
        private final boolean isForDownloading;
        private final boolean isForFavorite;
        private final boolean isForFile;
        private final boolean isForFolder;
        private final boolean isForMulti;
        private final boolean isForNotFavorite;
        private final boolean isForNotLoading;
        private final boolean isForNotShared;
        private final boolean isForShared;
        private final boolean isForSingle;
        private final boolean isForUploading;
        private final boolean isNotMedia;
        private final boolean isNotMyPhotos;
        private final int itemId;

        public MenuItemInfo(int itemId, boolean isForMulti, boolean isForSingle, boolean isForFile, boolean isForFolder, boolean isForFavorite, boolean isForNotFavorite, boolean isForShared, boolean isForNotShared, boolean isForDownloading, boolean isForUploading, boolean isForNotLoading, boolean isNotMedia, boolean isNotMyPhotos) {
            this.itemId = itemId;
            this.isForMulti = isForMulti;
            this.isForSingle = isForSingle;
            this.isForFile = isForFile;
            this.isForFolder = isForFolder;
            this.isForFavorite = isForFavorite;
            this.isForNotFavorite = isForNotFavorite;
            this.isForShared = isForShared;
            this.isForNotShared = isForNotShared;
            this.isForDownloading = isForDownloading;
            this.isForUploading = isForUploading;
            this.isForNotLoading = isForNotLoading;
            this.isNotMedia = isNotMedia;
            this.isNotMyPhotos = isNotMyPhotos;
        }

        public final int getItemId() {
            return this.itemId;
        }

        public final boolean getIsForMulti() {
            return this.isForMulti;
        }

        public final boolean getIsForSingle() {
            return this.isForSingle;
        }

        public final boolean getIsForFile() {
            return this.isForFile;
        }

        public final boolean getIsForFolder() {
            return this.isForFolder;
        }

        public final boolean getIsForFavorite() {
            return this.isForFavorite;
        }

        public final boolean getIsForNotFavorite() {
            return this.isForNotFavorite;
        }

        public final boolean getIsForShared() {
            return this.isForShared;
        }

        public final boolean getIsForNotShared() {
            return this.isForNotShared;
        }

        public final boolean getIsForDownloading() {
            return this.isForDownloading;
        }

        public final boolean getIsForUploading() {
            return this.isForUploading;
        }

        // Bit 0x2000 of the mask marks isNotMyPhotos as defaulted to false
        public MenuItemInfo(int itemId, boolean isForMulti, boolean isForSingle, boolean isForFile, boolean isForFolder, boolean isForFavorite, boolean isForNotFavorite, boolean isForShared, boolean isForNotShared, boolean isForDownloading, boolean isForUploading, boolean isForNotLoading, boolean isNotMedia, boolean isNotMyPhotos, int mask, DefaultConstructorMarker marker) {
            // Only that bit of mask is read; with the bit clear, the passed isNotMyPhotos is kept.
            this(itemId, isForMulti, isForSingle, isForFile, isForFolder, isForFavorite, isForNotFavorite, isForShared, isForNotShared, isForDownloading, isForUploading, isForNotLoading, isNotMedia, (mask & 0x2000) != 0 ? false : isNotMyPhotos);
        }

        public final boolean getIsForNotLoading() {
            return this.isForNotLoading;
        }

        public final boolean getIsNotMedia() {
            return this.isNotMedia;
        }

        public final boolean getIsNotMyPhotos() {
            return this.isNotMyPhotos;
        }

        @Override
        public boolean equals(Object obj) {
            if (this != obj) {
                if (obj instanceof MenuItemInfo) {
                    MenuItemInfo menuItemInfo = (MenuItemInfo) obj;
                    // Compares the id and all thirteen flags, the same fields that hashCode mixes.
                    return this.itemId == menuItemInfo.itemId && this.isForMulti == menuItemInfo.isForMulti && this.isForSingle == menuItemInfo.isForSingle && this.isForFile == menuItemInfo.isForFile && this.isForFolder == menuItemInfo.isForFolder && this.isForFavorite == menuItemInfo.isForFavorite && this.isForNotFavorite == menuItemInfo.isForNotFavorite && this.isForShared == menuItemInfo.isForShared && this.isForNotShared == menuItemInfo.isForNotShared && this.isForDownloading == menuItemInfo.isForDownloading && this.isForUploading == menuItemInfo.isForUploading && this.isForNotLoading == menuItemInfo.isForNotLoading && this.isNotMedia == menuItemInfo.isNotMedia && this.isNotMyPhotos == menuItemInfo.isNotMyPhotos;
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int i2 = this.isForMulti ? 1 : 0;
            int i3 = this.isForSingle ? 1 : 0;
            int i4 = this.isForFile ? 1 : 0;
            int i5 = this.isForFolder ? 1 : 0;
            int i6 = this.isForFavorite ? 1 : 0;
            int i7 = this.isForNotFavorite ? 1 : 0;
            int i8 = this.isForShared ? 1 : 0;
            int i9 = this.isForNotShared ? 1 : 0;
            int i10 = this.isForDownloading ? 1 : 0;
            int i11 = this.isForUploading ? 1 : 0;
            int i12 = this.isForNotLoading ? 1 : 0;
            int i13 = this.isNotMedia ? 1 : 0;
            int i14 = this.isNotMyPhotos ? 1 : 0;
            // Folds itemId and the thirteen flags with a multiplier of 31; for example, itemId 1
            // with isForMulti true starts at 1*31+1 = 32. Overflow wraps silently and only changes
            // the hash value.
            int result = this.itemId * 31 + i2;
            result = result * 31 + i3;
            result = result * 31 + i4;
            result = result * 31 + i5;
            result = result * 31 + i6;
            result = result * 31 + i7;
            result = result * 31 + i8;
            result = result * 31 + i9;
            result = result * 31 + i10;
            result = result * 31 + i11;
            result = result * 31 + i12;
            result = result * 31 + i13;
            result = result * 31 + i14;
            return result;
        }

        @Override
        public String toString() {
            return "MenuItemInfo(itemId=" + this.itemId + ", isForMulti=" + this.isForMulti + ", isForSingle=" + this.isForSingle + ", isForFile=" + this.isForFile + ", isForFolder=" + this.isForFolder + ", isForFavorite=" + this.isForFavorite + ", isForNotFavorite=" + this.isForNotFavorite + ", isForShared=" + this.isForShared + ", isForNotShared=" + this.isForNotShared + ", isForDownloading=" + this.isForDownloading + ", isForUploading=" + this.isForUploading + ", isForNotLoading=" + this.isForNotLoading + ", isNotMedia=" + this.isNotMedia + ", isNotMyPhotos=" + this.isNotMyPhotos + ")";
        }
    }
}
