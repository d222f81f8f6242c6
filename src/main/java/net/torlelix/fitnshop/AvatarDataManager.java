/*
 * Stores selected avatars in one local SQLite table, with one row per saved avatar, and answers
 * lookups by gender, age and avatar id. A single shared instance owns the inner open-helper, which
 * creates the table the first time the file is opened. Each public method opens the database, runs
 * one query, insert or delete, closes any cursor and then closes the database, so no connection
 * stays open between calls.
 */
package net.torlelix.fitnshop;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AvatarDataManager {
	private final String TAG = "AvatarDataManager";
	private final String CONDITION_FORMAT = "%s = ?";
	private static AvatarDataManager instance;
	private AvatarDatabaseHelper dbHelper;
	
	
	private AvatarDataManager(Context context) {
		// Schema version 1 in the file avatar_data.db; the helper's onCreate builds the table the
		// first time the database is opened.
		dbHelper = new AvatarDatabaseHelper(context, "avatar_data.db", null, 1);
	}
	
	
	/**
	 * Only the first call's context builds the helper; each later call returns the same object and
	 * ignores the context it passes.
	 */
	public static AvatarDataManager getInstance(Context context) {
		if (instance == null) {
			instance = new AvatarDataManager(context);
		}
		
		return instance;
	}
	
	public boolean hasAvatars() {
		boolean isExistingAvatars = false;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		if (db != null && db.isOpen()) {
			String sql = "table_selected_avatar";
			// Reads every row with all columns just to count them, so this is true once at least
			// one avatar has been saved.
			Cursor cursor = db.query(sql, null, null, null, null, null, null);
			if (cursor != null) {
				int count = cursor.getCount();
				isExistingAvatars = count > 0;
				cursor.close();
			}
			
			db.close();
		}
		
		return isExistingAvatars;
	}
	
	public int findAvatarId(int gender, int age) {
		int avatarId = -1;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		if (db != null && db.isOpen()) {
			// Builds "avatar_gender = ? AND avatar_age = ? AND avatar_default = ? AND
			// avatar_removable = ?", so the values are bound as arguments and never spliced into
			// the SQL.
			String selection = String.format(CONDITION_FORMAT, "avatar_gender")
					+ " AND "+ String.format(CONDITION_FORMAT, "avatar_age") 
					+ " AND "+ String.format(CONDITION_FORMAT, "avatar_default")
					+ " AND "+ String.format(CONDITION_FORMAT, "avatar_removable");
			
			// Matches only rows saved with isDefault 1 and isRemovable 0; for example, gender 1
			// and age 3 find a row saved as (id, 1, 3, 1, 0) but not one saved as (id, 1, 3, 0,
			// 1).
			String[] selectionArgs = new String[] {String.valueOf(gender), String.valueOf(age), String.valueOf(1), String.valueOf(0)};
			Cursor cursor = db.query("table_selected_avatar", null, selection, selectionArgs, null, null, null);
			if (cursor != null) {
				// Only the first matching row is read; -1 stays when nothing matches or the
				// database cannot be opened.
				if (cursor.moveToFirst()) {
					avatarId = cursor.getInt(cursor.getColumnIndex("avatar_id"));
				}
				
				cursor.close();
			}
			
			db.close();
		}
		
		return avatarId;
	}
	
	public int getAvatarCount(int gender, int age) {
		int count = 0;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		if (db != null && db.isOpen()) {
			String selection = String.format(CONDITION_FORMAT, "avatar_gender")
					+ " AND "+ String.format(CONDITION_FORMAT, "avatar_age");
			String[] selectionArgs = new String[] {String.valueOf(gender), String.valueOf(age)};
			// Counts the rows for this gender and age whatever their default and removable flags
			// are.
			Cursor cursor = db.query("table_selected_avatar", null, selection, selectionArgs, null, null, null);
			if (cursor != null) {
				count = cursor.getCount();
				cursor.close();
			}
			
			db.close();
		}
		
		return count;
	}
	
	public void saveAvatar(int avatarId, int gender, int age, int isDefault, int isRemovable) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		if (db != null && db.isOpen()) {
			ContentValues values = new ContentValues();
			values.put("avatar_id", avatarId);
			values.put("avatar_gender", gender);
			values.put("avatar_age", age);
			values.put("avatar_default", isDefault);
			values.put("avatar_removable", isRemovable);
			// Each call adds a new row with its own autoincrement id; avatar_id has no unique
			// constraint, so saving the same avatar twice leaves two rows.
			db.insert("table_selected_avatar", null, values);
			db.close();
		}
	}

	public void deleteAvatar(int avatarId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		if (db != null) {
			String table = "table_selected_avatar";
			String whereClause= String.format(CONDITION_FORMAT, "avatar_id");
			String[] whereArgs = new String[] {String.valueOf(avatarId)};
			// Removes every row that carries this avatar_id, duplicates included.
			db.delete(table, whereClause, whereArgs);
			db.close();
		}
	}
	
	public boolean isDefaultAvatar(int avatarId) {
		int isDefault = 0;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		if (db != null && db.isOpen()) {
			String selection = String.format(CONDITION_FORMAT, "avatar_id");
			String[] selectionArgs = new String[] {String.valueOf(avatarId)};
			Cursor cursor = db.query("table_selected_avatar", null, selection, selectionArgs, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// Only a stored 1 reads as default; any other value, such as the column
					// default -1, gives false, and with no matching row isDefault stays 0.
					isDefault = cursor.getInt(cursor.getColumnIndex("avatar_default"));
				}
				
				cursor.close();
			}
			
			db.close();
		}
		
		return isDefault == 1 ? true : false;
		
	}
	
	private class AvatarDatabaseHelper extends SQLiteOpenHelper {
		private final String TAG = AvatarDatabaseHelper.class.getSimpleName();
		private final String createTableSql;
		
		public AvatarDatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
			// Every column except the key defaults to -1, so a value left out of an insert reads
			// back as -1 rather than null.
			createTableSql = "CREATE TABLE IF NOT EXISTS table_selected_avatar("
					+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "avatar_id INTEGER DEFAULT (-1),"
					+ "avatar_gender INTEGER DEFAULT (-1),"
					+ "avatar_age INTEGER DEFAULT (-1),"
					+ "avatar_default INTEGER DEFAULT (-1),"
					+ "avatar_removable INTEGER DEFAULT (-1)"
					+ ");";
			
			Log.d(TAG, "DataBaseHelper()+, name : "+name+", version : "+version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "onCreate()+");
			db.execSQL(createTableSql);
		}

		/**
		 * Only logs, so a version bump leaves the existing table as it is.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(TAG, "onUpgrade()+, oldVersion : "+oldVersion+", newVersion : "+newVersion);
		}
		
	}

}
