/*
 * Keeps one SQLite store of real-video records, avatars and cloth records behind a single shared
 * instance that getInstance creates and release closes. All public store methods are synchronized
 * on that instance, so reads and writes from any thread are serialized; the private query helpers
 * rely on their callers holding that lock. Cloth lists take this path: requestClothDataList starts
 * a ClothDataTask, whose background step calls loadClothData, which fetches the item list,
 * rewrites the cloth rows, then builds one ClothData per id and hands the list to the callback.
 * Avatars are written and read column by column, with their body measurements kept as a JSON
 * string.
 */
package net.torlelix.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import net.torlelix.AppUtils;
import net.torlelix.AvatarItem;
import net.torlelix.BodySizeData;
import net.torlelix.api.FitnApi;
import net.torlelix.api.ItemListData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store (SQLite, avatar_manager.db) of real-video records and avatars.
 * A real-video record keeps its urls, version and localVersion ("0" = not downloaded, otherwise
 * the time stamp of the local files); its files are Animation_&lt;name&gt;.bin and Video_&lt;name&gt;.mp4
 * in AppUtils.getCharacterDir(gender, age), name being the body size, or localVersion for "FREE"
 * (user) records.
 * A cloth record keeps an item's fitting files from the item list: its package (kept in the disk
 * cache under its url) and its blend-shape pack (unzipped into AppUtils.getClothesDir).
 */
public class AvatarManager {
    private static final String TAG = AvatarManager.class.getSimpleName();

    private static final String TABLE_REAL = "table_real_video";
    private static final String TABLE_AVATAR = "table_avatar";
    private static final String TABLE_CLOTH = "table_cloth";

    /** A real-video record as listed. */
    public static class DataItem {
        public int id;
        /**
         * Copied from id in queryDataItems.
         */
        public int videoId;
        public int gender;
        public int age;
        /**
         * Copied from age in queryDataItems, so it always equals age.
         */
        public int recordType;
        /** 1: a real-video record. */
        public int type = 1;
        public String bodySize;
        /**
         * Copied from bodySize.
         */
        public String size;
        /**
         * Holds the local_version column, so "0" here means the files are not downloaded.
         */
        public String createdTime;
        /**
         * 0 when local_version is "0", otherwise 1.
         */
        public int downloadState;
        public String thumbnailUrl;
    }

    /** A real-video record with its urls and file names. */
    public static class DownloadItem {
        public int id;
        public int gender;
        public int age;
        public int version;
        public int downloadState;
        public String bodySize;
        public String localVersion;
        /**
         * File-name stem: the body size, or the local version when the body size is "FREE"; set
         * only when the row is inserted.
         */
        public String name;
        public String animationUrl;
        public String videoUrl;
        public String captureUrl;
        public String backgroundUrl;
        public String mainFileName;
        public String resourceFileName;
        /**
         * mainFileName and resourceFileName joined by a comma.
         */
        public String fileNames;
    }

    /**
     * Set by getInstance and cleared by release.
     */
    private static AvatarManager instance;

    private final Context context;
    private final SQLiteOpenHelper helper;

