/*
 * Feeds a list of PageInfo pages into a RecyclerView, inflating the onboarding page layout for
 * each item and letting PageViewHolder fill it.
 */
package com.evsatro.evsatro.ui.onboarding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.telkomsel.cloudmax.R;

import java.util.List;

public final class OnboardingAdapter extends RecyclerView.Adapter<PageViewHolder> {

    private List<PageInfo> pages;

    public final List<PageInfo> getPages() {
        return this.pages;
    }

    /**
     * The list is stored as given, not copied, and every row is redrawn; later edits to the same
     * list need another notify.
     */
    public final void setPages(List<PageInfo> list) {
        this.pages = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list reports zero items, so onBindViewHolder is not asked for any position before
        // setPages supplies a list.
        List<PageInfo> list = this.pages;
        return list != null ? list.size() : 0;
    }

    @Override
    public PageViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_onboarding, viewGroup, false);
        return new PageViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(PageViewHolder pageViewHolder, int i) {
        List<PageInfo> list = this.pages;
        pageViewHolder.bind(list.get(i));
    }
}
