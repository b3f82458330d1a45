/*
 * Handles item clicks for a RecyclerView adapter, switching between plain clicks and a
 * multiple-choice mode. In plain mode, clicks go to SelectionListener.onSelectionClick. A long
 * click, when selectable, enters multiple choice and selects the pressed item; after that, clicks
 * toggle ids in selectedIds. Each change refreshes the adapter and notifies the listener. With
 * clearOnEmpty set, the mode ends when the last id is deselected. With trackItemState set, a
 * lazily created map keeps an ItemState for each touched id, and every mode change clears it.
 */
package com.evsatro.evsatro.ui.utils;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SelectionManager extends ItemClickListener {
    private final RecyclerView.Adapter<?> adapter;
    private final boolean clearOnEmpty;
    private final Lazy itemStates$delegate;
    private SelectionMode mode;
    private final boolean notifyItemChangedIndividually;
    /**
     * Kept in selection order. Each id appears at most once, because every add first checks
     * contains.
     */
    private final List<Object> selectedIds;
    private final SelectionListener selectionListener;
    private boolean selectable;
    private final boolean trackItemState;

    private enum SelectionMode {
        NONE,
        MULTIPLE_CHOICE
    }

    public interface SelectionListener {
        void onMultipleChoiceChanged(boolean enabled);

        void onSelectionChanged(boolean selected, View view, int position, Object item, Object id);

        void onSelectionClick(View view, int position, Object item, Object id);
    }

    public /* synthetic */ SelectionManager(SelectionListener selectionListener, RecyclerView.Adapter adapter, boolean trackItemState, boolean notifyItemChangedIndividually, boolean clearOnEmpty, int mask, DefaultConstructorMarker marker) {
        // Mask bits 4, 8 and 0x10 replace trackItemState, notifyItemChangedIndividually and
        // clearOnEmpty with false, true and true.
        this(selectionListener, adapter, (mask & 4) != 0 ? false : trackItemState, (mask & 8) != 0 ? true : notifyItemChangedIndividually, (mask & 0x10) != 0 ? true : clearOnEmpty);
    }

    /**
     * Returns the live list itself. Changes made through it reach neither the listener nor the
     * adapter.
     */
    public final List<Object> getSelectedIds() {
        return this.selectedIds;
    }

    public final void setSelectable(boolean value) {
        this.selectable = value;
    }

    public SelectionManager(SelectionListener selectionListener, RecyclerView.Adapter<?> adapter, boolean trackItemState, boolean notifyItemChangedIndividually, boolean clearOnEmpty) {
        this.selectionListener = selectionListener;
        this.adapter = adapter;
        this.trackItemState = trackItemState;
        this.notifyItemChangedIndividually = notifyItemChangedIndividually;
        this.clearOnEmpty = clearOnEmpty;
        this.mode = SelectionMode.NONE;
        this.itemStates$delegate = LazyKt.lazy(ItemStateMapFactory.INSTANCE);
        this.selectedIds = new ArrayList<>();
        this.selectable = true;
    }

    public final int getSelectedCount() {
        return this.selectedIds.size();
    }

    public final boolean isMultipleChoice() {
        return this.mode == SelectionMode.MULTIPLE_CHOICE;
    }

    public final void putItemState(Object id, ItemState animData) {
        getItemStateMap().put(id, animData);
    }

    public final ItemState getItemState(Object id) {
        return getItemStateMap().get(id);
    }

    public final boolean isSelected(Object id) {
        return isMultipleChoice() && CollectionsKt.contains(this.selectedIds, id);
    }

    public final void setMultipleChoice(boolean value) {
        // Entering or leaving the mode always starts from an empty selection. The full adapter
        // refresh below rebinds every row for the new mode.
        this.selectedIds.clear();
        if (this.trackItemState) {
            getItemStateMap().clear();
        }
        this.mode = value ? SelectionMode.MULTIPLE_CHOICE : SelectionMode.NONE;
        SelectionListener selectionListener = this.selectionListener;
        if (selectionListener != null) {
            selectionListener.onMultipleChoiceChanged(value);
        }
        this.adapter.notifyDataSetChanged();
    }

    @Override // com.evsatro.evsatro.ui.utils.ItemClickListener
    public void onItemClick(View view, int position, Object item, Object id) {
        // In plain mode a click only reaches onSelectionClick, and nothing happens when no
        // listener is set.
        if (!isMultipleChoice()) {
            SelectionListener selectionListener = this.selectionListener;
            if (selectionListener != null) {
                selectionListener.onSelectionClick(view, position, item, id);
                return;
            }
            return;
        }
        toggleSelection(view, position, item, id);
    }

    @Override // com.evsatro.evsatro.ui.utils.ItemClickListener
    public boolean onItemLongClick(View view, int position, Object item, Object id) {
        // Returns false, leaving the long click unconsumed, when already in multiple choice or
        // when selection is disabled.
        if (isMultipleChoice() || !this.selectable) {
            return false;
        }
        setMultipleChoice(true);
        toggleSelection(view, position, item, id);
        return true;
    }

    private final void toggleSelection(View view, int position, Object item, Object id) {
        // A null id is ignored, so items without an id cannot be selected.
        if (id != null) {
            boolean selected = !this.selectedIds.contains(id);
            if (selected) {
                this.selectedIds.add(id);
            } else {
                this.selectedIds.remove(id);
            }
            // Adds a default ItemState (not selected, not expanded) the first time an id is
            // toggled; an existing state is kept.
            if (this.trackItemState && !getItemStateMap().containsKey(id)) {
                getItemStateMap().put(id, new ItemState(false, false, 3, null));
            }
            SelectionListener selectionListener = this.selectionListener;
            // The adapter refresh and the end-of-mode check run only when a listener is set.
            // Without one, selectedIds still changes but nothing is redrawn.
            if (selectionListener != null) {
                if (this.notifyItemChangedIndividually) {
                    this.adapter.notifyItemChanged(position);
                } else {
                    this.adapter.notifyDataSetChanged();
                }
                selectionListener.onSelectionChanged(selected, view, position, item, id);
                // Example: with clearOnEmpty, deselecting the only selected id calls
                // setMultipleChoice(false), which reports onMultipleChoiceChanged(false) and
                // refreshes the whole adapter again.
                if (this.selectedIds.size() == 0 && this.clearOnEmpty) {
                    setMultipleChoice(false);
                }
            }
        }
    }

    /**
     * Sets the given ids to the requested state instead of toggling them. Repeated ids have no
     * further effect, the current mode is not checked, and no onSelectionChanged calls are made.
     */
    public final void updateSelection(boolean select, List<? extends Object> ids) {
        for (Object obj : ids) {
            if (select && !this.selectedIds.contains(obj)) {
                this.selectedIds.add(obj);
            } else if (!select && this.selectedIds.contains(obj)) {
                this.selectedIds.remove(obj);
            }
            if (this.trackItemState && !getItemStateMap().containsKey(obj)) {
                getItemStateMap().put(obj, new ItemState(false, false, 3, null));
            }
        }
        if (this.selectionListener != null) {
            this.adapter.notifyDataSetChanged();
            if (this.selectedIds.size() == 0 && this.clearOnEmpty) {
                setMultipleChoice(false);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private final HashMap<Object, ItemState> getItemStateMap() {
        return (HashMap<Object, ItemState>) this.itemStates$delegate.getValue();
    }

    /**
     * Per-id flags stored by SelectionManager. Both start false and have no setters.
     */
    public static final class ItemState {
        private boolean expanded;
        private boolean selected;

        public ItemState(boolean selected, boolean expanded) {
            this.selected = selected;
            this.expanded = expanded;
        }

        public final boolean isSelected() {
            return this.selected;
        }

        public final boolean isExpanded() {
            return this.expanded;
        }

        public ItemState() {
            this(false, false, 3, null);
        }

        /**
         * Mask bits 1 and 2 replace selected and expanded with false, so mask 3 gives an all-false
         * state.
         */
        public /* synthetic */ ItemState(boolean selected, boolean expanded, int mask, DefaultConstructorMarker marker) {
            this((mask & 1) != 0 ? false : selected, (mask & 2) != 0 ? false : expanded);
        }
    }
}
