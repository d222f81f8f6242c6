/*
 * Holds process-wide settings set once through init (server addresses, device and account ids). It
 * also builds the app's folder paths under one storage root, copies and deletes files and folders,
 * and reads and writes a few flags in a private SharedPreferences file. Every member is static, so
 * init must run before the address getters return anything but null. Folder getters that go
 * through dir create the folder on first use; the others only build the path. Stored flags are
 * written with commit, so each setter blocks until the value is written.
 */
package net.torlelix;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * App-wide server addresses, storage folders and stored state, written from its callers.
 * Folders live under the app's external files dir (or its files dir when there is none):
 * DATA (content zips unzipped), UNZIP (temporary), REAL/{gender}_{age} (real videos),
 * AVATAR/{gender}_{age}/{type}, PROFILE (CharacterData files), CLOTHES, CLOTHES_TEMP, LOG.
 */
public class AppUtils {

    /**
     * Name of the SharedPreferences file that every stored-state getter and setter below shares;
     * changing it would make existing installs read every flag at its default.
     */
    private static final String PREF_NAME = "net.torlelix.apputils";

    /** Base of every request kept in a TaskResult. */
    public static class ApiRequest {
    }

    /** Result of a task: resultCode -1 is success, -2 cancelled; extra holds a code's value (e.g. bytes short for 4). */
    public static class TaskResult {
        public int resultCode;
        public Object extra;
        public ApiRequest request;
    }

    public static class Config {
        public boolean showCustomFaceEditor = true;
    }

    /**
     * One shared, mutable instance for the whole process: a change to a field is seen by every
     * later reader.
     */
    public static Config config = new Config();

    private static String apiUrl;
    private static String dataUrl;
    private static String deviceId;
    private static String accountUuid;
    private static String serialApiUrl;
    private static String takeServerUrl;
    private static String remoteBasePath;

    /**
     * Stores the values as given, with no checks. A null stays null and its getter returns null,
     * except getSerialApiUrl, which falls back to apiUrl.
     */
    public static void init(String apiUrl, String dataUrl, String deviceId, String accountUuid,
                            String serialApiUrl, String takeServerUrl, String remoteBasePath) {
        AppUtils.apiUrl = apiUrl;
        AppUtils.dataUrl = dataUrl;
        AppUtils.deviceId = deviceId;
        AppUtils.accountUuid = accountUuid;
        AppUtils.serialApiUrl = serialApiUrl;
        AppUtils.takeServerUrl = takeServerUrl;
        AppUtils.remoteBasePath = remoteBasePath;
    }

    public static String getApiUrl() { return apiUrl; }

    /** The api url ending with "/". */
    public static String getServerUrl() {
        // Adds the slash only when it is absent, so relative paths can be appended directly:
        // "api/v1" becomes "api/v1/", while "api/v1/" and null come back unchanged.
        return apiUrl == null || apiUrl.endsWith("/") ? apiUrl : apiUrl + "/";
    }

    /** Folder url of the content zips, ending with "/". */
    public static String getDataUrl() {
        return dataUrl == null || dataUrl.endsWith("/") ? dataUrl : dataUrl + "/";
    }

    public static String getDeviceId() { return deviceId; }

    public static String getAccountUuid() { return accountUuid; }

    /**
     * The serial endpoint is optional: when init got null for it, apiUrl is returned as given,
     * without the slash getServerUrl would add.
     */
    public static String getSerialApiUrl() { return serialApiUrl != null ? serialApiUrl : apiUrl; }

    public static String getTakeServerUrl() { return takeServerUrl; }

    public static String getRemoteBasePath() { return remoteBasePath; }

    //------------------------------------------------------------------ folders

    private static File getRoot(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable. The internal files
        // dir is then the root, so the same folder names can resolve to either place depending on
        // storage state at call time.
        File root = context.getExternalFilesDir(null);
        return root != null ? root : context.getFilesDir();
    }

