/*
 * Loads fonts by base name from assets/fonts and caches each resulting Typeface by that name for
 * the life of the process. loadTypeface holds the cache lock across lookup and creation, so
 * concurrent callers asking for the same name create it only once.
 */
package com.evsatro.evsatro.tool;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class TypefaceLoader {
    private static final Hashtable<String, Typeface> cache = new Hashtable<>();

    public static Typeface loadTypeface(Context context, String uri) {
        synchronized (cache) {
            // Failed lookups are not cached, so a missing font is searched again on every call and
            // returns null.
            if (!cache.containsKey(uri)) {
                try {
                    String path = findFontPath(context, uri);
                    if (path != null && path.length() > 0) {
                        Typeface t = Typeface.createFromAsset(context.getAssets(), path);
                        cache.put(uri, t);
                    }
                } catch (Exception e) {
                    return null;
                }
            }
            return cache.get(uri);
        }
    }

    // Looks up the font in assets/fonts, preferring .otf over .ttf
    private static String findFontPath(Context context, String uri) {
        try {
            String[] fonts = context.getAssets().list("fonts");
            boolean foundttf = false;
            boolean foundotf = false;
            String ttf = uri + ".ttf";
            String otf = uri + ".otf";
            if (fonts != null) {
                for (String str : fonts) {
                    // Asset names are matched case-insensitively against uri plus each extension.
                    if (str.equalsIgnoreCase(ttf)) foundttf = true;
                    if (str.equalsIgnoreCase(otf)) foundotf = true;
                }
            }
            if (foundotf) return "fonts/" + otf;
            else if (foundttf) return "fonts/" + ttf;
        } catch (Exception ex) {
            LogUtils.logWarning("Typefaces", "GetPath> error: " + ex.getMessage());
        }
        return null;
    }
}
