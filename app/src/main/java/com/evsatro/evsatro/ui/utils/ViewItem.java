/*
 * Holds the display settings for one item: a title, whether it can be selected, toolbar colors and
 * a set of display flags, all public and mutable.
 */
package com.evsatro.evsatro.ui.utils;

import android.view.View;

public class ViewItem {
    public com.ApiConfig.Value toolbarColors = com.ApiConfig.defaultValue();
    public com.ApiConfig.Value customToolbarColors = null;
    public String title;
    /**
     * titleRes and previousPosition start at -1, which is outside any adapter index, until they
     * are set.
     */
    public int titleRes = -1;
    public int previousPosition = -1;
    public View anchorView = null;
    public boolean showLogo = false;
    public boolean showBackButton = false;
    public boolean forceTitle = false;
    public boolean showFamilyLogo = false;
    public boolean expanded = false;
    /**
     * Unlike the other display flags, this one starts true.
     */
    public boolean showDrawerToggle = true;
    public boolean selectable;

    /**
     * Only title and selectable are set here; every other field keeps its initial value.
     */
    public ViewItem(String title, boolean selectable){
        this.title = title;
        this.selectable = selectable;
    }
}
