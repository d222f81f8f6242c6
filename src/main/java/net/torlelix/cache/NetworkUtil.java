package net.torlelix.cache;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.torlelix.AppUtils;
import net.torlelix.fittingmodenative.FittingModeUtils;

/**
 * File, zip, network-state, parsing and colour helpers of the data layer, written from its callers.
 * Free space and network state are FittingModeUtils.getAvailableBytes / isNetworkAvailable.
 */
public class NetworkUtil {
    private static final String TAG = "NetworkUtil";

    /** Root of the app's files; the legacy REC and DAT folders sit in it. */
    public static File getDataRoot(Context context) {
        File root = context.getExternalFilesDir(null);
        return root != null ? root : context.getFilesDir();
    }

    /** Network work on the main thread is an illegal state. */
    public static boolean isBusy() {
        return Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper();
    }

    public static void handleResponse(String response) {
        Log.d(TAG, "response length : " + (response != null ? response.length() : -1));
    }

    /** Language code of the device (e.g. "ko", "en"), used in info page urls. */
    public static String getShortCode(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    public static void reportError(String message) {
        Log.e(TAG, message);
    }

    /** Names of the files in a zip (entry names) or under a folder (relative paths); null when neither can be read. */
    public static ArrayList<String> listFileNames(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        ArrayList<String> names = new ArrayList<>();
        if (file.isDirectory()) {
            collectNames(file, "", names);
            return names;
        }
        try {
            ZipFile zip = new ZipFile(file);
            try {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (!entry.isDirectory()) {
                        names.add(entry.getName());
                    }
                }
            } finally {
                zip.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return names;
    }

    private static void collectNames(File dir, String prefix, ArrayList<String> names) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                collectNames(f, prefix + f.getName() + "/", names);
            } else {
                names.add(prefix + f.getName());
            }
        }
    }

    public static void deleteRecursive(File file) {
        if (file != null) {
            AppUtils.deleteRecursively(file.getAbsolutePath());
        }
    }

    /** Bytes of a file, or of all files under a folder. */
    public static long sizeOf(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += sizeOf(f);
            }
        }
        return size;
    }

    public static boolean copyFile(File src, File dst) {
        try {
            return AppUtils.copyFile(src.getAbsolutePath(), dst.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Moves the files of src into dst (folders kept), leaving out names ending with one of skipExt.
     * resultCode -1 when all moved, 4 with extra = bytes short, 3 when a move failed.
     */
    public static AppUtils.TaskResult moveFiles(File src, File dst, ArrayList<String> skipExt) {
        AppUtils.TaskResult result = new AppUtils.TaskResult();
        long need = sizeOf(src);
        long available = FittingModeUtils.getAvailableBytes(dst);
        if (need > available) {
            result.resultCode = 4;
            result.extra = need - available;
            return result;
        }
        result.resultCode = moveTree(src, dst, skipExt) ? -1 : 3;
        return result;
    }

    private static boolean moveTree(File src, File dst, ArrayList<String> skipExt) {
        if (src.isDirectory()) {
            if (!dst.exists() && !dst.mkdirs()) {
                return false;
            }
            File[] files = src.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (!moveTree(f, new File(dst, f.getName()), skipExt)) {
                        return false;
                    }
                }
            }
            return true;
        }
        if (skipExt != null) {
            for (String ext : skipExt) {
                if (src.getName().toLowerCase().endsWith(ext)) {
                    return true;
                }
            }
        }
        if (dst.exists()) {
            dst.delete();
        }
        return src.renameTo(dst) || (copyFile(src, dst) && src.delete());
    }

    /** Appends a time-stamped line to the log file in the given folder. */
    public static void writeLine(File logDir, String line) {
        try {
            if (!logDir.exists()) {
                logDir.mkdirs();
            }
            FileWriter writer = new FileWriter(new File(logDir, "download.log"), true);
            try {
                writer.write(line + System.currentTimeMillis() + "\n");
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unzips zip into dir. Returns 0 when done, the number of bytes short (> 0) when there is not
     * enough space, or -1 when the zip cannot be read or written out.
     */
    public static long unzipFile(File zip, File dir) {
        try {
            ZipFile zipFile = new ZipFile(zip);
            try {
                long need = 0;
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    need += Math.max(0, entries.nextElement().getSize());
                }
                long available = FittingModeUtils.getAvailableBytes(dir);
                if (need > available) {
                    return need - available;
                }
                String root = dir.getCanonicalPath() + File.separator;
                byte[] buffer = new byte[8192];
                entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    File out = new File(dir, entry.getName());
                    if (!out.getCanonicalPath().startsWith(root)) {
                        return -1;
                    }
                    if (entry.isDirectory()) {
                        out.mkdirs();
                        continue;
                    }
                    out.getParentFile().mkdirs();
                    InputStream in = zipFile.getInputStream(entry);
                    OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
                    try {
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            os.write(buffer, 0, count);
                        }
                    } finally {
                        os.close();
                        in.close();
                    }
                }
            } finally {
                zipFile.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /** The number in a legacy clothes folder name such as "WomClo12..."; -1 when there is none. */
    public static int parseIndex(String name) {
        Matcher matcher = Pattern.compile("\\d+").matcher(name);
        if (matcher.find()) {
            try {
                return Integer.parseInt(matcher.group());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    public static float getRed(int color) { return Color.red(color); }

    public static float getGreen(int color) { return Color.green(color); }

    public static float getBlue(int color) { return Color.blue(color); }

    public static int rgbToColor(int r, int g, int b) { return Color.rgb(r, g, b); }

    /** A blend-shape pack is a readable zip. */
    public static boolean isValidFile(File file) {
        if (file == null || !file.isFile()) {
            return false;
        }
        try (ZipFile zip = new ZipFile(file)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The blend-shape version a pack is made for: the number in its zip comment, 0 when there is none. */
    public static int readFileVersion(File file) {
        try (ZipFile zip = new ZipFile(file)) {
            String comment = zip.getComment();
            return comment != null && comment.trim().matches("\\d+") ? Integer.parseInt(comment.trim()) : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    /** Makes a downloaded file readable before it is unpacked. */
    public static void prepareFile(File file) {
        if (file != null) {
            file.setReadable(true);
        }
    }

    /** Removes the download leftovers ("_tmp" files) under dir, but not the names in keep. */
    public static void cleanupDir(File dir, ArrayList<String> keep) {
        File[] files = dir != null ? dir.listFiles() : null;
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                cleanupDir(file, keep);
            } else if (file.getName().endsWith("_tmp") && (keep == null || !keep.contains(file.getName()))) {
                file.delete();
            }
        }
    }

    /** The integer divisor that brings width x height within maxWidth x maxHeight (1 when it fits). */
    public static int calculateScaleRatio(int width, int height, int maxWidth, int maxHeight) {
        int ratio = 1;
        while (width / ratio > maxWidth || height / ratio > maxHeight) {
            ratio++;
        }
        return ratio;
    }

    /**
     * Face detection. The project holds no detector; one is set here by whoever provides it
     * (the start command and the tests set stubs.FaceDetectorStandIn). Without one, no face is found (null).
     */
    public interface FaceDetector {
        /** The face region {left, top, right, bottom} in image pixels, or null. */
        int[] detectRegion(File image, int gender, int age);

        /** 42 ints (21 x,y points in DetectingFaceView's layout) within region (null: the whole image), or null. */
        int[] detectPoints(File image, int gender, int age, int[] region);
    }

    public static FaceDetector faceDetector;

    /** The face region of a (downscaled) BMP: its first four ints are left, top, right, bottom. */
    public static int[] detectFacePositions(Context context, File image, int gender, int age) {
        return faceDetector != null ? faceDetector.detectRegion(image, gender, age) : null;
    }

    /** The 42 face-point ints of a BMP, searched within region when it is given. */
    public static int[] detectFacePositionsInRegion(Context context, File image, int gender, int age, int[] region) {
        int[] points = faceDetector != null ? faceDetector.detectPoints(image, gender, age, region) : null;
        if (points != null) {
            lastFaceImage = image;
            lastFacePoints = points.clone();
        }
        return points;
    }

    private static File lastFaceImage;
    private static int[] lastFacePoints;

    /** The image of the last face found, while it is still on disk; else null. */
    public static String getFaceImageFilePath(Context context) {
        return lastFaceImage != null && lastFaceImage.isFile() ? lastFaceImage.getAbsolutePath() : null;
    }

    /** The points of the last face found (getFaceImageFilePath's image); null when there is none. */
    public static int[] getFaceDetectPoints(Context context) {
        return getFaceImageFilePath(context) != null ? lastFacePoints.clone() : null;
    }
}
