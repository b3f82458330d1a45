package com.evsatro.evsatro.ui.photos.preview;

import android.view.View;
import android.view.ViewGroup;

import androidx.paging.PagedList;
import androidx.viewpager.widget.PagerAdapter;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * PagerAdapter backed by a PagedList. It records which positions currently have pages, so in-place
 * item changes refresh the pager only when they reach that range.
 */
public abstract class PagedPagerAdapter<T> extends PagerAdapter {
    private PagedList<T> pages;
    private PagedPagerAdapter<T>.PagedListObserver pagedObserver = new PagedListObserver();
    /**
     * Kept sorted so first() and last() give the span of live positions.
     */
    private SortedSet<Integer> visiblePositions = new TreeSet<>();

    public static final SortedSet access$getVisiblePositions$p(PagedPagerAdapter adapter) {
        return adapter.visiblePositions;
    }

    public final PagedList<T> getPages() {
        return this.pages;
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view.equals(obj);
    }

    @Override
    public int getCount() {
        return pages != null ? pages.size() : 0;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        visiblePositions.add(position);
        if (pages != null)
            pages.loadAround(position);
        return this.createItemView(container, position);
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object obj) {
        visiblePositions.remove(position);
        this.destroyItemView(container, position, obj);
    }

    public final void setPages(PagedList<T> pages) {
        // Unregister from the old list first, so its later updates no longer refresh this adapter.
        if (this.pages != null)
            this.pages.removeWeakCallback(this.pagedObserver);
        this.pages = pages;
        if (pages != null)
            pages.addWeakCallback(null, this.pagedObserver);
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object obj) {
        // POSITION_NONE makes every notifyDataSetChanged rebuild all live pages, because items may
        // have shifted.
        return POSITION_NONE;
    }

    public abstract Object createItemView(ViewGroup container, int position);

    public abstract void destroyItemView(ViewGroup container, int position, Object obj);

    private final class PagedListObserver extends PagedList.Callback {

        public PagedListObserver() {
        }

        @Override
        public void onInserted(int position, int count) {
            // end is position + count, one past the last affected index, and the check includes
            // it. With live {4,5,6}, onChanged(2, 2) gives 2..4 and triggers a refresh.
            // Insertions change getCount, so the pager is refreshed whatever the range.
            PagedPagerAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onRemoved(int position, int count) {
            // Removals change getCount, so the pager is refreshed whatever the range.
            PagedPagerAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onChanged(int position, int count) {
            this.refreshIfVisible(position, count + position);
        }

        private final void refreshIfVisible(int start, int end) {
            if (this.isInVisibleRange(start, end))
                PagedPagerAdapter.this.notifyDataSetChanged();
        }

        // True when [start, end] overlaps the currently instantiated positions
        private final boolean isInVisibleRange(int start, int end) {
            SortedSet positions = PagedPagerAdapter.access$getVisiblePositions$p(PagedPagerAdapter.this);
            if (positions.isEmpty())
                return false;
            Object last = positions.last();
            // Gaps between live positions count as visible. With live {3,9}, a change at 5..6
            // still refreshes.
            return start <= ((Number) last).intValue() && ((Number) positions.first()).intValue() <= end;
        }
    }
}
