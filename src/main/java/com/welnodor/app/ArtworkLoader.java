/*
 * Loads remote images into ImageViews through a process-wide byte-bounded cache and a small thread
 * pool. initialize runs its body once and, on low-RAM devices, shrinks the cache, decode size,
 * download cap and pool to one thread. show serves from the cache or downloads and downsamples off
 * the main thread, then posts the bitmap back. clear bumps a generation counter so that results
 * started earlier are discarded.
 */
package com.welnodor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ArtworkLoader {
    /**
     * The cache is sized by bitmap bytes rather than entry count: 12 MiB, or 4 MiB after a low-RAM
     * initialize.
     */
    private static final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>(12 * 1024 * 1024) {
                @Override protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getAllocationByteCount();
                }
            };
    /**
     * The queue holds 128 tasks. DiscardPolicy silently drops any request beyond that, and its
     * view simply stays empty.
     */
    private static final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            2, 2, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(128),
            new ThreadPoolExecutor.DiscardPolicy());
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Each task snapshots this value, and its result is only used if the value is unchanged when
     * the result reaches the main thread.
     */
    private static volatile int generation;
    private static volatile int maxDimension = 512;
    private static volatile int maxDownloadBytes = 2 * 1024 * 1024;
    private static volatile boolean configured;

    public static synchronized void initialize(Context context) {
        if (configured) return;
        configured = true;
        if (DeviceProfile.isLowRam(context)) {
            cache.resize(4 * 1024 * 1024);
            maxDimension = 320;
            maxDownloadBytes = 1024 * 1024;
            worker.setCorePoolSize(1);
            worker.setMaximumPoolSize(1);
        }
    }
    public static void clear() {
        // Only queued tasks are removed, so running downloads still finish. The incremented
        // generation makes their main-thread post return early.
        generation++;
        worker.getQueue().clear();
        cache.evictAll();
    }
    public static void show(final String url, final ImageView image) {
        // The tag records the newest URL asked for this view. A recycled view whose earlier
        // download finishes late is then not overwritten by the wrong image (see the tag check
        // below). Clearing the drawable stops a stale picture from showing.
        image.setTag(url);
        image.setImageDrawable(null);
        if (!M3uParser.http(url)) return;
        Bitmap cached = cache.get(url);
        if (cached != null) { image.setImageBitmap(cached); return; }
        final int owner = generation;
        worker.execute(() -> {
            try {
                byte[] data = HttpClient.bytes(url, maxDownloadBytes);
                BitmapFactory.Options size = new BitmapFactory.Options();
                // A bounds-only decode reads the width and height without allocating pixels.
                size.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, size);
                if (size.outWidth <= 0 || size.outHeight <= 0) return;
                BitmapFactory.Options decode = new BitmapFactory.Options();
                decode.inSampleSize = 1;
                // Doubles the sample size until both sides fit. For example, 2000×1200 with a max
                // of 512 tries 1, then 2 (1000×600), then stops at 4 (500×300).
                while (size.outWidth / decode.inSampleSize > maxDimension
                        || size.outHeight / decode.inSampleSize > maxDimension) {
                    decode.inSampleSize *= 2;
                }
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decode);
                if (bitmap == null) return;
                // Cache writes and view updates happen on the main thread only.
                main.post(() -> {
                    if (owner != generation) return;
                    cache.put(url, bitmap);
                    if (url.equals(image.getTag())) image.setImageBitmap(bitmap);
                });
            } catch (Exception ignored) { }
        });
    }
}
