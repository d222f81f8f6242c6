/*
 * Keeps downloaded files on disk under MD5-derived names and trims the store by age once it grows
 * past a byte limit. Callers share one instance. getCachedPath and download hash a key into a
 * two-level path, fetch the item into a temporary file through DownloadManager and rename it into
 * place, all under the same lock that guards listing and deleting. Each successful download posts
 * a message to a private worker thread. That thread sums every cached file and, when the total
 * reaches maxSize, deletes older files so that only the newest ones, totalling less than half the
 * limit, remain.
 */
package net.torlelix.cache;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.torlelix.fittingmodenative.FittingModeUtils;

public class DiskCache {
    private static DiskCache instance;
    private static final String TAG = DiskCache.class.getSimpleName();

    /**
     * Byte count that triggers eviction; eviction then trims the store to below half of it.
     */
    private long maxSize;
    private File cacheDir;
    private Context context;

    private Handler handler;
    private HandlerThread workerThread;
    /**
     * Monitor for every step that lists, creates, renames or deletes cache files, so a size scan
     * or eviction on the worker thread cannot overlap a download or lookup.
     */
    private Object lock = new Object();

    /**
     * Order matters: the handler must exist before calculateCurrentSize, which does nothing while
     * handler is null, and messageCallback is already set because field initializers run before
     * the constructor body.
     */
    private DiskCache(Context context, long maxSize) {
        if (maxSize <= 0) {
            NetworkUtil.reportError("ERROR :: IllegalState - param is wrong.");
        }

        this.maxSize = maxSize;
        // Holding the application context means the long-lived singleton keeps no Activity alive.
        this.context = context.getApplicationContext();
        // Only the File object is built here; the directory itself is first created by mkdirs in
        // download.
        this.cacheDir = createCacheDir(context, "FXCache");

        // A dedicated looper thread runs size scans and eviction off the caller's thread, one
        // message at a time.
        workerThread = new HandlerThread(TAG);
        workerThread.start();
        handler = new android.os.Handler(workerThread.getLooper(), messageCallback);
        calculateCurrentSize();
    }

    /**
     * Returns how many bytes free space falls short of 10485760 (10 MiB), or 0 when at least that
     * much is free; for example 4 MiB free gives 6291456.
     */
    public long getRemainingSize() {
        long available = FittingModeUtils.getAvailableBytes(cacheDir);
        if (available < 10485760L) {
            return 10485760L - available;
        } else {
            return 0;
        }
    }

    /**
     * Synchronized so concurrent first calls build only one instance; the limit is 52428800 bytes
     * (50 MiB), and a Context passed after the first call is ignored.
     */
    public static synchronized DiskCache getInstance(Context context) {
        if (instance == null) {
            instance = new DiskCache(context, 52428800L);
        }
        return instance;
    }

    /**
     * Create Directory for Cache
     *
     * @param context Context
     * @param uniqueName base directory
     * @return cache dir
     */
    private File createCacheDir(Context context, String uniqueName) {
        String cachePath;
        boolean isExternalMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        // Check if media is mounted or storage is built-in, if so, try and use external cache dir
        // otherwise use internal cache dir
        if (!isExternalMounted && Environment.isExternalStorageRemovable()) {
            cachePath = context.getCacheDir().getPath();
        } else {
            cachePath = getExternalCachePath(context);
        }

        return new File(cachePath, uniqueName);
    }

    private String getExternalCachePath(Context context) {
        String cachePath;
        File extCacheDir;
        String externalPath;

        // getExternalCacheDir can return null when that storage is unavailable; the fallback then
        // builds <external storage>/Android/data/<package>/cache/ by hand.
        extCacheDir = context.getExternalCacheDir();
        if (extCacheDir != null) {
            cachePath = extCacheDir.getAbsolutePath();
        } else {
            String commonPrefix = "/Android/data/";
            String commonSuffix = "/cache/";
            externalPath = commonPrefix + context.getPackageName() + commonSuffix;
            cachePath = Environment.getExternalStorageDirectory().getPath() + externalPath;
        }

        return cachePath;
    }

