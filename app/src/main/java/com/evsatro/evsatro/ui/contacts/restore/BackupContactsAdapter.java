/*
 * Shows contact backups as a checkable list and keeps the user's picks in selectedItems, a map
 * from backup id to item that belongs to the adapter rather than to any row. setItems diffs the
 * old and new lists before swapping them. onBindViewHolder hands each holder its item plus that
 * same map. Tapping a row toggles the id in the map, ticks the box and calls the selection
 * callback. Each holder gets the callback when it is created, so setOnSelectionChanged must run
 * before rows are first inflated for those holders to see it.
 */
package com.evsatro.evsatro.ui.contacts.restore;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.evsatro.evsatro.tool.UiUtils;
import com.evsatro.evsatro.ui.view.FontTextView;
import com.evsatro.cloudikecontacts.core.dto.BookItem;
import com.telkomsel.cloudmax.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class BackupContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Keyed by BookItem id, so two backups with the same id share one entry. Entries stay here
     * when setItems drops their item.
     */
    private final HashMap<String, BookItem> selectedItems = new HashMap<>();
    private List<BookItem> items = CollectionsKt.emptyList();
    private Function0<Unit> onSelectionChanged;

    public static final class BackupContactViewHolder extends RecyclerView.ViewHolder {
        private final View itemView;
        private final Function0<Unit> onClick;

        public BackupContactViewHolder(View itemView, Function0<Unit> onClick) {
            super(itemView);
            this.itemView = itemView;
            this.onClick = onClick;
        }

        public final View getItemView() {
            return this.itemView;
        }

        /**
         * Runs on every bind, so a recycled row gets fresh text, a fresh checkbox state and a new
         * click listener that captures this item. The map is the adapter's own, so toggles made
         * here show up in getSelectedItems.
         */
        public final void bind(BookItem item, final HashMap<String, BookItem> hashMap) {
            FontTextView fontTextView = (FontTextView) this.itemView.findViewById(R.id.title);
            fontTextView.setText(item.getTitle());
            Long createdAt = item.getCreatedAt();
            // With no createdAt the subtitle is cleared.
            if (createdAt != null) {
                // The pattern comes from a string resource and is applied in the default locale.
                // The subtitle then combines that date with the contacts count.
                String format = new SimpleDateFormat(this.itemView.getContext().getString(R.string.backup__lastBackup__dateFormat)).format(new Date(createdAt.longValue()));
                FontTextView fontTextView2 = (FontTextView) this.itemView.findViewById(R.id.subtitle);
                fontTextView2.setText(UiUtils.getFormattedString(this.itemView.getContext(), R.string.backup__restore__selector__contactsBackup__info, format, Integer.valueOf(item.getContactsCount())));
            } else {
                ((FontTextView) this.itemView.findViewById(R.id.subtitle)).setText("");
            }
            AppCompatCheckBox appCompatCheckBox = (AppCompatCheckBox) this.itemView.findViewById(R.id.checkBox);
            // The tick is taken from the map, not from the view, so a recycled row never keeps the
            // previous item's state.
            appCompatCheckBox.setChecked(hashMap.containsKey(item.getId()));
            ((RelativeLayout) this.itemView.findViewById(R.id.contentView)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    boolean z;
                    AppCompatCheckBox appCompatCheckBox2 = (AppCompatCheckBox) BackupContactViewHolder.this.getItemView().findViewById(R.id.checkBox);
                    // An id already in the map is removed and unticked; otherwise it is added and
                    // ticked. The box is set directly because no rebind follows the tap.
                    if (hashMap.containsKey(item.getId())) {
                        hashMap.remove(item.getId());
                        z = false;
                    } else {
                        hashMap.put(item.getId(), item);
                        z = true;
                    }
                    appCompatCheckBox2.setChecked(z);
                    // Null when no listener was set before this holder was created.
                    Function0<Unit> onClick = BackupContactViewHolder.this.onClick;
                    if (onClick != null) {
                        onClick.invoke();
                    }
                }
            });
        }
    }

    public final HashMap<String, BookItem> getSelectedItems() {
        return this.selectedItems;
    }

    public final void setOnSelectionChanged(Function0<Unit> listener) {
        this.onSelectionChanged = listener;
    }

    public final void setItems(List<BookItem> list) {
        // The diff is worked out from the old and new lists. items is replaced before dispatch so
        // that the rebinds it triggers read the new list.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new BookItemDiffCallback(this.items, list));
        this.items = list;
        diffResult.dispatchUpdatesTo(this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createItemHolder(viewGroup, i);
    }

    public BackupContactViewHolder createItemHolder(ViewGroup viewGroup, int i) {
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_backup_selectable, viewGroup, false);
        // Captures the listener as it is now, so a later setOnSelectionChanged does not reach
        // holders already created.
        return new BackupContactViewHolder(inflate, this.onSelectionChanged);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        ((BackupContactViewHolder) holder).bind(this.items.get(i), this.selectedItems);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }
}
