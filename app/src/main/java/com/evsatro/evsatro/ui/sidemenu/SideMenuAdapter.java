/*
 * Shows side menu entries in a RecyclerView, each row with an optional icon, a title string
 * resource, a selection highlight and, on the entry with id 0, a counter badge. Rows are keyed by
 * NavDrawerItem id: selectedPosition holds the selected id, and a row click reports its id to
 * SelectedListener. setSelectedPosition and setCount redraw every row, and ItemViewHolder reads
 * the adapter's current items, selection and count on each bind.
 */
package com.evsatro.evsatro.ui.sidemenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evsatro.evsatro.tool.UiUtils;
import com.evsatro.evsatro.ui.utils.ViewUtilsKt;
import com.evsatro.evsatro.work.ConnectionManager;
import com.telkomsel.cloudmax.R;

import java.util.List;

public final class SideMenuAdapter extends RecyclerView.Adapter<SideMenuAdapter.ItemViewHolder> {

    /**
     * Badge value shown only on the id 0 row; 0 keeps the badge hidden.
     */
    private int count;

    private SelectedListener listener;

    private List<NavDrawerItem> items;
    /**
     * Compared with item ids, not list positions, and starts at -1.
     */
    private int selectedPosition;

    public SideMenuAdapter(SelectedListener selectedListener) {
        this.listener = selectedListener;
        this.selectedPosition = -1;
    }

    public static final SelectedListener getListener(SideMenuAdapter sideMenuAdapter) {
        return sideMenuAdapter.listener;
    }

    public final List<NavDrawerItem> getItems() {
        return this.items;
    }

    /**
     * Unlike setSelectedPosition and setCount, this does not call notifyDataSetChanged, so the
     * caller must refresh the list after replacing it.
     */
    public final void setItems(List<NavDrawerItem> list) {
        this.items = list;
    }

    public final int getSelectedPosition() {
        return this.selectedPosition;
    }

    public final void setSelectedPosition(int i) {
        this.selectedPosition = i;
        notifyDataSetChanged();
    }

    public final int getCount() {
        return this.count;
    }

    public final void setCount(int i) {
        this.count = i;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        List<NavDrawerItem> list = this.items;
        return list != null ? list.size() : 0;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_sidemenu_child, viewGroup, false);
        return new ItemViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder itemViewHolder, int i) {
        // The holder binds itself and is passed in again because bind calls updateCounter on that
        // argument.
        itemViewHolder.bind(itemViewHolder, i);
    }

    public final class ItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconView;

        private TextView titleView;

        private View selectedBackground;

        private View selectedMarker;

        private View counterLayout;

        private TextView counterText;

        public ItemViewHolder(View view) {
            super(view);
            this.titleView = (TextView) view.findViewById(R.id.title);
            this.iconView = (ImageView) view.findViewById(R.id.icon);
            this.selectedBackground = view.findViewById(R.id.selected_bg);
            this.selectedMarker = view.findViewById(R.id.selected_marker);
            this.counterLayout = view.findViewById(R.id.counter_layout);
            this.counterText = (TextView) view.findViewById(R.id.counter_text);
        }

        /**
         * A null list or null entry leaves the row's previous content in place. An icon resource
         * of 0 hides the icon; otherwise the icon is set and shown.
         */
        public final void bind(ItemViewHolder itemViewHolder, int i) {
            List<NavDrawerItem> items = SideMenuAdapter.this.getItems();
            if (items != null) {
                NavDrawerItem navDrawerItem = items.get(i);
                if (navDrawerItem != null) {
                    if (navDrawerItem.getIconRes() == 0) {
                        UiUtils.hide(this.iconView);
                    } else {
                        ImageView imageView2 = this.iconView;
                        if (imageView2 != null) {
                            imageView2.setImageResource(navDrawerItem.getIconRes());
                        }
                        UiUtils.show(this.iconView);
                    }
                    TextView textView = this.titleView;
                    if (textView != null) {
                        TextView textView2 = this.titleView;
                        Context context;
                        textView.setText((textView2 == null || (context = textView2.getContext()) == null) ? null : context.getString(navDrawerItem.getTitleRes()));
                    }
                    // Position 2 is highlighted only if its item's id equals selectedPosition.
                    setSelectedState(SideMenuAdapter.this.getSelectedPosition() == navDrawerItem.getId());
                    this.itemView.setOnClickListener(view -> SideMenuAdapter.getListener(SideMenuAdapter.this).selected(navDrawerItem.getId()));
                    // The counter is only shown on the item with id 0
                    itemViewHolder.updateCounter(SideMenuAdapter.this.getCount(), navDrawerItem.getId() == 0 && SideMenuAdapter.this.getCount() != 0);
                }
            }
        }

        /**
         * The marker becomes INVISIBLE (4) rather than GONE, so the row keeps its layout space.
         * The icon gets the accent tint only when selected and the tint is cleared otherwise,
         * which resets reused holders.
         */
        private final void setSelectedState(boolean selected) {
            View view = this.selectedBackground;
            ViewUtilsKt.setVisible(view, selected);
            View view2 = this.selectedMarker;
            view2.setVisibility(selected ? 0 : 4);
            if (selected) {
                ImageView imageView = this.iconView;
                imageView.setColorFilter(ContextCompat.getColor(ConnectionManager.getContext(), R.color.accent_normal));
                return;
            }
            ImageView imageView2 = this.iconView;
            imageView2.setColorFilter(null);
        }

        /**
         * The badge layout is GONE (8) when not shown; a count of 3 on the id 0 row shows "3", and
         * a count of 0 gives empty text.
         */
        private final void updateCounter(int i, boolean z) {
            View view = this.counterLayout;
            view.setVisibility(z ? 0 : 8);
            String str = "";
            if (i != 0) {
                str = String.valueOf(i);
            }
            TextView textView = this.counterText;
            textView.setText(str);
        }
    }

    /**
     * Receives the id of the clicked item, not its adapter position.
     */
    public interface SelectedListener {
        void selected(int i);
    }
}
