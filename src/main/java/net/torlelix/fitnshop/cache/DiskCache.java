/*
 * Keeps downloaded files on disk, naming each by the MD5 hex of its URL and filing it in a
 * subdirectory named after the first two hex digits of that hash. fetchFile is the entry point: it
 * returns the local path at once when the file exists. Otherwise it downloads to a .tmp file while
 * holding the shared lock, renames it into place and asks the worker thread to recount the
 * directory. The worker thread handles two message codes: one totals every file and deletes the
 * oldest once the total reaches maxSize, the other clears everything. Listing, downloading and
 * deleting all synchronize on one lock, so a download and a trim never overlap.
 */
package net.torlelix.fitnshop.cache;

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

import net.torlelix.fitnshop.DeviceUtils;

/**
 * @brief : 이미지 파일 캐싱 client class
 */

public class DiskCache {

    /**
     * Plain settings holder. A null config passed to the constructor uses a fresh instance, so
     * these field initializers are the defaults.
     */
    public static class CacheConfig {
        public long maxSize = 10 * 1024 * 1024; // 10 MiB - 캐시 사이즈 용량 최대값
        public String dirName = "FXDiskCache";    // 캐시 디렉토리 이름
    }

    private final static String TAG = DiskCache.class.getSimpleName();
    private final String cacheName; // 캐시 디스크 이름. 로그구분을 위해 사용됨
    private final String logTag;
    private long maxSize;         // 캐시 사이즈 용량 최대값
    /**
     * Guards every listing, download and deletion in cacheDir. fetchFile holds it for a whole
     * download, so other fetches and trims wait until that download ends.
     */
    private Object lock = new Object();
    private Handler workerHandler;
    private HandlerThread workerThread;
    private File cacheDir;            // 캐시 디렉토리 풀패스
    private Context appContext;

