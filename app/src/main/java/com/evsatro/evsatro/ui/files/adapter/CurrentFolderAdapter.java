/*
 * Lists folders as single text rows, with each title shortened by FileActions for display.
 * setItems replaces the whole list and redraws every row. The SelectionManager set through
 * setListener is read at each bind, so a change reaches only rows bound after it. Each row
 * registers its click with the manager, passing its position, folder and path.
 */
package com.evsatro.evsatro.ui.files.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evsatro.evsatro.ui.files.helper.FileActions;
import com.evsatro.evsatro.ui.files.helper.FolderData;
import com.evsatro.evsatro.ui.utils.SelectionManager;
import com.evsatro.evsatro.ui.view.FontTextView;
import com.telkomsel.cloudmax.R;

import java.util.List;
import java.util.Objects;

import kotlin.collections.CollectionsKt;

public final class CurrentFolderAdapter extends RecyclerView.Adapter {
    private SelectionManager listener;
    private List<FolderData> items = CollectionsKt.emptyList();

    public static final class CurrentFolderViewHolder extends RecyclerView.ViewHolder {
        private final FontTextView textView;

        public CurrentFolderViewHolder(View view) {
            super(view);
            // The inflated layout's root must itself be a FontTextView, or this cast throws.
            this.textView = (FontTextView) view;
        }

        public final void bind(FolderData folderData, int i, SelectionManager selectionManager) {
            FontTextView fontTextView = this.textView;
            FileActions fileActions = FileActions.instance;
            View view = this.itemView;
            Context context = view.getContext();
            String name = folderData.getName();
            // A folder with a null name throws here, before anything is shown.
            Objects.requireNonNull(name);
            fontTextView.setText(fileActions.shortenFolderTitle(context, name));
            if (selectionManager != null) {
                // Position i is captured at bind time, so rows must be rebound when positions
                // shift; setItems does this by redrawing everything.
                selectionManager.setupItemClick(this.textView, i, folderData, folderData.getPath());
            }
        }
    }

    public final void setItems(List<FolderData> list) {
        this.items = list;
        notifyDataSetChanged();
    }

    public final void setListener(SelectionManager selectionManager) {
        this.listener = selectionManager;
    }

    public void bindItem(CurrentFolderViewHolder currentFolderViewHolder, int i) {
        currentFolderViewHolder.bind(this.items.get(i), i, this.listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindItem((CurrentFolderViewHolder) viewHolder, i);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public CurrentFolderViewHolder createItemHolder(ViewGroup viewGroup, int i) {
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.current_folder_widget_item, viewGroup, false);
        return new CurrentFolderViewHolder(inflate);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createItemHolder(viewGroup, i);
    }
}
