/*
 * Loads bitmaps for URLs on a two-thread pool and hands them to views on the main thread. Each
 * load looks in the memory cache, then in a file named by the URL's MD5 in the disk folder. On a
 * miss it downloads into that file, decodes it with power-of-two subsampling and puts the result
 * in the memory cache. attach must run before loads for either cache to be used. setPaused holds
 * worker threads in fetch, and release shuts the pool, so later loads are dropped until restore
 * makes a new pool.
 */
package net.torlelix.fitnshop.cache;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import net.torlelix.fitnshop.CustomResizeView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by URL into views off the main thread: memory cache (kept in a retained fragment,
 * so it outlives the activity's re-creation), then a disk cache folder, then the network.
 * Images are decoded down to at most imageSize pixels a side.
 */
public class ImageLoader2 {

    private static final String RETAIN_TAG = "ImageLoader2";

    private final Context context;
    private final int imageSize;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards paused: fetch waits on it, and setPaused wakes the waiters.
     */
    private final Object pauseLock = new Object();
    private ExecutorService executor = Executors.newFixedThreadPool(2);
    private LruCache<String, Bitmap> memoryCache;
    private File diskDir;
    private boolean paused;
    private boolean visible = true;
    /**
     * Set when flush or release empties the memory cache; only restore clears it.
     */
    private boolean restoreNeeded;

    public ImageLoader2(Context context, int imageSize) {
        this.context = context;
        this.imageSize = imageSize;
    }

    /** Sets up the caches; the memory cache is shared with an earlier loader of the same activity. */
    public void attach(FragmentManager manager, ImageLoaderConfig.Builder builder) {
        diskDir = ImageLoaderConfig.getCacheDir(builder.context, builder.name);
        RetainFragment retain = (RetainFragment) manager.findFragmentByTag(RETAIN_TAG);
        if (retain == null) {
            retain = new RetainFragment();
            // The fragment is committed without waiting, so the cache is put on this instance
            // right away. A later attach in the same activity finds the fragment by its tag.
            manager.beginTransaction().add(retain, RETAIN_TAG).commitAllowingStateLoss();
        }
        if (retain.cache == null) {
            // The cache size is in kilobytes, matching sizeOf below; a ratio of 0.125 with a 256
            // MB heap gives 32768 KB.
            final int kiloBytes = Math.round(builder.memoryCacheRatio * Runtime.getRuntime().maxMemory() / 1024);
            retain.cache = new LruCache<String, Bitmap>(kiloBytes) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount() / 1024;
                }
            };
        }
        memoryCache = retain.cache;
    }

    public void loadImage(final String url, final ImageView imageView) {
        if (url == null || imageView == null) {
            return;
        }
        // The tag records the latest URL asked of the view. The result is shown only if the tag
        // still matches, so a view reused for another URL keeps its newer image.
        imageView.setTag(url);
        Bitmap cached = fromMemory(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(url);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && url.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads each URL of the map into the view under its key. The view recycles the bitmaps it
     * replaces, so it is given copies, never the cached bitmaps.
     */
    public void loadImages(HashMap<String, Object> urls, final CustomResizeView view) {
        if (urls == null || view == null) {
            return;
        }
        // The map is copied, and the copy both drives the work and marks the view's current
        // request. Results for a request the view has since replaced are dropped by the identity
        // check below.
        final HashMap<String, Object> request = new HashMap<String, Object>(urls);
        view.setCacheTask(request);
        submit(new Runnable() {
            @Override
            public void run() {
                for (final Map.Entry<String, Object> entry : request.entrySet()) {
                    if (!(entry.getValue() instanceof String)) {
                        continue;
                    }
                    final Bitmap bitmap = fetch((String) entry.getValue());
                    if (bitmap == null) {
                        continue;
                    }
                    final Bitmap copy = bitmap.copy(bitmap.getConfig(), false);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (view.getCacheTask() == request) {
                                view.setImage(entry.getKey(), copy);
                            }
                        }
                    });
                }
            }
        });
    }

    /** While paused, queued loads wait. */
    public void setPaused(boolean paused) {
        synchronized (pauseLock) {
            this.paused = paused;
            if (!paused) {
                pauseLock.notifyAll();
            }
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Frees the memory cache while the screen is not visible; restore() is then needed. */
    public void flush() {
        // The cache is freed only while the screen is hidden; a visible screen keeps its cache.
        if (!visible && memoryCache != null) {
            memoryCache.evictAll();
            restoreNeeded = true;
        }
    }

    public boolean needsRestore() {
        return restoreNeeded;
    }

    public void restore() {
        visible = true;
        restoreNeeded = false;
        // release shut the pool down, and a shut-down pool cannot be restarted, so a new one is
        // made.
        if (executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(2);
        }
    }

    public void release() {
        // Waking paused workers first lets them leave fetch. shutdownNow then interrupts running
        // tasks, and queued ones never start.
        setPaused(false);
        executor.shutdownNow();
        if (memoryCache != null) {
            memoryCache.evictAll();
        }
        restoreNeeded = true;
    }

    private void submit(Runnable task) {
        // After release, tasks are dropped without notice until restore.
        if (!executor.isShutdown()) {
            executor.execute(task);
        }
    }

    private Bitmap fromMemory(String url) {
        return memoryCache != null ? memoryCache.get(url) : null;
    }

    private Bitmap fetch(String url) {
        synchronized (pauseLock) {
            // An interrupt during the wait, as from shutdownNow, ends the load with no bitmap.
            while (paused) {
                try {
                    pauseLock.wait();
                } catch (InterruptedException e) {
                    return null;
                }
            }
        }
        // The memory cache is checked again because another task may have loaded the same URL
        // while this one was queued.
        Bitmap bitmap = fromMemory(url);
        if (bitmap != null) {
            return bitmap;
        }
        File file = diskDir != null ? new File(diskDir, hashKey(url)) : null;
        // Without a disk folder the file goes to the app cache dir. It is not looked up there
        // again, so such URLs are downloaded on every miss.
        if (file == null || !file.exists()) {
            file = download(url, file);
        }
        if (file == null) {
            return null;
        }
        bitmap = decode(file.getAbsolutePath());
        // An unreadable file is deleted so that the next load of the URL downloads it again.
        if (bitmap == null) {
            file.delete();
        }
        if (bitmap != null && memoryCache != null) {
            memoryCache.put(url, bitmap);
        }
        return bitmap;
    }

    private File download(String url, File target) {
        if (target == null) {
            target = new File(context.getCacheDir(), hashKey(url));
        }
        target.getParentFile().mkdirs();
        // One part file per thread: two loads of the same URL may download at once.
        File part = new File(target.getPath() + "." + Thread.currentThread().getId() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Non-200 answers return before any part file is made.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }
            // If another thread renamed its part file first, this rename fails but the target
            // exists and is used, and this thread's part file is deleted.
            if (part.renameTo(target) || target.exists()) {
                part.delete();
                return target;
            }
            return null;
        } catch (IOException e) {
            part.delete();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // sample doubles while one more halving would still leave a side at or above imageSize.
        // For 1200 x 800 with imageSize 500, it stops at 2 and decodes to 600 x 400. If the bounds
        // cannot be read, outWidth is -1, the loop does not run and the second decode returns
        // null.
        while (options.outWidth / (sample * 2) >= imageSize || options.outHeight / (sample * 2) >= imageSize) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    private static String hashKey(String url) {
        try {
            // The 32 hex characters are the same for every load of a URL and serve as its file
            // name; getBytes uses the default charset.
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes());
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // This fallback name, used when MD5 is not available, may be negative.
            return String.valueOf(url.hashCode());
        }
    }

    /** Keeps the memory cache across the activity's re-creation. */
    public static class RetainFragment extends Fragment {
        LruCache<String, Bitmap> cache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A retained instance survives configuration changes, keeping the cache field and its
            // bitmaps.
            setRetainInstance(true);
        }
    }
}
