/*
 * Stores and looks up mirror video selections in a single-table SQLite database, mirror_data.db,
 * reached through one shared instance. Each row keeps a video id with an integer gender and age
 * and two flags, default and removable, stored as 1 or 0. Every public method opens the database
 * through the helper, runs one query, insert or delete, and closes it before returning, so no
 * connection stays open between calls. Lookups return -1 or false when nothing matches.
 */
package net.torlelix.fitnshop;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

@SuppressWarnings("deprecation")
public class MirrorVideoDb {

	private final String 	logTag = MirrorVideoDb.class.getSimpleName();
	
	/**
	 * Builds parameterized clauses such as "mirror_video_id = ?"; the values go in as selection
	 * arguments, not into the SQL text.
	 */
	private final String 	whereClauseFormat 	= "%s = ?";
	private MirrorDbHelper	dbHelper = null;
	private static MirrorVideoDb instance		 = null;
	
	private MirrorVideoDb(Context context) {
		dbHelper = new MirrorDbHelper(context, "mirror_data.db", null, 1);	
	}
	
	/**
	 * The first caller's context creates the helper; contexts passed on later calls are ignored.
	 */
	public static MirrorVideoDb getInstance(Context context) {
		if (instance == null) {
			instance = new MirrorVideoDb(context);
		}
		return instance;
	}
	
	/**
	 * True as soon as the table has at least one row of any kind.
	 */
	public boolean hasSelection() {
		boolean hasSelect = false;
		SQLiteDatabase sqlDb = dbHelper.getReadableDatabase();
		if (sqlDb != null && sqlDb.isOpen()) {
			Cursor cursor = sqlDb.query("table_selected_mirror_video", null, null, null, null, null, null);			
			if (cursor != null) {
				int count = cursor.getCount(); 
				if (count > 0) {
					hasSelect = true;
				}
				cursor.close();
			}
			sqlDb.close();
		}
		return hasSelect;
	}
	
	public int findSelectedVideoId(int gender, int age) {
		
		int result = -1;
		SQLiteDatabase sqlDb = dbHelper.getReadableDatabase();
		
		if (sqlDb != null && sqlDb.isOpen()) {
			// find the default, non-removable record
			String mirrorVideoGenderClause = String.format(whereClauseFormat, "mirror_video_gender") + " AND ";
			String mirrorVideoAgeClause = String.format(whereClauseFormat, "mirror_video_age") + " AND ";
			String mirrorVideoDefaultClause = String.format(whereClauseFormat, "mirror_video_default") + " AND ";
			String mirrorVideoRemovableClause = String.format(whereClauseFormat, "mirror_video_removable");
			String mClauseStr = mirrorVideoGenderClause + mirrorVideoAgeClause + 
					mirrorVideoDefaultClause + mirrorVideoRemovableClause;
			
			// The arguments bind in clause order: gender, age, then 1 for default and 0 for
			// removable, so only a default, non-removable row for that gender and age matches.
			String[] selectionArgs = {String.valueOf(gender), String.valueOf(age), String.valueOf(0x1), String.valueOf(0x0)};
			
			Cursor cursor = sqlDb.query("table_selected_mirror_video", null,
					mClauseStr, selectionArgs,
					null, null, null);
			
			if (cursor != null) {
				// If several rows match, the first row the query returns is used; with none, the
				// result stays -1.
				if (cursor.moveToFirst()) {
					result = cursor.getInt(cursor.getColumnIndex("mirror_video_id"));
				}
				cursor.close();
			}
			sqlDb.close();
		}
		
		return result;
	}
	
	public void saveSelection(int mirrorId, int gender, int age, int isDefault, int isRemovable) {
		SQLiteDatabase sqlDb = dbHelper.getWritableDatabase();
		if (sqlDb != null  && sqlDb.isOpen()) {
			ContentValues values = new ContentValues();
			values.put("mirror_video_id", mirrorId);
			values.put("mirror_video_gender", gender);
			values.put("mirror_video_age", age);
			values.put("mirror_video_default", isDefault);
			values.put("mirror_video_removable", isRemovable);
			
			// Plain insert with no uniqueness on mirror_video_id, so saving the same id twice
			// keeps two rows; deleteSelection then removes every row with that id.
			sqlDb.insert("table_selected_mirror_video", null, values);
			sqlDb.close();
		}
	}
	
