package net.torlelix.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import net.torlelix.AvatarItem;
import net.torlelix.BodySizeData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store (SQLite, avatar_manager.db) of real-video records and avatars.
 * A real-video record keeps its urls, version and localVersion ("0" = not downloaded, otherwise
 * the time stamp of the local files); its files are Animation_&lt;name&gt;.bin and Video_&lt;name&gt;.mp4
 * in AppUtils.getCharacterDir(gender, age), name being the body size, or localVersion for "FREE"
 * (user) records.
 */
public class AvatarManager {
    private static final String TAG = AvatarManager.class.getSimpleName();

    private static final String TABLE_REAL = "table_real_video";
    private static final String TABLE_AVATAR = "table_avatar";

    /** A real-video record as listed. */
    public static class DataItem {
        public int id;
        public int videoId;
        public int gender;
        public int age;
        public int recordType;
        public String bodySize;
        public String size;
        public String createdTime;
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
        public String name;
        public String animationUrl;
        public String videoUrl;
        public String captureUrl;
        public String backgroundUrl;
        public String mainFileName;
        public String resourceFileName;
        public String fileNames;
    }

    private static AvatarManager instance;

    private final Context context;
    private final SQLiteOpenHelper helper;

    private AvatarManager(Context context) {
        this.context = context;
        helper = new SQLiteOpenHelper(context, "avatar_manager.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE_REAL + " (id INTEGER PRIMARY KEY AUTOINCREMENT, gender INTEGER, age INTEGER,"
                        + " local_version TEXT, body_size TEXT, name TEXT, anim_url TEXT, video_url TEXT, capture_url TEXT,"
                        + " bg_url TEXT, version INTEGER)");
                db.execSQL("CREATE TABLE " + TABLE_AVATAR + " (id INTEGER PRIMARY KEY AUTOINCREMENT, gender INTEGER, age INTEGER,"
                        + " type TEXT, hair_type INTEGER, head_type INTEGER, custom_face INTEGER, auto_color REAL, hue_color INTEGER,"
                        + " body_data TEXT, deformation_id INTEGER, model_id INTEGER, selected INTEGER, remote_id INTEGER,"
                        + " thumbnail_path TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized AvatarManager getInstance(Context context) {
        if (instance == null) {
            instance = new AvatarManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public static synchronized void release() {
        if (instance != null) {
            instance.helper.close();
            instance = null;
        }
    }

    //------------------------------------------------------------------ real videos

    public synchronized int addDownloadItem(int gender, int age, String localVersion, String bodySize, String animUrl,
                                            String videoUrl, String captureUrl, String bgUrl, int version) {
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
        return helper.getWritableDatabase().delete(TABLE_REAL, "id = ?", new String[] { String.valueOf(id) }) > 0;
    }

    public synchronized boolean updateDownloadItem(int id, String localVersion, int version, String captureUrl) {
        ContentValues values = new ContentValues();
        values.put("local_version", localVersion);
        values.put("version", version);
        values.put("capture_url", captureUrl);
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
        return markVersion(id, "0".equals(state) ? "0" : String.valueOf(System.currentTimeMillis()));
    }

    public synchronized DownloadItem getDownloadItem(int id) {
        DownloadItem item = null;
        Cursor cursor = helper.getReadableDatabase().query(TABLE_REAL, null, "id = ?", new String[] { String.valueOf(id) },
                null, null, null);
        if (cursor.moveToFirst()) {
            item = new DownloadItem();
            item.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
            item.gender = cursor.getInt(cursor.getColumnIndexOrThrow("gender"));
            item.age = cursor.getInt(cursor.getColumnIndexOrThrow("age"));
            item.version = cursor.getInt(cursor.getColumnIndexOrThrow("version"));
            item.localVersion = cursor.getString(cursor.getColumnIndexOrThrow("local_version"));
            item.downloadState = "0".equals(item.localVersion) ? 0 : 1;
            item.bodySize = cursor.getString(cursor.getColumnIndexOrThrow("body_size"));
            item.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            item.animationUrl = cursor.getString(cursor.getColumnIndexOrThrow("anim_url"));
            item.videoUrl = cursor.getString(cursor.getColumnIndexOrThrow("video_url"));
            item.captureUrl = cursor.getString(cursor.getColumnIndexOrThrow("capture_url"));
            item.backgroundUrl = cursor.getString(cursor.getColumnIndexOrThrow("bg_url"));
            item.mainFileName = String.format("Animation_%s.bin", item.name);
            item.resourceFileName = String.format("Video_%s.mp4", item.name);
            item.fileNames = item.mainFileName + "," + item.resourceFileName;
        }
        cursor.close();
        return item;
    }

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
        return !queryDataItems("capture_url = ?", new String[] { String.valueOf(captureUrl) }).isEmpty();
    }

    /** True when a downloaded record has this id. */
    public synchronized boolean hasRealVideo(int id) {
        DataItem item = getDataItem(id);
        return item != null && item.downloadState == 1;
    }

    /** True when a record of this gender, age, key (local version) and category (body size) exists. */
    public synchronized boolean isSlotUsed(int gender, int age, String key, String category) {
        return !queryDataItems("gender = ? AND age = ? AND local_version = ? AND body_size = ?",
                new String[] { String.valueOf(gender), String.valueOf(age), key, category }).isEmpty();
    }

    //------------------------------------------------------------------ avatars

    private ContentValues toValues(AvatarItem avatar) {
        ContentValues values = new ContentValues();
        values.put("gender", avatar.gender);
        values.put("age", avatar.age);
        values.put("type", avatar.type);
        values.put("hair_type", avatar.hairType);
        values.put("head_type", avatar.headType);
        values.put("custom_face", avatar.customFace ? 1 : 0);
        values.put("auto_color", avatar.autoNormalizedColor);
        values.put("hue_color", avatar.hueRgbColor);
        values.put("body_data", bodyToJson(avatar.bodyData));
        values.put("deformation_id", avatar.deformationId);
        values.put("model_id", avatar.modelId);
        values.put("selected", avatar.selected ? 1 : 0);
        values.put("remote_id", avatar.remoteId);
        values.put("thumbnail_path", avatar.thumbnailPath);
        return values;
    }

    public synchronized int addAvatar(AvatarItem avatar) {
        avatar.id = (int) helper.getWritableDatabase().insert(TABLE_AVATAR, null, toValues(avatar));
        return avatar.id;
    }

    public synchronized boolean updateAvatar(AvatarItem avatar) {
        return helper.getWritableDatabase().update(TABLE_AVATAR, toValues(avatar), "id = ?",
                new String[] { String.valueOf(avatar.id) }) > 0;
    }

    public synchronized boolean removeAvatarData(int id) {
        return helper.getWritableDatabase().delete(TABLE_AVATAR, "id = ?", new String[] { String.valueOf(id) }) > 0;
    }

    private ArrayList<AvatarItem> queryAvatars(String selection, String[] args) {
        ArrayList<AvatarItem> items = new ArrayList<>();
        Cursor cursor = helper.getReadableDatabase().query(TABLE_AVATAR, null, selection, args, null, null, "id");
        while (cursor.moveToNext()) {
            AvatarItem avatar = new AvatarItem();
            avatar.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
            avatar.gender = cursor.getInt(cursor.getColumnIndexOrThrow("gender"));
            avatar.age = cursor.getInt(cursor.getColumnIndexOrThrow("age"));
            avatar.type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
            avatar.hairType = cursor.getInt(cursor.getColumnIndexOrThrow("hair_type"));
            avatar.headType = cursor.getInt(cursor.getColumnIndexOrThrow("head_type"));
            avatar.customFace = cursor.getInt(cursor.getColumnIndexOrThrow("custom_face")) == 1;
            avatar.autoNormalizedColor = cursor.getFloat(cursor.getColumnIndexOrThrow("auto_color"));
            avatar.hueRgbColor = cursor.getInt(cursor.getColumnIndexOrThrow("hue_color"));
            avatar.bodyData = jsonToBody(cursor.getString(cursor.getColumnIndexOrThrow("body_data")));
            avatar.deformationId = cursor.getInt(cursor.getColumnIndexOrThrow("deformation_id"));
            avatar.modelId = cursor.getInt(cursor.getColumnIndexOrThrow("model_id"));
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

    private static final String[] BODY_KEYS = { "tall", "upper", "lower", "shoulder", "bust", "cup", "waist", "hip",
            "armLength", "armThick", "thighLength", "thighThick", "calfLength", "headHeight" };

    private static String bodyToJson(BodySizeData body) {
        if (body == null) {
            return null;
        }
        float[] v = { body.tall, body.upper, body.lower, body.shoulder, body.bust, body.cup, body.waist, body.hip,
                body.armLength, body.armThick, body.thighLength, body.thighThick, body.calfLength, body.headHeight };
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < v.length; i++) {
                json.put(BODY_KEYS[i], (double) v[i]);
            }
        } catch (JSONException e) {
            Log.e(TAG, "body data", e);
        }
        return json.toString();
    }

    private static BodySizeData jsonToBody(String text) {
        if (text == null) {
            return null;
        }
        BodySizeData body = new BodySizeData();
        try {
            JSONObject json = new JSONObject(text);
            float[] v = new float[BODY_KEYS.length];
            for (int i = 0; i < v.length; i++) {
                v[i] = (float) json.optDouble(BODY_KEYS[i], 0);
            }
            body.tall = v[0]; body.upper = v[1]; body.lower = v[2]; body.shoulder = v[3];
            body.bust = v[4]; body.cup = v[5]; body.waist = v[6]; body.hip = v[7];
            body.armLength = v[8]; body.armThick = v[9]; body.thighLength = v[10];
            body.thighThick = v[11]; body.calfLength = v[12]; body.headHeight = v[13];
        } catch (JSONException e) {
            Log.e(TAG, "body data", e);
        }
        return body;
    }
}
