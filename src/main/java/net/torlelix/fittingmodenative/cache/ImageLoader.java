/*
 * Loads images from URLs or local file paths into ImageViews off the main thread, with an
 * in-memory cache in front of a DiskCache. display and displayResized run on the main thread and
 * show a memory hit at once. On a miss, the view gets a TaskDrawable holding the placeholder and
 * an ImageTask, and the task passes through the main handler to a worker thread. The worker
 * fetches the file, decodes a downsampled bitmap, stores it in memory and posts it back; it is
 * shown only if the view still waits on that URL. Failed tasks are requeued up to maxRetries, and
 * the memory cache is trimmed on the worker whenever it exceeds its count or byte limit.
 */
package net.torlelix.fittingmodenative.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ImageLoader {

    public static final String TAG = ImageLoader.class.getSimpleName();

    /**
     * DEFAULT_MEMORY_SIZE is a tenth of the maximum heap, rounded; with a 256 MB heap that is
     * about 25.6 MB. maxRetries 0 means unlimited retries (see processTask).
     */
    public static class ImageLoaderConfig {
        public int maxCount = 30;
        public long maxMemory = DEFAULT_MEMORY_SIZE;
        public int maxRetries = 3;
        public DiskCache.DiskCacheConfig diskConfig = new DiskCache.DiskCacheConfig();

        public static final long DEFAULT_MEMORY_SIZE = Math.round(0.1f * Runtime.getRuntime()
                .maxMemory());
    }

    /**
     * The placeholder a view shows while its load is pending. Because it carries the task,
     * needsLoad, cancelLoad and the final post can tell which URL the view is waiting for.
     */
    private class TaskDrawable extends BitmapDrawable {
        ImageTask task;

        TaskDrawable(Bitmap bitmap) {
            super(context.getResources(), bitmap);
        }
    }

    /**
     * Per-request state. cancelled is set from the main thread when the view is reused. dropped
     * marks a task that gave up, so a later display of the same URL queues a new one. generation
     * records pauseGeneration at creation. viewRef is weak, so a pending task does not keep the
     * view alive. A requested size of MAX_VALUE means no downsampling.
     */
    private class ImageTask {
        String url;
        WeakReference<ImageView> viewRef;
        Runnable callback = null;
        int reqWidth = Integer.MAX_VALUE;
        int reqHeight = Integer.MAX_VALUE;
        boolean cancelled = false;
        int attempts = 0;
        volatile boolean dropped = false;
        int generation = 0;

        ImageTask(String url, ImageView view, Runnable callback) {
            this.url = url;
            this.viewRef = new WeakReference<ImageView>(view);
            this.callback = callback;
        }
    }

    /**
     * lastAccess is the time of the last put or memory hit, and it orders eviction in
     * trimMemoryCache.
     */
    private class MemoryEntry {
        String key;
        long lastAccess;
        BitmapDrawable drawable;

        MemoryEntry(String key, long lastAccess, BitmapDrawable drawable) {
            this.key = key;
            this.lastAccess = lastAccess;
            this.drawable = drawable;
        }
    }

    /**
     * Guards memoryCache between the main thread (lookups, destroy) and the worker (puts, trims).
     */
    private Object lock = new Object();
    private Bitmap placeholder = null;
    private final int MSG_LOAD = 1;
    private final int MSG_TRIM = 2;
    private HandlerThread workerThread;
    private Handler workerHandler;
    private Handler mainHandler;
    private final String tag;
    private HashMap<String, MemoryEntry> memoryCache;
    private Context context;
    private int retryCount;
    /**
     * Bumped by pause. A pending task from an older generation no longer blocks needsLoad, so the
     * view is queued again after a pause discarded its message.
     */
    private int pauseGeneration = 0;

    private DiskCache diskCache;
    private long maxBytes;
    private int maxCount;

    /**
     * Runs on workerThread. MSG_LOAD processes one task; MSG_TRIM trims the memory cache only when
     * a limit is exceeded.
     */
    private Handler.Callback callback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD:
                    Object objTask = msg.obj;
                    if (objTask != null && objTask instanceof ImageTask) {
                        processTask((ImageTask) objTask);
                    }
                    break;

                case MSG_TRIM:
                    if (isWithinLimits() == false) {
                        trimMemoryCache();
                    }
                    break;
            }
            return false;
        }
    };

    /**
     * The no-argument Handler binds mainHandler to the constructing thread's looper. The loader
     * must therefore be created on a thread with a looper, normally the main thread, and results
     * are shown there.
     */
    public ImageLoader(Context context, String name, ImageLoaderConfig config) {
        mainHandler = new Handler();
        tag = TAG + "_" + name;
        this.context = context.getApplicationContext();
        if (config != null) {
            this.maxCount = config.maxCount;
            this.maxBytes = config.maxMemory;
            this.retryCount = config.maxRetries;
            this.diskCache = new DiskCache(context, name, config.diskConfig);
        } else {
            this.maxCount = 30;
            this.maxBytes = ImageLoaderConfig.DEFAULT_MEMORY_SIZE;
            this.retryCount = 3;
            this.diskCache = new DiskCache(context, name);
        }

        workerThread = new HandlerThread(tag);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper(), callback);
        memoryCache = new HashMap<String, MemoryEntry>();
    }

    /**
     * Discards queued loads and trims without touching the task running now. The discarded tasks
     * are still attached to their views, hence the generation bump.
     */
    public void pause() {
        Log.d(tag, "Pause()+");
        pauseGeneration++;
        if (workerHandler != null) {
            workerHandler.removeMessages(MSG_LOAD);
            workerHandler.removeMessages(MSG_TRIM);
        }
    }

    /**
     * The worker finishes its current message before quitting, but its result post is lost because
     * mainHandler is null. After this, memory lookups find nothing and queueTask returns
     * immediately.
     */
    public void destroy() {
        Log.d(tag, "Destroy()+");
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler = null;
        }
        if (workerHandler != null) {
            workerHandler.removeCallbacksAndMessages(null);
            workerHandler = null;
        }
        if (workerThread != null) {
            workerThread.quitSafely();
            workerThread = null;
        }
        if (diskCache != null) {
            diskCache.destroy();
        }
        synchronized (lock) {
            if (memoryCache != null) {
                memoryCache.clear();
                memoryCache = null;
            }
        }

        if (placeholder != null) {
            if (placeholder.isRecycled() == false) {
                placeholder.recycle();
            }
            placeholder = null;
        }
    }

    /**
     * Requests the image with no downsampling.
     */
    public void display(ImageView view, String url, Runnable callback) {
        displayResized(view, url, Integer.MAX_VALUE, Integer.MAX_VALUE, callback);
    }

    /**
     * Must run on the main thread, since it reads and sets view drawables. A null, empty or
     * literal "null" URL cancels the pending load and shows the placeholder. The callback runs
     * after the final image is set, not for the placeholder.
     */
    public void displayResized(ImageView view, String url, int reqWidth, int reqHeight,
            Runnable callback) {
        if (view == null) {
            Log.e(tag, "ERROR :: Image view is null.");
            return;
        }

        if (url == null || url.isEmpty() || url.equalsIgnoreCase("null")) {
            Log.w(tag, "WRANING :: Image URL is invalid.");
            cancelLoad(view);
            view.setImageBitmap(placeholder);
            return;
        }

        BitmapDrawable drawable = null;
        synchronized (lock) {
            if (memoryCache != null && memoryCache.containsKey(url)) {
                MemoryEntry entry = memoryCache.get(url);
                entry.lastAccess = System.currentTimeMillis();
                drawable = entry.drawable;
            }
        }

        if (drawable != null) {
            Log.i(tag, "Hit Image cache.");
            showBitmap(view, drawable, callback);
            return;
        }

        if (needsLoad(url, view)) {
            TaskDrawable temp = new TaskDrawable(placeholder);
            temp.task = new ImageTask(url, view, callback);
            temp.task.reqWidth = reqWidth;
            temp.task.reqHeight = reqHeight;
            temp.task.generation = pauseGeneration;
            showBitmap(view, temp, null);
            queueTask(temp.task);
        }
    }

    /**
     * Marks the view's pending task cancelled; both the worker and the final post check this flag.
     */
    private void cancelLoad(ImageView view) {
        if (view != null) {
            Drawable oldDrawable = view.getDrawable();
            if (oldDrawable != null && oldDrawable instanceof TaskDrawable) {
                TaskDrawable oldBitmapDrawable = (TaskDrawable) oldDrawable;
                ImageTask oldTask = oldBitmapDrawable.task;
                if (oldTask != null) {
                    oldTask.cancelled = true;
                }
            }
        }
    }

    /**
     * Returns false only when the view already waits on a live task for the same URL from the
     * current pause generation, so binding one URL again queues nothing. Otherwise any older task
     * on the view is cancelled and a new load is needed.
     */
    private boolean needsLoad(String key, ImageView view) {
        if (key != null && view != null) {
            final Drawable oldDrawable = view.getDrawable();
            if (oldDrawable != null && oldDrawable instanceof TaskDrawable) {
                TaskDrawable oldBitmapDrawable = (TaskDrawable) oldDrawable;
                ImageTask oldTask = oldBitmapDrawable.task;
                if (oldTask != null) {
                    if (oldTask.url.equals(key) && oldTask.dropped == false
                            && oldTask.generation == pauseGeneration) {
                        return false;
                    }
                    oldTask.cancelled = true;
                } else {
                    Log.i(tag, "worker is null.");
                }
            }
        }
        return true;
    }

    /**
     * Posting through mainHandler means nothing is queued once destroy has cleared it.
     * workerHandler is read only when the post runs.
     */
    private void queueTask(final ImageTask task) {
        Handler handler = mainHandler;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (workerHandler != null) {
                    workerHandler.obtainMessage(MSG_LOAD, task).sendToTarget();
                }
            }
        });
    }

    /**
     * Runs on the worker, and each call counts one attempt. With retryCount 3, attempts one to
     * three proceed and the fourth marks the task dropped. Download failure, a missing file or an
     * empty file requeues the task, while a bitmap that fails to decode drops it at once.
     * Cancellation is checked both before and after the possibly long fetch.
     */
    private void processTask(final ImageTask task) {
        if (task == null) {
            Log.e(tag, "ERROR :: doCachingProcess, wrong param.");
            return;
        }
        Log.e(tag, "doCachingProcess()+, key : " + task.url);

        task.attempts++;
        if (task.attempts > retryCount && retryCount != 0) {
            Log.w(tag, "[WARNING] :: Over try_caching_count.");
            task.dropped = true;
            return;
        }

        if (task.cancelled || isCancelled()) {
            Log.d(tag, "Cancel cache process.");
            return;
        }

        if (task.url == null) {
            Log.e(tag, "ERROR :: Key is null.");
            return;
        }

        String cachedPath = null;
        // A URL naming an existing local file is decoded directly and never copied into the disk
        // cache.
        if (isLocalFile(task.url)) {
            cachedPath = task.url;
        } else {
            if (diskCache == null) {
                Log.e(tag, "ERROR :: DiskCache is null.");
                return;
            }
            cachedPath = diskCache.fetchFile(task.url);
        }

        if (task.cancelled || isCancelled()) {
            Log.d(tag, "Cancel cache process.");
            return;
        }

        if (cachedPath == null || cachedPath.isEmpty()) {
            Log.e(TAG, "ERROR :: Fail to download image. File path is invalid");
            queueTask(task);
            return;
        }

        if (task.viewRef.get() == null) {
            Log.w(tag, "WARNING :: Lose image view reference.");
            return;
        }

        File imageFile = new File(cachedPath);
        if (imageFile.exists() == false) {
            Log.e(tag, "ERROR :: Cache file not exists.");
            queueTask(task);
            return;
        }

        if (imageFile.length() == 0) {
            Log.e(tag, "ERROR :: Cache file size is 0.");
            // A zero-length cached file is deleted so the retry downloads it again.
            imageFile.delete();
            queueTask(task);
            return;
        }

        Bitmap bitmap = decodeSampled(cachedPath, task.reqWidth, task.reqHeight);
        if (bitmap == null || context == null) {
            Log.e(tag, "ERROR :: Fail to load bitmap.");
            // A cached file that does not decode is deleted so the next display downloads it again.
            if (bitmap == null && !cachedPath.equals(task.url)) imageFile.delete();
            task.dropped = true;
            return;
        }

        final BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        final Handler handler = mainHandler;
        if (handler == null || drawable == null) {
            return;
        }
        // The bitmap is cached even if the view has moved on, so a later display of this URL hits
        // memory.
        putMemoryCache(task.url, drawable);
        handler.post(new Runnable() {

            @Override
            public void run() {
                Runnable callback = task.callback;
                ImageView view = task.viewRef.get();
                if (view != null) {
                    // Only a view still showing the pending placeholder for this task's URL is
                    // updated. A view rebound to another URL, or already showing a final image, is
                    // left alone.
                    Drawable oldDrawable = view.getDrawable();
                    if (oldDrawable != null && oldDrawable instanceof TaskDrawable) {
                        if (((TaskDrawable) oldDrawable).task.url.equals(task.url) == false) {
                            return;
                        }
                        if (task.cancelled) {
                            Log.d(tag, "Cancel cache process on main thread.");
                            return;
                        }

                        showBitmap(view, drawable, callback);
                    }
                }
            }
        });
    }

    private boolean isLocalFile(String path) {
        File file = new File(path);
        if (file.exists() && file.isFile()) {
            return true;
        }
        return false;
    }

    private boolean isCancelled() {
        if (Thread.currentThread().isInterrupted()) {
            return true;
        }
        return false;
    }

    private void putMemoryCache(String key, BitmapDrawable drawable) {
        synchronized (lock) {
            if (key == null || drawable == null) {
                Log.e(TAG, "ERROR :: wrong param");
                return;
            }
            if (memoryCache == null) {
                return;
            }
            if (memoryCache.containsKey(key)) {
                memoryCache.remove(key);
            }
            memoryCache.put(key, new MemoryEntry(key, System.currentTimeMillis(), drawable));
            scheduleTrim();
        }
    }

    private void showBitmap(ImageView view, BitmapDrawable drawable, Runnable callback) {
        if (view == null || drawable == null) {
            Log.d(tag, "WARNING :: wrong param.");
            return;
        }

        view.setImageDrawable(drawable);
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * The first pass reads only the dimensions; the second decodes with the chosen sample size. A
     * requested size that is not positive skips sampling.
     */
    private Bitmap decodeSampled(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        if (reqWidth > 0 && reqHeight > 0) {
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        }

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Doubles the power-of-two factor while both half-dimensions divided by it stay above the
     * request. Example: a 4000x3000 image requested at 500x500 gives halves of 2000x1500. The
     * factor goes 1, 2, 4 and stops at 4, since 1500 / 4 = 375 is not above 500, so the image
     * decodes at 1000x750. With MAX_VALUE requests the factor stays 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSamplesize = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;

        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            while ((halfHeight / inSamplesize) > reqHeight
                    && (halfWidth / inSamplesize) > reqWidth) {
                inSamplesize *= 2;
            }
        }
        return inSamplesize;
    }

    /**
     * getByteCount is used from HONEYCOMB_MR1 on; earlier versions use row bytes times height,
     * which is the same count.
     */
    private long sizeOf(final Bitmap bitmap) {
        if (bitmap != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                return bitmap.getRowBytes() * bitmap.getHeight();
            } else {
                return bitmap.getByteCount();
            }
        }
        return 0;
    }

    private long sizeOf(final BitmapDrawable d) {
        if (d != null) {
            return sizeOf(d.getBitmap());
        }
        return 0;
    }

    /**
     * Collapses repeated puts into one pending trim on the worker.
     */
    private void scheduleTrim() {
        if (workerHandler != null) {
            workerHandler.removeMessages(MSG_TRIM);
            workerHandler.sendEmptyMessage(MSG_TRIM);
        }
    }

    /**
     * The cache is over its limits when it holds more than maxCount entries or more than maxBytes
     * in total. The byte sum stops as soon as it passes maxBytes.
     */
    private boolean isWithinLimits() {
        if (memoryCache == null) {
            return true;
        }
        if (maxCount < memoryCache.size()) {
            Log.d(tag, "Overflow cache size");
            return false;
        }
        long totalSize = 0;
        for (String key : memoryCache.keySet()) {
            MemoryEntry entry = memoryCache.get(key);
            BitmapDrawable drawable = entry.drawable;
            long drawableSize = sizeOf(drawable);
            totalSize += drawableSize;
            if (totalSize > maxBytes) {
                Log.d(tag, "Overflow memory size");
                return false;
            }
        }
        return true;
    }

    private long totalSize(ArrayList<MemoryEntry> list) {
        long totalSize = 0;
        if (list != null) {
            for (MemoryEntry entry : list) {
                totalSize += sizeOf(entry.drawable);
            }
        }
        return totalSize;
    }

    /**
     * Evicts the least recently accessed entries until the count is at most maxCount / 2 and the
     * summed bytes are at most maxBytes / 2, leaving room before the next trim. Example: with
     * maxCount 30 and 31 small entries, the 16 oldest are removed and 15 stay. Evicted bitmaps are
     * only removed from the map, not recycled.
     */
    private void trimMemoryCache() {
        Log.i(tag, "RemoveOldMemoryCache()+");
        synchronized (lock) {
            if (memoryCache == null) {
                return;
            }

            ArrayList<MemoryEntry> fileArray = new ArrayList<MemoryEntry>();
            for (String key : memoryCache.keySet()) {
                MemoryEntry entry = memoryCache.get(key);
                fileArray.add(entry);
            }
            if (fileArray.isEmpty() == false) {
                Collections.sort(fileArray, new Comparator<MemoryEntry>() {
                    @Override
                    public int compare(MemoryEntry lhs, MemoryEntry rhs) {
                        return compareByLastAccess(lhs, rhs);
                    }

                    public int compareByLastAccess(MemoryEntry lhs, MemoryEntry rhs) {
                        if (lhs.lastAccess > rhs.lastAccess) {
                            return 1;
                        } else if (lhs.lastAccess < rhs.lastAccess) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                });
            }
            while (fileArray.size() > maxCount / 2 || totalSize(fileArray) > maxBytes / 2) {
                MemoryEntry top = fileArray.get(0);
                fileArray.remove(top);
                memoryCache.remove(top.key);
            }
        }
    }

}
