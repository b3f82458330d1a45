/*
 * Lazy initializer that gives DateRangeFormatter the first locale in the application's current
 * resource configuration, read through ConfigurationCompat so it works across API levels.
 */
package com.evsatro.evsatro.ui.photos.helper;

import android.content.res.Resources;

import androidx.core.os.ConfigurationCompat;

import com.evsatro.evsatro.App;

import java.util.Locale;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class LocaleProvider extends Lambda implements Function0 {
    public static final LocaleProvider INSTANCE = new LocaleProvider();

    private LocaleProvider() {
        super(0);
    }

    @Override
    public Object invoke() {
        return getLocale();
    }

    public final Locale getLocale() {
        App instance = App.getInstance();
        Intrinsics.checkNotNullExpressionValue(instance, "App.getInstance()");
        Resources resources = instance.getResources();
        Intrinsics.checkNotNullExpressionValue(resources, "App.getInstance().resources");
        // Index 0 is the most preferred locale, and because the lazy caches the result, later
        // locale changes do not reach the formatters.
        return ConfigurationCompat.getLocales(resources.getConfiguration()).get(0);
    }
}