    /**
     * The result of mkdirs is not checked: the File is returned whether or not the folder could be
     * made.
     */
    private static File dir(File parent, String name) {
        File file = new File(parent, name);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public static File getDataDir(Context context) { return dir(getRoot(context), "DATA"); }

    /**
     * Unlike getDataDir, this only builds the path and does not create the folder.
     */
    public static File getUnzipDir(Context context) { return new File(getRoot(context), "UNZIP"); }

    /** Name of content zip n (0 base, 1 hair, 2 head) as saved in the data dir. */
    public static String getContentsDirName(int index) {
        // Any index other than 0 and 1, negative ones included, maps to the head zip.
        switch (index) {
            case 0: return "DATA_BASE.zip";
            case 1: return "DATA_HAIR.zip";
            default: return "DATA_HEAD.zip";
        }
    }

    /** Real videos (Video_*.mp4, Animation_*.bin) of one gender and age. */
    public static File getCharacterDir(Context context, int gender, int age) {
        // Example: gender 2, age 1 gives <root>/REAL/2_1, which is created if absent.
        return dir(getRoot(context), "REAL" + File.separator + gender + "_" + age);
    }

    public static File getAvatarDir(Context context, int gender, int age, String type) {
        // Neither this folder nor its parents are created here.
        return new File(getRoot(context), "AVATAR" + File.separator + gender + "_" + age + File.separator + type);
    }

    public static File getRuntimeDir(Context context) { return dir(getRoot(context), "RUNTIME"); }

    /** Temporary folder for unpacking blend-shape packs. */
    public static File getBlendDir(Context context) { return dir(getRoot(context), "BLEND"); }

    public static File getCharacterDataDir(Context context) { return dir(getRoot(context), "PROFILE"); }

    public static String getCharacterDataFileName(int gender, int age) {
        // Example: gender 1, age 0 gives CharacterData_1_0.dat, which belongs inside
        // getCharacterDataDir.
        return "CharacterData_" + gender + "_" + age + ".dat";
    }

    public static File getClothesRoot(Context context) { return new File(getRoot(context), "CLOTHES"); }

    public static File getClothesDir(Context context, int gender, int age, int index) {
        // Built under the clothes root as <gender>_<age>/<index>, e.g. CLOTHES/2_0/3. The folder
        // is not created here.
        return new File(getClothesRoot(context), gender + "_" + age + File.separator + index);
    }

    public static File getClothesTempDir(Context context, int gender, int age, int index) {
        return new File(getRoot(context), "CLOTHES_TEMP" + File.separator + gender + "_" + age + File.separator + index);
    }

    public static File getLogDir(Context context) { return dir(getRoot(context), "LOG"); }

    //------------------------------------------------------------------ files

    public static boolean deleteRecursively(String path) {
        // Depth-first: children are removed before their folder, because File.delete fails on a
        // non-empty folder. listFiles gives null for a plain file or an absent path, so those go
        // straight to the delete.
        File file = new File(path);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child.getAbsolutePath());
            }
        }
        // A path that no longer exists counts as deleted, so an absent folder returns true. A
        // child that could not be removed leaves its parent non-empty, so the parent's delete and
        // the result are false.
        return !file.exists() || file.delete();
    }

    public static boolean copyFile(String src, String dst) throws IOException {
        File dstFile = new File(dst);
        // Parent folders are made first. Their mkdirs result is unchecked, so a failure shows up
        // as the FileOutputStream's exception.
        if (dstFile.getParentFile() != null && !dstFile.getParentFile().exists()) {
            dstFile.getParentFile().mkdirs();
        }
        // The streams are nested in try/finally so the input closes even when opening the output
        // throws. An existing dst is overwritten, not appended to.
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dstFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // Copies in 8 KB chunks until read returns -1. Only count bytes of each read are
                // written, since the last chunk is usually short.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        // Failures throw IOException instead, so true is the only value returned.
        return true;
    }

    /** True when both folders hold the same relative file names with the same sizes. */
    public static boolean isSameContent(Context context, String pathA, String pathB) {
        // A null list from either side means the folders can't be compared, and the result is
        // false.
        java.util.ArrayList<String> a = net.torlelix.cache.NetworkUtil.listFileNames(new File(pathA));
        java.util.ArrayList<String> b = net.torlelix.cache.NetworkUtil.listFileNames(new File(pathB));
        // With equal sizes and containsAll, both sides hold the same names (when names are
        // unique). The loop below then compares lengths only, not bytes, so two same-size files
        // with different content still count as equal.
        if (a == null || b == null || a.size() != b.size() || !a.containsAll(b)) {
            return false;
        }
        for (String name : a) {
            if (new File(pathA, name).length() != new File(pathB, name).length()) {
                return false;
            }
        }
        return true;
    }

    /** Replaces the folder dst by a copy of src. */
    public static boolean copyDirectory(Context context, String src, String dst) {
        java.util.ArrayList<String> names = net.torlelix.cache.NetworkUtil.listFileNames(new File(src));
        // dst is deleted before anything is copied, so a copy that fails partway leaves dst partly
        // filled and the earlier content gone.
        if (names == null || !deleteRecursively(dst)) {
            return false;
        }
        // Needed because deleteRecursively removed dst itself. copyFile also makes parent folders
        // for names that contain subfolders.
        new File(dst).mkdirs();
        try {
            for (String name : names) {
                copyFile(new File(src, name).getAbsolutePath(), new File(dst, name).getAbsolutePath());
            }
        } catch (IOException e) {
            // The first file that fails stops the copy; files already copied stay in dst.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    //------------------------------------------------------------------ stored state

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE keeps the file to this app. Each call looks the preferences up again by
        // name.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** True until the first content download has finished (a fresh install). */
    public static boolean isInitialized(Context context) { return prefs(context).getBoolean("initialized", true); }

    public static void setInitialized(Context context, boolean initialized) {
        // commit writes synchronously and its boolean result is dropped, so a failed write goes
        // unnoticed here.
        prefs(context).edit().putBoolean("initialized", initialized).commit();
    }

    /** 0 old user not migrated, 1 migrating, 2 migrated. */
    public static int getSyncState(Context context) { return prefs(context).getInt("sync_state", 0); }

    public static void setSyncState(Context context, int state) {
        // The state is stored as given; nothing here checks that it is in 0..2.
        prefs(context).edit().putInt("sync_state", state).commit();
    }

    /**
     * Reads false when the key has never been written.
     */
    public static boolean isLegacyLayout(Context context) { return prefs(context).getBoolean("legacy_layout", false); }

    public static void setLegacy(Context context, boolean legacy) {
        prefs(context).edit().putBoolean("legacy_layout", legacy).commit();
    }

    /**
     * A fresh install, with no stored version, reads 0.
     */
    public static int getLocalBlendVersion(Context context) { return prefs(context).getInt("blend_version", 0); }

    public static void setBlendVersion(Context context, int version) {
        prefs(context).edit().putInt("blend_version", version).commit();
    }
}
