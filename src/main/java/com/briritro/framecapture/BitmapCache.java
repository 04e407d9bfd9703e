package com.briritro.framecapture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.view.View;

/**
 * Memory cache of thumbnails keyed by media location, and of decoded drawables.
 */
public class BitmapCache {

    private static BitmapCache mInstance;
    private final LruCache<String, Bitmap> mMemCache;

    public static synchronized BitmapCache getInstance() {
        if (mInstance == null)
            mInstance = new BitmapCache();
        return mInstance;
    }

    private BitmapCache() {
        // An eighth of the heap, counted in kilobytes.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mMemCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemCache.get(key);
    }

    /**
     * A null bitmap (nothing stored for the key) is not cached.
     */
    public void addBitmapToMemCache(String key, Bitmap bitmap) {
        if (bitmap != null)
            mMemCache.put(key, bitmap);
    }

    public void clear() {
        mMemCache.evictAll();
    }

    /**
     * Decodes the drawable once through the view's resources; later calls get the cached bitmap.
     */
    public static Bitmap GetFromResource(View v, int resId) {
        BitmapCache cache = getInstance();
        String key = "res:" + resId;
        Bitmap bitmap = cache.getBitmapFromMemCache(key);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(v.getResources(), resId);
            cache.addBitmapToMemCache(key, bitmap);
        }
        return bitmap;
    }
}
