/*
 * Stores files downloaded from URLs on disk, in a directory named by an MD5 hash of each URL, and
 * keeps the directory's total size bounded. fetchFile runs on the caller's thread. It checks for
 * an existing file; otherwise it downloads into a ".tmp" file and renames it into place, holding
 * the shared lock so that listing, deleting and downloading never overlap. After each successful
 * download a size-check message goes to a private worker thread. The worker sums every file and,
 * once the total reaches maxSize, deletes the oldest files until the newest ones kept add up to
 * less than half of maxSize. destroy stops that worker.
 */
package net.torlelix.fittingmodenative.cache;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.torlelix.fittingmodenative.FittingModeUtils;

public class DiskCache {

    private static final String TAG = DiskCache.class.getSimpleName();

    /**
     * Settings read once by the constructor. The defaults match the values used when no config is
     * given: a directory named "FXDiskCache" and a 10 MB (10,485,760 bytes) limit.
     */
    public static class DiskCacheConfig {
        public String directoryName = "FXDiskCache";
        public long maxSize = 1024 * 1024 * 10;
    }

    private final String name;
    private final String tag;
    private Context context;
    private long maxSize;
    private File cacheDir;
    private HandlerThread workerThread;
    private Handler handler;
    /**
     * Guards every listing, existence check, download and deletion in the cache directory, both on
     * the worker thread and in fetchFile.
     */
    private Object lock = new Object();
    /**
     * Runs on workerThread. Message 99 sums the sizes of all files under cacheDir, recursing into
     * the hash subdirectories, and trims when the sum reaches maxSize. Message 98 deletes
     * everything. The sum is taken under the lock, and removeOldCacheFiles acquires it again
     * separately.
     */
    private Handler.Callback messageCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(final Message msg) {
            switch (msg.what) {
                case 99:
                    long totalSize = 0;
                    synchronized (lock) {
                        ArrayList<File> cacheFiles = listCacheFiles(cacheDir);
                        if (cacheFiles != null) {
                            for (File file : cacheFiles) {
                                totalSize += file.length();
                            }
                        }
                    }
                    if (totalSize >= maxSize) {
                        removeOldCacheFiles();
                    }
                    break;
                case 98:
                    clearCache();
                    break;
            }
            return false;
        }
    };

    public DiskCache(Context context, String name) {
        this(context, name, null);
    }

    /**
     * The directory itself is not created here; fetchFile creates each hash subdirectory, and so
     * its parents, before downloading. The closing calculateCurrentSize queues a size check, so a
     * cache already over the limit on disk is trimmed at startup.
     */
    public DiskCache(Context context, String name, DiskCacheConfig config) {
        this.context = context.getApplicationContext();
        this.name = name;
        this.tag = TAG + "_" + this.name;

        if (config == null) {
            maxSize = 1024 * 1024 * 10;
            cacheDir = buildCacheDir(context, "FXDiskCache");
        } else {
            maxSize = config.maxSize;
            cacheDir = buildCacheDir(context, config.directoryName);
        }

        workerThread = new HandlerThread(tag);
        workerThread.start();
        handler = new Handler(workerThread.getLooper(), messageCallback);
        calculateCurrentSize();
    }

    /**
     * Drops pending size checks and lets the worker finish its current message before quitting.
     * Afterwards calculateCurrentSize does nothing because handler is null, but fetchFile still
     * works on the caller's thread.
     */
    public void destroy() {
        Log.d(tag, "Destroy()+");

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (workerThread != null) {
            workerThread.quitSafely();
            workerThread = null;
        }
    }

    /**
     * When external storage is not mounted and is removable, the app's internal cache directory is
     * used; in every other case the path comes from getBaseCachePath.
     */
    private File buildCacheDir(Context context, String directoryName) {
        String cachePath = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false) {
            cachePath = Environment.isExternalStorageRemovable() ?
                    context.getCacheDir().getPath() : getBaseCachePath(context);
        } else {
            cachePath = getBaseCachePath(context);
        }

        return new File(cachePath, directoryName);
    }

    /**
     * Prefers the app-specific external cache directory. When the platform returns null for it,
     * the same conventional path is built by hand under the external storage root.
     */
    private String getBaseCachePath(Context context) {
        String cachePath = null;
        File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir != null) {
            cachePath = externalCacheDir.getAbsolutePath();
        } else {
            final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
            cachePath = Environment.getExternalStorageDirectory().getPath() + cacheDir;
        }
        return cachePath;
    }

    /**
     * The handler is copied to a local so a concurrent destroy cannot null it between the check
     * and the sends. Removing any queued check before sending a new one collapses a burst of
     * downloads into a single pass on the worker.
     */
    private void calculateCurrentSize() {
        Log.d(tag, "calculateCurrentSize()+");
        Handler handler = this.handler;
        if (handler != null) {
            handler.removeMessages(99);
            handler.sendEmptyMessage(99);
        }
    }

    /**
     * Sorts files newest first, then walks them adding up sizes. A file is kept (taken out of the
     * list) while the running total stays below half of maxSize; the file that reaches half and
     * every older one are deleted. Example with maxSize 10 MB and newest-first sizes 3, 2, 4 and 5
     * MB: after 3 MB the total is below 5 MB, so that file is kept. Adding 2 MB reaches 5 MB, so
     * the 2, 4 and 5 MB files are deleted. With maxSize 0 every file is deleted.
     */
    private void removeOldCacheFiles() {
        Log.d(tag, "removeOldCacheFiles()+");

        synchronized (lock) {
            ArrayList<File> fileArray = listCacheFiles(cacheDir);
            if (fileArray == null || fileArray.isEmpty()) {
                return;
            }

            // newest files first
            Collections.sort(fileArray, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    return compareByLastModified(lhs, rhs);
                }

                public int compareByLastModified(File lhs, File rhs) {
                    if (lhs.lastModified() > rhs.lastModified()) {
                        return -1;
                    } else if (lhs.lastModified() < rhs.lastModified()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
            long totalSize = 0;
            for (int i = 0; i < fileArray.size(); i++) {
                File temp = fileArray.get(i);
                totalSize += temp.length();
                if (maxSize == 0 || totalSize >= maxSize / 2) {
                    break;
                }
                // i is decremented because the removal shifts the next file into index i.
                fileArray.remove(temp);
                i--;
            }
            if (fileArray.isEmpty() == false) {
                for (File temp : fileArray) {
                    if (temp.exists()) {
                        if (temp.isFile()) {
                            if (temp.delete()) {
                                // Removes a hash subdirectory once its last file is gone.
                                deleteIfEmpty(temp.getParentFile());
                            }
                        } else if (temp.isDirectory()) {
                            deleteIfEmpty(temp);
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes the directory only if it has no children; a listing that fails (null) counts as
     * empty.
     */
    private void deleteIfEmpty(File cacheDir) {
        if (cacheDir == null || cacheDir.exists() == false || cacheDir.isDirectory() == false) {
            return;
        }
        File[] files = cacheDir.listFiles();
        if (files == null || files.length == 0) {
            cacheDir.delete();
        }
    }

    /**
     * Returns regular files only, depth-first, with directories flattened away. It returns null
     * only when the target is not a directory, so the recursive addAll always receives a list.
     */
    private ArrayList<File> listCacheFiles(File targetFile) {
        if (targetFile == null || targetFile.isDirectory() == false) {
            return null;
        }

        ArrayList<File> resultFiles = new ArrayList<File>();
        File[] childList = targetFile.listFiles();
        if (childList != null) {
            for (File file : childList) {
                if (file.isFile()) {
                    resultFiles.add(file);
                } else if (file.isDirectory()) {
                    resultFiles.addAll(listCacheFiles(file));
                }
            }
        }
        return resultFiles;
    }

    // check already exist cached file
    private boolean isCached(String key) {
        synchronized (lock) {
            boolean result = false;
            String cachedPath = getCachePath(key);
            if (cachedPath != null) {
                File cachedFile = new File(cachedPath);
                if (cachedFile.exists()) {
                    result = true;
                }
            }
            return result;
        }
    }

    /**
     * Maps a URL to cacheDir/XX/HASH. HASH is the 32-character uppercase hex MD5 of the URL's
     * bytes in the platform charset, and XX is its first two characters, which spreads files over
     * at most 256 subdirectories. For example, a digest starting with bytes 0x0A 0xFF gives the
     * folder "0A" and a name beginning "0AFF". Returns null for a null URL or when MD5 is
     * unavailable.
     */
    private String getCachePath(String url) {
        String hashKey = null;
        if (url != null) {
            StringBuilder sb = new StringBuilder(32);
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(url.getBytes());
                byte[] digestBytes = md.digest();
                for (int i = 0; i < 16; i++) {
                    sb.append(String.format("%02X", digestBytes[i]));
                }
                hashKey = sb.toString();

                String firstDir = hashKey.substring(0, 2);
                hashKey = cacheDir.getAbsolutePath() + File.separator + firstDir + File.separator
                        + hashKey;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return hashKey;
    }

    /**
     * Returns the local path of the cached copy of url, downloading it if needed, or null when the
     * download or the rename fails. isCached is repeated inside the lock so two threads asking for
     * the same URL download it only once. The lock stays held for the whole download, so downloads
     * run one at a time. A miss on the main thread yields null because downloadFile refuses that
     * thread.
     */
    public String fetchFile(String url) {
        String cachedPath = getCachePath(url);
        if (isCached(url) == false) {
            synchronized (lock) {
                if (isCached(url)) {
                    return cachedPath;
                }
                File cacheFile = new File(cachedPath);
                File tempFile = new File(cachedPath + ".tmp");
                File cacheDir = cacheFile.getParentFile();
                if (cacheDir != null && cacheDir.exists() == false) {
                    cacheDir.mkdirs();
                }

                // Because the download goes to a .tmp name and is renamed only when complete, a
                // returned path always names a finished file. A size check is queued only on
                // success.
                if (downloadFile(url, tempFile.getPath()) && tempFile.renameTo(cacheFile)) {
                    calculateCurrentSize();
                } else {
                    Log.e(tag, "ERROR :: download file fail.");
                    // A partial file is removed so it does not linger in the cache.
                    if (tempFile != null && tempFile.exists()) {
                        tempFile.delete();
                    }
                    cachedPath = null;
                }
            }
        }
        return cachedPath;
    }

    /**
     * Streams url into filePath. It returns true only for a complete body: exactly Content-Length
     * bytes when the header is present, or at least one byte when it is absent. It refuses to run
     * on the main thread, without network, or when the thread is interrupted. Interruption is
     * checked again before connecting, before reading and on every 1 KB chunk, so a cancelled
     * worker stops early.
     */
    private boolean downloadFile(String urlString, String filePath) {
        Log.i(TAG, "DownloadFile()+");
        boolean result = false;

        if (urlString == null || filePath == null) {
            Log.e(TAG, "ERROR :: param error, url : " + urlString
                    + ", filePath : " + filePath);
            return result;
        }

        if (FittingModeUtils.isNetworkAvailable(context) == false) {
            Log.e(TAG, "ERROR :: network disconnected");
            return result;
        }

        if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            Log.e(TAG, "ERROR :: illegal state");
            return result;
        }
        if (Thread.currentThread().isInterrupted()) {
            Log.e(TAG, "cancel download");
            return result;
        }

        File file = new File(filePath);
        // Opening in "rw" mode does not truncate, so an existing file is deleted first to keep old
        // bytes from trailing a shorter download.
        if (file.getParentFile().exists() == false) {
            file.getParentFile().mkdirs();
        } else if (file.exists()) {
            file.delete();
        }

        BufferedInputStream inputStream = null;
        HttpURLConnection conn = null;
        RandomAccessFile randomFile = null;
        try {
            randomFile = new RandomAccessFile(file, "rw");
            if (Thread.currentThread().isInterrupted()) {
                Log.e(TAG, "cancel download");
                return result;
            }

            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);

            // A missing Content-Length header (a chunked answer) gives -1: the length is unknown
            // and the whole stream is read.
            String lengthHeader = conn.getHeaderField("Content-Length");
            final long contentLength = lengthHeader != null ? Long.parseLong(lengthHeader) : -1;
            // A length of 0, or any negative value other than the -1 sentinel, is rejected. A
            // header that is not numeric throws NumberFormatException, which is caught below.
            if (contentLength == 0 || contentLength < -1) {
                Log.e(TAG, "ERROR :: invalid download file length : " + contentLength);
                return result;
            }

            if (Thread.currentThread().isInterrupted()) {
                Log.e(TAG, "cancel download");
                return result;
            }

            // With an unknown length (-1) this comparison never triggers, so the space check
            // applies only when the size is announced.
            if (contentLength > FittingModeUtils.getAvailableBytes(file)) {
                Log.e(TAG, "ERROR :: insufficient space");
                return result;
            }

            final int BUFFER_SIZE = 1024;
            byte[] buffer = new byte[BUFFER_SIZE];
            int readBytes = -1;
            long totalReadBytes = 0;
            inputStream = new BufferedInputStream(conn.getInputStream());
            while ((readBytes = inputStream.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted()) {
                    Log.e(TAG, "cancel download");
                    return false;
                }
                if (readBytes > 0) {
                    randomFile.write(buffer, 0, readBytes);
                    totalReadBytes += readBytes;
                }
                // Reading continues to the end of the stream even after the announced length is
                // reached; once set, result stays true.
                if (totalReadBytes == contentLength) {
                    result = true;
                }
            }
            if (contentLength == -1 && totalReadBytes > 0) {
                result = true;
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "ERROR :: invalid download file length.");
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The closes share one try, so an exception from one of them skips the closes after
            // it.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
                if (randomFile != null) {
                    randomFile.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Runs on the calling thread under the lock and is also what the worker's message 98 calls.
     * Each emptied subdirectory is removed along with its files.
     */
    public void clearCache() {
        synchronized (lock) {
            ArrayList<File> fileArray = listCacheFiles(cacheDir);
            if (fileArray == null || fileArray.isEmpty()) {
                return;
            }

            for (File temp : fileArray) {
                if (temp.exists()) {
                    if (temp.isFile()) {
                        if (temp.delete()) {
                            deleteIfEmpty(temp.getParentFile());
                        }
                    } else if (temp.isDirectory()) {
                        deleteIfEmpty(temp);
                    }
                }
            }
        }
    }

}
