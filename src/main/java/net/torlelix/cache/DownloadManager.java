/*
 * Downloads one URL to a file, resuming with an HTTP Range header, and reports progress as whole
 * percentages. The returned int is the status: -1 complete, -2 cancelled by thread interrupt, 0
 * stream ended early, 1 bad arguments, 2 NetworkUtil busy, 4 too little free space, 10 no network,
 * 13 malformed URL, 14 HTTP or I/O failure. download and downloadBusting both hand off to
 * downloadFile, and downloadBusting can append a timestamp query. fetchFileSize makes a separate
 * request only to read Content-Length. The thread's interrupt flag is checked between steps and
 * after every read, so interrupting the thread stops the transfer.
 */
package net.torlelix.cache;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import net.torlelix.fittingmodenative.FittingModeUtils;

public class DownloadManager {
    private static final String TAG = "DownloadManager";

    /**
     * Called on the downloading thread: once before the first read, then only when the integer
     * percent changes.
     */
    public interface ProgressListener {
        void onProgress(int progress);
    }

    public static int download(Context context, String url, String savePath, boolean resume) {
        return downloadFile(context, url, savePath, resume, null);
    }

    /**
     * With busting, "?" followed by System.currentTimeMillis() is appended, so each request URL
     * differs from the last.
     */
    public static int downloadBusting(Context context, String url, String savePath, boolean resume, boolean busting, ProgressListener progressCallback) {
        if (busting) {
            url += "?" + System.currentTimeMillis();
        }
        return downloadFile(context, url, savePath, resume, progressCallback);
    }

