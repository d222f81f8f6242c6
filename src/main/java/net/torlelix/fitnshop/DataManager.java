/*
 * Keeps a wishlist of products in a local SQLite table and turns it back into JSON for callers.
 * One synchronized singleton wraps an SQLiteOpenHelper whose schema and version depend on
 * DeviceUtils.AppConfig.isTdUuidMode(): that mode uses version 2 without gender and age columns,
 * and otherwise version 3 has them. A product is stored as one row per TD UUID, all sharing
 * product_uuid, so counting, lookup, delete and trimming work on distinct product_uuid values
 * rather than rows. Each public method opens the database, does its work and closes it before
 * returning, and category IDs travel as one comma-joined string per row.
 */
package net.torlelix.fitnshop;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {
    /**
     * Created lazily by getInstance; the Context passed on the first call is the one the helper is
     * built with, and later Contexts are ignored.
     */
    private static DataManager instance = null;

    private final String tag = "DataManager";
    /**
     * Shared by joinWithComma and splitCategories, so a category ID that itself contains a comma
     * would come back split into two IDs.
     */
    private final String delimiter = ",";
    /**
     * Creates and upgrades table_wishitem; SQLiteOpenHelper calls onCreate for a fresh database
     * file and onUpgrade when the stored version is lower than the one given to the constructor.
     */
    private class DataBaseHelper extends SQLiteOpenHelper {

        private final String tag = "DataBaseHelper";

        private DataBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
            FxLog.logInfo(tag, "DataBaseHelper()+, name : " + name + ", version : " + version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            FxLog.logInfo(tag, "onCreate()+");
            // Outside TdUuid mode the helper opens at version 3, so a fresh table gets gender and
            // age directly; their defaults 1 and 2 read back as woman and middle in the JSON
            // builders.
            if (!DeviceUtils.AppConfig.isTdUuidMode()) {
                final String createTableSql = "CREATE TABLE IF NOT EXISTS table_wishitem(id INTEGER PRIMARY KEY AUTOINCREMENT, product_uuid TEXT DEFAULT (NULL), td_uuid TEXT DEFAULT (NULL), category_id_list TEXT DEFAULT (NULL), is_sample INTEGER DEFAULT (0), gender INTEGER DEFAULT (1), age INTEGER DEFAULT (2) );";
                db.execSQL(createTableSql);
            } else {
                // TdUuid mode opens at version 2, whose table has no gender or age columns; the
                // JSON builders read those columns only outside this mode.
                final String createTableV2Sql = "CREATE TABLE IF NOT EXISTS table_wishitem(id INTEGER PRIMARY KEY AUTOINCREMENT, product_uuid TEXT DEFAULT (NULL), td_uuid TEXT DEFAULT (NULL), category_id_list TEXT DEFAULT (NULL), is_sample INTEGER DEFAULT (0) );";
                db.execSQL(createTableV2Sql);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            FxLog.logInfo(tag, "onUpgrade()+, oldVersion : " + oldVersion + ", newVersion : " + newVersion);
            // Each pass upgrades from version i to i+1, so a jump skips no step: from 1 to 3 the
            // loop runs case 1 then case 2, adding is_sample, clearing the table and adding gender
            // and age.
            for (int i = oldVersion; i < newVersion; i++) {
                switch (i) {
                    case 1:
                        final String addtableSql0 = String.format("ALTER TABLE %s ADD %s INTEGER DEFAULT %d;", "table_wishitem", "is_sample", 0);
                        db.execSQL(addtableSql0);
                        break;
                    case 2:
                        // Rows are deleted before the new columns are added, so every wishlist
                        // entry stored under version 2 is gone after the upgrade to 3.
                        String deleteSql = "DELETE FROM table_wishitem;";
                        db.execSQL(deleteSql);

                        final String addtableSql1 = String.format("ALTER TABLE %s ADD %s INTEGER DEFAULT %d;", "table_wishitem", "gender", 1);
                        db.execSQL(addtableSql1);
                        final String addtableSql2 = String.format("ALTER TABLE %s ADD %s INTEGER DEFAULT %d;", "table_wishitem", "age", 2);
                        db.execSQL(addtableSql2);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private DataBaseHelper dbHelper = null;

    /**
     * Synchronized on the class so two threads cannot both see null and build two helpers for the
     * same database file.
     */
    public static synchronized DataManager getInstance(final Context context) {
        if (instance == null) {
            instance = new DataManager(context);
        }
        return instance;
    }

    /**
     * Chooses the schema version from the mode: 2 when isTdUuidMode() is true, 3 otherwise,
     * matching the two table layouts in onCreate.
     */
    private DataManager(final Context context) {
        // 버전 3 에서 gender, age 컬럼 추가
        int version = DeviceUtils.AppConfig.isTdUuidMode() ? 2 : 3;
        dbHelper = new DataBaseHelper(context, "data.db", null, version);
    }

    /**
     * Returns the distinct product UUIDs in the order the query yields them, or null rather than
     * an empty array when the table has no rows or the database could not be opened.
     */
    public synchronized String[] getAllItemUuids() {
        FxLog.logInfo(tag, "GetAllWishlistItemUUIDArray()+");

        String result[] = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db != null && db.isOpen()) {
            // The distinct flag folds the several rows of one product, one per TD UUID, into a
            // single entry, so count equals the number of products.
            Cursor cursor = db.query(true, "table_wishitem", new String[]{"product_uuid"}, null, null, null, null, null, null, null);
            if (cursor != null) {
                final int count = cursor.getCount();
                if (count > 0) {
                    result = new String[count];
                    // index grows only while the cursor advances over count rows, so it stays
                    // inside the array.
                    if (cursor.moveToFirst()) {
                        int index = 0;
                        do {
                            String productUUID = cursor.getString(cursor.getColumnIndex("product_uuid"));
                            result[index] = productUUID;
                            FxLog.logError(tag, "[" + (index) + "] product uuid : " + result[index]);
                            index++;
                        } while (cursor.moveToNext());
                    }
                }
                cursor.close();
            }
            db.close();
        }
        return result;
    }

    /**
     * Counts distinct product_uuid values, not rows: a product stored with three TD UUIDs counts
     * as one, and an unavailable database gives 0. trimOldItems relies on this being a product
     * count.
     */
    public synchronized int getItemCount() {
        FxLog.logInfo(tag, "GetWishlistItemCount()+");
        int count = 0;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db != null && db.isOpen()) {
            Cursor cursor = db.query(true, "table_wishitem", new String[]{"product_uuid"}, null, null, null, null, null, null, null);
            if (cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
            db.close();
        }
        return count;
    }

    /**
     * @param productUuid  상품 UUID
     * @param arrayTDUuids 옷 TD UUID 리스트
     * @param arrayCategoryIds 해당 옷 카테고리 ID 리스트
     * @param isSample 샘플 피팅인가?
     * @return 찜하기 성공 - true
     */

    public synchronized boolean addItem(final String productUuid, final String[] arrayTDUuids, final String[] arrayCategoryIds, final boolean isSample) {
        // Inserts one row per non-null TD UUID, each with the same product UUID, the comma-joined
        // category IDs and is_sample as 1 or 0, while gender and age take column defaults. Returns
        // false on bad arguments, when the product is already stored, or when any insert throws.
        // Example: product P with TD UUIDs {A, B} and categories {3, 7} yields rows (P, A, "3,7",
        // 1) and (P, B, "3,7", 1).
        FxLog.logInfo(tag, "AddWishItem()+, product uuid : " + productUuid);

        boolean result = false;
        if (productUuid == null || arrayTDUuids == null || arrayTDUuids.length == 0 || arrayCategoryIds == null || arrayCategoryIds.length == 0) {
            FxLog.logError(tag, "ERROR :: param error.");
            return false;
        }

        do {
            // containsItem is synchronized on this same object; Java monitors are reentrant so the
            // call does not block, and it closes its own database handle before this method opens
            // the writable one.
            if (containsItem(productUuid)) {
                Log.d(tag, "exist item.");
                return result;
            }
            for (int i = 0; i < arrayTDUuids.length; ++i) {
                FxLog.logInfo(tag, "    td uuid[" + i + "] : " + arrayTDUuids[i]);
            }

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db != null && db.isOpen()) {
                // The transaction makes all rows of one product appear together or not at all: if
                // any execute throws, setTransactionSuccessful is skipped and endTransaction rolls
                // back the rows inserted so far.
                db.beginTransaction();
                try {
                    // One compiled statement is reused for every TD UUID; clearing the bindings
                    // after each execute keeps no value over into the next row.
                    final String insertSql = String.format("INSERT INTO %s (%s, %s, %s, %s) VALUES (?, ?, ?, ?)", "table_wishitem", "product_uuid", "td_uuid", "category_id_list", "is_sample");
                    SQLiteStatement stmt = db.compileStatement(insertSql);
                    try {
                    for (int i = 0; i < arrayTDUuids.length; ++i) {
                        // Null entries are skipped without failing the call, so fewer rows can be
                        // written than the array holds.
                        if (arrayTDUuids[i] != null) {
                            stmt.bindString(1, productUuid);
                            stmt.bindString(2, arrayTDUuids[i]);
                            final String arrayJoined = joinWithComma(arrayCategoryIds);
                            stmt.bindString(3, arrayJoined);
                            // Bound as the text "1" or "0"; the INTEGER column affinity stores it
                            // as a number, which is why the readers use getInt.
                            stmt.bindString(4, String.valueOf(isSample ? 1 : 0));

                            stmt.execute();
                            stmt.clearBindings();
                        }
                    }
                    } finally {
                        // Closed in finally so the statement is released even when an insert
                        // throws before the commit.
                        stmt.close();
                    }
                    db.setTransactionSuccessful();
                    FxLog.logDebug(tag, "AddWishItem() Done");
                    result = true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs on both paths; when setTransactionSuccessful was not reached, it
                    // discards the inserts.
                    db.endTransaction();
                }
                db.close();
            }
        } while (false);

        FxLog.logInfo(tag, "result : " + result);
        return result;
    }

    /**
     * Same flow as addItem, but every row of the product also stores gender and age. These columns
     * exist only in the version-3 schema created outside TdUuid mode. The JSON builders map gender
     * 2 to man, 3 to unisex and other values to woman, and age 1 to early, 3 to late and other
     * values to middle.
     */
    public synchronized boolean addItemWithDetails(final String productUuid, final String[] arrayTDUuids, final String[] arrayCategoryIds, final boolean isSample, final int gender, final int age) {
        FxLog.logInfo(tag, "AddWishItem()+, product uuid : " + productUuid);

        boolean result = false;
        if (productUuid == null || arrayTDUuids == null || arrayTDUuids.length == 0 || arrayCategoryIds == null || arrayCategoryIds.length == 0) {
            FxLog.logError(tag, "ERROR :: param error.");
            return false;
        }
        do {
            if (containsItem(productUuid)) {
                Log.d(tag, "exist item.");
                return result;
            }
            for (int i = 0; i < arrayTDUuids.length; ++i) {
                FxLog.logInfo(tag, "    td uuid[" + i + "] : " + arrayTDUuids[i]);
            }

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db != null && db.isOpen()) {
                db.beginTransaction();
                try {
                    final String insertSql = String.format("INSERT INTO %s (%s, %s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?, ?)", "table_wishitem", "product_uuid", "td_uuid", "category_id_list", "is_sample", "gender", "age");
                    SQLiteStatement stmt = db.compileStatement(insertSql);
                    try {

                    for (int i = 0; i < arrayTDUuids.length; ++i) {
                        if (arrayTDUuids[i] != null) {
                            stmt.bindString(1, productUuid);
                            stmt.bindString(2, arrayTDUuids[i]);
                            final String arrayJoined = joinWithComma(arrayCategoryIds);
                            stmt.bindString(3, arrayJoined);
                            stmt.bindString(4, String.valueOf(isSample ? 1 : 0));
                            // gender and age are bound as text like is_sample; gender 2 is stored
                            // as the number 2 and reads back as man.
                            stmt.bindString(5, String.valueOf(gender));
                            stmt.bindString(6, String.valueOf(age));

                            stmt.execute();
                            stmt.clearBindings();
                        }
                    }
                    } finally {
                        stmt.close();
                    }
                    db.setTransactionSuccessful();
                    FxLog.logDebug(tag, "AddWishItem() Done");
                    result = true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
                db.close();
            }
        } while (false);

        FxLog.logInfo(tag, "result : " + result);
        return result;
    }

    /**
     * Removes every row whose product_uuid matches, so all TD UUID rows of the product go at once.
     * Returns true only when at least one row was deleted; a null UUID or an unknown product gives
     * false.
     */
    public synchronized boolean deleteItem(final String productUuid) {
        FxLog.logInfo(tag, "DeleteWishItem()+, product uuid : " + productUuid);

        boolean result = false;
        if (productUuid != null) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db != null  && db.isOpen()) {
                String whereStmt = "product_uuid = ?";
                if (db.delete("table_wishitem", whereStmt, new String[] {productUuid}) > 0) {
                    result = true;
                }
                db.close();
            }
            FxLog.logInfo(tag, "result : " + result);
        }
        return result;
    }

    /**
     * True when at least one row carries this product UUID; a null UUID returns false without
     * opening the database.
     */
    public synchronized boolean containsItem(final String productUuid) {
        FxLog.logInfo(tag, "IsContainItem()+, product uuid : " + productUuid);

        boolean result = false;
        if (productUuid != null) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            if (db != null && db.isOpen()) {
                String whereStmt = "product_uuid = ?";
                Cursor queryCursor = db.query("table_wishitem", null, whereStmt, new String[] {productUuid}, null, null, null);
                if (queryCursor != null) {
                    result = (queryCursor.getCount() > 0);
                    queryCursor.close();
                }
                db.close();
            }
            FxLog.logInfo(tag, "result : " + result);
        }
        return result;
    }

    /**
     * @param productUuid 상품 UUID
     * @param isAllItems true 이면 카테고리 등 상세 정보를 담은 객체, false 이면 UUID 만 반환
     * @return JSON형태로 Pack 된 UUID 및 정보
     * @throws JSONException
     */
    public synchronized JSONArray getItemUuidsJson(final String productUuid, final boolean isAllItems) throws JSONException {
        // Returns null for a null product UUID, otherwise an array that is empty when nothing
        // matches. With isAllItems false it holds plain UUID strings; with true it holds objects
        // with category_id, uuid, sample and, outside TdUuid mode, gender and age.
        JSONArray jsonArrayCategory = null;

        if (productUuid != null) {
            jsonArrayCategory = new JSONArray();

            SQLiteDatabase db = dbHelper.getReadableDatabase();
            if (db != null && db.isOpen()) {
                String whereStmt = "product_uuid = ?";
                Cursor queryCursor = db.query("table_wishitem", null, whereStmt, new String[] {productUuid}, null, null, null);
                if (queryCursor != null) {
                    if (queryCursor.moveToFirst()) {
                        do {
                            if (isAllItems) {
                                String tdUuid;
                                // Outside TdUuid mode the reported uuid is the product UUID, so a
                                // product stored with two TD UUIDs yields two identical entries;
                                // in TdUuid mode each row reports its own TD UUID.
                                if (!DeviceUtils.AppConfig.isTdUuidMode()) {
                                    tdUuid = queryCursor.getString(queryCursor.getColumnIndex("product_uuid"));
                                } else {
                                    tdUuid = queryCursor.getString(queryCursor.getColumnIndex("td_uuid"));
                                }
                                final String categoryList = queryCursor.getString(queryCursor.getColumnIndex("category_id_list"));
                                final String[] categoryArray = splitCategories(categoryList);
                                final int isSample = queryCursor.getInt(queryCursor.getColumnIndex("is_sample"));
                                // A row without a UUID or without a category list is skipped
                                // instead of producing an incomplete object.
                                if (tdUuid != null && categoryArray != null && categoryArray.length > 0) {
                                    JSONArray jsonArrayCategory2 = new JSONArray();
                                    for (String s : categoryArray) {
                                        jsonArrayCategory2.put(s);
                                    }

                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("category_id", jsonArrayCategory2);
                                    jsonObject.put("uuid", tdUuid);
                                    // sample is emitted as the string "0" or "1", not as a JSON
                                    // number or boolean.
                                    jsonObject.put("sample", String.valueOf(isSample));

                                    // Guarded by the mode because the version-2 table has no
                                    // gender or age columns, where getColumnIndex would return -1.
                                    if (!DeviceUtils.AppConfig.isTdUuidMode()) {
                                        final int gender = queryCursor.getInt(queryCursor.getColumnIndex("gender"));
                                        final int age = queryCursor.getInt(queryCursor.getColumnIndex("age"));
                                        String genderStr;
                                        // gender 2 gives man, 3 gives unisex, and every other
                                        // value, including the column default 1, gives woman.
                                        switch (gender) {
                                            case 2:
                                                genderStr = "man";
                                                break;
                                            case 3:
                                                genderStr = "unisex";
                                                break;
                                            default:
                                                genderStr = "woman";
                                                break;
                                        }
                                        jsonObject.put("gender", genderStr);

                                        String ageStr;
                                        // age 1 gives early, 3 gives late, and every other value,
                                        // including the column default 2, gives middle.
                                        switch (age) {
                                            case 1:
                                                ageStr = "early";
                                                break;
                                            case 3:
                                                ageStr = "late";
                                                break;
                                            default:
                                                ageStr = "middle";
                                                break;
                                        }
                                        jsonObject.put("age", ageStr);
                                    }
                                    jsonArrayCategory.put(jsonObject);
                                }
                            } else {
                                // Same mode choice as the detailed branch, but here a row is added
                                // even when its category_id_list is null.
                                String tdUuid;
                                if (!DeviceUtils.AppConfig.isTdUuidMode()) {
                                    tdUuid = queryCursor.getString(queryCursor.getColumnIndex("product_uuid"));
                                } else {
                                    tdUuid = queryCursor.getString(queryCursor.getColumnIndex("td_uuid"));
                                }

                                if (tdUuid != null) {
                                    jsonArrayCategory.put(tdUuid);
                                }
                            }
                        } while (queryCursor.moveToNext());
                    }
                    queryCursor.close();
                }
                db.close();
            }
        }
        return jsonArrayCategory;
    }

    /**
     * @return 모든 정보 Pack
     * @throws JSONException
     */
    public synchronized JSONArray getAllItemsJson() throws JSONException {
        // Builds one object per row across the whole table, with the same fields and skip rules as
        // getItemUuidsJson with isAllItems true. It never returns null: an unopened database or an
        // empty table gives an empty array. Rows come in whatever order SQLite returns them, since
        // no ORDER BY is given.
        JSONArray jsonArrayCategory = new JSONArray();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db != null && db.isOpen()) {
            final String whereStmt = null;
            Cursor queryCursor = db.query("table_wishitem", null, whereStmt, null, null, null, null);
            if (queryCursor != null) {
                if (queryCursor.moveToFirst()) {
                    do {
                        String tdUuid;
                        if (!DeviceUtils.AppConfig.isTdUuidMode()) {
                            tdUuid = queryCursor.getString(queryCursor.getColumnIndex("product_uuid"));
                        } else {
                            tdUuid = queryCursor.getString(queryCursor.getColumnIndex("td_uuid"));
                        }
                        final String categoryList = queryCursor.getString(queryCursor.getColumnIndex("category_id_list"));
                        final String[] categoryArray = splitCategories(categoryList);
                        final int isSample = queryCursor.getInt(queryCursor.getColumnIndex("is_sample"));
                        if (tdUuid != null && categoryArray != null && categoryArray.length > 0) {
                            JSONArray jsonArrayCategory2 = new JSONArray();
                            for (String s : categoryArray) {
                                jsonArrayCategory2.put(s);
                            }

                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("category_id", jsonArrayCategory2);
                            jsonObject.put("uuid", tdUuid);
                            jsonObject.put("sample", String.valueOf(isSample));

                            // The gender and age columns exist only outside TdUuid mode; the
                            // mappings match those in getItemUuidsJson.
                            if (!DeviceUtils.AppConfig.isTdUuidMode()) {
                                final int gender = queryCursor.getInt(queryCursor.getColumnIndex("gender"));
                                final int age = queryCursor.getInt(queryCursor.getColumnIndex("age"));
                                String genderStr;
                                switch (gender) {
                                    case 2:
                                        genderStr = "man";
                                        break;
                                    case 3:
                                        genderStr = "unisex";
                                        break;
                                    default:
                                        genderStr = "woman";
                                        break;
                                }
                                jsonObject.put("gender", genderStr);
                                String ageStr;
                                switch (age) {
                                    case 1:
                                        ageStr = "early";
                                        break;
                                    case 3:
                                        ageStr = "late";
                                        break;
                                    default:
                                        ageStr = "middle";
                                        break;
                                }
                                jsonObject.put("age", ageStr);
                            }
                            jsonArrayCategory.put(jsonObject);
                        }
                    } while (queryCursor.moveToNext());
                }
                queryCursor.close();
            }
            db.close();
        }
        return jsonArrayCategory;
    }

    /**
     * Deletes the oldest products until one more fits below the limit from getMaxWishItemCount();
     * a negative limit disables trimming. Returns true only when trimming ran and left fewer
     * products than the limit, so a count already below the limit deletes nothing and returns
     * false.
     */
    public synchronized boolean trimOldItems() {
        boolean result = false;
        // 최대 아이템 개수를 넘지 않도록 오래된 아이템부터 삭제
        int MAX_ITEM = DeviceUtils.AppConfig.getMaxWishItemCount();

        if (MAX_ITEM >= 0) {
            final int DB_ITEM_COUNT_SIZE = getItemCount();
            // Trims once the count has reached the limit, not only when it exceeds it. Example:
            // limit 10 with 12 products gives deleteCount 3, leaving 9.
            if (DB_ITEM_COUNT_SIZE >= MAX_ITEM) {
                int deleteCount;
                if (MAX_ITEM > 0) {
                    // The +1 frees one slot: 10 products at limit 10 gives deleteCount 1 and
                    // leaves 9.
                    deleteCount = (DB_ITEM_COUNT_SIZE - MAX_ITEM) + 1;
                } else {
                    // A limit of 0 removes every product; getItemCount then returns 0, which is
                    // not below 0, so the method returns false.
                    deleteCount = DB_ITEM_COUNT_SIZE;
                }
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                if (db != null && db.isOpen()) {
                    for (int i = 0; i < deleteCount; i++) {
                        // Each pass finds the product of the lowest id, the oldest inserted row
                        // under AUTOINCREMENT, and deletes all its rows, so one pass removes one
                        // whole product.
                        String deleteSql = "DELETE FROM table_wishitem WHERE product_uuid = (SELECT DISTINCT product_uuid FROM table_wishitem ORDER BY id LIMIT 1);";
                        db.execSQL(deleteSql);
                    }
                    db.close();
                }

                // Counted after the writable handle is closed, since getItemCount opens and closes
                // its own handle.
                if (getItemCount() < MAX_ITEM) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Joins the entries with the delimiter, so {3, 7, 12} becomes "3,7,12"; a null or empty array
     * gives null. StringBuilder appends a null entry as the text null.
     */
    private String joinWithComma(String[] arrayString) {
        String result = null;
        if (arrayString != null && arrayString.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (String str : arrayString) {
                // A separator is added only once something has been written, so the result never
                // starts with a comma.
                if (sb.length() > 0) {
                    sb.append(delimiter);
                }
                sb.append(str);
            }
            result = sb.toString();
        }
        return result;
    }

    /**
     * Reverses joinWithComma: "3,7,12" gives {3, 7, 12}. A null list gives null, which the JSON
     * builders treat as a row to skip; String.split drops trailing empty pieces.
     */
    private String[] splitCategories(final String categoryList) {
        return categoryList != null ? categoryList.split(delimiter) : null;
    }
}
