package com;

import android.os.Build;

/**
 * The app's server and look settings. The server's base URL comes from the system property
 * cloud.base_url, by default the cloud server stand-in on this machine (see README).
 */
public final class ApiConfig {

    private static final String DEFAULT_BASE_URL = "http://127.0.0.1:8380/";

    /** The toolbar's colours. */
    public static final class Value {
        public final int backgroundRes;
        public final int titleColorRes;
        public final int iconColorRes;

        Value(int backgroundRes, int titleColorRes, int iconColorRes) {
            this.backgroundRes = backgroundRes;
            this.titleColorRes = titleColorRes;
            this.iconColorRes = iconColorRes;
        }
    }

    /** Colour resources of the menu icons, selections and action mode bars. */
    public static final class Theme {
        public final int iconColor = android.R.color.darker_gray;
        public final int tintColor = android.R.color.holo_blue_light;
        public final int backgroundColor = android.R.color.holo_blue_dark;
    }

    private static final Value DEFAULT_ICON = new Value(android.R.color.white, android.R.color.black, android.R.color.darker_gray);
    private static final Theme THEME = new Theme();

    private ApiConfig() {}

    /** Ends in a slash. */
    public static String getBaseUrl() {
        String url = System.getProperty("cloud.base_url", DEFAULT_BASE_URL);
        return url.endsWith("/") ? url : url + "/";
    }

    /** A file's public link is this prefix and the file's public hash. */
    public static String getPublicLinkPrefix() {
        return getBaseUrl() + "public/";
    }

    public static String getUserAgent() {
        return "CloudApp Android/" + Build.VERSION.RELEASE + " (" + Build.MANUFACTURER + " " + Build.MODEL + ")";
    }

    public static Value defaultValue() {
        return DEFAULT_ICON;
    }

    public static Value getDefaultIcon() {
        return DEFAULT_ICON;
    }

    public static Theme getTheme() {
        return THEME;
    }

    public static Theme getThemeColors() {
        return THEME;
    }
}
