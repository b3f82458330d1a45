package com;

/**
 * The app's build switches, read as constants across the app.
 */
public final class AppFlags {
    public static final boolean DEBUG_MODE = false;
    public static final boolean DEBUG_SERVICE = false;
    public static final boolean RUN_ON_BOOT = false;
    public static final boolean MEMORY_CLEANER_ENABLED = true;
    /** The server stand-in listens on plain HTTP, so the socket is ws://. */
    public static final boolean USE_SECURE_SOCKET = false;
    public static final boolean CHECK_SUBSCRIPTIONS_URL = true;
    public static final boolean STORED_VALUE_DEFAULT = false;
    public static final boolean useActivityActionBar = true;
    public static final boolean useCustomUserAgent = true;
    public static final boolean subscriptionsEnabled = true;
    public static final boolean configuredSubscriptions = true;
    public static final boolean managedSubscriptions = false;
    public static final boolean remoteSubscriptions = false;
    public static final boolean externalSubscriptions = false;
    /** Onboarding is shown without asking Remote Config. */
    public static final boolean defaultFragmentMode = false;
    public static final boolean extendedOnboarding = false;
    public static final boolean needsPreloader = true;
    public static final boolean TOOLBAR_THEMING = false;
    public static final boolean alwaysShowSubscriptions = false;
    public static final boolean notificationsEnabled = true;
    public static final boolean swipeRefreshEnabled = true;
    public static final boolean uploadFlag = false;

    private AppFlags() {
    }
}