    /***
     * Memory와 Disk 생성자를 한번만 호출하기 위해 디스크 성질 config 를 받음.
     * @param context - 안드로이드 컨텍스트
     * @param cacheName - 캐시 디스크(혹은 메모리) 를 구분하기 위한 이름
     */
    public DiskCache(Context context, String cacheName, CacheConfig config) {

        // Keeps the application context, which outlives any Activity passed in; downloadFile uses
        // it for the network check.
        appContext = context.getApplicationContext();
        this.cacheName = cacheName;
        this.logTag = TAG + "_" + this.cacheName;
        if (config == null) {
            this.maxSize = (new CacheConfig()).maxSize;
            this.cacheDir = resolveCacheDir(context, (new CacheConfig()).dirName);
        } else {
            this.maxSize = config.maxSize;
            this.cacheDir = resolveCacheDir(context, config.dirName);
        }
        // The worker thread starts before the first size check is posted, because
        // calculateCurrentSize does nothing while workerHandler is null.
        workerThread = new HandlerThread(logTag);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper(), messageCallback);
        // Trims a cache left over from earlier runs: the check runs on the worker thread and
        // deletes old files if the directory already holds maxSize bytes or more.
        calculateCurrentSize();
    }

    public DiskCache(Context context, String cacheName) {
        this(context, cacheName, null);
    }

    /**
     * Drops queued size checks and clear requests, then lets a message already running finish
     * before the thread exits. Afterwards calculateCurrentSize posts nothing, so successful
     * fetches no longer trigger trimming.
     */
    public void destroy() {
        Log.d(logTag, "Destroy()+");

        if (workerHandler != null) {
            workerHandler.removeCallbacksAndMessages(null);
            workerHandler = null;
        }
        if (workerThread != null) {
            workerThread.quitSafely();
            workerThread = null;
        }
    }

    /**
     * Runs only on workerThread. Code 99 sums all file sizes and calls removeOldCacheFiles when
     * the sum is at least maxSize; code 98 calls clearCache. Returning false lets the Handler's
     * own handleMessage see the message as well.
     */
    private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 99: {
                    long totalSize = 0;

                    synchronized (lock) {
                        ArrayList<File> caches = listCacheFiles(cacheDir);

                        // listCacheFiles returns null when cacheDir does not exist yet, which
                        // leaves the total at zero and skips trimming.
                        if (caches != null) {
                            for (File file : caches) {
                                totalSize += file.length();
                            }
                        }
                    }

                    // 캐쉬 사용 용량이 정해진 용량보다 많으면
                    if (totalSize >= maxSize) {
                        // 캐시 디렉토리의 오래된 캐시 파일 삭제
                        removeOldCacheFiles();
                    }
                }
                break;

                case 98: {
                    clearCache();
                }
                break;
            }

            return false;
        }
    };

    /***
     * Disk 캐시 경로를 생성.
     * @param context
     * @param diskCacheName 캐시를 구분하기 위해 사용
     * @return 디스크캐시 디렉토리의 폴패스 반환
     */
    private File resolveCacheDir(Context context, String diskCacheName) {
        String cachePath;

        // The external cache is used when external storage is mounted, or when it is built in and
        // not removable; otherwise the app's internal cache directory is used.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            cachePath = getDefaultCachePath(context);
        } else {
            cachePath = context.getCacheDir().getPath();
        }

        // The directory is not created here; fetchFile creates it with mkdirs on the first
        // download.
        return new File(cachePath, diskCacheName);
    }

    private String getDefaultCachePath(Context context) {
        File cacheDir = context.getExternalCacheDir();
        String cachePath;

        // getExternalCacheDir returns null when that storage is unavailable, so the path under the
        // external storage root is then built by hand.
        if (cacheDir != null) {
            cachePath = cacheDir.getAbsolutePath();
        } else {
            cachePath = "/Android/data/" + context.getPackageName() + "/cache/";
            cachePath = Environment.getExternalStorageDirectory().getPath() + cachePath;
        }

        return cachePath;
    }

    /***
     * 사용된 캐시 용량을 worker thread에서 계산하도록 요청한다
     */
    private void calculateCurrentSize() {
        Log.d(logTag, "calculateCurrentSize()+");

        // Reads the field once into a local, so a destroy that sets it to null cannot cause a null
        // dereference between the check and the send.
        Handler handler = workerHandler;
        if (handler != null) {
            // Removing a pending check first collapses several requests into one recount.
            handler.removeMessages(99);
            handler.sendEmptyMessage(99);
        }
    }

    /*
     * @brief 오래된 캐시 파일들을 삭제한다. 캐시 디렉토리의 마지막 수정일 순으로 정렬하여
     *        캐시 용량이 정해진 용량 절반 이하가 될때까지 오래된 파일부터 삭제한다.
     */
    private void removeOldCacheFiles() {
        Log.d(logTag, "removeOldCacheFiles()+");
        int i;

        synchronized (lock) {
            ArrayList<File> caches = listCacheFiles(cacheDir);
            if (caches == null || caches.isEmpty()) {
                return;
            }

            // 마지막으로 수정된 시간을 기준으로 정렬
            Collections.sort(caches, new Comparator() {
                        @Override
                        public int compare(Object lhs, Object rhs) {

                            return compareFiles((File) lhs, (File) rhs);
                        }

                        public int compareFiles(File lhs, File rhs) {

                            // Sorts newest first: a larger lastModified returns -1.
                            return lhs.lastModified() > rhs.lastModified() ? -1
                                    : lhs.lastModified() < rhs.lastModified() ? 1 : 0;
                        }
                    }
            );

            // Example: maxSize 10 MiB gives a 5 MiB target. Newest-first sizes of 2, 2, 2 and 3
            // MiB sum to 2, 4, then 6, so the loop stops at the third file. The third and fourth
            // files are deleted, leaving 4 MiB.
            long sum = 0;

            for (i = 0; i < caches.size(); i++) {
                File file = caches.get(i);
                sum += file.length();
                // With maxSize zero the loop stops at the first file, so every file stays in the
                // list and is deleted.
                if (maxSize == 0 || sum >= (maxSize / 2)) {
                    break;
                }
                // Files taken out of the list are the newest ones and are kept on disk. The i--
                // makes up for the shift so no element is skipped.
                caches.remove(file);
                i--;
            }

            if (caches.isEmpty()) {
                return;
            }

            // What remains is the file whose size crossed half of maxSize and every older file.
            for (File deletedFile : caches) {
                if (!deletedFile.exists()) {
                    continue;
                }
                if (deletedFile.isFile()) {
                    if (deletedFile.delete()) {
                        // 폴더가 비어있으면 지워줌
                        deleteEmptyDir(deletedFile.getParentFile());
                    }
                } else if (deletedFile.isDirectory()) {
                    deleteEmptyDir(deletedFile);
                }
            }
        }
    }

    /**
     * Deletes dir only when it has no entries, and treats a null listFiles result as empty.
     * Parents are not checked, so one call removes at most one directory, such as a hash
     * subdirectory whose last file was just deleted.
     */
    private void deleteEmptyDir(File dir) {
        if (dir == null) {
            return;
        }
        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }

        File[] files = dir.listFiles();

        if (files == null || files.length == 0) {
            dir.delete();
        }
    }

    /*
     * @brief 캐시파일 목록을 구함
     * @param root - 캐시용 폴더 (재귀호출용)
     * @return 파일 리스트.
     */
    private ArrayList<File> listCacheFiles(File root) {
        // Recurses into subdirectories and returns only regular files, including any .tmp files.
        // It returns null, not an empty list, when root is missing or not a directory, so callers
        // test for null.
        ArrayList<File> list = null;

        if (root != null && root.isDirectory()) {
            list = new ArrayList<File>();
            File files[] = root.listFiles();

            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        list.add(file);
                    } else if (file.isDirectory()) {
                        list.addAll(listCacheFiles(file));
                    }
                }
            }
        }

        return list;
    }

    /***
     * 파일이 이미 캐시되어 있는지 확인힌다.
     * @param url 캐시파일 키값
     * @return true : 파일이 이미 캐시되어있음
     *          false : 파일이 캐시되어 있지 않음
     */
    private boolean isCached(String url) {
        // Java monitors are reentrant, so fetchFile can call this while it already holds lock.
        synchronized (lock) {
            String cachedFile = getCacheFilePath(url);

            return cachedFile != null && new File(cachedFile).exists();
        }
    }

    /***
     * 캐시된 파일의 경로를 반환한다.
     * @param url 파일 키 값
     * @return 캐시된 파일 풀경로
     */
    private String getCacheFilePath(String url) {
        int i;
        String cacheFile = null;

        // A null key gives a null path, which isCached reports as not cached.
        if (url == null) {
            return cacheFile;
        }

        try {
            StringBuilder hashBuilder = new StringBuilder(32);
            MessageDigest md = MessageDigest.getInstance("MD5");

            md.update(url.getBytes());
            byte[] hash = md.digest();

            // Each of the 16 digest bytes becomes two uppercase hex digits, giving a 32-character
            // file name.
            for (i = 0; i < 16; i++) {
                hashBuilder.append(String.format("%02X", hash[i]));
            }

            String fileName = hashBuilder.toString();
            // The first two hex digits name the subdirectory, spreading files over at most 256
            // directories; a name beginning AB is stored as cacheDir/AB/AB….
            String dirName = fileName.substring(0, 2);

            cacheFile = cacheDir.getAbsolutePath();
            cacheFile += File.separator + dirName + File.separator + fileName;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return cacheFile;
    }

    /**
     * 파일을 캐시한다.
     *
     * @param url - 원본 파일 URL
     * @return 파일 경로
     */
    public String fetchFile(String url) {
        String cachedFile = getCacheFilePath(url);

        // The first check runs without the lock, so a cached file is returned without waiting
        // behind a download. The second check, under the lock, catches a file another thread
        // finished while this one waited.
        if (!isCached(url)) {
            synchronized (lock) {
                if (isCached(url)) {
                    return cachedFile;
                }
                // This local shadows the field: it is the hash subdirectory, not the cache root.
                File cacheDir = new File(cachedFile).getParentFile();
                if (cacheDir != null && !cacheDir.exists()) {
                    cacheDir.mkdirs();
                }

                // isCached tests only the final name, so downloading into a .tmp name keeps a
                // partial file invisible until the rename.
                File tempFile = new File(cachedFile + ".tmp");
                if (downloadFile(url, tempFile.getPath()) && tempFile.renameTo(new File(cachedFile))) {
                    // A new file may push the total past maxSize, so a recount is queued.
                    calculateCurrentSize();
                } else {
                    Log.e(logTag, "ERROR :: download file fail.");
                    // A failed or cancelled download can leave a partial file. It is deleted so
                    // it does not linger in the cache.
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                    // Null tells the caller that the fetch failed.
                    cachedFile = null;
                }
            }
        }

        return cachedFile;
    }

    /**
     * DownloadFile function
     *
     * @param url      - 다운받을 파일 URL
     * @param filePath - 다운받은 후 해당 파일이 저장될 경로
     * @return True : 다운 성공
     * False : 다운 실패
     */
    private boolean downloadFile(String url, String filePath) {
        Log.i(TAG, "DownloadFile()+");

        boolean result = false;

        // Four checks return false before any file is touched: a missing argument, no network, a
        // call on the main thread, or an interrupted thread.
        if (url == null || filePath == null) {
            Log.e(TAG, "ERROR :: param error, url : " + url + ", filePath : " + filePath);
            return result;
        }

        if (!DeviceUtils.isNetworkConnected(appContext)) {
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

        URL mURL = null;
        HttpURLConnection conn = null;

        String web_file_path = url;
        String save_file_path = filePath;

        File save_file = new File(save_file_path);

        // A missing parent is created. Otherwise any stale file at the path is removed, because
        // opening with rw does not truncate existing content.
        if (!save_file.getParentFile().exists()) {
            save_file.getParentFile().mkdirs();
        } else if (save_file.exists()) {
            save_file.delete();
        }

        RandomAccessFile outputFile = null;
        BufferedInputStream is = null;

        try {
            // The output file exists before the connection is made, so an early return leaves an
            // empty file, which fetchFile deletes.
            outputFile = new RandomAccessFile(save_file, "rw");

            if (Thread.currentThread().isInterrupted()) {
                Log.e(TAG, "cancel download");
                return result;
            }

            mURL = new URL(web_file_path);
            conn = (HttpURLConnection) mURL.openConnection();
            conn.setConnectTimeout(5000); // 연결 타임아웃
            conn.setReadTimeout(10000); // 요청 타임아웃
            // A missing Content-Length header (a chunked answer) gives -1: the length is unknown
            // and the whole stream is read.
            String lengthHeader = conn.getHeaderField("Content-Length");
            long downloadSize = lengthHeader != null ? Long.parseLong(lengthHeader) : -1;

            // A declared length of zero, or any negative value other than -1, is refused.
            if (downloadSize == 0 || downloadSize < -1) {
                Log.e(TAG, "ERROR :: invalid download file length : " + downloadSize);
                return result;
            }

            if (Thread.currentThread().isInterrupted()) {
                Log.e(TAG, "cancel download");
                return result;
            }

            // An unknown length of -1 is never larger than the free space, so it passes this
            // check.
            long availableSize = DeviceUtils.getFreeSpace(save_file);
            if (downloadSize > availableSize) {
                Log.e(TAG, "ERROR :: insufficient space");
                return result;
            }

            long currentDownSize = 0;
            int len = 0;
            byte[] buffer = new byte[1024];
            is = new BufferedInputStream(conn.getInputStream());

            // The interrupt flag is checked after each read of up to 1 KiB, so a cancelled thread
            // stops within one chunk.
            while ((len = is.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted()) {
                    Log.e(TAG, "cancel download");
                    return false;
                }

                if (len > 0) {
                    outputFile.write(buffer, 0, len);
                    currentDownSize += len;
                }
                // With a declared length, success needs the byte count to reach it exactly; a
                // stream that ends early leaves result false.
                if (currentDownSize == downloadSize) { // 모두 받았을때
                    result = true;
                }
            }
            if (downloadSize == -1 && currentDownSize > 0) {
                result = true;
            }

        } catch (NumberFormatException e1) {
            // 서버에서 잘못된 값이 넘어왔을때
            Log.e(TAG,"ERROR :: invalid download file length.");
            e1.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early returns inside try, closing the stream, the
            // connection and the file.
            try {
                if (is != null) {
                    is.close();
                }

                if (conn != null) {
                    conn.disconnect();
                }

                if (outputFile != null) {
                    outputFile.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /// 캐시 용량을 clear한다
    public void clearCache() {
        // Holds the lock for the whole sweep, so no download can add a file midway. It runs on the
        // caller's thread when called directly, or on the worker for code 98.
        synchronized (lock) {
            ArrayList<File> caches = listCacheFiles(cacheDir);
            if (caches == null || caches.isEmpty()) {
                return;
            }

            for (File deletedFile : caches) {
                if (!deletedFile.exists()) {
                    continue;
                }
                if (deletedFile.isFile()) {
                    if (deletedFile.delete()) {
                        // 폴더가 비어있으면 지워줌
                        deleteEmptyDir(deletedFile.getParentFile());
                    }
                } else if (deletedFile.isDirectory()) {
                    deleteEmptyDir(deletedFile);
                }
            }
        }
    }
}