    /**
     * The file is opened in "rw" mode without truncation, so with resume the bytes already on disk
     * are kept and only the rest is requested; the calling thread blocks for the whole transfer.
     */
    public static int downloadFile(Context context, String url, String savePath, boolean resume, ProgressListener progressCallback) {
        Log.i(TAG, "DownloadFile()+");
        int code;

        if (url == null || savePath == null) {
            Log.e(TAG, "ERROR :: param error, url : " + url + ", filePath : " + savePath);
            return 1;
        }

        if (!FittingModeUtils.isNetworkAvailable(context)) {
            Log.e(TAG, "ERROR :: network disconnected");
            return 10;
        }
        if (NetworkUtil.isBusy()) {
            Log.e(TAG, "ERROR :: illegal state");
            return 2;
        }
        if (Thread.currentThread().isInterrupted()) {
            Log.e(TAG, "cancel download");
            return -2;
        }

        HttpURLConnection urlConn = null;
        RandomAccessFile output = null;
        BufferedInputStream input = null;

        File savedFile = new File(savePath);
        // A missing parent directory means there is no old file, so deletion is only checked in
        // the else branch; without resume an existing file is removed and the download starts at
        // zero bytes.
        if (!savedFile.getParentFile().exists()) {
            savedFile.getParentFile().mkdirs();
        } else if (!resume && savedFile.exists()) {
            savedFile.delete();
        }

        int progress = 0;
        try {
            output = new RandomAccessFile(savedFile, "rw");
            // readBytes is the resume offset; a fresh or deleted file yields 0, so the Range
            // header then asks for the whole resource.
            long readBytes = output.length();
            if (resume && readBytes > 0) {
                Log.d(TAG, "exist file size : " + readBytes);
                output.seek(readBytes);
            }

            if (Thread.currentThread().isInterrupted()) {
                Log.e(TAG, "cancel download");
                return -2;
            }

            URL link = new URL(url);
            urlConn = (HttpURLConnection) link.openConnection();
            urlConn.setConnectTimeout(10000);
            urlConn.setReadTimeout(10000);

            String rangeFormat = "bytes=%s-";
            // For 1000 bytes on disk the header is "bytes=1000-".
            urlConn.setRequestProperty("Range", String.format(rangeFormat, readBytes));

            // 206 continues the file; 200 means the Range was ignored, so the file starts over; 416
            // means nothing is left past the bytes on disk (the file is whole when the total matches).
            int status = urlConn.getResponseCode();
            if (status == 416 && readBytes > 0) {
                return (("bytes */" + readBytes).equals(urlConn.getHeaderField("Content-Range"))) ? -1 : 14;
            } else if (status == HttpURLConnection.HTTP_OK && readBytes > 0) {
                // setLength(0) also pulls the file pointer back to 0, since RandomAccessFile
                // clamps it to the new length, so the full body is written from the start.
                output.setLength(0);
                readBytes = 0;
            } else if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                Log.e(TAG, "ERROR :: http status : " + status);
                return 14;
            }

            long totalBytes = -1;
            String value = urlConn.getHeaderField("Content-Length");
            if (value != null) {
                totalBytes = Long.parseLong(value);
            }
            // Content-Length is the length of this response body, which for a 206 is only the
            // remaining bytes; a missing or zero value fails with 14, which also keeps percent
            // from dividing by zero.
            if (totalBytes <= 0) {
                Log.e(TAG, "ERROR :: invalid download file length : " + totalBytes);
                return 14;
            }

            // calculates the total length using provided content length and existed file size
            totalBytes += readBytes;

            if (Thread.currentThread().isInterrupted()) {
                Log.e(TAG, "cancel download");
                return -2;
            }

            // checks free space for the bytes still to be downloaded
            if (totalBytes - readBytes > FittingModeUtils.getAvailableBytes(savedFile)) {
                Log.e(TAG, "ERROR :: insufficient space");
                return 4;
            }

            // starts download
            if (readBytes > 0) {
                // Progress starts at the resumed share: 1000 bytes on disk plus a 206
                // Content-Length of 3000 give totalBytes 4000 and an initial 25.
                progress = percent(readBytes, totalBytes);
            }
            if (progressCallback != null) {
                progressCallback.onProgress(progress);
            }

            // Reads are 1 KB; each chunk is written at the current file pointer, which begins at
            // the resumed offset.
            byte[] buffer = new byte[1024];
            long downloaded = 0;
            code = 0;

            input = new BufferedInputStream(urlConn.getInputStream());

            int count;

            while ((count = input.read(buffer)) != -1) {
                // Breaking here leaves the partial file on disk, so a later call with resume can
                // continue from it.
                if (Thread.currentThread().isInterrupted()) {
                    Log.e(TAG, "cancel download");
                    code = -2;
                    break;
                }

                if (count > 0) {
                    output.write(buffer, 0, count);
                    downloaded += count;
                }

                int currentProgress = percent(downloaded + readBytes, totalBytes);
                if (progress != currentProgress) {
                    progress = currentProgress;
                    if (progressCallback != null) {
                        progressCallback.onProgress(progress);
                    }

                }

                // -1 marks a completed download
                if (downloaded + readBytes == totalBytes) {
                    // If the stream ends before the byte count reaches totalBytes, code stays 0,
                    // so only -1 means the file is complete.
                    code = -1;
                }
            }

        } catch (MalformedURLException e) {
            // A partially written file is left in place on these exceptions.
            code = 13;

            e.printStackTrace();
        } catch (IOException e) {
            code = 14;

            e.printStackTrace();
        } finally {
            // Resources close in order: input stream, then connection, then file; an exception
            // while closing is only printed and the return code stays as already set.
            try {
                if (input != null)
                    input.close();

                if (urlConn != null)
                    urlConn.disconnect();
                if (output != null)
                    output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return code;
    }

    private static int percent(long downloaded, long total) {
        // Integer percent, truncated toward zero: 2999 of 4000 gives 74.
        return (int) (downloaded * 100 / total);
    }

    /**
     * Returns the full resource length, or 0 on any failure (null argument, no network, busy, bad
     * URL, I/O error, non-numeric header), so 0 does not distinguish an empty file from an error.
     */
    public static long fetchFileSize(Context context, String url, boolean busting) {
        long totalBytes = 0;

        // 인자체크
        if (context == null || url == null) {
            Log.e(TAG, "ERROR :: param is null");
            return totalBytes;
        }

        if (!FittingModeUtils.isNetworkAvailable(context)) {
            Log.e(TAG, "ERROR :: disconnected network.");
            return totalBytes;
        }
        if (NetworkUtil.isBusy()) {
            Log.e(TAG, "ERROR :: illegal state");
            return totalBytes;
        }

        final String rangeFormat = "bytes=%s-";

        try {

            URL link;
            if (busting) {
                link = new URL(url+"?"+Long.toString(System.currentTimeMillis()));
            }
            else {
                link = new URL(url);
            }
            HttpURLConnection urlConn = (HttpURLConnection) link.openConnection();
            urlConn.setConnectTimeout(10000);
            urlConn.setReadTimeout(10000);

            // "bytes=0-" asks from the first byte, so the Content-Length of either a 200 or a 206
            // reply is the whole size; getHeaderField itself sends the request.
            urlConn.setRequestProperty("Range", String.format(rangeFormat, String.valueOf(0)));

            String value = urlConn.getHeaderField("Content-Length");
            if (value != null)
                totalBytes = Long.parseLong(value);
            urlConn.disconnect();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return totalBytes;
    }
}
