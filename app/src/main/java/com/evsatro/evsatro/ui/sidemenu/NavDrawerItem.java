package com.evsatro.evsatro.ui.sidemenu;

/** One side-menu entry: its title, its icon and the screen id it opens. */
public final class NavDrawerItem {
    private final int titleRes;
    private final int iconRes;
    private final int id;

    public NavDrawerItem(int titleRes, int iconRes, int id) {
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.id = id;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getId() {
        return id;
    }
}
