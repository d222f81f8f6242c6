/*
 * Downloads one video item and its animation data in the background, stores both under a character
 * directory and registers them with AvatarManager, reporting start, progress and a coded result to
 * a listener. start runs the task on the shared thread pool. doInBackground looks the item up
 * through FitnApi, checks sizes and free space, and streams each file into a temp path tagged with
 * a per-task number. It then renames both files to a timestamp key and adds a database entry.
 * DownloadManager calls back into onProgress, which turns per-file percentages into a
 * byte-weighted overall figure. The result is filled on the worker thread and handed to the
 * listener; onPostExecute deletes the temp files unless the code is -1, and onCancelled always
 * does.
 */
package net.torlelix.cache;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.torlelix.AppUtils;
import net.torlelix.api.FitnApi;
import net.torlelix.api.VideoList;
import net.torlelix.fittingmodenative.FittingModeUtils;

public class DownloadTask2 extends AsyncTask<Void, Integer, Void> implements DownloadManager.ProgressListener {
    private final String TAG = DownloadTask2.class.getSimpleName();
    /**
     * Constant switch that gates only the error logs.
     */
    private final boolean enabled = true;

    private String itemId;
    /**
     * Filled by doInBackground and read by the completion callbacks. A resultCode of -1 means
     * success, the other codes set below mark each failure, and -2 marks cancellation.
     */
    private TaskResult result = new TaskResult();
    private Context appContext;
    private DownloadListener listener;

    /**
     * Built in step 3 as video first, then animation; that order drives both downloading and
     * progress weighting.
     */
    private ArrayList<FileInfo> fileInfos;
    /**
     * Sum of both expected sizes; it is the denominator in onProgress and the amount checked
     * against free space.
     */
    private long totalBytes = 0;
    /**
     * Number of files fully downloaded; onProgress uses it to index the file in flight.
     */
    private int completedCount = 0;
    private int lastProgress = 0;

    /**
     * Process-wide counter giving each task a distinct tmpId, so concurrent tasks writing into the
     * same directory never share temp file names.
     */
    private static final AtomicInteger TMP_SEQ = new AtomicInteger();
    private final int tmpId = TMP_SEQ.incrementAndGet();


    DownloadTask2(Context context, String itemId, DownloadListener listener) {
        this.appContext = context;
        this.itemId = itemId;
        this.listener = listener;
    }

