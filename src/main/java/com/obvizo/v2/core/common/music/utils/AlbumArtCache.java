/*
 * Process-wide cache of downloaded images keyed by URL, holding at most 20 bitmaps because
 * LruCache counts each entry as 1 by default. The least recently used bitmap is evicted first.
 * fetch downloads on a new thread per call, with no check for a fetch already running, and stores
 * the result from the main thread.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class AlbumArtCache {

    private static final AlbumArtCache sInstance = new AlbumArtCache();

    private final LruCache<String, Bitmap> mCache = new LruCache<>(20);

    public static AlbumArtCache getInstance() {
        return sInstance;
    }

    public Bitmap getBigImage(String url) {
        return mCache.get(url);
    }

    /** Loads the image off the main thread, then caches it and runs onLoaded on the main thread. */
    public void fetch(String url, Runnable onLoaded) {
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // A stream that does not decode gives null, and like an IOException it ends with
                // no callback, so onLoaded runs only on success.
                if (bitmap != null) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        mCache.put(url, bitmap);
                        onLoaded.run();
                    });
                }
            } catch (IOException ignored) {
            }
        }).start();
    }
}
