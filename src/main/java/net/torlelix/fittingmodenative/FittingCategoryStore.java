/*
 * Stores clothing categories in a local SQLite table and trades them with callers as JSON array
 * strings. One shared instance owns an open helper at schema version 2. getCategories reads every
 * row in id order into objects with category_id, category_name, gender and age. syncCategories
 * takes an array of the same shape and rewrites the table by position. Moving a database from
 * version 1 rewrites the gender values as one row per gender. Both public methods are synchronized
 * on the store and close the database when they finish, so each call reopens it through the
 * helper.
 */
package net.torlelix.fittingmodenative;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FittingCategoryStore {
	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static FittingCategoryStore instance;
	
	private final String logTag = FittingCategoryStore.class.getSimpleName();
	
	private class CategoryDbHelper extends SQLiteOpenHelper{
		private final String logTag = CategoryDbHelper.class.getSimpleName();
		/**
		 * This string reads the outer class's name fields. Those fields are set by their
		 * initializers before the outer constructor body creates this helper, so they hold their
		 * values here. category_id defaults to -1 when a row leaves it out.
		 */
		private final String createTableSql =
			"CREATE TABLE IF NOT EXISTS " + tableName
				+ "(" + idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ categoryIdColumn + " INTEGER DEFAULT (-1),"
				+ categoryNameColumn + " TEXT,"
				+ genderColumn + " TEXT,"
				+ ageColumn + " TEXT"
			+ ");";
		
		public CategoryDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version){
			super(context, name, factory, version);
			Log.d(this.logTag, "DataBaseHelper()+, name : " + name + ", version : " + version);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(logTag, "onCreate()+");
			db.execSQL(createTableSql);			
		}		
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
			Log.d(logTag, "onUpgrade()+, oldVersion : " + oldVersion + ", newVersion : " + newVersion);
			// Runs one step for each version from oldVersion up to newVersion minus one. Going
			// from 1 to 2 runs case 1 once. Every other version has no step.
			for(int version = oldVersion; version < newVersion; version++){
				switch(version){
				case 1:
					migrateLegacyGender(db);
					break;
				default:
					break;
				}
			}
		}
		
		// splits combined gender values into separate "man" / "woman" rows
		private synchronized void migrateLegacyGender(SQLiteDatabase db){
			if(db != null){
				// Reads all rows in ascending id order so they can be rebuilt in the same order.
				Cursor cursor = db.query(tableName, null, null, null, null, null, String.format(orderFormat, idColumn, ascending));
				if(cursor != null) {
					if(cursor.getCount() > 0 && cursor.moveToFirst()){
						// Rows are first copied into JSON so the table can be emptied while
						// reading and then refilled from the copy.
						JSONArray array = new JSONArray();
						try {
							do{
								JSONObject object = new JSONObject();
								int category_id		= cursor.getInt(cursor.getColumnIndex(categoryIdColumn));
								String category_name	= cursor.getString(cursor.getColumnIndex(categoryNameColumn));
								String gender		= cursor.getString(cursor.getColumnIndex(genderColumn));
								String age			= cursor.getString(cursor.getColumnIndex(ageColumn));
								
								object.put("category_id", category_id);
								object.put("category_name", category_name);
								object.put("gender", gender);
								object.put("age", age);
								array.put(object);	
								
								// Deletes by category_id rather than by row id, so every row
								// sharing that category id goes in this step. The rows come back
								// only in the loop that reinserts them.
								db.delete(tableName, String.format(whereIdFormat, categoryIdColumn), new String[]{String.valueOf(category_id)});
							}while(cursor.moveToNext());
							
							int length = array.length();
							for(int idx = 0; idx < length; idx++){
								JSONObject object		= array.getJSONObject(idx);
								int category_id		= object.getInt("category_id");
								String category_name	= object.optString("category_name", null);
								String gender		= object.optString("gender", null);
								String age			= object.optString("age", null);								
								
								// A gender containing a comma, such as "m,w", becomes a woman row
								// and a man row with the same id, name and age. Exactly "m"
								// becomes one man row. Any other value, null included, becomes one
								// woman row.
								if(gender != null && gender.contains(separator)){
									ContentValues woman = new ContentValues();
									woman.put(categoryIdColumn, category_id);
									woman.put(categoryNameColumn, category_name);
									woman.put(genderColumn, "woman");
									woman.put(ageColumn, age);
									
									ContentValues man = new ContentValues();
									man.put(categoryIdColumn, category_id);
									man.put(categoryNameColumn, category_name);
									man.put(genderColumn, "man");
									man.put(ageColumn, age);
									
									db.insert(tableName, null, woman);
									db.insert(tableName, null, man);									
								}else if("m".equals(gender)){
									ContentValues man = new ContentValues();
									man.put(categoryIdColumn, category_id);
									man.put(categoryNameColumn, category_name);
									man.put(genderColumn, "man");
									man.put(ageColumn, age);
									
									db.insert(tableName, null, man);
								}else{
									ContentValues woman = new ContentValues();
									woman.put(categoryIdColumn, category_id);
									woman.put(categoryNameColumn, category_name);
									woman.put(genderColumn, "woman");
									woman.put(ageColumn, age);
									
									db.insert(tableName, null, woman);
								}
							}
						} catch (JSONException e) {
							// A JSON error ends the copy or reinsert loop; it is only printed and
							// is not passed on to the upgrade.
							e.printStackTrace();
						}														
					}
					// Closed whether or not there were rows.
					cursor.close();
				}
			}
		}
	}
	private final String tableName = "table_category";
	private final String idColumn = "id";
	private final String categoryIdColumn = "category_id";	
	private final String categoryNameColumn = "category_name";
	private final String genderColumn = "category_gender";
	private final String ageColumn = "category_age";
	private final String whereIdFormat = "%s = ?";
	private final String orderFormat = "%s %s";
	private final String ascending = "ASC";
	private final String descending = "DESC";
	private final String separator = ",";
	
	private CategoryDbHelper dbHelper;
	
	private FittingCategoryStore(Context context){
		dbHelper = new CategoryDbHelper
		(
			context, 
			"fitting_mode_data.db", 
			null, 
			2
		);
	}
	
	/**
	 * Only the first caller's context builds the helper; contexts passed later are ignored.
	 */
	public static FittingCategoryStore getInstance(Context context){
		if(instance == null){
			instance = new FittingCategoryStore(context);
		}
		return instance;
	}
	
	public synchronized String getCategories(){
		// Stays null when the table is empty or the database is not open, so callers get null
		// rather than an empty JSON array.
		String request = null;
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		if(database != null && database.isOpen()){
			Cursor cursor = database.query(tableName, null, null, null, null, null, String.format(orderFormat, idColumn, ascending));
			if(cursor != null) {
				if(cursor.getCount() > 0 && cursor.moveToFirst()){
					JSONArray array = new JSONArray();
					do{
						// A row that fails to become JSON is skipped, and the other rows still
						// reach the array.
						try {
							JSONObject object = new JSONObject();
							int category_id		= cursor.getInt(cursor.getColumnIndex(categoryIdColumn));
							String category_name	= cursor.getString(cursor.getColumnIndex(categoryNameColumn));
							String gender		= cursor.getString(cursor.getColumnIndex(genderColumn));
							String age			= cursor.getString(cursor.getColumnIndex(ageColumn));
							
							object.put("category_id", category_id);
							object.put("category_name", category_name);
							object.put("gender", gender);
							object.put("age", age);
							array.put(object);		
						} catch (JSONException e) {
							e.printStackTrace();
						}	
					}while(cursor.moveToNext());
					
					request = array.toString();
				}
				cursor.close();
			}
			// The database is closed after each read, so the next call reopens it.
			database.close();
		}
		return request;
	}
	
	public synchronized void syncCategories(String response){
		// A null or empty response leaves the table as it is.
		if(response != null && !response.isEmpty()){
			SQLiteDatabase database = dbHelper.getReadableDatabase();
			if(database != null && database.isOpen()){
				Cursor cursor = database.query(tableName, null, null, null, null, null, String.format(orderFormat, idColumn, ascending));
				if(cursor != null) {
					try{
						int cursorCount			= cursor.getCount();
						JSONArray array			= new JSONArray(response);
						int responseCount		= array.length();
						// Pairs rows and response entries by position, up to the shorter count.
						// With 5 rows and 3 entries, 3 rows are updated and the last 2 are
						// deleted. With 2 rows and 4 entries, 2 rows are updated and 2 new rows
						// are inserted.
						int duplicateCount		= (cursorCount > responseCount)? responseCount : cursorCount;
						
						for(int idx = 0; idx < duplicateCount; idx++){
							cursor.moveToPosition(idx);
							
							JSONObject newCategory			= array.getJSONObject(idx);
									
							int recordId					= cursor.getInt(cursor.getColumnIndex(idColumn));
							int oldCategoryId				= cursor.getInt(cursor.getColumnIndex(categoryIdColumn));
							String oldCategoryName 			= cursor.getString(cursor.getColumnIndex(categoryNameColumn));
							String oldGender				= cursor.getString(cursor.getColumnIndex(genderColumn));
							String oldAge					= cursor.getString(cursor.getColumnIndex(ageColumn));
							
							// getInt and getString throw JSONException when a key is missing. That
							// exception stops the sync, and changes already written stay in place.
							int newCategoryId				= newCategory.getInt("category_id");
							String newCategoryName			= newCategory.getString("category_name");
							String newGender				= newCategory.getString("gender");
							String newAge					= newCategory.getString("age");
							
							// A row is written only when at least one of the four values differs
							// from its entry.
							if(oldCategoryId != newCategoryId ||
							   !newCategoryName.equals(oldCategoryName) ||
							   !newGender.equals(oldGender) ||
							   !newAge.equals(oldAge)){
								ContentValues category = new ContentValues();
								category.put(categoryIdColumn, newCategoryId);
								category.put(categoryNameColumn, newCategoryName);
								category.put(genderColumn, newGender);
								category.put(ageColumn, newAge);
								
								// Updates by row id, so each existing row keeps its autoincrement
								// id and its place in id order.
								database.update(tableName, category, String.format(whereIdFormat, idColumn), new String[]{String.valueOf(recordId)});
							}
						}
						
						// This branch also covers a response longer than zero that exactly matches
						// the row count. In that case the cursor is on the last row and there is
						// nothing to delete. For the response "[]", duplicateCount is 0 and the
						// cursor is still before the first row, so every row is deleted.
						if(duplicateCount == responseCount){
							// rows beyond the response are removed
							while(cursor.moveToNext()){
								// Rows after the last matched position are removed one at a time
								// by their row id.
								int recordId					= cursor.getInt(cursor.getColumnIndex(idColumn));
								database.delete(tableName, String.format(whereIdFormat, idColumn), new String[]{String.valueOf(recordId)});
							}
						}else{
							// extra response entries are appended
							for(int idx = duplicateCount; idx < responseCount; idx++){
								// Entries after the matched ones are inserted in response order,
								// so they get new, higher row ids.
								JSONObject newCategory			= array.getJSONObject(idx);					
							
								int newCategoryId				= newCategory.getInt("category_id");
								String newCategoryName			= newCategory.getString("category_name");
								String newGender				= newCategory.getString("gender");
								String newAge					= newCategory.getString("age");
							
								ContentValues category = new ContentValues();
								category.put(categoryIdColumn, newCategoryId);
								category.put(categoryNameColumn, newCategoryName);
								category.put(genderColumn, newGender);
								category.put(ageColumn, newAge);
								
								database.insert(tableName, null, category);
							}
						}
					}catch(JSONException e){
						// A malformed response or entry is only printed; updates and deletes
						// already made are kept.
						e.printStackTrace();
					}						
					cursor.close();
				}
				database.close();
			}
		}
	}
}