    /**
     * THREAD_POOL_EXECUTOR lets several tasks run in parallel instead of queuing on AsyncTask's
     * serial default.
     */
    public static DownloadTask2 start(Context context, String key, DownloadListener listener) {
        DownloadTask2 task = new DownloadTask2(context, key, listener);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Runs on the UI thread before the background work, so onStart reaches the listener ahead of
     * any progress.
     */
    @Override
    protected void onPreExecute() {
        Log.d(TAG, "onPreExecute()+");
        if (listener != null) {
            listener.onStart(itemId);
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Log.d(TAG, "doInBackground()+");

        // The request and a default code of 0 are set first, so every early return still yields a
        // result tagged with the item id.
        result.request = new DownloadKey(itemId);
        result.resultCode = 0;

        // Code 1 means there is no context or no item id.
        if (appContext == null || itemId == null) {
            result.resultCode = 1;
            return null;
        }

        if (isCancelled()) {
            if(enabled) Log.e(TAG, "Task cancel.");
            return null;
        }

        //---------------------------------------------
        // Step 1. Get AvatarItem Info
        //---------------------------------------------
        FitnApi.VideoTask.VideoResult apiResult = FitnApi.VideoTask.fetchVideoBySerial(itemId);
        // A code of -1 from the API means success; any other code is passed through unchanged.
        if (apiResult.resultCode != -1) {
            result.resultCode = apiResult.resultCode;
            if(enabled) Log.e(TAG, "ERROR :: error code : " + result.resultCode);
            return null;
        }

        // Code 11 covers a missing entry here and a zero or unknown file size in step 3; only the
        // first entry is ever used.
        if(apiResult.video == null || apiResult.video.entries == null || apiResult.video.entries.length == 0) {
            result.resultCode = 11;
            if(enabled) Log.e(TAG, "ERROR :: error code : " + result.resultCode);
            return null;
        }

        VideoList.VideoEntry videoItem = apiResult.video.entries[0];
        AvatarManager manager = AvatarManager.getInstance(appContext);
        // Code 5 means the item is already stored as real data, so nothing is downloaded.
        if (manager.hasRealData(videoItem.captureUrl)) {
            result.resultCode = 5;
            if(enabled) Log.e(TAG, "WARNING :: Exist real data.");
            return null;
        }


        //---------------------------------------------
        // Step 2. Prepare Download
        //---------------------------------------------

        int sexType = videoItem.sex.equals("man")?2:1;
        // sexType is 2 for "man" and 1 otherwise; kidsType is 1 when kidsYn is true and 2
        // otherwise. Together they pick the target directory and the slot.
        int kidsType = videoItem.kidsYn ? 1 : 2;
        String category = "FREE";

        File targetDir = AppUtils.getCharacterDir(appContext, sexType, kidsType);
        // A plain file sitting at the directory path is deleted so that mkdirs can create the
        // folder.
        if (targetDir.exists() && !targetDir.isDirectory()) {
            targetDir.delete();
        }

        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }


        //---------------------------------------------
        // Step 3. Get File Size
        //---------------------------------------------

        long fileSize = DownloadManager.fetchFileSize(appContext, videoItem.videoUrl, true);
        long animationSize;
        // Both sizes must be positive. The animation size is only fetched once the video size is
        // known, and either failing ends with code 11.
        if (fileSize > 0) {
            // get size of video file
            File tmpVideoFile = new File(targetDir, String.format("Video.%d.mp4", tmpId));
            // A leftover temp video file from an earlier attempt is removed so the new download
            // starts clean.
            if (tmpVideoFile.exists()) {
                tmpVideoFile.delete();
            }

            fileInfos = new ArrayList<FileInfo>();
            // fileInfos exists only from this point on, so after an earlier failure onProgress and
            // deleteDownloadFiles see null.
            totalBytes += fileSize;
            fileInfos.add(new FileInfo(videoItem.videoUrl, tmpVideoFile.getAbsolutePath(), fileSize));

            // get size of animation data file
            animationSize = DownloadManager.fetchFileSize(appContext, videoItem.animationUrl, true);
            if (animationSize > 0) {
                File tmpDataFile = new File(targetDir, String.format("Animation.%d.bin", tmpId));
                if (tmpDataFile.exists()) {
                    tmpDataFile.delete();
                }

                totalBytes += animationSize;
                fileInfos.add(new FileInfo(videoItem.animationUrl, tmpDataFile.getAbsolutePath(), animationSize));
            } else {
                result.resultCode = 11;
                if (enabled) Log.e(TAG, "ERROR :: error code : " + result.resultCode);
                return null;
            }
        } else {
            result.resultCode = 11;
            if (enabled) Log.e(TAG, "ERROR :: error code : " + result.resultCode);
            return null;
        }

        //---------------------------------------------
        // Step 4. Check a Space of Storage
        //---------------------------------------------

        long availableSpace = FittingModeUtils.getAvailableBytes(targetDir);
        // With 120 MB needed and 100 MB free, the task ends with code 4 and an extra of 20 MB.
        // Equal amounts also fail, because the check uses >=.
        if (totalBytes >= availableSpace) {
            long shortages = totalBytes - availableSpace;
            if (enabled) Log.e(TAG, "ERROR :: ERROR_INSUFFICIENT_SPACE - " + shortages);
            result.resultCode = 4;
            result.extra = shortages;
            return null;
        }


        //---------------------------------------------
        // Step 5. Download files
        //---------------------------------------------
        completedCount = 0;
        for (FileInfo info : fileInfos) {
            // Cancellation is checked before each file, so a stop between files ends the loop
            // without starting the next one.
            if (isCancelled()) {
                if(enabled) Log.e(TAG, "Task cancel.");
                return null;
            }

            // This task is passed as the progress listener. A return of -1 means the file arrived;
            // for code 4, the size of the failing file is reported as extra.
            int errorCode = DownloadManager.downloadFile(appContext, info.url, info.path, true, this);
            if (errorCode != -1) {
                if(enabled) Log.e(TAG, "ERROR :: error code : " + errorCode);
                if (errorCode == 4) {
                    result.extra = info.size;
                }
                result.resultCode = errorCode;
                return null;
            }

            // Incremented only after a file finishes, so onProgress counts it as fully done.
            completedCount++;
        }

        //---------------------------------------------
        // Step 6. Add Avatar Data to DB
        //---------------------------------------------
        synchronized (this) {
            // This block shares the task's monitor with stopTask, so a stop request waits until
            // renaming and registration are over.
            File videoFile = new File(targetDir, String.format("Video.%d.mp4", tmpId));
            File dataFile = new File(targetDir, String.format("Animation.%d.bin", tmpId));
            // Missing temp files end the task with code 0.
            if (!videoFile.exists() || !dataFile.exists()) {
                if (enabled) Log.e(TAG, "ERROR :: Not found download files.");
                result.resultCode = 0;
                return null;
            }

            // The slot key is the current time in milliseconds. If that slot is taken, one fresh
            // timestamp is tried, and a second clash gives code 2.
            String dataKey = String.valueOf(System.currentTimeMillis());
            if (manager.isSlotUsed(sexType, kidsType, dataKey, category)) {
                dataKey = String.valueOf(System.currentTimeMillis());
            }

            if (manager.isSlotUsed(sexType, kidsType, dataKey, category)) {
                if (enabled) Log.e(TAG, "ERROR :: IllegalState - exist data.");
                result.resultCode = 2;
                return null;
            }

            File newVideoFile = new File(targetDir, String.format("Video_%s.mp4", dataKey));
            File newDataFile = new File(targetDir, String.format("Animation_%s.bin", dataKey));
            videoFile.renameTo(newVideoFile);
            dataFile.renameTo(newDataFile);

            // Sizes are compared with those fetched in step 3; a missing file or any mismatch
            // deletes both renamed files and gives code 3.
            if (!newVideoFile.exists() || newVideoFile.length() != fileSize
                    || !newDataFile.exists() || newDataFile.length() != animationSize) {
                if (enabled) Log.e(TAG, "ERROR :: IllegalState - wrong data.");
                newVideoFile.delete();
                newDataFile.delete();
                result.resultCode = 3;
                return null;
            }

            // addDownloadItem returns the new row id, which is read back to fill result.data; only
            // a non-null item sets -1.
            int newId = manager.addDownloadItem(sexType, kidsType, dataKey, category, videoItem.animationUrl, videoItem.videoUrl, videoItem.captureUrl, videoItem.backgroundUrl, videoItem.version);
            result.data = manager.getDataItem(newId);
            if (result.data != null) {
                result.resultCode = -1;
            } else {
                if (enabled) Log.e(TAG, "ERROR :: IllegalState - wrong data.");
                newVideoFile.delete();
                newDataFile.delete();
                result.resultCode = 3;
            }
        }

        return null;
    }

    /**
     * delegate for DownloadManager.ProgressListener
     * @param progress 0~100
     */
    @Override
    public void onProgress(int progress) {
        // Turns one file's percentage into an overall one weighted by bytes. For example, video 80
        // MB, animation 20 MB, completedCount 1 and progress 50 give 80 + 10 = 90 MB ready, so 90
        // is published. Zero values and repeats are dropped, and 100 is published only once every
        // file is counted complete.
        if (progress > 0 && fileInfos != null) {
            if (completedCount < fileInfos.size()) {
                long readyCnt = 0;

                for (int i = 0; i < completedCount; i++) {
                    readyCnt += fileInfos.get(i).size;
                }

                // size * progress is computed in long, so large files do not overflow before the
                // division.
                readyCnt = readyCnt + (fileInfos.get(completedCount).size * progress / 100);
                progress = (int)(readyCnt * 100 / totalBytes);
                if (progress < 100 && lastProgress != progress) {
                    lastProgress = progress;
                    publishProgress(progress);
                }
            } else {
                publishProgress(100);
            }
        }
    }

    /**
     * Runs on the UI thread. max is always 100, and updates are no longer forwarded after
     * cancellation.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        if (listener != null && !isCancelled()) {
            listener.onProgress(itemId, 100, values[0]);
        }
    }

    /**
     * Cancels only a task that has not finished. cancel(true) also interrupts the worker thread,
     * and AsyncTask then calls onCancelled instead of onPostExecute.
     */
    public void stopTask() {
        Log.d(TAG, "StopTask()+");
        synchronized (this) {
            if (getStatus() != Status.FINISHED) {
                cancel(true);
            }
        }
    }

    /**
     * Deletes every path in fileInfos that still exists, then clears and nulls the list so a
     * second call does nothing.
     */
    private void deleteDownloadFiles() {
        Log.d(TAG, "DeleteDownloadFiles()+");
        if (fileInfos != null) {
            for (FileInfo info : fileInfos) {
                File file = new File(info.path);
                if (file.exists()) {
                    file.delete();
                }
            }

            fileInfos.clear();
            fileInfos = null;
        }
    }

    /**
     * Runs on the UI thread after cancellation; whatever doInBackground set, the listener receives
     * code -2 and no data.
     */
    @Override
    protected void onCancelled(Void aVoid) {
        Log.d(TAG, "onCancelled()+");
        deleteDownloadFiles();
        result.data = null;
        result.resultCode = -2;
        if (listener != null) {
            listener.onComplete(result);
        }
    }

    /**
     * Any code other than -1 removes leftover temp files and clears data before the listener is
     * told.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        Log.d(TAG, "onPostExecute()+");
        if (result.resultCode != -1) {
            deleteDownloadFiles();
            result.data = null;
        }

        if (listener != null) {
            listener.onComplete(result);
        }
    }

    //=======================================
    // Inner Classed
    //=======================================
    private class FileInfo {
        /**
         * One planned download: the source URL, the temp destination path and the expected byte
         * count from fetchFileSize.
         */
        String url;
        String path;
        long size;

        public FileInfo(String url, String path, long size) {
            this.url = url;
            this.path = path;
            this.size = size;
        }
    }

    /**
     * Adds the registered AvatarManager item, which is non-null only when resultCode is -1.
     */
    public class TaskResult extends AppUtils.TaskResult {
        public AvatarManager.DataItem data;
    }

    /**
     * Request tag holding the item id, set at the start of doInBackground.
     */
    public class DownloadKey extends AppUtils.ApiRequest {
        public final String key;
        DownloadKey(String key) {
            this.key = key;
        }
    }

    /**
     * Callbacks arrive on the UI thread: onStart once, onProgress with max 100, and onComplete
     * once, from either onPostExecute or onCancelled.
     */
    public interface DownloadListener {
        void onStart(String key);
        void onProgress(String key, int max, int progress);
        void onComplete(TaskResult result);
    }
}
