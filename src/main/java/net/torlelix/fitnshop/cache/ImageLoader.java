/*
 * Shows remote or local images in ImageViews, with a memory cache in front of a DiskCache.
 * loadImageSized serves a memory hit at once. On a miss it sets a WorkerDrawable holding a
 * LoadTask, and the task goes through the main-thread Handler to a worker thread. The worker
 * fetches the file, decodes a sampled bitmap, stores it in memory and posts it back. The main
 * thread shows it only while the view still displays a worker for the same URL, so reused views
 * drop stale results. After each insert, a trim evicts least recently used entries down to half
 * the count and byte limits.
 */
package net.torlelix.fitnshop.cache;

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
import java.util.Iterator;
import java.util.Set;

@SuppressWarnings("deprecation")
public class ImageLoader {

    public static class Config {
        /**
         * Ten percent of the heap limit in bytes; a 256 MiB maximum heap gives about 25.6 MiB.
         */
        public static final long DEFAULT_MEMORY_SIZE = Math.round(0.10f * ((float) Runtime.getRuntime().maxMemory()));

        public DiskCache.CacheConfig diskConfig = new DiskCache.CacheConfig();   // 디스크 Cache Config
        public int maxMemoryCount = 30;                            // key-value 캐시 최대 count. count로 캐시 지우기용.
        public long maxMemorySize = DEFAULT_MEMORY_SIZE;           // Memory Cache Size. memory size로 캐시 지우기용.
        /**
         * Zero means no limit, because processLoadTask skips the try check when maxCachingTries is
         * 0.
         */
        public int maxCachingTries = 3;                            // 캐시 작업 시도 최대 횟수
    }

    /**
     * lastUsed, not insertion order, decides eviction in trimMemoryCache, and a memory hit
     * refreshes it.
     */
    private class CacheEntry {
        String key;               // 캐시파일 키값 ( url )
        long lastUsed;            // 마지막 사용 시간 (캐시된 실제 파일의 수정시간과는 독립적으로 관리함.)
        BitmapDrawable drawable;

        CacheEntry(String key, long lastUsed, BitmapDrawable drawable) {
            this.key = key;
            this.lastUsed = lastUsed;
            this.drawable = drawable;
        }
    }

    private class LoadTask {
        int reqWidth;
        int reqHeight;

        String url;
        WeakReference<ImageView> imageRef;
        Runnable callback;
        volatile boolean cancelled;
        int retryCount;   // 캐시 시도 횟수
        int generation;   // pauseGeneration at creation

        LoadTask(String url, ImageView imageView, Runnable callback) {
            // Integer.MAX_VALUE requests mean no downsampling, because calculateSampleSize then
            // returns 1.
            reqWidth = Integer.MAX_VALUE;
            reqHeight = Integer.MAX_VALUE;

            cancelled = false;
            retryCount = 0;
            // Snapshot compared in shouldStartLoad. Once pause() bumps pauseGeneration, a same-URL
            // request no longer trusts this task, which pause may have dropped from the queue.
            generation = pauseGeneration;
            this.url = url;
            // Weak, so a queued task does not keep a discarded view reachable.
            this.imageRef = new WeakReference<ImageView>(imageView);
            this.callback = callback;
        }
    }

    /**
     * Placeholder drawable that carries its task. A view's current drawable is the only link
     * between the view and its pending load; cancelTask, shouldStartLoad and the final main-thread
     * post all read it.
     */
    private class WorkerDrawable extends BitmapDrawable {
        LoadTask task;

        WorkerDrawable(Bitmap bmp) {
            super(appContext.getResources(), bmp);
        }
    }

    public static final String TAG = ImageLoader.class.getSimpleName();
    private final String logTag;
    /**
     * Guards memoryCache, which the main thread reads and the worker writes and trims.
     */
    private Object lock = new Object();
    private HashMap<String, CacheEntry> memoryCache;    // Memory 캐시
    private DiskCache diskCache;                        // 디스크 캐시처리 obj
    private Bitmap placeholder = null;

    private int maxMemoryCount;         // key-value 캐시 최대 count. count로 캐시 지우기용.
    private long maxMemorySize;         // Memory Cache Size. memory size로 캐시 지우기용.
    private int maxCachingTries;        // 캐시 작업 시도 최대 횟수
    private int pauseGeneration = 0;    // Incremented by pause(); older tasks may have been dropped.