	public void deleteSelection(int mirrorId) {
		SQLiteDatabase sqlDb = dbHelper.getWritableDatabase();
		if (sqlDb != null) {
			
			String sWhereClause = String.format(whereClauseFormat, "mirror_video_id");
			String[] sWhereValue = new String[] {
					String.valueOf(mirrorId)
			};
			sqlDb.delete("table_selected_mirror_video", sWhereClause, sWhereValue);
			sqlDb.close();
		}
	}
	
	public boolean isDefault(int mirrorId) {
		int   isDefault = 0x0;
		SQLiteDatabase sqlDb = dbHelper.getReadableDatabase();
		
		if (sqlDb != null && sqlDb.isOpen()) {
			String mSelectedMirrorClause = String.format(whereClauseFormat, "mirror_video_id");
			String[] mSelectedArgs = new String[] {
					String.valueOf(mirrorId)
			};
			
			Cursor cursor = sqlDb.query("table_selected_mirror_video", null, 
					mSelectedMirrorClause, mSelectedArgs, 
					null, null, null);
			if (cursor != null) {
				// Reads the first row for this id; a missing row, or any value other than exactly
				// 1, gives false. That includes the column default -1.
				if (cursor.moveToFirst()) {
					isDefault = cursor.getInt(cursor.getColumnIndex("mirror_video_default"));
				}
				cursor.close();
			}
			sqlDb.close();
		}
		
		return isDefault == 0x1;
	}
	
	public boolean isRemovable(int mirrorId) {
		int   isRemovable = 0x0;
		SQLiteDatabase sqlDb = dbHelper.getReadableDatabase();
		
		if (sqlDb != null && sqlDb.isOpen()) {
			String mSelectedMirrorClause = String.format(whereClauseFormat, "mirror_video_id");
			String[] mSelectedArgs = new String[] {
					String.valueOf(mirrorId)
			};
			
			Cursor cursor = sqlDb.query("table_selected_mirror_video", null, 
					mSelectedMirrorClause, mSelectedArgs, 
					null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// Same rule as isDefault: only a stored 1 counts as removable.
					isRemovable = cursor.getInt(cursor.getColumnIndex("mirror_video_removable"));
				}
				cursor.close();
			}
			sqlDb.close();
		}
		
		return isRemovable == 0x1;
	}
	
	/**
	 * Empties the whole table, default and non-removable rows included.
	 */
	public void clearSelection() {
		SQLiteDatabase sqlDb = dbHelper.getReadableDatabase();
		if (sqlDb != null) {
			sqlDb.delete("table_selected_mirror_video", null, null);
			sqlDb.close();
		}
	}
	
	/**
	 * Creates the table on first open; columns left out of an insert default to -1, so an unset
	 * flag reads as false in isDefault and isRemovable.
	 */
	private class MirrorDbHelper  extends SQLiteOpenHelper{
		private final String logTag = MirrorDbHelper.class.getSimpleName();
		private final String createTableSql = "CREATE TABLE IF NOT EXISTS table_selected_mirror_video" +
				"(id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
				"mirror_video_id INTEGER DEFAULT (-1)," +
				"mirror_video_gender INTEGER DEFAULT (-1)," +
				"mirror_video_age INTEGER DEFAULT (-1)," +
				"mirror_video_default INTEGER DEFAULT (-1)," +
				"mirror_video_removable INTEGER DEFAULT (-1)" +
				");";

		// constructor
		public MirrorDbHelper(Context context, String dbName,
				SQLiteDatabase.CursorFactory factory, int dbVersion) {
			super(context, dbName, factory, dbVersion);
			Log.d(logTag, "DataBaseHelper()+, name : " + dbName + ", version : " + dbVersion);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(logTag, "onCreate()+");
			db.execSQL(createTableSql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The helper is opened with version 1, and this method leaves existing tables
			// untouched on any upgrade.
			Log.d(logTag, "onUpgrade()+, oldVersion : " + oldVersion + ", newVersion : " + newVersion);
		}
	}
}