    //==============================================
    // managing methods
    //==============================================

    private void calculateCurrentSize() {
        Log.d(TAG, "calculateCurrentSize()+");
        if (handler != null) {
            // Removing queued requests first collapses a burst of downloads into a single pending
            // scan.
            handler.removeMessages(MY_CACHE_CALC_CMD);
            handler.sendEmptyMessage(MY_CACHE_CALC_CMD);
        }
    }

    private void removeOldCacheFiles() {
        Log.d(TAG, "removeOldCacheFiles()+");
        synchronized (lock) {
            // Gets only regular files, gathered recursively through the hash-prefix
            // subdirectories, or null if cacheDir is not yet a directory.
            ArrayList<File> targetFiles = listCacheFiles(cacheDir);
            if (targetFiles == null || targetFiles.isEmpty()) {
                return;
            }

            // Sorting newest first lets the loop below keep a leading run of recent files.
            Collections.sort(targetFiles, new Comparator<File>() {

                @Override
                public int compare(File lhs, File rhs) {
                    return compareByModified(lhs, rhs);
                }

                /**
                 * compare file by last modified
                 * @return newest first
                 */
                public int compareByModified(File file1, File file2) {
                    return file1.lastModified() > file2.lastModified() ? -1 : (file1.lastModified() < file2.lastModified() ? 1 : 0);
                }
            });

            //cut list by half size of maxSize
            long accumulated = 0;
            // Files still in the list after this loop get deleted. With maxSize 50 MiB the
            // threshold is 25 MiB. For newest-first sizes of 10, 10, 10 and 10 MiB, the running
            // totals 10 and 20 stay below it, so those files are dropped from the list and kept on
            // disk. At 30 the loop stops, so the third and fourth files are deleted.
            for (int i = 0; i < targetFiles.size(); i++) {
                File from = targetFiles.get(i);
                accumulated += from.length();

                if (maxSize == 0 || accumulated >= maxSize / 2) {
                    break;
                }

                targetFiles.remove(from);
                // the next file has moved to index i
                i--;
            }

            if (!targetFiles.isEmpty()) {
                for (File item : targetFiles) {
                    if (item.exists()) {
                        if (item.isFile()) {
                            // A prefix directory emptied by this deletion is removed as well.
                            if (item.delete()) {
                                deleteIfEmpty(item.getParentFile());
                            }
                        } else if (item.isDirectory()) {
                            deleteIfEmpty(item);
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes target only if it is an existing directory that has no entries or whose listing
     * fails.
     */
    private void deleteIfEmpty(File target) {
        if (target != null && target.exists() && target.isDirectory()) {
            File[] resultFile = target.listFiles();
            if (resultFile == null || resultFile.length == 0) {
                target.delete();
            }
        }
    }

    private ArrayList<File> listCacheFiles(File parent) {
        if (parent == null || !parent.isDirectory()) {
            return null;
        }

        ArrayList<File> fileList = new ArrayList<File>();
        // listFiles returns null on an I/O error, which is treated like an empty folder.
        File[] checkFiles = parent.listFiles();
        if (checkFiles != null) {
            for (File file : checkFiles) {
                if (file.isFile()) {
                    fileList.add(file);
                } else if (file.isDirectory()) {
                    // The recursive call does not return null here, because file was just checked
                    // to be a directory.
                    ArrayList<File> files = listCacheFiles(file);
                    fileList.addAll(files);
                }
            }
        }

        return fileList;
    }

    /**
     * Maps a key to cacheDir/<first two hex chars>/<32 uppercase hex chars of its MD5>. For
     * example, a digest starting with bytes 0x3A 0x07 yields .../3A/3A07.... Returns null for a
     * null key or when MD5 is unavailable.
     */
    private String getCacheFilePath(String key) {
        if (key == null) {
            return null;
        }

        String path = null;

        try {
            StringBuilder cacheKey = new StringBuilder(32);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so a key maps to the same file only
            // under the same charset.
            digest.update(key.getBytes());
            byte[] keyb = digest.digest();
            for (int i = 0; i < 16; i++) {
                cacheKey.append(String.format("%02X", keyb[i]));
            }
            String fileName = cacheKey.toString();
            // Two hex characters as a subdirectory spread the files over at most 256 folders.
            String prefixName = fileName.substring(0, 2);
            String cachePath = cacheDir.getAbsolutePath() + File.separator + prefixName;
            path = cachePath + File.separator + fileName;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return path;
    }

    //==============================================
    // API methods
    //==============================================

    /**
     * @param key item key
     * @return true if the cache file exists, otherwise false
     */
    public boolean isCached(String key) {
        synchronized (lock) {
            String cacheFilePath = getCacheFilePath(key);
            return (cacheFilePath != null && new File(cacheFilePath).exists());
        }
    }

    /**
     *
     * @param key item key
     * @return null if error otherwise cached path.
     */
    public String getCachedPath(String key) {
        // isCached is tried first; download checks again under the lock, so a key that another
        // thread just fetched is not fetched again.
        String cacheFilePath = getCacheFilePath(key);
        return (isCached(key) || download(key)) ? cacheFilePath : null;
    }

    /**
     * download and caching
     * @param key item key
     * @return true or false
     */
    public boolean download(String key) {
        // Checked once without the lock and again inside it, so only one thread downloads a given
        // key, and threads that waited see the finished file and return true. The lock is held for
        // the whole transfer, so other cache lookups wait until it ends.
        if (!isCached(key)) {
            String cacheFilePath = getCacheFilePath(key);
            synchronized (lock) {
                if (isCached(key)) {
                    return true;
                }
                File cacheFile = new File(cacheFilePath);
                // Writing to a .tmp sibling and renaming afterwards keeps isCached from reporting
                // a partly written file.
                File tempFile = new File(cacheFilePath + ".tmp");
                File parentDir = cacheFile.getParentFile();
                if (parentDir != null && !parentDir.exists()) {
                    parentDir.mkdirs();
                }

                // DownloadManager signals success with -1. Any other code, or a failed rename,
                // removes the temp file and returns false.
                int errorCode = DownloadManager.download(context, key , tempFile.getPath(), false);
                if (errorCode != -1 || !tempFile.renameTo(cacheFile)) {
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }

                    Log.e(TAG, "ERROR :: download file fail.");
                    return false;
                }

                // check disk space
                calculateCurrentSize();
            }
        }

        return true;
    }

    /**
     * Deletes the file for key if present, and returns true whether or not anything was removed;
     * an emptied prefix directory is left in place.
     */
    public boolean removeCache(String key) {
        if (isCached(key)) {
            String cacheFilePath = getCacheFilePath(key);
            synchronized (lock) {
                File cacheFile = new File(cacheFilePath);
                if (cacheFile.exists()) {
                    cacheFile.delete();
                } else {
                    Log.w(TAG, "[WARNING] :: Not exists cache file. " + cacheFilePath);
                }
            }
        }
        return true;
    }


    //==============================================
    // inner classes
    //==============================================

    private Handler.Callback messageCallback = new Handler.Callback() {
        // Runs on workerThread. Returning false lets the Handler fall through to its own
        // handleMessage.
        @Override
        public boolean handleMessage(Message message) {

            // File sizes are summed under the lock, so the listing is never taken mid-download or
            // mid-eviction. With the 52428800-byte limit from getInstance, a total of exactly
            // 52428800 already triggers eviction.
            if (message.what == MY_CACHE_CALC_CMD) {
                long size = 0;
                synchronized (lock) {
                    ArrayList<File> fileList = listCacheFiles(cacheDir);
                    if (fileList != null) {
                        for (File file : fileList) {
                            size += file.length();
                        }
                    }
                }

                // Eviction runs after the lock is released; removeOldCacheFiles takes the lock
                // again for itself.
                if (size >= maxSize) {
                    removeOldCacheFiles();
                }
            }

            return false;
        }
    };

    /**
     * Message code shared by calculateCurrentSize and the callback; only its identity matters.
     */
    private static final int MY_CACHE_CALC_CMD = 99;
}