    private Handler workerHandler;
    private HandlerThread workerThread;
    private Handler mainHandler;
    private Context appContext;

    public ImageLoader(Context context, String cacheName, Config config) {
        // new Handler() binds to the calling thread's Looper, so the constructor must run on a
        // thread that has one; finished images are posted to that thread.
        mainHandler = new Handler();

        logTag = TAG + "_" + cacheName;
        appContext = context.getApplicationContext();

        if (config == null) {
            maxMemoryCount = 30;
            maxMemorySize = Config.DEFAULT_MEMORY_SIZE;
            maxCachingTries = 3;
            diskCache = new DiskCache(context, cacheName);
        } else {
            maxMemoryCount = config.maxMemoryCount;
            maxMemorySize = config.maxMemorySize;
            maxCachingTries = config.maxCachingTries;
            diskCache = new DiskCache(context, cacheName, config.diskConfig);
        }

        // Image caching 처리 thread
        workerThread = new HandlerThread(logTag);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper(), messageCallback);
        memoryCache = new HashMap<String, CacheEntry>();
    }

    public void pause() {
        Log.d(logTag, "Pause()+");
        if (workerHandler != null) {
            workerHandler.removeMessages(cacheMsgWhat);
            workerHandler.removeMessages(trimMsgWhat);
            // Queued loads are dropped without being marked cancelled. The generation bump lets
            // loadImageSized start fresh tasks for views whose placeholders still point at those
            // dropped tasks.
            pauseGeneration++;
        }
    }

    public void destroy() {
        Log.d(logTag, "Destroy()+");

        // Nulling the handlers makes queueLoad, scheduleTrim and the final post of processLoadTask
        // do nothing. A null memoryCache makes lookups miss and inserts return early.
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
            if (!placeholder.isRecycled()) {
                placeholder.recycle();
            }
            placeholder = null;
        }
    }

    public void loadImage(ImageView imageView, String url, Runnable callback) {
        loadImageSized(imageView, url, Integer.MAX_VALUE, Integer.MAX_VALUE, callback);
    }

    /// 이미지 로드
    public void loadImageSized(ImageView imageView, String url, int reqWidth, int reqHeight, Runnable callback) {
        if (imageView == null) {
            Log.e(logTag, "ERROR :: Image view is null.");
            return;
        }

        // The literal string null, in any case, counts as no URL: any pending task for the view is
        // cancelled and the placeholder is shown.
        if (url == null || url.isEmpty() || url.equalsIgnoreCase("null")) {
            Log.w(logTag, "WRANING :: Image URL is invalid.");
            cancelTask(imageView);
            imageView.setImageBitmap(placeholder);
            return;
        }

        BitmapDrawable drawable = null;

        synchronized (lock) {
            if (memoryCache != null && memoryCache.containsKey(url)) {
                CacheEntry entry = memoryCache.get(url);
                // Refreshing lastUsed on a hit moves this entry away from the front of the
                // eviction order.
                entry.lastUsed = System.currentTimeMillis();            // 마지막 사용시간 업데이트
                drawable = entry.drawable;
            }
        }

        if (drawable != null) {
            Log.i(logTag, "Hit Image cache.");
            // On a hit the callback runs synchronously on the caller's thread, before this method
            // returns.
            showBitmap(imageView, drawable, callback);
            return;
        }

        // 이미지 캐시가 없으므로 새로운 로드 시도. 이전 요청과 겹치지는 않는가?
        if (shouldStartLoad(url, imageView)) {
            // Image 로딩을 시도하기 전에 placeholder image부터 설정해 둔다.
            WorkerDrawable worker = new WorkerDrawable(placeholder);
            // Each new task takes the current pauseGeneration in its constructor.
            worker.task = new LoadTask(url, imageView, callback);
            worker.task.reqWidth = reqWidth;
            worker.task.reqHeight = reqHeight;
            // The placeholder gets no callback; the callback runs only when the real image is
            // shown.
            showBitmap(imageView, worker, null);
            queueLoad(worker.task);
        }
    }

    /// 이미지 로드 요청을 취소한다. 아직 캐시처리를 시작 하지 않거나, 로딩이 끝나기 전이라.
    /// 즉 실제 이미지 처리전에 이 함수를 호출 해야 안전하다.
    private void cancelTask(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        Drawable drawable = imageView.getDrawable();
        // Only sets a flag. The worker checks it before and after fetching, and the main-thread
        // post checks it again.
        if (drawable != null && drawable instanceof WorkerDrawable) {
            WorkerDrawable worker = (WorkerDrawable) drawable;
            if (worker.task != null) {
                worker.task.cancelled = true;
            }
        }
    }

    /// 해당 imageVoew로의 이미지 요청이 realLoading을 시작해도 되는지 판단한다.
    private boolean shouldStartLoad(String url, ImageView imageView) {
        // Null arguments allow a load.
        if (url == null || imageView == null) {
            return true;
        }

        // Returns false only when the view already shows a live task for the same URL from the
        // current generation. Any other task on the view is cancelled, so its result is not shown.
        Drawable drawable = imageView.getDrawable();
        if (drawable != null && drawable instanceof WorkerDrawable) {
            WorkerDrawable worker = (WorkerDrawable) drawable;
            if (worker.task != null) {
                if (worker.task.url.equals(url) && !worker.task.cancelled
                        && worker.task.generation == pauseGeneration) {
                    return false;
                }
                worker.task.cancelled = true;
            } else {
                Log.i(logTag, "worker is null.");
            }
        }
        return true;
    }

    /// Disk 캐시 처리를 하기위해서 Worker thread queue에 추가한다.
    private void queueLoad(LoadTask task) {
        // Posts to the main thread, which forwards the task to the worker queue; a destroyed
        // loader has no mainHandler and drops the task. Retries from processLoadTask go through
        // here and join the back of the queue.
        Handler handler = mainHandler;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (workerHandler != null) {
                    workerHandler.obtainMessage(cacheMsgWhat, task).sendToTarget();
                }
            }
        });
    }

    /**
     * 이미지 캐시 작업을 처리한다.
     *
     * @param task - 캐시 작업
     */
    private void processLoadTask(LoadTask task) {
        if (task == null) {
            Log.e(logTag, "ERROR :: doCachingProcess, wrong param.");
            return;
        }
        Log.e(logTag, "doCachingProcess()+, key : " + task.url);
        // Counted on every pass, the first included. With the default of 3 a task runs at most
        // three times, and the fourth pass cancels it.
        task.retryCount++;

        if (task.retryCount > maxCachingTries && maxCachingTries != 0) {
            Log.w(logTag, "[WARNING] :: Over try_caching_count.");
            task.cancelled = true;
            return;
        }
        if (task.cancelled || isThreadInterrupted()) {
            Log.d(logTag, "Cancel cache process.");
            return;
        }
        if (task.url == null) {
            Log.e(logTag, "ERROR :: Key is null.");
            return;
        }

        String filePath = null;
        // A URL that names an existing local file is decoded in place, without touching the disk
        // cache.
        if (isFileExists(task.url)) {
            filePath = task.url;
        } else {
            if (diskCache == null) {
                Log.e(logTag, "ERROR :: DiskCache is null.");
                return;
            }

            // Blocks this worker thread for the whole download, so other loads wait behind it.
            filePath = diskCache.fetchFile(task.url);
        }

        if (task.cancelled || isThreadInterrupted()) {
            Log.d(logTag, "Cancel cache process.");
            return;
        }
        // A failed fetch is requeued until the try limit cancels the task.
        if (filePath == null || filePath.isEmpty()) {
            Log.e(TAG, "ERROR :: Fail to download image. File path is invalid");
            queueLoad(task);
            return;
        } else if (task.imageRef.get() == null) {
            Log.w(logTag, "WARNING :: Lose image view reference.");
            return;
        }

        File file = new File(filePath);
        if (!file.exists()) {
            Log.e(logTag, "ERROR :: Cache file not exists.");
            queueLoad(task);
            return;
        }
        if (file.length() == 0) {
            Log.e(logTag, "ERROR :: Cache file size is 0.");
            // An empty file would never decode, so it is deleted before the retry to force a new
            // download.
            file.delete();
            queueLoad(task);
            return;
        }

        final Bitmap bitmap = decodeSampledBitmap(filePath, task.reqWidth, task.reqHeight);

        // A decode failure is not retried here; a cached file that does not decode is deleted so
        // the next request downloads it again.
        if (bitmap == null || appContext == null) {
            Log.e(logTag, "ERROR :: Fail to load bitmap.");
            // The caller's own local file is never deleted.
            if (bitmap == null && !filePath.equals(task.url)) file.delete();
            task.cancelled = true;
            return;
        }

        final BitmapDrawable drawable = new BitmapDrawable(appContext.getResources(), bitmap);

        final Handler handler = mainHandler;
        if (handler == null || drawable == null) {
            return;
        }

        // Cached even if the view is rebound later, so the next request for this URL is a memory
        // hit.
        putMemoryCache(task.url, drawable);

        handler.post(new Runnable() {
            @Override
            public void run() {
                Runnable callback = task.callback;

                ImageView imageView = task.imageRef.get();
                if (imageView != null) {
                    // The view may have been rebound while decoding. The image is shown only if
                    // the view still holds a WorkerDrawable for this URL and this task was not
                    // cancelled.
                    Drawable currentDrawable = imageView.getDrawable();
                    if (currentDrawable != null && currentDrawable instanceof WorkerDrawable) {
                        WorkerDrawable worker = (WorkerDrawable) currentDrawable;
                        if (worker.task.url.equals(task.url)) {
                            if (task.cancelled) {
                                Log.d(logTag, "Cancel cache process on main thread.");
                                return;
                            }
                            showBitmap(imageView, drawable, callback);
                        }
                    }
                }
            }
        });
    }

    // 파일이 있는지 체크한다.
    private boolean isFileExists(String fileName) {
        File file = new File(fileName);
        // Only an existing regular file counts; a directory at that path does not.
        return file.exists() && file.isFile();
    }

    // 현재 스레드가 인터럽트 받은 상태인지 여부 봐서 true/false로 반환
    private boolean isThreadInterrupted() {
        return Thread.currentThread().isInterrupted();
    }

    /**
     * 메모리 캐시를 한다. url 이 키 역할을 한다.
     *
     * @param url      - url
     * @param drawable - url 에 해당하는 Drawable
     */
    private void putMemoryCache(String url, BitmapDrawable drawable) {
        synchronized (lock) {
            if (url == null || drawable == null || memoryCache == null) {
                Log.e(TAG, "ERROR :: wrong param");
                return;
            }

            // Replacing an existing key gives it a fresh lastUsed.
            if (memoryCache.containsKey(url)) {
                memoryCache.remove(url);
            }

            CacheEntry entry = new CacheEntry(url, System.currentTimeMillis(), drawable);
            memoryCache.put(url, entry);

            // The trim runs later on the worker, so the cache can briefly exceed its limits.
            scheduleTrim();
        }
    }

    private void showBitmap(ImageView imageView, BitmapDrawable drawable, Runnable callback) {
        if (imageView == null || drawable == null) {
            Log.d(logTag, "WARNING :: wrong param.");
            return;
        }

        imageView.setImageDrawable(drawable);
        if (callback != null) {
            callback.run();
        }
    }

    /// 지정한 사이즈에 가깝게 Bitmap 이미지를 로드한다.
    private Bitmap decodeSampledBitmap(String filePath, int reqWidth, int reqHeight) {
        final BitmapFactory.Options opt = new BitmapFactory.Options();
        // The first pass reads only the dimensions into outWidth and outHeight; no pixels are
        // allocated.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opt);

        // Sampling is skipped unless both requested sizes are positive, leaving inSampleSize at
        // its default.
        if (reqWidth > 0 && reqHeight > 0) {
            opt.inSampleSize = calculateSampleSize(opt, reqWidth, reqHeight);
        }
        opt.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(filePath, opt);
    }

    // 원하는 크기로 맞추기 위한 Bitmap Option을 계산한다.
    private int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Example: a 4000x3000 image with a 500x500 request has halves of 2000x1500. Both halves
        // exceed 500 at 1, giving 2; 1000 and 750 still do, giving 4. At 4, 1500 / 4 = 375 does
        // not, so 4 is returned and the decoded 1000x750 bitmap stays at least the requested size.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value. It has to be a power of 2
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    // Bitmap 이미지 크기
    private long getBitmapSize(Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        }

        long size;
        // getByteCount is available from API 12; earlier releases multiply bytes per row by row
        // count. A 1000x750 ARGB_8888 bitmap gives 3,000,000 bytes either way.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            //Pre HC-MR1
            size = bitmap.getRowBytes() * bitmap.getHeight();
        } else {
            //HC-MR1
            size = bitmap.getByteCount();
        }

        return size;
    }

    // Bitmap Drawable 이미지 크기
    private long getDrawableSize(BitmapDrawable drawable) {
        if(drawable == null) {
            return 0;
        }

        return getBitmapSize(drawable.getBitmap());
    }

    // 캐시 제한 검사 및 trim 작업을 worker thread에 스케줄링
    private void scheduleTrim() {
        if (workerHandler != null) {
            // Removing a pending trim first collapses a burst of inserts into one check.
            workerHandler.removeMessages(trimMsgWhat);
            workerHandler.sendEmptyMessage(trimMsgWhat);
        }
    }

    // 캐시 제한을 넘으면 false, 제한 이내이면 true를 반환
    private boolean isOverflow() {
        // Returns true when both limits hold and false when either is exceeded; the trim message
        // calls trimMemoryCache on false. A null cache counts as within limits.
        if (memoryCache == null) {
            return true;
        }

        // Example: with maxMemoryCount 30, a 31st entry reports over.
        if (maxMemoryCount < memoryCache.size()) {
            Log.d(logTag, "Overflow cache size");
            return false;
        }

        Set<String> keySet = memoryCache.keySet();
        Iterator<String> iterator = keySet.iterator();
        long totalMemorySize = 0;
        while (iterator.hasNext()) {
            String key = iterator.next();
            CacheEntry entry = memoryCache.get(key);
            BitmapDrawable drawable = entry.drawable;
            totalMemorySize += getDrawableSize(drawable);
            // Stops once the running sum passes maxMemorySize, without sizing the remaining
            // entries.
            if (totalMemorySize > maxMemorySize) {
                Log.d(logTag, "Overflow memory size");
                return false;
            }
        }

        return true;
    }

    /**
     * Sums the bitmap bytes of the listed entries; trimMemoryCache calls it on every eviction
     * pass.
     */
    private long getTotalSize(ArrayList<CacheEntry> entries) {
        if (entries == null) {
            return 0;
        }

        long tempSize;
        long tempSum = 0;
        for (CacheEntry entry : entries) {
            tempSize = getDrawableSize(entry.drawable);
            tempSum += tempSize;
        }

        return tempSum;
    }

    /**
     * 캐시 사이즈 제한에 걸릴 시 오래된 캐시들 부터 삭제한다.
     */
    private void trimMemoryCache() {
        Log.i(logTag, "RemoveOldMemoryCache()+");

        synchronized (lock) {
            if (memoryCache == null) {
                return;
            }

            ArrayList<CacheEntry> entries = new ArrayList<CacheEntry>();
            Set<String> keySet = memoryCache.keySet();

            for (String key : keySet) {
                CacheEntry entry = memoryCache.get(key);
                entries.add(entry);
            }

            if (!entries.isEmpty()) {
                // Oldest lastUsed first, so removing index 0 evicts the least recently used entry.
                Collections.sort(entries, new Comparator<Object>() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareEntries((CacheEntry) o1, (CacheEntry) o2);
                    }

                    public int compareEntries(CacheEntry o1, CacheEntry o2) {
                        if (o1.lastUsed > o2.lastUsed) {
                            return 1;
                        } else if (o1.lastUsed < o2.lastUsed) {
                            return -1;
                        }

                        return 0;
                    }
                });
            }

            CacheEntry removeEntry;

            // Evicts until both halves hold. With maxMemoryCount 30 and 31 entries, the 16 oldest
            // go and 15 remain (30 / 2 = 15). More go if their bytes still exceed half of
            // maxMemorySize. The loop ends at the latest when the list is empty.
            while (entries.size() > (maxMemoryCount / 2)
                    || getTotalSize(entries) > (maxMemorySize / 2)) {
                removeEntry = entries.get(0);
                entries.remove(removeEntry);
                memoryCache.remove(removeEntry.key);
            }
        }
    }

    /**
     * Message code for load tasks; pause and destroy remove pending ones.
     */
    private final int cacheMsgWhat = 1;
    /**
     * Messages are handled one at a time on workerThread, so a load and a trim never run at once.
     */
    private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case cacheMsgWhat:
                    Object task = message.obj;
                    if (task != null && task instanceof LoadTask) {
                        processLoadTask((LoadTask) task);
                    }
                    break;
                case trimMsgWhat:
                    if (!isOverflow()) {
                        trimMemoryCache();
                    }
                    break;
            }

            return false;
        }
    };
    /**
     * Message code for trims; scheduleTrim keeps at most one pending.
     */
    private final int trimMsgWhat = 2;
}
