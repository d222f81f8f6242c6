/*
 * Checks whether the fitting data on the device is complete and current, and brings it up to date
 * on background AsyncTasks that report to listener interfaces. VerifyTask answers yes or no. It
 * compares the local verification file vDATA.fx and its ContentsData_<n>.dat records with the
 * server's zip sizes and versions, then looks at legacy folders, the blend-shape version and the
 * default avatar videos. DownloadTask runs the same comparisons to choose which content zips to
 * fetch, then unzips them into the data directory and rewrites the verification records. It then
 * downloads default and updated videos, converts legacy REC and DAT data and applies a newer
 * blend-shape version. DataFileManager owns the binary header-and-entry layout of vDATA.fx and the
 * JSON file lists that both verification and stale-file cleanup read. In this class a result code
 * of -1 means success, -2 means cancellation, and any other value is a failure code.
 */
package net.torlelix;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import net.torlelix.api.ContentsList;
import net.torlelix.api.FitnApi;
import net.torlelix.api.VideoList;
import net.torlelix.cache.AvatarManager;
import net.torlelix.cache.DownloadManager;
import net.torlelix.cache.MediaDataRepository;
import net.torlelix.cache.NetworkUtil;
import net.torlelix.fittingmodenative.FittingModeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FittingManager {
    private static final String TAG = FittingManager.class.getSimpleName();

    /**
     * Receives DownloadTask progress on the main thread. onStart comes before the work. onProgress
     * gets the step type that was passed first to publishProgress (0, 1 or 3 here) and a
     * percentage out of 100. onResult comes once with the task's shared TaskResult, whose
     * resultCode is -2 after cancellation.
     */
    public interface ProgressListener {
        void onStart();
        void onProgress(int type, int maximum, int progress);
        void onResult(AppUtils.TaskResult result);
    }

    /**
     * Receives VerifyTask events: onStarted before the check, then onFinished with true when a
     * download is needed. onFinished gets false when the task is cancelled while a listener is
     * still set.
     */
    public interface TaskListener {
        void onStarted();
        void onFinished(boolean needDownloadFiles);
    }

    /**
     * Passed as the debug argument to every DownloadManager call in this class. It is static, so a
     * change reaches tasks that are already running the next time they call DownloadManager.
     */
    private static boolean debugEnabled = false;

    /**
     * Runs on the thread-pool executor, so the download can run beside other AsyncTasks instead of
     * queuing behind them on AsyncTask's serial default executor. Keep the returned task to call
     * stopTask.
     */
    public static DownloadTask startDownload(Context context, ProgressListener listener) {
        DownloadTask task = new DownloadTask(context, listener);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Local check that uses no network. It is true only when the context is non-null and every
     * condition below holds. One missing piece, such as a leftover REC folder, an unfinished
     * migration or a missing default item, makes it false.
     */
    public static boolean isDataValid(Context context) {
        boolean result = false;

        if(context != null) {
            DataFileManager fileManager = new DataFileManager(new File(AppUtils.getDataDir(context), "vDATA.fx"));

            boolean isFirstInit = AppUtils.isInitialized(context);
            // hasValidVersion is evaluated only once first-time init is done. During first init
            // the flag stays false, which fails the check anyway because !isFirstInit is also
            // required.
            boolean isLegacyDataExist = !isFirstInit ? hasValidVersion(context) : false;
            boolean isExistAllRecord = hasAllRecords(context);
            boolean isMigrationFinished = AppUtils.getSyncState(context) == 2;

            // verifyFiles compares the recorded file lengths with the files on disk. The remaining
            // conditions require that the legacy layout and its REC and DAT folders are gone, that
            // adult and child default data items exist, that child avatar items exist for both
            // genders, and that sync state is 2.
            if( fileManager.verifyFiles(context)
                    && !AppUtils.isLegacyLayout(context)
                    && !hasRecFolder(context)
                    && !hasDatFolder(context)
                    && !isFirstInit
                    && isLegacyDataExist
                    && isExistAllRecord
                    && isMigrationFinished) {
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    /** 1 when an update is pending, 2 once applied (FittingInitDialog). */
    public static int getPendingUpdate(Context context) {
        // Returns 0 when the key has never been written.
        return context.getSharedPreferences("net.torlelix.fitting.update", Context.MODE_PRIVATE).getInt("pending_update", 0);
    }

    public static void setPendingUpdate(Context context, int pending) {
        // commit() writes synchronously and returns only after the value is stored, so a reader
        // right after this call sees the new value.
        context.getSharedPreferences("net.torlelix.fitting.update", Context.MODE_PRIVATE).edit().putInt("pending_update", pending).commit();
    }

    public static void setDebugEnabled(boolean enable) {
        debugEnabled = enable;
    }

    /**
     * Looks for the legacy DAT folder under NetworkUtil's data root, not under AppUtils' data
     * directory. DownloadTask deletes this folder once its clothes have been moved.
     */
    private static boolean hasDatFolder(Context context) {
        File dataRoot = NetworkUtil.getDataRoot(context);
        File file = new File(dataRoot, "DAT");

        return file.exists();
    }

    /**
     * Looks for the legacy REC folder of recorded videos under the data root. DownloadTask removes
     * it after the records are copied and renamed into place.
     */
    private static boolean hasRecFolder(Context context) {
        File dataRoot = NetworkUtil.getDataRoot(context);
        File file = new File(dataRoot, "REC");

        return file.exists();
    }

    /**
     * True when the registered data items include an adult (age 2) item of size 44 for gender 1
     * and an adult item of size 105 for gender 2, and hasCoreRecord also finds both child items.
     * Items of any other size are ignored.
     */
    private static boolean hasValidVersion(Context context) {
        boolean result = false;
        boolean isExist44Adu = false;
        boolean isExist105Adu = false;

        ArrayList<AvatarManager.DataItem> dataItemArrayList = AvatarManager.getInstance(context).getDataItems();
        if(dataItemArrayList != null) {
            for(AvatarManager.DataItem dataItem : dataItemArrayList) {
                // Gender 1 is the "woman" value and gender 2 the "man" value. Age 1 marks kids and
                // age 2 adults, which matches the mapping used in findRealData and
                // initDefaultRealData.
                if(dataItem.gender == 1) {
                    if(dataItem.age == 2) {
                        if(dataItem.bodySize.equals("44")) {
                            isExist44Adu = true;
                        }
                    }
                } else if(dataItem.gender == 2) {
                    if(dataItem.age == 2) {
                        if(dataItem.bodySize.equals("105")) {
                            isExist105Adu = true;
                        }
                    }
                }
            }
        }

        // hasCoreRecord is queried only when both adult items were found, so a missing adult item
        // gives false without scanning again.
        result = (isExist44Adu && isExist105Adu) ? hasCoreRecord(context) : false;

        return result;
    }

    /**
     * True when both child default data items are registered: size 130 for gender 1 and size 160
     * for gender 2, each with age 1. An empty or null list gives false.
     */
    private static boolean hasCoreRecord(Context context) {
        boolean isExist130Adu = false;
        boolean isExist160Adu = false;

        ArrayList<AvatarManager.DataItem> dataItemArrayList = AvatarManager.getInstance(context).getDataItems();
        if(dataItemArrayList != null) {
            for(AvatarManager.DataItem item : dataItemArrayList) {
                if(item.gender == 1) {
                    if(item.age == 1) {
                        if(item.bodySize.equals("130")) {
                            isExist130Adu = true;
                        }
                    }
                } else if(item.gender == 2) {
                    if(item.age == 1) {
                        if(item.bodySize.equals("160")) {
                            isExist160Adu = true;
                        }
                    }
                }
            }
        }

        return isExist130Adu && isExist160Adu;
    }

    /**
     * Reads the avatar list, not the data-item list. Any age-1 avatar item for gender 1 together
     * with any age-1 avatar item for gender 2 gives true, whatever their sizes.
     */
    private static boolean hasAllRecords(Context context) {
        boolean isExistChild130 = false;
        boolean isExistChild160 = false;

        ArrayList<AvatarItem> avatarItemArrayList = AvatarManager.getInstance(context).getAvatarItems();
        if(avatarItemArrayList != null) {
            for(AvatarItem item : avatarItemArrayList) {
                if(item.gender == 1) {
                    if(item.age == 1) {
                        isExistChild130 = true;
                    }
                } else if(item.gender == 2) {
                    if(item.age == 1) {
                        isExistChild160 = true;
                    }
                }
            }
        }

        return isExistChild130 && isExistChild160;
    }

    /**
     * Starts the background check on the thread-pool executor. The verdict arrives through
     * TaskListener.onFinished, and cancelTask on the returned task stops it without a further
     * callback.
     */
    public static VerifyTask startVerifyTask(Context context, TaskListener listener) {
        VerifyTask task = new VerifyTask(context, listener);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Maps the server's sex string and kids flag to stored codes: "man" gives 2 and anything else
     * 1, and kids gives age 1, otherwise 2. Returns the download item of the first data item with
     * the same body size, gender and age, or null when nothing matches or a parameter is null.
     */
    private static AvatarManager.DownloadItem findRealData(Context context, String gender, boolean isKids, String bodySize) {
        if(gender != null && bodySize != null) {
            AvatarManager avatarManager = AvatarManager.getInstance(context);
            for(AvatarManager.DataItem item : avatarManager.getDataItems()) {
                if(item != null) {
                    int mGender = gender.equals("man") ? 2 : 1;
                    int mAge = isKids ? 1 : 2;
                    // equals is called on the argument, so a data item whose body size is null
                    // just fails to match.
                    if(bodySize.equals(item.bodySize) && mGender == item.gender && mAge == item.age) {
                        return avatarManager.getDownloadItem(item.id);
                    }
                } else {
                    Log.d(TAG, "Video data is null");
                }
            }
        } else {
            Log.e(TAG, "GetRealVideoInnerData() ERROR :: Wrong params");
        }

        return null;
    }

    /**
     * Takes the first path segment of the video URL that consists only of digits as the body size.
     * For a URL ending in "/video/woman/44/Video.mp4", the segments "video" and "woman" are
     * skipped and "44" is returned. Returns null when no segment is all digits.
     */
    private static String getBodySizeTag(VideoList.VideoEntry entry) {
        String result = null;

        String[] split = entry.videoUrl.split("/");
        if(split != null) {
            for(String s : split) {
                // The isEmpty test is needed because isNumeric treats an empty string as numeric.
                // Without it, the empty segment produced by a leading or doubled slash would be
                // taken as the size.
                if(!s.isEmpty() && isNumeric(s)) {
                    result = s;
                    break;
                }
            }
        } else {
            Log.d(TAG, "GetBodySize() ERROR :: Not found tagName");
        }

        return result;
    }

    // null or empty strings count as numeric
    private static boolean isNumeric(String str) {
        if(str != null && str.length() > 0) {
            int len = str.length();
            for(int x=0; x<len; x++) {
                char ch = str.charAt(x);
                if(ch < '0' || ch > '9') {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Compares versions written as one leading character followed by digits. Server "v12" against
     * local "v9" compares 12 with 9 and returns true. A null local version always counts as older.
     * Any other string not of that shape makes parseInt or substring throw.
     */
    private static boolean isNewerVersion(String serverVersion, String localVersion) {
        if(localVersion == null) {
            return true;
        }

        return Integer.parseInt(serverVersion.substring(1, serverVersion.length())) > Integer.parseInt(localVersion.substring(1, localVersion.length()));
    }

    /**
     * Uses the same format as isNewerVersion but never throws. "v3" gives true and "v0" gives
     * false; a null or malformed string is logged and gives false.
     */
    private static boolean isPositiveVersion(String serverVersion) {
        boolean result = false;

        try {
            if(Integer.parseInt(serverVersion.substring(1, serverVersion.length())) > 0) {
                result = true;
            }
        } catch(Exception e) {
            e.printStackTrace();
            Log.i(TAG, "wrong serverVersion = " + serverVersion);
        }

        return result;
    }

    /**
     * Reads and writes the verification file passed in (vDATA.fx) and the ContentsData_<n>.dat
     * JSON records stored beside it. In the type 2 layout the file starts with a 256-byte header
     * holding the type and an entry count, kept in the header's version field. One 256-byte
     * FileEntry per content zip follows, so entry n starts at byte 256 + 256 × n.
     */
    public static class DataFileManager {
        private final String TAG = DataFileManager.class.getSimpleName();

        // header
        private final int headerSize = 1024;
        // entry
        private final int entrySize = 256;
        private final int entryPadding = 256;
        // verification
        private final int verificationSize = 1024;

        /**
         * Keys of the JSON records: {"file_list":[{"file_name":…, "file_length":…}, …]}. There is
         * one object per regular file extracted from a zip, and each name is relative to the data
         * directory.
         */
        private final String fileListKey = "file_list";
        private final String fileNameKey = "file_name";
        private final String fileLengthKey = "file_length";
        /**
         * The vDATA.fx file. Its parent directory also holds the ContentsData_<n>.dat records.
         */
        private File file;

        public DataFileManager(File file) {
            this.file = file;
        }

        /**
         * Parses size entries from the given file after its first 256 bytes; callers pass the
         * header's entry count. Returns null for a missing file or a size of 0 or less. When
         * parsing fails partway, the entries read so far are returned, so callers compare the list
         * size with the expected count.
         */
        ArrayList<FileEntry> readEntries(File file, int size) {
            ArrayList<FileEntry> entryArrayList = null;
            if(file != null && file.exists() && file.isFile() && size > 0) {
                ByteBuffer buffer = null;
                byte[] buff = new byte[size * entrySize];

                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                    // Skips entrySize rather than headerSize, because FileHeader.toBytes writes a
                    // type 2 header as entrySize bytes. The first entry therefore begins at byte
                    // 256.
                    fis.skip(entrySize);
                    fis.read(buff);
                    buffer = ByteBuffer.wrap(buff);

                    entryArrayList = new ArrayList<>();
                    for(int x=0; x<size; x++) {
                        // Each entry starts on its own 256-byte boundary. The unused bytes after
                        // contentLength are skipped by repositioning rather than being read.
                        buffer.position(x * entrySize);

                        FileEntry entry = new FileEntry();
                        entry.index = buffer.getInt();
                        entry.nameLength = buffer.getInt();

                        // The name is stored as nameLength raw bytes. A corrupt negative or
                        // oversized length throws, which ends the loop and leaves a short list.
                        byte[] nameByte = new byte[entry.nameLength];
                        buffer.get(nameByte);
                        entry.name = new String(nameByte);

                        entry.fileLength = buffer.getLong();
                        entry.contentLength = buffer.getLong();

                        entryArrayList.add(entry);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if(fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            return entryArrayList;
        }

        /**
         * Records the state after the zips in indexArray have been extracted. It writes one
         * ContentsData_<index>.dat JSON record per index, then rewrites vDATA.fx as a type 2
         * header with updated entries. Each write goes to a "_tmp" file that replaces its target
         * only after it is fully written. Returns false for a null context, an empty list, or a
         * record that can't be built or written. It must run while the downloaded zips still
         * exist, because it reads their lengths and entry names.
         */
        public boolean writeVerification(Context context, ArrayList<Integer> indexArray, ContentsList contentsList) {
            if(context != null && indexArray != null && indexArray.size() > 0) {
                File outDir = file.getParentFile();
                // A FileHeader is always constructed. A missing or unreadable file leaves its type
                // at -1, which sends control to the rebuild branch below.
                FileHeader fileHeader = new FileHeader(file);
                ArrayList<FileEntry> entryArrayList = null;
                if(fileHeader != null) {
                    // The header's version field is the entry count.
                    entryArrayList = readEntries(file, fileHeader.version);
                }

                // With an existing type 2 file, only the entries named in indexArray are refreshed
                // and the others keep their stored values. Each index must be below the stored
                // entry count.
                if(fileHeader != null && fileHeader.type >= 2 && entryArrayList != null) {
                    for(int x=0; x<indexArray.size(); x++) {
                        int index = indexArray.get(x);
                        FileEntry entry = entryArrayList.get(index);
                        if(contentsList != null) {
                            // The entry name holds the server's zip version string. VerifyTask and
                            // DownloadTask later pass it to isNewerVersion as the local version.
                            entry.name = contentsList.getZipVersion(index);
                            entry.nameLength = entry.name.length();
                        } else {
                            entry.name = "";
                            entry.nameLength = 0;
                        }
                        // fileLength is the size of the downloaded zip. It is the value later
                        // compared with the server's file size to decide whether that zip must be
                        // downloaded again.
                        entry.fileLength = new File(AppUtils.getDataDir(context), AppUtils.getContentsDirName(index)).length();
                    }
                } else {
                    // Without a usable type 2 file, three fresh entries are built for indexes 0 to
                    // 2, so the list has an element at every index below 3.
                    if(entryArrayList != null) { entryArrayList.clear(); }
                    entryArrayList = new ArrayList<>();

                    for(int x=0; x<3; x++) {
                        FileEntry entry = new FileEntry();
                        entry.index = x;
                        if(contentsList != null) {
                            entry.name = contentsList.getZipVersion(x);
                            entry.nameLength = entry.name.length();
                        } else {
                            entry.name = "";
                            entry.nameLength = 0;
                        }
                        entry.fileLength = new File(AppUtils.getDataDir(context), AppUtils.getContentsDirName(x)).length();

                        entryArrayList.add(entry);
                    }
                }

                for(int x=0; x<indexArray.size(); x++) {
                    // save verification data
                    int index = indexArray.get(x);
                    // The names come from the zip that was just downloaded, so the record lists
                    // the files that this zip placed in the data directory.
                    ArrayList<String> fileNameList = NetworkUtil.listFileNames(new File(AppUtils.getDataDir(context), AppUtils.getContentsDirName(index)));
                    String verifyDataString = buildVerificationJson(context, fileNameList);
                    if(verifyDataString != null) {
                        if(!outDir.exists()) { outDir.mkdirs(); }

                        File tempFile = null;
                        // Records sit next to vDATA.fx; for example, index 1 gives
                        // ContentsData_1.dat.
                        File originFile = new File(outDir, String.format("ContentsData_%d.dat", index));
                        FileOutputStream fos = null;
                        try {
                            byte[] verificationBytes = verifyDataString.getBytes();

                            tempFile = new File(outDir, String.format("ContentsData_%d.dat", index) + "_tmp");
                            fos = new FileOutputStream(tempFile);
                            fos.write(verificationBytes);

                            // contentLength keeps the byte size of the JSON record written for
                            // this index.
                            entryArrayList.get(index).contentLength = verificationBytes.length;
                        } catch (IOException e) {
                            if(tempFile != null && tempFile.exists()) { tempFile.delete(); }
                            e.printStackTrace();
                            return false;
                        } finally {
                            if(fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    if(tempFile != null && tempFile.exists()) { tempFile.delete(); }
                                    e.printStackTrace();
                                    return false;
                                }
                            }
                        }

                        // The old record is deleted first so that renameTo can take its name.
                        if(originFile.exists()) {
                            originFile.delete();
                        }
                        tempFile.renameTo(originFile);
                    } else {
                        Log.e(TAG, "ERROR :: verification data string is null");
                        return false;
                    }
                }

                File tempFile = null;
                FileOutputStream fos = null;
                try {
                    // vDATA.fx is written last, after every record exists. A failure while writing
                    // records therefore returns false with the previous header and entries still
                    // in place.
                    tempFile = new File(outDir, file.getName() + "_tmp");
                    fos = new FileOutputStream(tempFile);

                    // write header
                    if(fileHeader.type <= 0) {
                        fileHeader.type = 2;
                        fileHeader.version = 3;
                    } else {
                        fileHeader.type = 2;
                        fileHeader.version = 3;
                    }

                    byte[] headerBytes = fileHeader.toBytes();
                    fos.write(headerBytes);

                    // write entry
                    for(int x=0; x<entryArrayList.size(); x++) {
                        FileEntry entry = entryArrayList.get(x);
                        byte[] entryBytes = entry.toBytes();
                        fos.write(entryBytes);
                    }
                } catch (IOException e) {
                    if(tempFile != null && tempFile.exists()) { tempFile.delete(); }
                    e.printStackTrace();
                    return false;
                } finally {
                    if(fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            if(tempFile != null && tempFile.exists()) { tempFile.delete(); }
                            e.printStackTrace();
                            return false;
                        }
                    }
                }

                if(file.exists()) {
                    file.delete();
                }
                tempFile.renameTo(file);

                return true;
            }

            return false;
        }

        /**
         * Builds the JSON record from the given names, resolved against the data directory,
         * storing each regular file's current length. Returns null for a null context, an empty
         * list, a missing file or a JSON error.
         */
        private String buildVerificationJson(Context context, ArrayList<String> fileNameList) {
            String result = null;

            if(context != null && fileNameList != null && fileNameList.size() > 0) {
                JSONArray fileArray = new JSONArray();
                File outDir = AppUtils.getDataDir(context);

                try {
                    for(int x=0, len=fileNameList.size(); x<len; x++) {
                        String fileName = fileNameList.get(x);
                        File targetFile = new File(outDir, fileName);
                        // Names that resolve to directories are left out, so only regular files
                        // are length-checked later.
                        if(targetFile.exists()) {
                            if(targetFile.isFile()) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put(fileNameKey, fileName);
                                jsonObject.put(fileLengthKey, targetFile.length());
                                fileArray.put(jsonObject);
                            }
                        } else {
                            Log.e(TAG, "ERROR :: Not found file - " + fileName);
                            return result;
                        }
                    }

                    JSONObject totalJson = new JSONObject();
                    totalJson.put(fileListKey, fileArray);

                    return totalJson.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return result;
        }

        /**
         * Returns null only when the file is missing. An unreadable file still gives a header,
         * with type -1.
         */
        public FileHeader readHeader() {
            if(file != null && file.exists()) {
                return new FileHeader(file);
            }

            return null;
        }

        /**
         * True when vDATA.fx is a type 2 or higher file and every file listed in each
         * ContentsData_<n>.dat record, n from 0 to 2, exists in the data directory with the
         * recorded length. A record that can't be read is passed over. A bad JSON record, or a
         * listed file that is missing or has changed length, gives false.
         */
        public boolean verifyFiles(Context context) {
            boolean result = false;
            if(context != null && file != null && file.exists()) {
                FileHeader header = new FileHeader(file);
                if(header.type >= 2) {
                    // The switch value is fixed at 2, so the case 2 branch is the one that runs.
                    switch (2) {
                        case 1: {
                            String contentsData = readVerificationJson();
                            if(contentsData != null) {
                                // progress data parsing
                                try {
                                    File outDir = AppUtils.getDataDir(context);
                                    JSONObject jsonObject = new JSONObject(contentsData);
                                    JSONArray fileArray = jsonObject.getJSONArray(fileListKey);
                                    int fileArraySize = fileArray.length();
                                    for(int x=0; x<fileArraySize; x++) {
                                        JSONObject fileObject = fileArray.getJSONObject(x);
                                        if(fileObject != null && fileObject.getString(fileNameKey) != null) {
                                            String fileName = fileObject.getString(fileNameKey);

                                            File targetFile = new File(outDir, fileName);
                                            long fileLength = fileObject.getLong(fileLengthKey);
                                            if(targetFile.length() == fileLength) {
                                                // The file is good
                                            } else {
                                                Log.e(TAG, "ERROR :: wrong data file.");
                                                return false;
                                            }
                                        } else {
                                            Log.e(TAG, "ERROR :: wrong data file.");
                                            return false;
                                        }
                                    }
                                    result = true;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        }
                        case 2: {
                            // Records are looked up beside vDATA.fx, while the files they list are
                            // resolved against the data directory. The two locations coincide
                            // because every caller in this class places vDATA.fx in the data
                            // directory.
                            File outDir = file.getParentFile();
                            for(int x = 0; x< 3; x++) {
                                // progress data parsing
                                String contentsData = readFileAsString(new File(outDir, String.format("ContentsData_%d.dat", x)));
                                if(contentsData != null) {
                                    try {
                                        File rootDir = AppUtils.getDataDir(context);
                                        JSONObject jsonObject = new JSONObject(contentsData);
                                        JSONArray fileArray = jsonObject.getJSONArray(fileListKey);
                                        int fileArraySize = fileArray.length();
                                        for (int y = 0; y < fileArraySize; y++) {
                                            JSONObject fileObject = fileArray.getJSONObject(y);
                                            if (fileObject != null && fileObject.getString(fileNameKey) != null) {
                                                String fileName = fileObject.getString(fileNameKey);

                                                File targetFile = new File(rootDir, fileName);
                                                if (targetFile.exists()) {
                                                    long fileLength = fileObject.getLong(fileLengthKey);
                                                    // Only the length is compared, so a file replaced by
                                                    // another of the same size still passes.
                                                    if (targetFile.length() == fileLength) {
                                                        // The file is good
                                                    } else {
                                                        Log.e(TAG, "ERROR :: Wrong file length.");
                                                        return false;
                                                    }
                                                } else {
                                                    Log.e(TAG, "ERROR :: Not exists file.");
                                                    return false;
                                                }
                                            } else {
                                                Log.e(TAG, "ERROR :: wrong data file.");
                                                return false;
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        return false;
                                    }
                                }
                            }
                            // Reached when all three indexes were checked or passed over without a
                            // mismatch.
                            result = true;
                            break;
                        }
                        default:
                            break;
                    }
                }
            } else {
                Log.e(TAG, "ERROR :: param error.");
            }

            return result;
        }

        /**
         * Type 1 reader. It copies everything after the first 1024 bytes into a buffer of the
         * header's secondSize bytes and returns that as a string. Returns null when the file is
         * missing, secondSize is not positive, or reading fails, for example when the data is
         * longer than secondSize.
         */
        private String readVerificationJson() {
            if(file != null && file.exists() && file.isFile()) {
                FileHeader header = new FileHeader(file);
                if(header.secondSize > 0) {
                    ByteBuffer buffer = ByteBuffer.allocate((int) header.secondSize);
                    byte[] bytes = new byte[verificationSize];

                    int bytesRead = -1;
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(file);
                        fis.skip(headerSize);
                        while((bytesRead = fis.read(bytes)) != -1) {
                            buffer.put(bytes, 0, bytesRead);
                        }
                        return new String(buffer.array());
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if(fis != null) {
                            try {
                                fis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    Log.e(TAG, "ERROR :: Wrong verification file.");
                }
            } else {
                Log.e(TAG, "ERROR :: Not found verification file");
            }

            return null;
        }

        // reads the given file only while the verification file exists
        private String readFileAsString(File file) {
            if(this.file != null && this.file.exists() && this.file.isFile()) {
                // The buffer is sized from the target file's length. A missing target has length 0
                // and opening it then fails, which gives null.
                ByteBuffer buffer = ByteBuffer.allocate((int) file.length());
                byte[] bytes = new byte[verificationSize];

                int bytesRead = -1;
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                    while((bytesRead = fis.read(bytes)) != -1) {
                        buffer.put(bytes, 0, bytesRead);
                    }
                    return new String(buffer.array());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if(fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                Log.e(TAG, "ERROR :: Not found verification file");
            }

            return null;
        }

        /**
         * Walks ContentsData_0 to ContentsData_2 like verifyFiles, but instead of stopping it
         * collects the index of each record that lists a missing file, a length mismatch or an
         * unreadable entry. An index appears at most once, because the inner loop breaks on the
         * first bad file. The header type is not checked, and the list is empty when vDATA.fx is
         * missing.
         */
        public ArrayList<Integer> findBrokenIndexes(Context context) {
            ArrayList<Integer> brokenIndexArray = new ArrayList<>();

            if(context != null && file != null && file.exists()) {
                switch (2) {
                    case 1: {
                        String contentsData = readVerificationJson();
                        if(contentsData != null) {
                            // progress data parsing
                            try {
                                File outDir = AppUtils.getDataDir(context);
                                JSONObject jsonObject = new JSONObject(contentsData);
                                JSONArray fileArray = jsonObject.getJSONArray(fileListKey);
                                int fileArraySize = fileArray.length();
                                for(int x=0; x<fileArraySize; x++) {
                                    JSONObject fileObject = fileArray.getJSONObject(x);
                                    if(fileObject != null && fileObject.getString(fileNameKey) != null) {
                                        String fileName = fileObject.getString(fileNameKey);

                                        long fileLength = new File(outDir, fileName).length();
                                        if(fileLength == fileObject.getLong(fileLengthKey)) {
                                            // The file is good
                                        } else {
                                            Log.e(TAG, "ERROR :: wrong data file.");
                                            brokenIndexArray.add(0);
                                            break;
                                        }
                                    } else {
                                        Log.e(TAG, "ERROR :: wrong data file.");
                                        brokenIndexArray.add(0);
                                        break;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                    case 2: {
                        File outDir = file.getParentFile();
                        for(int x = 0; x< 3; x++) {
                            // progress data parsing
                            String contentsData = readFileAsString(new File(outDir, String.format("ContentsData_%d.dat", x)));
                            try {
                                if (contentsData != null) {
                                    File rootDir = AppUtils.getDataDir(context);
                                    JSONObject jsonObject = new JSONObject(contentsData);
                                    JSONArray fileArray = jsonObject.getJSONArray(fileListKey);
                                    int fileArraySize = fileArray.length();
                                    for (int y = 0; y < fileArraySize; y++) {
                                        JSONObject fileObject = fileArray.getJSONObject(y);
                                        if (fileObject != null && fileObject.getString(fileNameKey) != null) {
                                            String fileName = fileObject.getString(fileNameKey);

                                            File targetFile = new File(rootDir, fileName);
                                            if (targetFile.exists()) {
                                                if (targetFile.length() == fileObject.getLong(fileLengthKey)) {
                                                    // The file is good
                                                } else {
                                                    Log.e(TAG, "ERROR :: Wrong file length.");
                                                    brokenIndexArray.add(x);
                                                    break;
                                                }
                                            } else {
                                                Log.e(TAG, "ERROR :: Not exists file.");
                                                brokenIndexArray.add(x);
                                                break;
                                            }
                                        } else {
                                            Log.e(TAG, "ERROR :: wrong data file.");
                                            brokenIndexArray.add(x);
                                            break;
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A record that isn't valid JSON marks its whole zip for download
                                // again.
                                brokenIndexArray.add(x);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            } else {
                Log.e(TAG, "ERROR :: param error.");
            }

            return brokenIndexArray;
        }

        /**
         * Removes files left over from an earlier install of the zips being replaced. With a type
         * 2 file, each index is handed to deleteStaleContentsFiles. A missing or unreadable
         * vDATA.fx (type -1) deletes nothing. This must run before writeVerification overwrites
         * the records it reads.
         */
        public void deleteStaleFiles(Context context, ArrayList<Integer> indexArray) {
            FileHeader fileHeader = new FileHeader(file);

            File outDir = AppUtils.getDataDir(context);
            if(fileHeader == null || fileHeader.type >= 2) {
                if(indexArray != null && indexArray.size() > 0) {
                    for(int x=0; x<indexArray.size(); x++) {
                        deleteStaleContentsFiles(context, indexArray.get(x));
                    }
                }
            } else {
                // Type 1 path: the single record stored after the 1024-byte header is compared
                // with the file names of all three zips taken together.
                switch (fileHeader.type) {
                    case 1:
                        String contentsData = readVerificationJson();

                        ArrayList<String> currentFileNameArrayList = new ArrayList<>();
                        for(int x=0; x<3; x++) {
                            ArrayList<String> tmp = NetworkUtil.listFileNames(new File(outDir, AppUtils.getContentsDirName(x)));
                            for(int i=0; i<tmp.size(); i++) {
                                currentFileNameArrayList.add(tmp.get(i));
                            }
                        }

                        if(contentsData != null) {
                            if (currentFileNameArrayList != null && currentFileNameArrayList.size() > 0) {
                                try {
                                    JSONObject jsonObject = new JSONObject(contentsData);
                                    JSONArray fileArray = jsonObject.getJSONArray(fileListKey);
                                    int fileArraySize = fileArray.length();
                                    for (int x = 0; x < fileArraySize; x++) {
                                        JSONObject fileObject = fileArray.getJSONObject(x);
                                        if (fileObject != null && fileObject.getString(fileNameKey) != null) {
                                            String fileName = fileObject.getString(fileNameKey);

                                            // A name in the old record that matches one in the
                                            // current listing removes that listing entry, so each
                                            // listed name keeps exactly one old entry. Old names
                                            // left unmatched are deleted from the data directory.
                                            boolean deleteFlag = true;
                                            for (int y = 0; y < currentFileNameArrayList.size(); y++) {
                                                if (fileName.equals(currentFileNameArrayList.get(y))) {
                                                    currentFileNameArrayList.remove(y);
                                                    deleteFlag = false;
                                                    break;
                                                }
                                            }

                                            if (deleteFlag) {
                                                File target = new File(outDir, fileName);
                                                target.delete();
                                            }
                                        } else {
                                            Log.e(TAG, "ERROR :: wrong data file.");
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                }
            }
        }

        /**
         * Deletes from the data directory each file named in the old ContentsData_<index>.dat
         * record that the new zip for that index no longer contains. Example: the old record lists
         * a.bin and b.bin and the new zip lists b.bin and c.bin, so only a.bin is deleted. Does
         * nothing for a negative index, a missing record, or a zip with no listed names.
         */
        public void deleteStaleContentsFiles(Context context, int index) {
            if(index < 0) {
                Log.e(TAG, "ERROR :: Invalid contentsFileIndex " + index);
                return;
            }

            File outDir = AppUtils.getDataDir(context);
            // The contents name here refers to the downloaded zip, which must still exist.
            // downloadContents calls this before deleting the zips.
            File contentsDir = new File(outDir, AppUtils.getContentsDirName(index));

            // progress data parsing
            String contentsData = readFileAsString(new File(outDir, String.format("ContentsData_%d.dat", index)));
            ArrayList<String> currentFileNameArrayList = NetworkUtil.listFileNames(contentsDir);

            if(contentsData != null) {
                if (currentFileNameArrayList != null && currentFileNameArrayList.size() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(contentsData);
                        JSONArray fileArray = jsonObject.getJSONArray(fileListKey);
                        int fileArraySize = fileArray.length();
                        for (int x = 0; x < fileArraySize; x++) {
                            JSONObject fileObject = fileArray.getJSONObject(x);
                            if (fileObject != null && fileObject.getString(fileNameKey) != null) {
                                String fileName = fileObject.getString(fileNameKey);

                                boolean deleteFlag = true;
                                for (int y = 0; y < currentFileNameArrayList.size(); y++) {
                                    if (fileName.equals(currentFileNameArrayList.get(y))) {
                                        currentFileNameArrayList.remove(y);
                                        deleteFlag = false;
                                        break;
                                    }
                                }

                                if (deleteFlag) {
                                    File target = new File(outDir, fileName);
                                    target.delete();
                                }
                            } else {
                                Log.e(TAG, "ERROR :: wrong data file.");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * The parsed first bytes of vDATA.fx. Every field keeps -1 when the file is missing or
         * can't be read. A type 2 header stores its entry count in version.
         */
        class FileHeader {
            //type 1 : [1, FirstZipSize(long), SecondZipSize(long)]
            //type 2 : [2, entry count(int)]
            int type = -1;
            long firstSize = -1;
            long secondSize = -1;
            int version = -1;

            FileHeader(File verifyFile) {
                // A missing file leaves type at -1, which fails every type ≥ 2 test in this class.
                if(verifyFile != null && verifyFile.exists() && verifyFile.isFile()) {
                    byte[] tmp = new byte[headerSize];
                    FileInputStream fis = null;

                    try {
                        fis = new FileInputStream(verifyFile);
                        // Reads up to 1024 bytes, and a shorter file leaves the rest zero. Only
                        // the first 8 bytes (type 2) or 20 bytes (type 1) are parsed.
                        fis.read(tmp);
                        ByteBuffer bb = ByteBuffer.wrap(tmp);
                        type = bb.getInt();
                        switch (type) {
                            case 1:
                                firstSize = bb.getLong();
                                secondSize = bb.getLong();
                                break;
                            case 2:
                                version = bb.getInt();
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if(fis != null) {
                            try {
                                fis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            /**
             * Encodes only types 1 and 2: type 1 into 1024 bytes and type 2 into 256 bytes. The
             * 256-byte type 2 header is why readEntries skips entrySize rather than headerSize.
             */
            byte[] toBytes() {
                ByteBuffer bb = null;

                switch (type) {
                    case 1:
                        bb = ByteBuffer.allocate(headerSize);
                        bb.putInt(type);
                        bb.putLong(firstSize);
                        bb.putLong(secondSize);
                        break;
                    case 2:
                        bb = ByteBuffer.allocate(entrySize);
                        bb.putInt(type);
                        bb.putInt(version);
                        break;
                }

                return bb.array();
            }
        }

        class FileEntry {
            int index = -1;
            int nameLength = -1;
            String name = null;
            long fileLength = -1;
            long contentLength = -1;

            /**
             * Layout within 256 bytes: index (4), nameLength (4), the name bytes, fileLength (8),
             * contentLength (8), and zeros for the rest. The name must fit in 232 bytes.
             * nameLength must equal the name's byte count for readEntries to find fileLength;
             * writeVerification sets it from the character length, which matches for ASCII version
             * strings.
             */
            byte[] toBytes() {
                ByteBuffer bb = ByteBuffer.allocate(entrySize);

                bb.putInt(index);
                bb.putInt(nameLength);
                bb.put(name.getBytes());
                bb.putLong(fileLength);
                bb.putLong(contentLength);

                return bb.array();
            }
        }
    }

    /**
     * Background yes/no check of whether DownloadTask has work to do; the Boolean result goes to
     * TaskListener.onFinished. Each step returns true as soon as it finds a reason, so the later
     * steps, which fetch from the server, run only when everything before them passed.
     */
    public static class VerifyTask extends AsyncTask<Void, Void, Boolean> {
        Context context;
        private TaskListener listener;

        public VerifyTask(Context context, TaskListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(listener != null) {
                listener.onStarted();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // If the package check throws, the task reports that a download is needed.
                FitnApi.checkAllowedPackage(context);
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }

            boolean isCorrectFile = false;
            File verificationFile = new File(AppUtils.getDataDir(context), "vDATA.fx");

            // Check ContentsFile
            DataFileManager dataFileManager = new DataFileManager(verificationFile);
            // Offline, the server comparison is skipped and only the local checks that follow
            // decide.
            if(FittingModeUtils.isNetworkAvailable(context)) {
                DataFileManager.FileHeader header = dataFileManager.readHeader();

                // A missing header, a header below type 2, or an incomplete entry list means the
                // zips were never fully recorded, so a download is needed.
                if (header != null && header.type >= 2) {
                    ArrayList<DataFileManager.FileEntry> entryArray = dataFileManager.readEntries(verificationFile, header.version);
                    if (entryArray != null && entryArray.size() == header.version) {
                        ContentsList contentsList = FitnApi.fetchDataZipInfo();
                        if(contentsList != null && contentsList.baseUrl != null) {
                            for (int x = 0; x < header.version; x++) {
                                // For each zip, a download is needed when the server version is
                                // not positive, the server file size differs, or the server
                                // version is newer than the one stored in the entry name. Example:
                                // stored size 5000 with "v3" against server size 5000 with "v4"
                                // gives true.
                                if (isPositiveVersion(contentsList.getZipVersion(x))) {
                                    DataFileManager.FileEntry entry = entryArray.get(x);
                                    long serverFileSize = DownloadManager.fetchFileSize(context, contentsList.getZipUrl(x), debugEnabled);
                                    if (entry.fileLength == serverFileSize) {
                                        // check version
                                        if (isNewerVersion(contentsList.getZipVersion(x), entry.name)) {
                                            // found new version
                                            isCorrectFile = true;
                                            break;
                                        }
                                    } else {
                                        isCorrectFile = true;
                                        break;
                                    }
                                } else {
                                    isCorrectFile = true;
                                    break;
                                }
                            }
                        } else {
                            // Without usable server zip info, only the stored zip sizes are
                            // compared with the sizes reported for each zip URL.
                            for(int x=0; x<header.version; x++) {
                                DataFileManager.FileEntry entry = entryArray.get(x);
                                long fileSize = DownloadManager.fetchFileSize(context, contentsList.getZipUrl(x), debugEnabled);
                                if(entry.fileLength != fileSize) {
                                    isCorrectFile = true;
                                    break;
                                }
                            }
                        }
                    } else {
                        isCorrectFile = true;
                    }
                } else {
                    isCorrectFile = true;
                }
            }

            // Even when the server agrees, files that are missing or changed on disk since the
            // last verification (verifyFiles false) still require a download.
            if(isCorrectFile || !dataFileManager.verifyFiles(context)) {
                isCorrectFile = true;
            } else {
                isCorrectFile = false;
            }
            if(isCorrectFile) {
                return isCorrectFile;
            }

            // check legacy
            boolean isExist = false;
            // Any sign of a legacy layout that has not yet been converted means DownloadTask has
            // work to do.
            if (AppUtils.isLegacyLayout(context) || hasRecFolder(context) || hasDatFolder(context)) {
                isExist = true;
            }
            if(isExist) {
                return isExist;
            }

            // check blendShape
            AppUtils.TaskResult blendShapeResult = FitnApi.fetchBlendVersion(context);
            // A server blend-shape version above the local one requires a download. A failed fetch
            // or a missing version is ignored here.
            if (blendShapeResult.resultCode == -1 && blendShapeResult.extra != null
                    && AppUtils.getLocalBlendVersion(context) < (Integer) blendShapeResult.extra) {
                isExist = true;
            }
            if(isExist) {
                return isExist;
            }

            // check real video data
            if(!AppUtils.isInitialized(context)) {
                // These checks run only once first-time init is done. Migration must be finished
                // (sync state 2) and both child default items registered before the server videos
                // are compared.
                if(AppUtils.getSyncState(context) != 2) {
                    return true;
                }
                if(!hasCoreRecord(context)) {
                    return true;
                }

                // Decides per server video the same way downloadAllVideos does. For the default
                // size of its gender and age, an item not yet downloaded (state other than 1) or
                // older than the server needs a download. For any other size, only a newer server
                // version counts. Videos with no local item are ignored.
                FitnApi.VideoTask.VideoResult result = FitnApi.VideoTask.fetchDefaultVideos("all", "all");
                if(result != null && result.resultCode == -1 && result.video != null && result.video.entries != null) {
                    for(VideoList.VideoEntry item : result.video.entries) {
                        if(item.videoUrl != null) {
                            String bodySize = getBodySizeTag(item);
                            if(bodySize != null && item.sex != null && !item.sex.isEmpty()) {
                                AvatarManager.DownloadItem downloadItem = findRealData(context, item.sex, item.kidsYn, bodySize);
                                if(downloadItem != null) {
                                    boolean isExistData = false;
                                    switch(downloadItem.gender) {
                                        case 1:
                                            switch(downloadItem.age) {
                                                case 1: // Child
                                                    if(bodySize.equals("130")) {
                                                        isExistData = true;
                                                    }
                                                    break;
                                                case 2: // Adult
                                                    if(bodySize.equals("44")) {
                                                        isExistData = true;
                                                    }
                                                    break;
                                            }
                                            break;
                                        case 2:
                                            switch(downloadItem.age) {
                                                case 1: // Child
                                                    if(bodySize.equals("160")) {
                                                        isExistData = true;
                                                    }
                                                    break;
                                                case 2: // Adult
                                                    if(bodySize.equals("105")) {
                                                        isExistData = true;
                                                    }
                                                    break;
                                            }
                                            break;
                                    }

                                    if(isExistData) {
                                        if (downloadItem.downloadState != 1) {
                                            isExist = true;
                                        } else {
                                            if (item.version > downloadItem.version) {
                                                isExist = true;
                                            }
                                        }
                                    } else {
                                        if (item.version > downloadItem.version) {
                                            isExist = true;
                                        }
                                    }

                                    if(isExist) {
                                        break;
                                    }
                                }
                            } else {
                                Log.d(TAG, "Wrong size & gender");
                            }
                        }
                    }
                }
            } else {
                // Still in first-time init, so the default data must be downloaded.
                isExist = true;
            }

            // No avatar items at all, or no child avatar item for either gender (hasAllRecords),
            // also requires a download.
            ArrayList<AvatarItem> items = AvatarManager.getInstance(context).getAvatarItems();
            if(items == null || items.size() <= 0) {
                isExist = true;
            }

            if(isExist == false) {
                isExist = !hasAllRecords(context);
            }

            return isExist;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Runs on the main thread, only for a task that was not cancelled.
            if(listener != null) {
                listener.onFinished(result);
            }
        }

        /**
         * Tells a listener that is still set that nothing needs downloading. After cancelTask the
         * listener is already null, so nothing is reported.
         */
        @Override
        protected void onCancelled() {
            if(listener != null) {
                listener.onFinished(false);
            }
        }

        /**
         * Cancels with interruption and drops the listener. When called on the main thread, the
         * listener is cleared before onCancelled can run there, so the caller hears nothing
         * further. A finished task is left alone.
         */
        public void cancelTask() {
            if(getStatus() != Status.FINISHED) {
                cancel(true);
                listener = null;
            }
        }
    }

    /**
     * Performs the whole update in downloadContents and also serves as DownloadManager's progress
     * listener, turning per-file percentages into one percentage for the whole batch. fileSizes,
     * totalBytes and fileIndex are reset by each stage before it uses them.
     */
    public static class DownloadTask extends AsyncTask<Void, Integer, Integer> implements DownloadManager.ProgressListener {
        private Context context;
        private ProgressListener listener;
        /**
         * The shared result handed to onResult. Stages put extra data here, such as a size for
         * code 4, and onPostExecute or onCancelled sets its code.
         */
        private AppUtils.TaskResult result = new AppUtils.TaskResult();
        private ContentsList contents;

        // download
        private long downloadedBytes, currentFileBytes, totalBytes;
        /**
         * Position in fileSizes of the file currently downloading. It is incremented after each
         * success, so fileSizes.get(fileIndex) gives the current file's expected size.
         */
        private int fileIndex;
        /**
         * Expected sizes in the order the current stage fetches its files. They feed onProgress
         * and the per-file byte counts.
         */
        private ArrayList<Long> fileSizes;
        /**
         * Animation and video targets of the current downloadRealData call, used afterwards to
         * move or delete their temporary files.
         */
        private ArrayList<DownloadFile> downloadFiles;
        /**
         * Copies made by collectRecordFiles, waiting to be renamed into place by renameCopiedFiles
         * or deleted by deleteCopiedTempFiles.
         */
        private ArrayList<DownloadEntry> pendingEntries;

        public DownloadTask(Context context, ProgressListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            if(listener != null) {
                listener.onStart();
            }
        }

        /**
         * Cancels with interruption. The running stage stops at its next isCancelled check, and
         * onCancelled reports -2 instead of onPostExecute running.
         */
        public void stopTask() {
            Log.d(TAG, "stopTask()+");
            if(getStatus() != Status.FINISHED) {
                cancel(true);
            }
        }

        /**
         * A cancelled AsyncTask skips onPostExecute, so the -2 code is set and the listener is
         * called here instead.
         */
        @Override
        protected void onCancelled(Integer result) {
            Log.d(TAG, "onCancelled()+");
            this.result.resultCode = -2;
            if(listener != null) {
                listener.onResult(this.result);
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                FitnApi.checkAllowedPackage(context);
            } catch (RuntimeException e) {
                // A refused package (the licence check) ends the task with 2, not the app.
                Log.e(TAG, "ERROR :: " + e.getMessage());
                return 2;
            }
            return downloadContents();
        }

        /** The content update that follows the package check. */
        Integer downloadContents() {
            // -1 means success. Each stage either returns its failure code at once or leaves -1
            // for the next stage.
            int resultCode = -1;
            int downloadResult;

            if(context != null) {
                // Step type 0 with progress 0 is published before any sizes are known.
                publishProgress(0, 0);

                // Resets all batch progress state, because these fields belong to the task and
                // carry over between stages.
                contents = null;
                fileSizes = new ArrayList<>();
                fileIndex = 0;
                totalBytes = 0;
                downloadedBytes = 0;

                ArrayList<Integer> downloadIndexArray = new ArrayList<>();
                File verificationFile = new File(AppUtils.getDataDir(context), "vDATA.fx");
                DataFileManager dataFileManager = new DataFileManager(verificationFile);

                contents = FitnApi.fetchDataZipInfo();
                // A missing or empty base URL or version string ends the task with 11 before
                // anything is downloaded.
                if(contents.baseUrl == null || contents.baseVersion == null || contents.headVersion == null
                        || contents.baseUrl.length() <= 0 || contents.baseVersion.length() <= 0 || contents.headVersion.length() <= 0) {
                    return 11;
                }

                // Offline, no zip is queued by comparison; only broken records found below can
                // queue one.
                if(FittingModeUtils.isNetworkAvailable(context)) {
                    DataFileManager.FileHeader header = dataFileManager.readHeader();

                    if (header != null && header.type >= 2) {
                        ArrayList<DataFileManager.FileEntry> entryArray = dataFileManager.readEntries(verificationFile, header.version);

                        // With a complete entry list, a zip is queued only when its server size
                        // differs from the stored fileLength or its server version is newer than
                        // the stored name. A non-positive server version ends the task with 14.
                        if (entryArray != null && entryArray.size() == header.version) {
                            if(contents != null && contents.baseUrl != null) {
                                for (int x = 0; x < header.version; x++) {
                                    DataFileManager.FileEntry entry = entryArray.get(x);
                                    if(isPositiveVersion(contents.getZipVersion(x))) {
                                        long serverFileSize = DownloadManager.fetchFileSize(context, contents.getZipUrl(x), debugEnabled);
                                        if (entry.fileLength != serverFileSize) {
                                            downloadIndexArray.add(x);
                                            fileSizes.add(serverFileSize);
                                            totalBytes += serverFileSize;
                                        } else {
                                            if (isNewerVersion(contents.getZipVersion(x), entry.name)) {
                                                downloadIndexArray.add(x);
                                                fileSizes.add(serverFileSize);
                                                totalBytes += serverFileSize;
                                            }
                                        }
                                    } else {
                                        return 14;
                                    }
                                }
                            } else {
                                return 1;
                            }
                        } else {
                            // An incomplete entry list, or a missing header or one below type 2,
                            // queues all three zips with their server sizes.
                            for (int x = 0; x < 3; x++) {
                                downloadIndexArray.add(x);

                                long serverFileSize = DownloadManager.fetchFileSize(context, contents.getZipUrl(x), debugEnabled);
                                fileSizes.add(serverFileSize);
                                totalBytes += serverFileSize;
                            }
                        }
                    } else {
                        for (int x = 0; x < 3; x++) {
                            downloadIndexArray.add(x);

                            long serverFileSize = DownloadManager.fetchFileSize(context, contents.getZipUrl(x), debugEnabled);
                            fileSizes.add(serverFileSize);
                            totalBytes += serverFileSize;
                        }
                    }
                }

                // Zips whose extracted files are missing or changed on disk are fetched as well,
                // even when the server comparison found nothing. contains() keeps an index from
                // being queued twice.
                ArrayList<Integer> brokenArray = dataFileManager.findBrokenIndexes(context);
                if(brokenArray != null && brokenArray.size() > 0) {
                    for(int x=0; x<brokenArray.size(); x++) {
                        int index = brokenArray.get(x);
                        if(!downloadIndexArray.contains(index)) {
                            downloadIndexArray.add(index);

                            long serverFileSize = DownloadManager.fetchFileSize(context, contents.getZipUrl(index), debugEnabled);
                            fileSizes.add(serverFileSize);
                            totalBytes += serverFileSize;
                        }
                    }
                }

                // When nothing is queued, control goes straight to the video stages with
                // resultCode still -1.
                if(downloadIndexArray != null && downloadIndexArray.size() > 0) {
                    if (isCancelled()) {
                        Log.d(TAG, "Cancel task");
                        return -2;
                    }

                    publishProgress(1, 0);
                    File outFile = null;

                    for (int x = 0; x < downloadIndexArray.size(); x++) {
                        // fileSizes was filled in the same order as downloadIndexArray, and
                        // fileIndex equals x while downloads succeed, so it finds this zip's size
                        // for onProgress.
                        currentFileBytes = fileSizes.get(fileIndex);

                        // download
                        String firstZipLink = contents.getZipUrl(downloadIndexArray.get(x));
                        outFile = new File(AppUtils.getDataDir(context), AppUtils.getContentsDirName(downloadIndexArray.get(x)));
                        // Each zip is saved under its contents name in the data directory. These
                        // files are what deleteStaleContentsFiles lists and what writeVerification
                        // measures.
                        downloadResult = DownloadManager.downloadBusting(context, firstZipLink, outFile.getAbsolutePath(), false, debugEnabled, this);
                        if (downloadResult != -1) {
                            Log.e(TAG, "ERROR :: download data file fail.");
                            resultCode = downloadResult;

                            // For code 4, the zip's server size goes into the shared result's
                            // extra.
                            if (downloadResult == 4) {
                                long serverFileSize = DownloadManager.fetchFileSize(context, firstZipLink, debugEnabled);
                                result.extra = serverFileSize;
                            }
                            break;
                        } else {
                            downloadedBytes += fileSizes.get(fileIndex);
                            fileIndex++;
                        }
                    }
                    // Step 3 at 100 marks the end of the zip download stage.
                    publishProgress(3, 100);

                    if(resultCode == -1) {
                        // Order matters. Stale files are deleted using the old records before
                        // extraction. writeVerification then replaces those records, reading zip
                        // sizes and names before the zips are removed below.
                        dataFileManager.deleteStaleFiles(context, downloadIndexArray);

                        for(int x=0; x<downloadIndexArray.size(); x++) {
                            outFile = new File(AppUtils.getDataDir(context), AppUtils.getContentsDirName(downloadIndexArray.get(x)));
                            // Stops at the first zip that fails to extract. Zips extracted before
                            // it stay in place, and no new record is written.
                            resultCode = unzipAndMoveFiles(context, outFile);
                            if(resultCode != -1) {
                                break;
                            }
                        }

                        if(resultCode == -1) {
                            if(dataFileManager.writeVerification(context, downloadIndexArray, contents)) {
                                // Re-reads everything just written. A failure here or in writing
                                // the records gives code 3.
                                if(dataFileManager.verifyFiles(context)) {
                                    Log.i(TAG, "Verify alright!");
                                } else {
                                    resultCode = 3;
                                    Log.e(TAG, "ERROR :: verify error");
                                }
                            } else {
                                resultCode = 3;
                                Log.e(TAG, "ERROR :: verification file error");
                            }

                            // AvatarHelper.clearCache runs after a successful extraction, whether
                            // or not verification passed.
                            AvatarHelper.clearCache();
                        }
                    }

                    // delete zip
                    for(int x=0; x<downloadIndexArray.size(); x++) {
                        // Zips are deleted in every outcome, including failures, once verification
                        // no longer needs them.
                        outFile = new File(AppUtils.getDataDir(context), AppUtils.getContentsDirName(downloadIndexArray.get(x)));
                        if(outFile.exists()) {
                            outFile.delete();
                        }
                    }
                }

                // Return If fail downloading zip
                if(resultCode != -1) {
                    return resultCode;
                } else {
                    // A cancel during the zip stage is reported here, before the video stages
                    // start.
                    if(isCancelled()) {
                        Log.d(TAG, "Cancel task");
                        return -2;
                    }
                }

                // Clears progress state before the video stages, which set fileSizes and
                // totalBytes again through prepareDownloads.
                if(fileSizes != null) { fileSizes.clear(); fileSizes = null; }
                fileIndex = 0;
                totalBytes = 0;
                downloadedBytes = currentFileBytes = 0;

                // true means first-time initialization has not finished; it is cleared below only
                // after the default videos have downloaded.
                boolean isFirstInit = AppUtils.isInitialized(context);

                publishProgress(0, 0);

                // First init: registers and downloads every default video, then marks init as done
                // and sets sync state 2, which both isDataValid and VerifyTask require.
                if(isFirstInit) { // new user
                    AppUtils.TaskResult defaultResult = initDefaultRealData(context);
                    resultCode = defaultResult.resultCode;
                    if(defaultResult.resultCode == -1) {
                        AppUtils.setInitialized(context, false);
                        AppUtils.setSyncState(context, 2);
                    } else {
                        this.result.extra = defaultResult.extra;
                    }
                } else { // logged user
                    boolean isOldUser = false;
                    // Sync state 0: non-FREE real videos are removed, then the defaults are
                    // registered and downloaded again. Success moves sync state to 1; failure ends
                    // the task.
                    if(AppUtils.getSyncState(context) == 0) {
                        isOldUser = true;
                        removeNonFreeItems();

                        AppUtils.TaskResult defaultResult = initDefaultRealData(context);
                        resultCode = defaultResult.resultCode;
                        if(defaultResult.resultCode == -1) {
                            AppUtils.setSyncState(context, 1);
                        } else {
                            this.result.extra = defaultResult.extra;
                            return resultCode;
                        }
                    }

                    // Missing child defaults (130 for gender 1, 160 for gender 2) are downloaded
                    // before any further video check.
                    if(!hasCoreRecord(context)) {
                        AppUtils.TaskResult defaultResult = downloadKidsDefaultVideo(context);
                        resultCode = defaultResult.resultCode;

                        if (defaultResult.resultCode != -1) {
                            this.result.extra = defaultResult.extra;
                            return resultCode;
                        }
                    }

                    // check default real videos
                    if(!isOldUser) {
                        // Users already past the sync-state-0 step get newer server versions of
                        // their videos. Users who just went through that step skip this, since
                        // their defaults were freshly downloaded.
                        AppUtils.TaskResult realResult = downloadAllVideos();
                        resultCode = realResult.resultCode;
                        if(realResult.resultCode != -1) {
                            this.result.extra = realResult.extra;
                        }
                    }
                }

                if(resultCode != -1) {
                    return resultCode;
                } else {
                    if(isCancelled()) {
                        Log.d(TAG, "Cancel task");
                        return -2;
                    }
                }

                // Convert legacy data
                publishProgress(3, 100);
                // Legacy conversion runs only after every download stage has succeeded.
                if (AppUtils.isLegacyLayout(context)) {
                    AppUtils.TaskResult copyResult;
                    if (hasRecFolder(context)) {
                        // REC videos are first copied to "_tmp" files. Only when every copy
                        // succeeds are they renamed over their targets and the REC folder deleted,
                        // so a failure leaves REC in place.
                        copyResult = collectRecordFiles();
                        resultCode = copyResult.resultCode;
                        if (copyResult.resultCode != -1) {
                            deleteCopiedTempFiles();
                            this.result.extra = copyResult.extra;
                            return resultCode;
                        }
                        renameCopiedFiles();

                        NetworkUtil.deleteRecursive(new File(NetworkUtil.getDataRoot(context), "REC"));
                    }

                    if(hasDatFolder(context)) {
                        // On a DAT failure the whole clothes root is deleted and the DAT folder is
                        // kept.
                        copyResult = copyDatFolderFiles();
                        resultCode = copyResult.resultCode;
                        if(copyResult.resultCode != -1) {
                            NetworkUtil.deleteRecursive(AppUtils.getClothesRoot(context));
                            this.result.extra = copyResult.extra;
                            return resultCode;
                        }
                        // delete the DAT folder
                        NetworkUtil.deleteRecursive(new File(NetworkUtil.getDataRoot(context), "DAT"));
                    }

                    // Cleared only after both legacy folders have been converted.
                    AppUtils.setLegacy(context, false);
                }

                if(resultCode != -1) {
                    return resultCode;
                } else {
                    if(isCancelled()) {
                        Log.d(TAG, "Cancel task");
                        return -2;
                    }
                }

                // blend shape
                AppUtils.TaskResult blendShapeResult = FitnApi.fetchBlendVersion(context);
                // The blend fetch's code becomes the task's result, so a failed fetch fails the
                // task even when all downloads succeeded.
                resultCode = blendShapeResult.resultCode;
                if (blendShapeResult.resultCode == -1 && blendShapeResult.extra != null) {
                    int local = AppUtils.getLocalBlendVersion(context);
                    int server = (Integer) blendShapeResult.extra;
                    // A newer server blend version deletes every "Base" clothes folder before the
                    // new version number is saved. A lower server version is only logged.
                    if (local < server) {
                        deleteBaseDirectories();
                        AppUtils.setBlendVersion(context, server);
                    } else if(local > server) {
                        Log.e(TAG, "ERROR :: IllegalState - server blendShape wrong version.");
                    }
                } else {
                    Log.e(TAG, "BlendShapeResult resultCode : " + blendShapeResult.resultCode + ", extra : " + blendShapeResult.extra);
                }
            } else {
                Log.e(TAG, "ERROR :: param is null.");
                resultCode = 1;
            }
            return resultCode;
        }

        /**
         * Deletes the stored video files of every registered real video except those with body
         * size FREE, through MediaDataRepository.
         */
        private void removeNonFreeItems() {
            MediaDataRepository repository = new MediaDataRepository(context);

            ArrayList<AvatarManager.DataItem> dataItems = repository.getAllRealVideoDataList();
            if(dataItems != null) {
                for (AvatarManager.DataItem dataItem : dataItems) {
                    if (!dataItem.bodySize.equals("FREE")) {
                        repository.removeRealVideoFile(dataItem.id, false);
                    }
                }
            }
        }

        /**
         * Registers every default video from the server with AvatarManager, then downloads the
         * four default sizes: 44 and 130 for gender 1 and 105 and 160 for gender 2. Returns -1 on
         * success, 10 when the list fetch fails, 3 for a bad or empty list, -2 when cancelled, or
         * the failing download's code. Any failure removes every non-FREE data item again.
         */
        private AppUtils.TaskResult initDefaultRealData(Context context) {
            AppUtils.TaskResult result = new AppUtils.TaskResult();
            result.resultCode = 0;

            ArrayList<Integer> dataIds = new ArrayList<>();
            AvatarManager avatarManager = AvatarManager.getInstance(this.context);

            FitnApi.VideoTask.VideoResult listResult = null;
            AppUtils.TaskResult downloadRealDataResult = null;

            // Asks for the default videos with "all" for both filters. A fetch code of -1 means
            // the list arrived.
            listResult = FitnApi.VideoTask.fetchDefaultVideos("all", "all");
            if(listResult != null && listResult.resultCode == -1) {
                if(listResult.video != null && listResult.video.entries != null) {
                    for(VideoList.VideoEntry item : listResult.video.entries) {
                        if(item.videoUrl != null) {
                            String bodySize = getBodySizeTag(item);
                            // A video without an all-digit path segment or without a sex stops
                            // registration with code 3.
                            if(bodySize == null || item.sex == null || item.sex.length() <= 0) {
                                result.resultCode = 3;
                                break;
                            }

                            int gender = 0;
                            // Unknown sex values are skipped instead of failing the whole list.
                            if(item.sex.equals("woman")){ gender = 1; }
                            else if(item.sex.equals("man")) { gender = 2; }
                            else {
                                Log.e(TAG, "[ERROR] :: Wrong value in InitDefaultRealData(), item.gender : " + item.sex);
                                continue;
                            }

                            int age = item.kidsYn ? 1 : 2;
                            String videoFileName = String.format("Video_%s.mp4", bodySize);
                            String animFileName = String.format("Animation_%s.bin", bodySize);

                            File charFolder = AppUtils.getCharacterDir(this.context, gender, age);
                            File videoFile = new File(charFolder, videoFileName);
                            File animFile = new File(charFolder, animFileName);

                            // When files already exist under the size-based names, the current
                            // time becomes the local version; otherwise the local version is "0".
                            String localVersion = "0";
                            if(videoFile.exists() && animFile.exists()) {
                                localVersion = String.valueOf(System.currentTimeMillis());
                            }

                            // Every video is registered, but only the default sizes collected in
                            // dataIds are downloaded now.
                            int id = avatarManager.addDownloadItem(gender, age, localVersion, bodySize, item.animationUrl, item.videoUrl, item.captureUrl, item.backgroundUrl, item.version);

                            if(gender == 2) {
                                if(age == 1) {
                                    if(bodySize.equals("160")) {
                                        dataIds.add(id);
                                    }
                                } else if(age == 2) {
                                    if(bodySize.equals("105")) {
                                        dataIds.add(id);
                                    }
                                } else {
                                    Log.e(TAG, "[ERROR] :: Wrong value in InitDefaultRealData(), gender : " + gender + ", age : " + age);
                                }
                            } else if(gender == 1) {
                                if(age == 1) {
                                    if(bodySize.equals("130")) {
                                        dataIds.add(id);
                                    }
                                } else if(age == 2) {
                                    if(bodySize.equals("44")) {
                                        dataIds.add(id);
                                    }
                                } else {
                                    Log.e(TAG, "[ERROR] :: Wrong value in InitDefaultRealData(), gender : " + gender + ", age : " + age);
                                }
                            } else {
                                Log.e(TAG, "[ERROR] :: Wrong value in InitDefaultRealData(), gender : " + gender + ", age : " + age);
                            }
                        }
                    }

                    // Cancellation is checked once, after registration and before any download
                    // starts.
                    if (!isCancelled() && !Thread.currentThread().isInterrupted()) {
                        if(dataIds != null && !dataIds.isEmpty()) {
                            // prepareDownloads fetches both file sizes of every queued item so
                            // progress covers the whole set. fileIndex is reset so the loop walks
                            // those sizes in the same order.
                            prepareDownloads(avatarManager, dataIds);

                            fileIndex = 0;
                            for (int id : dataIds) {
                                AvatarManager.DownloadItem item = avatarManager.getDownloadItem(id);
                                // The item's own version and capture URL are stored once its files
                                // are in place.
                                downloadRealDataResult = downloadRealData(item, item.version, item.captureUrl);
                                result.resultCode = downloadRealDataResult.resultCode;

                                if(result.resultCode != -1) {
                                    result.extra = downloadRealDataResult.extra;
                                    break;
                                }
                            }
                        } else {
                            result.resultCode = 3;
                        }
                    } else {
                        result.resultCode = -2;
                    }
                } else {
                    result.resultCode = 3;
                }
            } else {
                result.resultCode = 10;
            }

            // Any failure removes every non-FREE data item, including those registered above.
            if(result.resultCode != -1) {
                // Delete All Default Real Data
                ArrayList<AvatarManager.DataItem> items = avatarManager.getDataItems();
                // delete real data
                if(items != null) {
                    for (AvatarManager.DataItem dataItem : items) {
                        if (!dataItem.bodySize.equals("FREE")) {
                            avatarManager.removeDownloadItem(dataItem.id);
                        }
                    }
                }
            }

            return result;
        }

        /**
         * Child-only counterpart of initDefaultRealData. It registers each listed video as age 1
         * with local version "0" and downloads size 160 for gender 2 and size 130 for gender 1.
         * Result codes are the same as initDefaultRealData's. On failure every age-1 data item is
         * removed.
         */
        private AppUtils.TaskResult downloadKidsDefaultVideo(Context context) {
            AppUtils.TaskResult result = new AppUtils.TaskResult();
            result.resultCode = 0;

            ArrayList<Integer> dataIds = new ArrayList<>();
            AvatarManager avatarManager = AvatarManager.getInstance(this.context);

            FitnApi.VideoTask.VideoResult listResult = null;
            AppUtils.TaskResult downloadRealDataResult = null;

            // The second filter is "1" here instead of "all"; every entry is registered with age 1
            // below.
            listResult = FitnApi.VideoTask.fetchDefaultVideos("all", "1");
            if(listResult != null && listResult.resultCode == -1) {

                if(listResult.video != null && listResult.video.entries != null) {
                    for(VideoList.VideoEntry item : listResult.video.entries) {
                        if(item.videoUrl != null) {
                            String bodySize = getBodySizeTag(item);
                            if(bodySize == null || item.sex == null || item.sex.length() <= 0) {
                                result.resultCode = 3;
                                break;
                            }

                            int gender = 0;
                            if(item.sex.equals("woman")){ gender = 1; }
                            else if(item.sex.equals("man")) { gender = 2; }
                            else {
                                Log.e(TAG, "[ERROR] :: Wrong value in DownloadKidsDefaultRealVideo(), item.gender : " + item.sex);
                                continue;
                            }

                            int id = avatarManager.addDownloadItem(gender, 1, "0", bodySize, item.animationUrl, item.videoUrl, item.captureUrl, item.backgroundUrl, item.version);

                            if (gender == 2) {
                                if (bodySize.equals("160")) {
                                    dataIds.add(id);
                                }
                            } else if (gender == 1) {
                                if (bodySize.equals("130")) {
                                    dataIds.add(id);
                                }
                            } else {
                                Log.e(TAG, "[ERROR] :: Wrong value in DownloadKidsDefaultRealVideo(), gender : " + gender + ", age : 1");
                            }
                        }
                    }

                    if (!isCancelled() && !Thread.currentThread().isInterrupted()) {
                        if(dataIds != null && !dataIds.isEmpty()) {
                            prepareDownloads(avatarManager, dataIds);

                            fileIndex = 0;
                            for (int id : dataIds) {
                                AvatarManager.DownloadItem item = avatarManager.getDownloadItem(id);
                                downloadRealDataResult = downloadRealData(item, item.version, item.captureUrl);
                                result.resultCode = downloadRealDataResult.resultCode;

                                if(result.resultCode != -1) {
                                    result.extra = downloadRealDataResult.extra;
                                    break;
                                }
                            }
                        } else {
                            result.resultCode = 3;
                        }
                    } else {
                        result.resultCode = -2;
                    }
                } else {
                    result.resultCode = 3;
                }
            } else {
                result.resultCode = 10;
            }

            if(result.resultCode != -1) {
                // Delete All Default Real Data
                ArrayList<AvatarManager.DataItem> items = avatarManager.getDataItems();
                // delete real data
                if(items != null) {
                    // Removes all age-1 items, including any registered before this call.
                    for (AvatarManager.DataItem dataItem : items) {
                        if (dataItem.age == 1) {
                            avatarManager.removeDownloadItem(dataItem.id);
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // maximum is always 100. values[0] is the step type and values[1] the percentage.
            if(listener != null) {
                listener.onProgress(values[0], 100, values[1]);
            }
        }

        @Override
        protected void onPostExecute(Integer resCode) {
            // Runs only when the task was not cancelled. The returned code overwrites any code a
            // stage stored, while extra keeps whatever the stages put there.
            this.result.resultCode = resCode;

            if(listener != null) {
                listener.onResult(this.result);
            }
        }

        @Override
        public void onProgress(int progress) {
            if(fileSizes != null && fileSizes.size() > 0 && totalBytes > 0) {
                // With known sizes, progress covers the whole batch. Example: files of 300 and 100
                // bytes, with the first done (downloadedBytes 300) and the second at 50 percent,
                // give (300 + 100 × 50 / 100) × 100 / 400 = 87.
                publishProgress(1, (int)(((downloadedBytes + (currentFileBytes * progress / 100)) * 100) / totalBytes));
            } else {
                // Without sizes, the file's own percentage is passed on, clamped to the range 0 to
                // 100.
                if(progress < 0) {
                    publishProgress(1, 0);
                } else if(progress >= 100) {
                    publishProgress(1, 100);
                } else {
                    publishProgress(1, progress);
                }
            }
        }

        /**
         * Extracts the downloaded zip into a scratch directory and moves each regular file it
         * lists into the data directory, replacing files of the same name. Returns -1 on success,
         * 1 for a missing zip or null context, or 3 for a failed unzip or an unlistable zip.
         * Returns 4 when unzipFile returns a positive value, which is stored in the shared
         * result's extra.
         */
        private int unzipAndMoveFiles(Context context, File targetFile) {
            int resultCode = 3;
            Log.d(TAG, "InitializeFittingFiles()+");
            if(context != null && targetFile != null && targetFile.exists()) {
                // The scratch directory is emptied first so that leftovers from an earlier run
                // aren't mixed in. It is deleted again at the end whatever the result.
                File unziped = AppUtils.getUnzipDir(context);
                if(unziped.exists()) {
                    NetworkUtil.deleteRecursive(unziped);
                }

                // unzipFile's return value decides the outcome: 0 is success, a positive value
                // gives code 4, and a negative value gives code 3.
                long freeSize = NetworkUtil.unzipFile(targetFile, unziped);
                if(freeSize == 0) {
                    File dataDir = AppUtils.getDataDir(context);

                    // Names are taken from the zip itself, so only what this zip contains is
                    // moved. Files keep their relative paths, and missing parent folders are
                    // created.
                    ArrayList<String> fileList = NetworkUtil.listFileNames(targetFile);
                    if(fileList != null) {
                        File src = null, dst = null;
                        for (String fileName : fileList) {
                            src = new File(unziped, fileName);
                            if (src.exists() && src.isFile()) {
                                dst = new File(dataDir, fileName);
                                if (dst.exists()) {
                                    dst.delete();
                                } else {
                                    if (!dst.getParentFile().exists()) {
                                        dst.getParentFile().mkdirs();
                                    }
                                }

                                src.renameTo(dst);
                            }
                        }
                        resultCode = -1;
                    } else {
                        Log.e(TAG, "ERROR :: wrong zip file.");
                    }
                } else {
                    Log.e(TAG, "ERROR :: unzip fail.");
                    if(freeSize > 0) {
                        result.extra = freeSize;
                        resultCode = 4;
                    }
                }

                NetworkUtil.deleteRecursive(unziped);
            } else {
                Log.e(TAG, "ERROR :: param is wrong.");
                resultCode = 1;
            }
            return resultCode;
        }

        /**
         * Deletes the "Base" folder inside each type folder of each character folder under the
         * clothes root, i.e. <clothes>/<char>/<type>/Base; all other folders stay. Runs when the
         * server's blend-shape version is newer.
         */
        private void deleteBaseDirectories() {
            int i, j;
            File clothDir = AppUtils.getClothesRoot(context);
            if(clothDir.exists()) {
                File[] charArray = clothDir.listFiles();
                if(charArray != null) {
                    for(i=0; i<charArray.length; i++) {
                        File charFile = charArray[i];
                        if(charFile != null && charFile.exists() && charFile.isDirectory()) {
                            File[] typeArray = charFile.listFiles();
                            if(typeArray != null) {
                                for(j=0; j<typeArray.length; j++) {
                                    File typeFile = typeArray[j];
                                    if(typeFile != null) {
                                        File baseDir = new File(typeFile, "Base");
                                        if(baseDir.exists() && baseDir.isDirectory()) {
                                            Log.i(TAG, "Delete Directory : " + baseDir.getAbsolutePath());
                                            NetworkUtil.deleteRecursive(baseDir);
                                        } else {
                                            Log.e(TAG, "Cloth Type Base Directory is invalid : " + baseDir.getAbsolutePath());
                                        }
                                    } else {
                                        Log.e(TAG, "Cloth Type Directory is null.");
                                    }
                                }
                            } else {
                                Log.e(TAG, "Cloth Type Directorys array is null.");
                            }
                        } else {
                            Log.e(TAG, "Character Directory is invalid.");
                        }
                    }
                } else {
                    Log.e(TAG, "Character Directorys array is null.");
                }
            } else {
                Log.e(TAG, "Cloth Directory is not exist.");
            }
        }

        /**
         * Compares each server default video with the matching local item and downloads the ones
         * that changed. Returns -1 when nothing needed downloading or all downloads succeeded, and
         * -2 when cancelled. On failure it returns the list fetch's code, or the code of the first
         * download that failed.
         */
        private AppUtils.TaskResult downloadAllVideos() {
            // Download All RealVideo Data
            ArrayList<Integer> ids = new ArrayList<>();
            ArrayList<Integer> versions = new ArrayList<>();

            FitnApi.VideoTask.VideoResult listResult = FitnApi.VideoTask.fetchDefaultVideos("all", "all");
            AppUtils.TaskResult downloadRealDataResult = new AppUtils.TaskResult();
            // The fetch's code is kept as the result, so a failed list is returned unchanged and
            // an empty download set leaves -1.
            downloadRealDataResult.resultCode = listResult.resultCode;

            if(listResult != null && listResult.resultCode == -1 && listResult.video != null && listResult.video.entries != null) {
                AvatarManager avatarManager = AvatarManager.getInstance(context);

                for(VideoList.VideoEntry item : listResult.video.entries) {
                    if(item.videoUrl != null) {
                        String bodySize = getBodySizeTag(item);
                        if(bodySize != null && item.sex != null && !item.sex.isEmpty()) {
                            // Items are matched by sex, kids flag and body size. Server videos
                            // with no local item are only logged.
                            AvatarManager.DownloadItem downloadItem = findRealData(context, item.sex, item.kidsYn, bodySize);
                            if(downloadItem != null) {
                                boolean isExist = false;
                                boolean needDownload = false;

                                // Marks whether this item is the default size for its gender and
                                // age: 130 or 44 for gender 1, 160 or 105 for gender 2.
                                switch(downloadItem.gender) {
                                    case 1:
                                        switch(downloadItem.age) {
                                            case 1: // Child
                                                if(bodySize.equals("130")) {
                                                    isExist = true;
                                                }
                                                break;
                                            case 2: // Adult
                                                if(bodySize.equals("44")) {
                                                    isExist = true;
                                                }
                                                break;
                                        }
                                        break;
                                    case 2:
                                        switch(downloadItem.age) {
                                            case 1: // Child
                                                if(bodySize.equals("160")) {
                                                    isExist = true;
                                                }
                                                break;
                                            case 2: // Adult
                                                if(bodySize.equals("105")) {
                                                    isExist = true;
                                                }
                                                break;
                                        }
                                        break;
                                }

                                // Default sizes are downloaded when not yet downloaded (state
                                // other than 1) or when the server version is newer.
                                if(isExist) {
                                    if(downloadItem.downloadState != 1) {
                                        needDownload = true;
                                    } else {
                                        if(item.version > downloadItem.version) {
                                            needDownload = true;
                                        }
                                    }
                                } else {
                                    // For other sizes, a newer server version re-downloads an item
                                    // that is already downloaded. An item never downloaded only
                                    // has the new version recorded.
                                    Log.i(TAG, "Local Video Version : " + downloadItem.version + ", newest Version : " + item.version);
                                    if(item.version > downloadItem.version) {
                                        if(downloadItem.downloadState == 1) {
                                            needDownload = true;
                                        } else {
                                            avatarManager.updateDownloadItem(downloadItem.id, downloadItem.localVersion, item.version, item.captureUrl);
                                        }
                                    }
                                }

                                if(needDownload) {
                                    Log.i(TAG, "Download new video file : " + downloadItem.id);
                                    // The item keeps its current version until its download
                                    // succeeds. ids and versions are kept parallel, so the server
                                    // version reaches downloadRealData and is stored only then.
                                    avatarManager.updateDownloadItem(downloadItem.id, downloadItem.localVersion, downloadItem.version, item.captureUrl);
                                    ids.add(downloadItem.id);
                                    versions.add(item.version);
                                }
                            } else {
                                Log.d(TAG, "Real data is null(gender : " + item.sex + ", body size : " + bodySize + ")");
                            }
                        } else {
                            Log.d(TAG, "Wrong size & gender");
                        }
                    } else {
                        Log.d(TAG, "video url is null.");
                    }
                }

                // Cancellation is checked once, before any file is fetched.
                if (!isCancelled() && !Thread.currentThread().isInterrupted()) {
                    if(ids != null && !ids.isEmpty()) {
                        avatarManager = AvatarManager.getInstance(context);
                        prepareDownloads(avatarManager, ids);

                        fileIndex = 0;
                        for(int x=0; x<ids.size(); x++) {
                            int dataId = ids.get(x);
                            int version = versions.get(x);

                            AvatarManager.DownloadItem item = avatarManager.getDownloadItem(dataId);

                            AppUtils.TaskResult realResult = downloadRealData(item, version, item.captureUrl);
                            downloadRealDataResult.resultCode = realResult.resultCode;

                            if(realResult.resultCode != -1) {
                                downloadRealDataResult.extra = realResult.extra;
                                break;
                            }
                        }
                    }
                } else {
                    downloadRealDataResult.resultCode = -2;
                }
            }

            return downloadRealDataResult;
        }

        /**
         * Fetches the server size of each item's animation and then its video, appending both to a
         * fresh fileSizes and totalBytes. This order must match downloadRealData's, which reads
         * fileSizes by fileIndex. Items that can't be found add nothing.
         */
        private void prepareDownloads(AvatarManager avatarManager, ArrayList<Integer> ids) {
            fileSizes = new ArrayList<>();
            totalBytes = 0;

            for(int dataId : ids) {
                AvatarManager.DownloadItem item = avatarManager.getDownloadItem(dataId);

                if(item != null) {
                    if (downloadFiles != null) {
                        if (!downloadFiles.isEmpty()) {
                            downloadFiles.clear();
                            downloadFiles = null;
                        }
                    }
                    downloadFiles = new ArrayList<>();

                    long fileSize = DownloadManager.fetchFileSize(context, item.animationUrl, debugEnabled);
                    totalBytes += fileSize;
                    fileSizes.add(fileSize);

                    fileSize = DownloadManager.fetchFileSize(context, item.videoUrl, debugEnabled);
                    totalBytes += fileSize;
                    fileSizes.add(fileSize);
                }
            }
        }

        /**
         * Downloads one item's animation and video into its character folder as "_tmp" files, then
         * renames them into place. It records the current time as the new local version, along
         * with the version and capture URL. Returns -1 on success, or 4 when space is short (extra
         * = missing bytes) or a download reports 4 (extra = that file's size). Returns 2 for a
         * null item, or the download's own failure code. The result stays 0 when AvatarManager
         * can't be obtained.
         */
        private AppUtils.TaskResult downloadRealData(AvatarManager.DownloadItem downloadItem, int version, String captureUrl) {
            AppUtils.TaskResult result = new AppUtils.TaskResult();
            result.resultCode = 0;

            // download
            AvatarManager avatarManager = AvatarManager.getInstance(context);
            if(avatarManager != null) {
                if(downloadItem != null) {
                    File targetInnerDir = AppUtils.getCharacterDir(context, downloadItem.gender, downloadItem.age);
                    String tempDownPath = targetInnerDir.getAbsolutePath();

                    long availableBytes = FittingModeUtils.getAvailableBytes(new File(tempDownPath));
                    // Free space is compared with totalBytes, the size of the whole batch rather
                    // than this item alone. Example: 900 bytes free and 1000 needed give code 4
                    // with extra 100.
                    if(totalBytes < availableBytes) {
                        if (downloadFiles != null) {
                            if (!downloadFiles.isEmpty()) {
                                downloadFiles.clear();
                                downloadFiles = null;
                            }
                        }
                        downloadFiles = new ArrayList<>();

                        String firstName = null;
                        // get first name from downloadURL
                        String[] splits = downloadItem.animationUrl.split("/");
                        // The name key is the segment just before the first later segment that
                        // contains ".bin". For ".../woman/44/Animation.bin" it is "44", giving
                        // Animation_44.bin and Video_44.mp4. Without such a segment the key
                        // formats as "null".
                        for(int x=1; x<splits.length; x++) {
                            if(splits[x].contains(".bin")) {
                                firstName = splits[x-1];
                                break;
                            }
                        }

                        long fileSize = DownloadManager.fetchFileSize(context, downloadItem.animationUrl, debugEnabled);
                        String file = tempDownPath + File.separator + String.format("Animation_%s.bin", firstName);

                        // download animation
                        downloadFiles.add(new DownloadFile(downloadItem.animationUrl, file, fileSize));

                        fileSize = DownloadManager.fetchFileSize(context, downloadItem.videoUrl, debugEnabled);
                        // download video
                        file = tempDownPath + File.separator + String.format("Video_%s.mp4", firstName);
                        downloadFiles.add(new DownloadFile(downloadItem.videoUrl, file, fileSize));

                        // download 2 files
                        if (!downloadFiles.isEmpty()) {
                            int downloadResult;
                            for (DownloadFile downloadFile : downloadFiles) {
                                // Sizes come from prepareDownloads, not from the fetches just
                                // above, so fileIndex must line up with the order used there.
                                currentFileBytes = fileSizes.get(fileIndex);
                                downloadResult = DownloadManager.downloadBusting(context, downloadFile.url, downloadFile.tempPath, false, debugEnabled, this);
                                if (downloadResult != -1) {
                                    if (downloadResult == 4) {
                                        result.extra = downloadFile.size;
                                    }

                                    // A failed file removes both temporary files, so the previous
                                    // animation and video are left as they were.
                                    deleteDownloadTemp();
                                    result.resultCode = downloadResult;
                                    return result;
                                }

                                // downloadedBytes grows by the expected size, so the base that
                                // onProgress adds to covers every finished file.
                                downloadedBytes += currentFileBytes;
                                fileIndex++;
                            }

                            result.resultCode = -1;
                        } else {
                            result.resultCode = 2;
                        }
                    } else {
                        result.resultCode = 4;
                        result.extra = totalBytes - availableBytes;
                    }
                } else {
                    // Null Data
                    result.resultCode = 2;
                }
            }

            if(result.resultCode == -1) {
                // Move Temp to InitPath
                moveDownloadedFiles();

                avatarManager.updateDownloadItem(downloadItem.id, String.valueOf(System.currentTimeMillis()), version, captureUrl);

                // Log asset version
                if(this.result.resultCode != -2) {
                    // The log line is skipped when the shared result already reads -2.
                    NetworkUtil.writeLine(AppUtils.getLogDir(context), "[J] ");
                }
            } else {
                deleteDownloadTemp();
            }

            return result;
        }

        /**
         * Replaces each target with its downloaded "_tmp" file. The old file is deleted first so
         * that renameTo can take its name.
         */
        private void moveDownloadedFiles() {
            Log.d(TAG, "MoveTempDownFileToOriginPath()+");
            if(downloadFiles != null) {
                for (DownloadFile downloadFile : downloadFiles) {
                    File origin = new File(downloadFile.path);
                    if (origin.exists()) {
                        origin.delete();
                    }

                    new File(downloadFile.tempPath).renameTo(origin);
                }
            }
        }

        private void deleteDownloadTemp() {
            Log.d(TAG, "DeleteDownloadFiles()+");
            if(downloadFiles != null) {
                for (DownloadFile downloadFile : downloadFiles) {
                    File temp = new File(downloadFile.tempPath);
                    if (temp.exists()) {
                        temp.delete();
                    }
                }
            }
        }

        /**
         * Moves legacy clothing folders out of DAT. Each directory named WomClo… (gender 1) or
         * ManClo… (gender 2) with an index that parseIndex can read goes into the adult clothes
         * folder for that index. Names of 12 characters or fewer go into its temp folder instead.
         * Returns -1 when done or when DAT is absent, -2 when cancelled, or the first failing
         * move's result.
         */
        private AppUtils.TaskResult copyDatFolderFiles() {
            AppUtils.TaskResult result = new AppUtils.TaskResult();
            result.resultCode = 0;

            File datRoot = new File(NetworkUtil.getDataRoot(context), "DAT");
            if(datRoot.exists() && datRoot.isDirectory()) {
                ArrayList<String> skipExt = new ArrayList<>();
                // Files with these endings are not moved out of the DAT folders.
                skipExt.add(".zip");
                skipExt.add(".png");

                int integer = -1;
                File[] files = datRoot.listFiles();

                for (File innerFile : files) {
                    // Checked before each folder, so a cancel stops between moves.
                    if(isCancelled() || Thread.currentThread().isInterrupted()) {
                        result.resultCode = -2;
                        return result;
                    }

                    if (innerFile.isDirectory()) {
                        if (innerFile.getName().startsWith("WomClo") || innerFile.getName().startsWith("ManClo")) {
                            // Folders whose names yield no index (-1) are skipped.
                            integer = NetworkUtil.parseIndex(innerFile.getName());
                            if (integer != -1) {
                                int gender = 1;

                                // target InnerDirectory
                                if (innerFile.getName().startsWith("ManClo")) {
                                    gender = 2;
                                }

                                File destDir = null;
                                if (innerFile.getName().length() > 12) {
                                    // copy to normal path - OK Dir
                                    destDir = AppUtils.getClothesDir(context, gender, 2, integer);
                                } else {
                                    // copy to Temp path - NG Dir
                                    destDir = AppUtils.getClothesTempDir(context, gender, 2, integer);
                                }

                                if (!destDir.exists()) {
                                    destDir.mkdirs();
                                }

                                // Moves the folder's contents into a subfolder of destDir with the
                                // same name. The first failing move's result is returned, and
                                // later folders stay in DAT.
                                AppUtils.TaskResult moveResult = NetworkUtil.moveFiles(innerFile, new File(destDir, innerFile.getName()), skipExt);

                                if(moveResult.resultCode != -1) {
                                    return moveResult;
                                }
                            }
                        }
                    }
                }
            } else {
                Log.i(TAG, "DAT directory is not exists or not directory");
            }

            result.resultCode = -1;

            return result;
        }

        /**
         * True when the string stored under "ver_<gender>_<size>" parses to at least version. For
         * example, "3" stored under ver_woman_55 passes for versions 2 and 3 but not 4. A missing
         * key gives false, and a non-numeric value makes parseInt throw.
         */
        private boolean isVersionAtLeast(String char_gender, String bodySize, int version) {
            boolean result = false;

            SharedPreferences prefs = context.getSharedPreferences("net.torlelix.fitnshop.v2.playerprefs", Context.MODE_PRIVATE);
            String key = String.format("ver_%s_%s", char_gender, bodySize);
            if(prefs.contains(key)) {
                String value = prefs.getString(key, "0");
                if(Integer.parseInt(value) >= version) {
                    result = true;
                }
            }

            return result;
        }

        /**
         * Target path of one download. The file is written to path + "_tmp" first.
         */
        private class DownloadFile {
            String url, path, tempPath;
            long size;

            public DownloadFile(String url, String path, long size) {
                this.url = url; this.path = path; this.tempPath = path + "_tmp"; this.size = size;
            }
        }

        /**
         * One pair of legacy record files to copy: the sources, the final targets, and the "_tmp"
         * copies that renameCopiedFiles moves into place.
         */
        private class DownloadEntry {
            String sourceAnimation, targetAnimation, tempAnimation;
            String sourceVideo, targetVideo, tempVideo;
            long lastModified;
            /**
             * Holds the data item id for copied REC records, which markVersion uses, and 0 for
             * user recordings.
             */
            int contentIndex;
            boolean isUserRecord;

            /**
             * Both callers pass the video source and target in the first path slots. The
             * *Animation fields therefore hold the video pair and the *Video fields the animation
             * pair, and each source still pairs with a target of its own kind.
             */
            DownloadEntry(int contentIndex, String src_a, String src_v, String target_a, String target_v, long lastModified, boolean isUserRecord) {
                this.contentIndex = contentIndex;

                sourceAnimation = src_a;
                targetAnimation = target_a;
                tempAnimation = target_a + "_tmp";

                sourceVideo = src_v;
                targetVideo = target_v;
                tempVideo = target_v + "_tmp";

                this.lastModified = lastModified;

                this.isUserRecord = isUserRecord;
            }
        }

        /**
         * Copies rather than moves: both sources go to the "_tmp" paths once the target folder has
         * room for their combined size. Otherwise it returns code 4 with that size in extra. The
         * sources stay in place.
         */
        private AppUtils.TaskResult moveFilePair(DownloadEntry item) {
            AppUtils.TaskResult result = new AppUtils.TaskResult();
            result.resultCode = 0;

            long size = 0;
            File srcA = null, srcV = null;
            File tempA = null, tempV = null;

            srcA = new File(item.sourceAnimation);
            srcV = new File(item.sourceVideo);
            tempA = new File(item.tempAnimation);
            tempV = new File(item.tempVideo);
            size += NetworkUtil.sizeOf(srcA);
            size += NetworkUtil.sizeOf(srcV);

            // The space check uses the folder of the first temp file; in both callers the two
            // targets share one character folder.
            File targetDir = tempA.getParentFile();
            long availableSize = FittingModeUtils.getAvailableBytes(targetDir);
            if(size > availableSize) {
                result.resultCode = 4;
                result.extra = size;
            } else {
                if(!targetDir.exists()) { targetDir.mkdirs(); }
                NetworkUtil.copyFile(srcA, tempA);
                NetworkUtil.copyFile(srcV, tempV);

                result.resultCode = -1;
            }

            return result;
        }

        /**
         * First step of REC conversion. It copies recorded videos to "_tmp" files next to their
         * targets and lists them in pendingEntries. Registered items other than sizes 44 and 105
         * are copied from REC when their stored version passes and both files exist. Files in
         * REC/USER are then copied as new adult recordings. Returns -1 on success (including when
         * nothing was found), -2 when cancelled, or a copy's failure code.
         */
        private AppUtils.TaskResult collectRecordFiles() {
            AppUtils.TaskResult result = new AppUtils.TaskResult();
            result.resultCode = 0;

            if(pendingEntries != null) {
                pendingEntries.clear();
                pendingEntries = null;
            }
            pendingEntries = new ArrayList<>();

            ArrayList<AvatarManager.DataItem> items = null;
            AvatarManager avatarManager = AvatarManager.getInstance(context);
            items = avatarManager.getDataItems();
            for(AvatarManager.DataItem item : items) {
                if(item.bodySize.equals("44") || item.bodySize.equals("105")) {
                    // 44 또는 105 실제데이터는 복사하지 않는다.
                    continue;
                }

                if(isCancelled() || Thread.currentThread().isInterrupted()) {
                    result.resultCode = -2;
                    return result;
                }

                AvatarManager.DownloadItem downloadItem = avatarManager.getDownloadItem(item.id);

                String char_gender = "woman";
                if(downloadItem.gender == 2) { char_gender = "man"; }

                // Targets use the item's own size, such as Video_130.mp4 in its character folder,
                // while REC sources are named "<gender>_<size>_Video.mp4".
                String orgV_name = String.format("Video_%s.mp4", downloadItem.bodySize);
                String orgA_name = String.format("Animation_%s.bin", downloadItem.bodySize);

                File folder = AppUtils.getCharacterDir(context, downloadItem.gender, downloadItem.age);
                File vFile = new File(folder, orgV_name);
                File aFile = new File(folder, orgA_name);

                // 버전검사 통과하지 못하면 복사하지 않는다.
                if(!isVersionAtLeast(char_gender, downloadItem.bodySize, downloadItem.version)) {
                    continue;
                }

                File folderREC = new File(NetworkUtil.getDataRoot(context), "REC");
                String v_name = String.format("%s_%s_Video.mp4", char_gender, downloadItem.bodySize);
                String a_name = String.format("%s_%s_Animation.bin", char_gender, downloadItem.bodySize);

                File srcV = new File(folderREC, v_name);
                File srcA = new File(folderREC, a_name);

                // 버전검사를 통과했어도 파일이 없으면 복사하지 않는다.
                if(!srcV.exists() || !srcA.exists()) {
                    continue;
                }

                // contentIndex is set to the data item id so that renameCopiedFiles can update
                // that item.
                DownloadEntry entry = new DownloadEntry(downloadItem.id, srcV.getAbsolutePath(), srcA.getAbsolutePath(), vFile.getAbsolutePath(), aFile.getAbsolutePath(), srcV.lastModified(), false);
                pendingEntries.add(entry);

                // Copy record files
                result = moveFilePair(entry);
                if(result.resultCode != -1) {
                    break;
                }
            }

            // With no entries the result is set to -1 so the USER stage runs. With entries, a
            // failed copy or a cancellation returns here.
            if(pendingEntries == null || pendingEntries.isEmpty()) {
                result.resultCode = -1;
            } else {
                if(result.resultCode != -1) { // check TaskResult
                    return result;
                } else if(isCancelled()) {
                    result.resultCode = -2;
                    return result;
                }
            }

            // Collect User record file
            File recordFolder = new File(NetworkUtil.getDataRoot(context), "REC");
            File userFolder = new File(recordFolder, "USER");
            if(userFolder.exists() && userFolder.isDirectory()) {
                ArrayList<String> lastModifiedFolderArray = new ArrayList<>();

                String[] filenameArray = userFolder.list();
                if(filenameArray != null && filenameArray.length > 0) {
                    String[] split;
                    String char_gender, last_modified;
                    long lastModified = -1;

                    String v_name, a_name, orgV_name, orgA_name;
                    File srcV, srcA, folder, vFile, aFile;
                    for(String filename : filenameArray) {
                        if(isCancelled() || Thread.currentThread().isInterrupted()) {
                            result.resultCode = -2;
                            return result;
                        }

                        // User files are named "<gender>_<stamp>_<kind>"; for example,
                        // man_12345_Video.mp4 splits into three parts. Names that don't split into
                        // exactly three parts are skipped.
                        split = filename.split("_");
                        if(split != null && split.length == 3) {
                            char_gender = split[0];
                            last_modified = split[1];
                            // The video and animation share a stamp, so each recording is handled
                            // once, the first time either of its files is listed.
                            if(!lastModifiedFolderArray.contains(last_modified)) {
                                lastModifiedFolderArray.add(last_modified);

                                v_name = String.format("%s_%s_Video.mp4", char_gender, last_modified);
                                a_name = String.format("%s_%s_Animation.bin", char_gender, last_modified);

                                srcV = new File(userFolder, v_name);
                                srcA = new File(userFolder, a_name);
                                // Targets are named after the video file's modification time, e.g.
                                // Video_<time>.mp4.
                                lastModified = srcV.lastModified();

                                if(srcV.exists() && srcA.exists()) {
                                    orgV_name = String.format("Video_%s.mp4", String.valueOf(lastModified));
                                    orgA_name = String.format("Animation_%s.bin", String.valueOf(lastModified));

                                    // User recordings always go to the adult folder (age 2), with
                                    // "man" mapped to gender 2 and anything else to 1.
                                    folder = AppUtils.getCharacterDir(context, char_gender.equals("man") ? 2 : 1, 2); // adult
                                    vFile = new File(folder, orgV_name);
                                    aFile = new File(folder, orgA_name);

                                    DownloadEntry entry = new DownloadEntry(0, srcV.getAbsolutePath(), srcA.getAbsolutePath(), vFile.getAbsolutePath(), aFile.getAbsolutePath(), lastModified, true);
                                    pendingEntries.add(entry);

                                    // Copy record files
                                    result = moveFilePair(entry);
                                    if(result.resultCode != -1) {
                                        return result;
                                    }
                                } else {
                                    Log.w(TAG, "Not exist file : " + srcV.getName());
                                }
                            }
                        } else {
                            Log.w(TAG, "File name is invalid : " + filename);
                        }
                    }
                }
            }

            return result;
        }

        /**
         * Second step of REC conversion. It replaces each target with its "_tmp" copy, then
         * updates AvatarManager. Copied records get the source file's modification time as their
         * local version, and user recordings are registered as new adult FREE items. Clears
         * pendingEntries at the end.
         */
        private void renameCopiedFiles() {
            Log.d(TAG, "RenameCopiedFiles()");
            if(pendingEntries == null || pendingEntries.isEmpty()) {
                return;
            }

            AvatarManager avatarManager = AvatarManager.getInstance(context);
            for(DownloadEntry entry : pendingEntries) {
                File target_a = new File(entry.targetAnimation);
                File target_v = new File(entry.targetVideo);
                if(target_a.exists()) {
                    target_a.delete();
                }
                if(target_v.exists()) {
                    target_v.delete();
                }

                new File(entry.tempAnimation).renameTo(target_a);
                new File(entry.tempVideo).renameTo(target_v);

                if(entry.isUserRecord) {
                    // Gender and stamp are read back from the source file name; for example,
                    // woman_12345_Video.mp4 gives "woman" and "12345".
                    String sourceName = entry.sourceAnimation.substring(entry.sourceAnimation.lastIndexOf(File.separator) + 1);
                    String[] split = sourceName.split("_");

                    String char_gender;
                    String last_modified;
                    if(split != null && split.length == 3) {
                        char_gender = split[0];
                        last_modified = split[1];

                        int gender = char_gender.equals("man") ? 2 : 1;
                        // The URLs point to USER/<gender>/<stamp>/ under the remote base path. The
                        // capture URL also serves as the background URL, and version -1 is stored.
                        String animUrl = String.format("%s/USER/%s/%s/Animation.bin", AppUtils.getRemoteBasePath(), char_gender, last_modified);
                        String videoUrl = String.format("%s/USER/%s/%s/Video.mp4", AppUtils.getRemoteBasePath(), char_gender, last_modified);
                        String captureUrl = String.format("%s/USER/%s/%s/Capture.png", AppUtils.getRemoteBasePath(), char_gender, last_modified);

                        avatarManager.addDownloadItem(gender, 2, String.valueOf(entry.lastModified), "FREE", animUrl,
                                videoUrl, captureUrl, captureUrl, -1);
                    }
                } else {
                    // markVersion receives the data item id and the source's modification time as
                    // the new local version.
                    avatarManager.markVersion(entry.contentIndex, String.valueOf(entry.lastModified));
                }
            }

            pendingEntries.clear();
            pendingEntries = null;
        }

        /**
         * Undoes collectRecordFiles after a failure: it deletes every "_tmp" copy and drops the
         * list, leaving REC and the existing targets untouched.
         */
        private void deleteCopiedTempFiles() {
            Log.d(TAG, "DeleteCopiedTempFiles()");
            if(pendingEntries == null || pendingEntries.isEmpty()) {
                return;
            }

            for(DownloadEntry entry : pendingEntries) {
                File temp = new File(entry.tempAnimation);
                if(temp.exists()) {
                    temp.delete();
                }

                temp = new File(entry.tempVideo);
                if(temp.exists()) {
                    temp.delete();
                }
            }

            pendingEntries.clear();
            pendingEntries = null;
        }
    }
}
