/*
 * Cache of string-keyed pairs of a string and a bitmap, where recentKeys lists keys oldest first
 * for eviction. The static trimAll locks the shared instance list and trims every cache in it,
 * either emptying it or evicting old entries.
 */
package com.evsatro.evsatro.tool;

import android.graphics.Bitmap;
import android.util.Pair;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ImageCache
{
    private static ArrayList<ImageCache> instances = new ArrayList<ImageCache>();

    public static void trimAll(boolean clear)
    {
        synchronized (instances)
        {
            for (ImageCache instance : instances)
                instance.trim(clear);
        }
    }

    private ConcurrentHashMap<String, Pair<String, Bitmap>> cache;
    private ArrayList<String> recentKeys;
    private int maxSize;

    private synchronized void trim(boolean clear)
    {
        if (clear)
        {
            for (String key : cache.keySet())
                cache.remove(key);

            recentKeys.clear();
            cache = new ConcurrentHashMap<>(maxSize);
        }
        else
        {
            // Example: with maxSize 100 this evicts until at most 90 entries remain.
            evictTo(0.9f);
        }
        System.gc();
    }

    private void evictTo(float factor)
    {
        // Stops early if recentKeys runs out, so keys missing from that list can leave the cache
        // above the limit.
        while (cache.size() > maxSize * factor && recentKeys.size() > 0)
            cache.remove(recentKeys.remove(0));

        cache = new ConcurrentHashMap<>(cache);
    }

}
