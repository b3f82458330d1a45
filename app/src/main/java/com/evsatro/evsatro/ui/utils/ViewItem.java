package com.evsatro.evsatro.ui.utils;

import android.view.View;

public class ViewItem {
    public com.ApiConfig.Value primaryIcon = com.ApiConfig.defaultValue();
    public com.ApiConfig.Value secondaryIcon = null;
    public String title;
    /**
     * position and previousPosition start at -1, which is outside any adapter index, until they
     * are set.
     */
    public int position = -1;
    public int previousPosition = -1;
    public View anchorView = null;
    public boolean checked = false;
    public boolean pressed = false;
    public boolean hidden = false;
    public boolean loading = false;
    public boolean expanded = false;
    public boolean clickable = true;
    public boolean selectable;

    public ViewItem(String title, boolean selectable){
        this.title = title;
        this.selectable = selectable;
    }
}
