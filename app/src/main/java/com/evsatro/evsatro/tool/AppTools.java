package com.evsatro.evsatro.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/** The app's in-memory bitmap cache, sized in bytes; cleared when the session changes. */
public final class AppTools {
    private final LruCache<String, Bitmap> bitmaps;

    private AppTools(int maxBytes) {
        bitmaps = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    /** A null size takes an eighth of the heap. */
    public static AppTools create(Context context, Integer maxBytes) {
        return new AppTools(maxBytes != null ? maxBytes : (int) (Runtime.getRuntime().maxMemory() / 8));
    }

    public void clear() {
        bitmaps.evictAll();
    }
}