    private AvatarManager(Context context) {
        this.context = context;
        // Schema version 1; onUpgrade does nothing, so raising the version number leaves existing
        // tables as they are.
        helper = new SQLiteOpenHelper(context, "avatar_manager.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE_REAL + " (id INTEGER PRIMARY KEY AUTOINCREMENT, gender INTEGER, age INTEGER,"
                        + " local_version TEXT, body_size TEXT, name TEXT, anim_url TEXT, video_url TEXT, capture_url TEXT,"
                        + " bg_url TEXT, version INTEGER)");
                db.execSQL("CREATE TABLE " + TABLE_AVATAR + " (id INTEGER PRIMARY KEY AUTOINCREMENT, gender INTEGER, age INTEGER,"
                        + " type TEXT, hair_type INTEGER, head_type INTEGER, custom_face INTEGER, auto_color REAL, hue_color INTEGER,"
                        + " body_data TEXT, selected INTEGER, remote_id INTEGER,"
                        + " thumbnail_path TEXT)");
                // Unlike the other tables, id is the server item id rather than a generated one,
                // so loadClothData can replace a row by id; unavailable starts at 0.
                db.execSQL("CREATE TABLE " + TABLE_CLOTH + " (id INTEGER PRIMARY KEY, code TEXT, gender INTEGER, age INTEGER,"
                        + " pack_type INTEGER, package_url TEXT, thumbnail_url TEXT, unavailable INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized AvatarManager getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context when there is one, so the shared instance does not
            // hold on to the passed component. A context passed on later calls is ignored.
            instance = new AvatarManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public static synchronized void release() {
        if (instance != null) {
            // Closes the database; the next getInstance builds a fresh instance and helper.
            instance.helper.close();
            instance = null;
        }
    }

    //------------------------------------------------------------------ real videos

    public synchronized int addDownloadItem(int gender, int age, String localVersion, String bodySize, String animUrl,
                                            String videoUrl, String captureUrl, String bgUrl, int version) {
        // Returns the new row id, or -1 when the insert fails. For a "FREE" record the name is the
        // local version, e.g. localVersion "5000" gives files Animation_5000.bin and
        // Video_5000.mp4.
        ContentValues values = new ContentValues();
        values.put("gender", gender);
        values.put("age", age);
        values.put("local_version", localVersion);
        values.put("body_size", bodySize);
        values.put("name", "FREE".equals(bodySize) ? localVersion : bodySize);
        values.put("anim_url", animUrl);
        values.put("video_url", videoUrl);
        values.put("capture_url", captureUrl);
        values.put("bg_url", bgUrl);
        values.put("version", version);
        return (int) helper.getWritableDatabase().insert(TABLE_REAL, null, values);
    }

    public synchronized boolean removeDownloadItem(int id) {
        // Deletes only the row; the record's files in the character directory are not touched.
        // True when a row matched.
        return helper.getWritableDatabase().delete(TABLE_REAL, "id = ?", new String[] { String.valueOf(id) }) > 0;
    }

    public synchronized boolean updateDownloadItem(int id, String localVersion, int version, String captureUrl) {
        ContentValues values = new ContentValues();
        values.put("local_version", localVersion);
        values.put("version", version);
        values.put("capture_url", captureUrl);
        // The name column is not rewritten, so a FREE record keeps the file-name stem it was
        // inserted with even when its local version changes. True when a row matched.
        return helper.getWritableDatabase().update(TABLE_REAL, values, "id = ?", new String[] { String.valueOf(id) }) > 0;
    }

    /** Marks the record's files as present, with their time stamp. */
    public synchronized boolean markVersion(int id, String localVersion) {
        ContentValues values = new ContentValues();
        values.put("local_version", localVersion);
        return helper.getWritableDatabase().update(TABLE_REAL, values, "id = ?", new String[] { String.valueOf(id) }) > 0;
    }

    /** "0" marks the record as not downloaded; any other state as downloaded now. */
    public synchronized boolean updateDownloadState(int id, String state) {
        // Only the exact text "0" keeps the record not downloaded; any other state, null included,
        // stores the current time in milliseconds, e.g. "1" becomes a millisecond time stamp.
        return markVersion(id, "0".equals(state) ? "0" : String.valueOf(System.currentTimeMillis()));
    }

    public synchronized DownloadItem getDownloadItem(int id) {
        DownloadItem item = null;
        // Returns null when no row has this id.
        Cursor cursor = helper.getReadableDatabase().query(TABLE_REAL, null, "id = ?", new String[] { String.valueOf(id) },
                null, null, null);
        if (cursor.moveToFirst()) {
            item = new DownloadItem();
            item.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
            item.gender = cursor.getInt(cursor.getColumnIndexOrThrow("gender"));
            item.age = cursor.getInt(cursor.getColumnIndexOrThrow("age"));
            item.version = cursor.getInt(cursor.getColumnIndexOrThrow("version"));
            item.localVersion = cursor.getString(cursor.getColumnIndexOrThrow("local_version"));
            // Derived the same way as in queryDataItems: "0" gives 0, any other value 1.
            item.downloadState = "0".equals(item.localVersion) ? 0 : 1;
            item.bodySize = cursor.getString(cursor.getColumnIndexOrThrow("body_size"));
            item.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            item.animationUrl = cursor.getString(cursor.getColumnIndexOrThrow("anim_url"));
            item.videoUrl = cursor.getString(cursor.getColumnIndexOrThrow("video_url"));
            item.captureUrl = cursor.getString(cursor.getColumnIndexOrThrow("capture_url"));
            item.backgroundUrl = cursor.getString(cursor.getColumnIndexOrThrow("bg_url"));
            // E.g. name "M" gives Animation_M.bin, Video_M.mp4 and fileNames
            // "Animation_M.bin,Video_M.mp4".
            item.mainFileName = String.format("Animation_%s.bin", item.name);
            item.resourceFileName = String.format("Video_%s.mp4", item.name);
            item.fileNames = item.mainFileName + "," + item.resourceFileName;
        }
        cursor.close();
        return item;
    }

    /**
     * Not synchronized itself; every caller is. Rows come back ordered by id, and an empty result
     * gives an empty list, never null.
     */
    private ArrayList<DataItem> queryDataItems(String selection, String[] args) {
        ArrayList<DataItem> items = new ArrayList<>();
        Cursor cursor = helper.getReadableDatabase().query(TABLE_REAL, null, selection, args, null, null, "id");
        while (cursor.moveToNext()) {
            DataItem item = new DataItem();
            item.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
            item.videoId = item.id;
            item.gender = cursor.getInt(cursor.getColumnIndexOrThrow("gender"));
            item.age = cursor.getInt(cursor.getColumnIndexOrThrow("age"));
            item.recordType = item.age;
            item.bodySize = cursor.getString(cursor.getColumnIndexOrThrow("body_size"));
            item.size = item.bodySize;
            item.createdTime = cursor.getString(cursor.getColumnIndexOrThrow("local_version"));
            item.downloadState = "0".equals(item.createdTime) ? 0 : 1;
            item.thumbnailUrl = cursor.getString(cursor.getColumnIndexOrThrow("capture_url"));
            items.add(item);
        }
        cursor.close();
        return items;
    }

    public synchronized ArrayList<DataItem> getDataItems() {
        return queryDataItems(null, null);
    }

    public synchronized ArrayList<DataItem> getDataItems(int gender, int age) {
        return queryDataItems("gender = ? AND age = ?", new String[] { String.valueOf(gender), String.valueOf(age) });
    }

    public synchronized DataItem getDataItem(int id) {
        ArrayList<DataItem> items = queryDataItems("id = ?", new String[] { String.valueOf(id) });
        return items.isEmpty() ? null : items.get(0);
    }

    /** True when a record has this capture url. */
    public synchronized boolean hasRealData(String captureUrl) {
        // A null url is passed as the text "null", so it matches only rows holding that text, not
        // rows whose capture_url is SQL NULL.
        return !queryDataItems("capture_url = ?", new String[] { String.valueOf(captureUrl) }).isEmpty();
    }

    /** True when a downloaded record has this id. */
    public synchronized boolean hasRealVideo(int id) {
        // getDataItem locks the same monitor again, which Java allows because the lock is
        // reentrant.
        DataItem item = getDataItem(id);
        return item != null && item.downloadState == 1;
    }

    /** True when a record of this gender, age, key (local version) and category (body size) exists. */
    public synchronized boolean isSlotUsed(int gender, int age, String key, String category) {
        return !queryDataItems("gender = ? AND age = ? AND local_version = ? AND body_size = ?",
                new String[] { String.valueOf(gender), String.valueOf(age), key, category }).isEmpty();
    }

    //------------------------------------------------------------------ clothes

    /** A cloth record: cacheKey is the package url, fileName the item code (its pack folder and zip name). */
    public static class ClothItem {
        public int id;
        public String cacheKey;
        public String fileName;
        public int gender;
        public int age;
        public int packType;
        public String thumbnailUrl;
    }

    /** A cloth as the fitting room lists it: state 1 when its pack is on the device; loadState -1 when the server no longer has it. */
    public static class ClothData {
        public int id;
        public int category;
        public int state;
        public int loadState;
        public String thumbnailPath;
        public String fileUrl;
    }

    public interface ClothDataCallback {
        /**
         * Called on the main thread before the background load starts.
         */
        void onStart();

        /** The clothes asked for, or null when neither the server nor the store has any of them. */
        void onLoaded(ArrayList<ClothData> clothDataList);
    }

    /**
     * An inner class, so each task holds its AvatarManager and calls its loadClothData.
     */
    public class ClothDataTask extends AsyncTask<Void, Void, ArrayList<ClothData>> {
        private final int[] ids;
        private final ClothDataCallback callback;

        ClothDataTask(int[] ids, ClothDataCallback callback) {
            this.ids = ids;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            if (callback != null) {
                callback.onStart();
            }
        }

        @Override
        protected ArrayList<ClothData> doInBackground(Void... params) {
            // Runs on a pool thread, so the blocking fetch in loadClothData stays off the main
            // thread.
            return loadClothData(ids);
        }

        @Override
        protected void onPostExecute(ArrayList<ClothData> list) {
            if (callback != null) {
                // Runs on the main thread; AsyncTask skips it when the task was cancelled.
                callback.onLoaded(list);
            }
        }
    }

    public ClothDataTask requestClothDataList(int[] ids, ClothDataCallback callback) {
        ClothDataTask task = new ClothDataTask(ids, callback);
        // The thread-pool executor lets several requests run at once instead of one after another
        // on the default serial executor. The caller may cancel the returned task to suppress the
        // callback.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /** The model slot (AvatarTypes.ClothingType ordinal) of an item's make category. */
    static int packTypeOf(String makeCategoryName) {
        // Case-insensitive substring match where the first matching group wins: "Outer Top" gives
        // 2, "Dress Shirt" gives 3 because shirt is checked before dress, and null or "Bag" gives
        // 0.
        String name = makeCategoryName == null ? "" : makeCategoryName.toLowerCase();
        if (name.contains("outer") || name.contains("coat") || name.contains("jacket")) return 2;
        if (name.contains("top") || name.contains("shirt")) return 3;
        if (name.contains("bottom") || name.contains("pants") || name.contains("skirt")) return 4;
        if (name.contains("dress") || name.contains("onepiece")) return 5;
        if (name.contains("shoe")) return 10;
        return 0;
    }

    /** Refreshes the cloth records of ids from the item list; without an answer, uses the stored ones. */
    ArrayList<ClothData> loadClothData(int[] ids) {
        // A null id array yields null, which the callback receives as no clothes.
        if (ids == null) {
            return null;
        }
        // Blocks until fetchItemsSync returns; result is used without a null check.
        FitnApi.ItemListTask.ItemListResult result = FitnApi.ItemListTask.fetchItemsSync(ids, AppUtils.getApiUrl(), AppUtils.getAccountUuid());
        // Only resultCode -1 with a non-null item list counts as a server answer; anything else
        // falls back to the stored rows.
        boolean answered = result.resultCode == -1 && result.items != null;
        if (answered) {
            // The lock is taken only for the writes, so the fetch above does not hold up other
            // store calls.
            synchronized (this) {
                SQLiteDatabase db = helper.getWritableDatabase();
                for (ItemListData.ClothItem item : result.items.items) {
                    ContentValues values = new ContentValues();
                    values.put("id", item.id);
                    values.put("code", item.code);
                    // "man" maps to 2, "unisex" to 3, and any other value, null included, to 1;
                    // kids items get age 1, others 2.
                    values.put("gender", "man".equals(item.itemSex) ? 2 : "unisex".equals(item.itemSex) ? 3 : 1);
                    values.put("age", item.isKids ? 1 : 2);
                    values.put("pack_type", packTypeOf(item.makeCategoryName));
                    values.put("package_url", item.packageFile != null ? item.packageFile.url : null);
                    values.put("thumbnail_url", item.thumbnailFile != null ? item.thumbnailFile.url : null);
                    // Clears the flag, so an item that returns to the server's list becomes usable
                    // again.
                    values.put("unavailable", 0);
                    // Replaces the whole row for this id, so every column is rewritten from the
                    // latest answer.
                    db.insertWithOnConflict(TABLE_CLOTH, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
        }
        ArrayList<ClothData> list = new ArrayList<>();
        boolean stored = false;
        // One entry per requested id, in request order; a repeated id gives a repeated entry. Rows
        // are read after the refresh, so they carry the server's latest values.
        for (int id : ids) {
            ClothItem item = getClothItem(id);
            stored |= item != null;
            ClothData data = new ClothData();
            data.id = id;
            // An id without a row always fails. With an answer, a stored id missing from it fails;
            // without one, the stored flag decides. E.g. the server answers only 7 for ids {7, 9}
            // with 9 stored earlier: 9 is flagged unavailable and gets loadState -1.
            if (item == null || (answered ? !contains(result.items, id) : isUnavailable(id))) {
                if (item != null) {
                    // Only an existing row is flagged, so later offline loads see it as
                    // unavailable too.
                    setUnavailable(id);
                }
                data.loadState = -1;
            } else {
                data.category = item.packType;
                // 1 when the pack folder holds at least one file.
                data.state = isCachedItem(item) ? 1 : 0;
                data.thumbnailPath = item.thumbnailUrl;
                data.fileUrl = item.cacheKey;
            }
            list.add(data);
        }
        // && binds before ||: the list is returned when the server answered and at least one id
        // had a row, or when at least one entry loaded. E.g. an offline load where every id
        // failed, or an empty id array, returns null.
        return answered && stored || !list.isEmpty() && hasLoaded(list) ? list : null;
    }

    private static boolean contains(ItemListData items, int id) {
        // Linear scan of the answered items.
        for (ItemListData.ClothItem item : items.items) {
            if (item.id == id) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasLoaded(ArrayList<ClothData> list) {
        for (ClothData data : list) {
            if (data.loadState != -1) {
                return true;
            }
        }
        return false;
    }

    private synchronized void setUnavailable(int id) {
        ContentValues values = new ContentValues();
        values.put("unavailable", 1);
        // Updates nothing when no row has this id.
        helper.getWritableDatabase().update(TABLE_CLOTH, values, "id = ?", new String[] { String.valueOf(id) });
    }

    public synchronized ClothItem getClothItem(int id) {
        ClothItem item = null;
        // Returns null when no row has this id; the returned id is the argument itself.
        Cursor cursor = helper.getReadableDatabase().query(TABLE_CLOTH, null, "id = ?", new String[] { String.valueOf(id) },
                null, null, null);
        if (cursor.moveToFirst()) {
            item = new ClothItem();
            item.id = id;
            item.fileName = cursor.getString(cursor.getColumnIndexOrThrow("code"));
            item.gender = cursor.getInt(cursor.getColumnIndexOrThrow("gender"));
            item.age = cursor.getInt(cursor.getColumnIndexOrThrow("age"));
            item.packType = cursor.getInt(cursor.getColumnIndexOrThrow("pack_type"));
            item.cacheKey = cursor.getString(cursor.getColumnIndexOrThrow("package_url"));
            item.thumbnailUrl = cursor.getString(cursor.getColumnIndexOrThrow("thumbnail_url"));
        }
        cursor.close();
        return item;
    }

    /** True when the item was dropped by the server (no longer in the item list). */
    public synchronized boolean isUnavailable(int id) {
        Cursor cursor = helper.getReadableDatabase().query(TABLE_CLOTH, new String[] { "unavailable" }, "id = ?",
                new String[] { String.valueOf(id) }, null, null, null);
        // An id without a row counts as available.
        boolean unavailable = cursor.moveToFirst() && cursor.getInt(0) == 1;
        cursor.close();
        return unavailable;
    }

    private File getPackFolder(ClothItem item) {
        // The pack lives under the clothes dir for gender, age and pack type, in a folder named by
        // the item code.
        return new File(AppUtils.getClothesDir(context, item.gender, item.age, item.packType), item.fileName);
    }

    /** True when the item's blend-shape pack is unzipped on the device. */
    public boolean isCachedItem(ClothItem item) {
        // list() returns null when the folder is missing or not a directory; an empty folder also
        // counts as not cached.
        String[] files = getPackFolder(item).list();
        return files != null && files.length > 0;
    }

    /** True when the item's package is in the disk cache. */
    public boolean isStoredInDiskCache(ClothItem item) {
        // Checks only the package url key, not the unzipped pack.
        return DiskCache.getInstance(context).isCached(item.cacheKey);
    }

    /** Removes the cloth's pack from the device and its record. */
    public synchronized boolean removeCloth(int id) {
        // Returns false without touching files when no record exists.
        ClothItem item = getClothItem(id);
        if (item == null) {
            return false;
        }
        // The folder is deleted first, and its result is not checked, so the row goes even if some
        // files remain.
        AppUtils.deleteRecursively(getPackFolder(item).getAbsolutePath());
        return helper.getWritableDatabase().delete(TABLE_CLOTH, "id = ?", new String[] { String.valueOf(id) }) > 0;
    }

    //------------------------------------------------------------------ avatars

    private ContentValues toValues(AvatarItem avatar) {
        // id is left out, so updateAvatar never rewrites the key; booleans are stored as 1 or 0
        // and the body as JSON.
        ContentValues values = new ContentValues();
        values.put("gender", avatar.gender);
        values.put("age", avatar.age);
        values.put("type", avatar.type);
        values.put("hair_type", avatar.hairType);
        values.put("head_type", avatar.headType);
        values.put("custom_face", avatar.useCustomFace ? 1 : 0);
        values.put("auto_color", avatar.skinTone);
        values.put("hue_color", avatar.hueRgbColor);
        values.put("body_data", bodyToJson(avatar.bodySize));
        values.put("selected", avatar.selected ? 1 : 0);
        values.put("remote_id", avatar.remoteId);
        values.put("thumbnail_path", avatar.thumbnailPath);
        return values;
    }

    public synchronized int addAvatar(AvatarItem avatar) {
        // The new row id, or -1 when the insert fails, is written back into the passed avatar as
        // well as returned.
        avatar.id = (int) helper.getWritableDatabase().insert(TABLE_AVATAR, null, toValues(avatar));
        return avatar.id;
    }

    public synchronized boolean updateAvatar(AvatarItem avatar) {
        // Matches the row by avatar.id; true when one was updated.
        return helper.getWritableDatabase().update(TABLE_AVATAR, toValues(avatar), "id = ?",
                new String[] { String.valueOf(avatar.id) }) > 0;
    }

    public synchronized boolean removeAvatarData(int id) {
        return helper.getWritableDatabase().delete(TABLE_AVATAR, "id = ?", new String[] { String.valueOf(id) }) > 0;
    }

    private ArrayList<AvatarItem> queryAvatars(String selection, String[] args) {
        ArrayList<AvatarItem> items = new ArrayList<>();
        // Caller must hold the lock; rows come back ordered by id.
        Cursor cursor = helper.getReadableDatabase().query(TABLE_AVATAR, null, selection, args, null, null, "id");
        while (cursor.moveToNext()) {
            AvatarItem avatar = new AvatarItem();
            avatar.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
            avatar.gender = cursor.getInt(cursor.getColumnIndexOrThrow("gender"));
            avatar.age = cursor.getInt(cursor.getColumnIndexOrThrow("age"));
            avatar.type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
            avatar.hairType = cursor.getInt(cursor.getColumnIndexOrThrow("hair_type"));
            avatar.headType = cursor.getInt(cursor.getColumnIndexOrThrow("head_type"));
            avatar.useCustomFace = cursor.getInt(cursor.getColumnIndexOrThrow("custom_face")) == 1;
            // The REAL column is read back as a float into skinTone.
            avatar.skinTone = cursor.getFloat(cursor.getColumnIndexOrThrow("auto_color"));
            avatar.hueRgbColor = cursor.getInt(cursor.getColumnIndexOrThrow("hue_color"));
            // A null column gives a null body; unreadable JSON gives a default BodySizeData.
            avatar.bodySize = jsonToBody(cursor.getString(cursor.getColumnIndexOrThrow("body_data")));
            avatar.selected = cursor.getInt(cursor.getColumnIndexOrThrow("selected")) == 1;
            avatar.remoteId = cursor.getInt(cursor.getColumnIndexOrThrow("remote_id"));
            avatar.thumbnailPath = cursor.getString(cursor.getColumnIndexOrThrow("thumbnail_path"));
            items.add(avatar);
        }
        cursor.close();
        return items;
    }

    public synchronized ArrayList<AvatarItem> getAvatarItems() {
        return queryAvatars(null, null);
    }

    public synchronized ArrayList<AvatarItem> getAvatars(int gender, int age) {
        return queryAvatars("gender = ? AND age = ?", new String[] { String.valueOf(gender), String.valueOf(age) });
    }

    public synchronized AvatarItem getAvatar(int id) {
        ArrayList<AvatarItem> items = queryAvatars("id = ?", new String[] { String.valueOf(id) });
        return items.isEmpty() ? null : items.get(0);
    }

    /** The fields of BodySizeData as JSON. */
    private static String bodyToJson(BodySizeData body) {
        if (body == null) {
            return null;
        }
        // Each value is stored under bodySize plus its index, e.g. values [1.5, 2.0] give
        // bodySize0 1.5 and bodySize1 2.0, followed by the three named lengths.
        float[] v = body.getValues();
        JSONObject json = new JSONObject();
        try {
            for (int k = 0; k < v.length; k++) {
                json.put("bodySize" + k, (double) v[k]);
            }
            json.put("thighLength", (double) body.thighLength).put("calfLength", (double) body.calfLength)
                    .put("fixedSize", (double) body.fixedSize);
        } catch (JSONException e) {
            Log.e(TAG, "body data", e);
        }
        return json.toString();
    }

    private static BodySizeData jsonToBody(String text) {
        if (text == null) {
            return null;
        }
        BodySizeData b = new BodySizeData();
        try {
            JSONObject json = new JSONObject(text);
            // The number of keys read is the length of a fresh BodySizeData's value array; a
            // missing key reads as 0.
            float[] v = b.getValues();
            for (int k = 0; k < v.length; k++) {
                v[k] = (float) json.optDouble("bodySize" + k, 0);
            }
            // The filled array is written back through setValues.
            b.setValues(v);
            b.thighLength = (float) json.optDouble("thighLength", 0);
            b.calfLength = (float) json.optDouble("calfLength", 0);
            b.fixedSize = (float) json.optDouble("fixedSize", 0);
        } catch (JSONException e) {
            // Text that is not a JSON object lands here before any field is set, so the default
            // BodySizeData is returned.
            Log.e(TAG, "body data", e);
        }
        return b;
    }
}
