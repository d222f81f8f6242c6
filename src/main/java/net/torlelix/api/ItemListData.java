/*
 * Parses a paged item-list response into a start/count/total header and an array of cloth items.
 * The constructor requires the "info" and "results" sections and throws JSONException when either
 * is missing or null. Each entry of "results" becomes a ClothItem, and only items that report
 * themselves valid are kept. ClothItem takes its code, category, and package and thumbnail file
 * references from the representative entry of its "td_list", and FileInfo holds one hash/url pair.
 * A JSONException thrown while building any single item is not caught, so it aborts the whole
 * list.
 */
package net.torlelix.api;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemListData {
	private final String keyInfo = "info";
	private final String keyResults = "results";
	
	private final String keyStart = "start";
	private final String keyCount = "count";
	private final String keyTotal = "total";

	/**
	 * Offset of this page; stays 0 when "start" is absent or null.
	 */
	public int start;
	public int count;
	public int total;
	
	/**
	 * Holds only items whose isValid() is true, in response order; the array is empty when none
	 * qualify.
	 */
	public ClothItem[] items;
	
	/*
	 * 	json data parsing sample
		{
		    "info": {
		        "start": 0,
		        "count": 2,
		        "total": 2
		    },
		    "results": [
		        {
		            "id": 22,
		            "item_sex": "w",
		            "item_kids": 0,
		            "td_list": [
		                {
		                    "code": "C4ea69b422ed0361a",
		                    "make_category_name": "Outwear",
		                    "rep_yn": 1,
		                    "rep_yn_reason": "d",
		                    "td_make_yn": 1,
		                    "td_fitting_files": {
		                        "prev_l": {
		                            "width": 1700,
		                            "hash": "48318fb06c3c462875bab63269fff54a1c157908",
		                            "url": "...",
		                            "height": 2006
		                        },
		                        "prev_m": {
		                            "width": 749,
		                            "hash": "e940a944af1b01b97d8ebd2b7a9bad17dbca1cc0",
		                            "url": "...",
		                            "height": 884
		                        },
		                        "prev_s": {
		                            "width": 95,
		                            "hash": "030661eb54fa1076c61ce4fc55fa67ffba4960c9",
		                            "url": "...",
		                            "height": 112
		                        },
		                        "image": {
		                            "width": 1700,
		                            "hash": "694a4c9ed2139f204e16d8c24e80b1038fcde6eb",
		                            "url": "...",
		                            "height": 2006
		                        },
		                        "package": {
		                            "hash": "56b91dfc5464a3b4ead9ce386326488a2f11995d",
		                            "url": "..."
		                        },
		                        "thumbnail": {
		                            "hash": "d35eb9bfcd6be1be3de8099a433e45d58c6a2f0e",
		                            "url": "..."
		                        }
		                    }
		                }
		            ]
		        }
		    ]
		}
	 */

	public ItemListData(String jsonResult) throws JSONException {
		if(jsonResult == null) {
			throw new JSONException("ERROR :: json data is null.");
		}
		
		
		JSONObject json = new JSONObject(jsonResult);
		// parse info data
		if(json.isNull(keyInfo) == true) {
			// there is no info in json data. INVALID data
			throw new JSONException("ERROR :: No "+keyInfo+" data.");
		}
		
		JSONObject jsonInfo = json.getJSONObject(keyInfo);
		if(jsonInfo.isNull(keyStart) == false) {
			start = jsonInfo.getInt(keyStart);
		}
		// Unlike start, count and total are required: getInt throws if they are missing or cannot
		// be read as an int.
		count = jsonInfo.getInt(keyCount);
		total = jsonInfo.getInt(keyTotal);
		
		if(json.isNull(keyResults) == true) {
			// there is no results data in json data. INVALID data.
			// however, parsing info data successfully.
			throw new JSONException("ERROR :: No "+keyResults+" data.");
		}
		JSONArray jsonList = json.getJSONArray(keyResults);
		int listSize = jsonList.length();
		
		ArrayList<ClothItem> clothItemList = new ArrayList<ClothItem>();
		for(int i=0; i<listSize; i++) {
			JSONObject jsonItem = jsonList.getJSONObject(i);
			// Any exception from the ClothItem constructor propagates out of this constructor, so
			// one malformed entry fails the whole parse instead of being skipped.
			ClothItem item = new ClothItem(jsonItem);
			if(item != null && item.isValid() == true) {
				clothItemList.add(item);
			}
		}
		
		//convert arraylist to array
		items = new ClothItem[clothItemList.size()];
		for(int i=0; i<items.length; i++) {
			items[i] = clothItemList.get(i);
		}
		
	}

	
	/**
	 * This is a non-static inner class, so instances are created through an ItemListData instance.
	 */
	public class ClothItem {
		private final String TAG = "ClothItem";
		private final String keyId = "id";
		private final String keyItemSex = "item_sex";
		private final String keyItemKids = "item_kids";
		private final String keyTdList = "td_list";
		private final String keyCode = "code";
		private final String keyMakeCategoryName = "make_category_name";
		private final String keyRepYn = "rep_yn";
		private final String keyTdFittingFiles = "td_fitting_files";
		private final String keyPackage = "package";
		private final String keyThumbnail = "thumbnail";
		
		/*
		 "prev_l": {
                    "width": 1700,
                    "hash": "48318fb06c3c462875bab63269fff54a1c157908",
                    "url": "...",
                    "height": 2006
                },
                "prev_m": {
                    "width": 749,
                    "hash": "e940a944af1b01b97d8ebd2b7a9bad17dbca1cc0",
                    "url": "...",
                    "height": 884
                },
                "prev_s": {
                    "width": 95,
                    "hash": "030661eb54fa1076c61ce4fc55fa67ffba4960c9",
                    "url": "...",
                    "height": 112
                },
                "image": {
                    "width": 1700,
                    "hash": "694a4c9ed2139f204e16d8c24e80b1038fcde6eb",
                    "url": "...",
                    "height": 2006
                },
                "package": {
                    "hash": "56b91dfc5464a3b4ead9ce386326488a2f11995d",
                    "url": "..."
                },
                "thumbnail": {
                    "hash": "d35eb9bfcd6be1be3de8099a433e45d58c6a2f0e",
                    "url": "..."
                }
         */
		public class FileInfo {
			private final String keyHash = "hash";
			private final String keyUrl = "url";
			
			public String hash;
			public String url;
			
			/**
			 * Both "hash" and "url" must be present, otherwise getString throws and the enclosing
			 * ClothItem and ItemListData constructors fail.
			 */
			public FileInfo(JSONObject json) throws JSONException {
				hash = json.getString(keyHash);
				url = json.getString(keyUrl);
			}
		}
		
		
		public int id;
		public String itemSex;
		public boolean isKids;
		
		public String code;
		public String makeCategoryName;
		
		public FileInfo packageFile;
		public FileInfo thumbnailFile;
		
		/**
		 * Set only once a representative td_list entry has been read completely; ItemListData
		 * drops the item while this stays false.
		 */
		private boolean valid = false;
		
		boolean isValid() {
			return valid;
		}
		
		public ClothItem(JSONObject json) throws JSONException {
			// id and item_sex are required; a missing value throws.
			id = json.getInt(keyId);
			itemSex = json.getString(keyItemSex);
			if(json.has(keyItemKids) == true) {
				// Only the value 1 marks a kids item; a key that is present but holds JSON null
				// makes getInt throw.
				isKids = json.getInt(keyItemKids) == 1 ? true : false;
			} else {
				isKids = false;
			}
			// A missing or null td_list leaves the item invalid and only logs; it does not throw.
			if(json.isNull(keyTdList) == false) {
				//find the representative entry.
				JSONArray tdList = json.getJSONArray(keyTdList);
				// An empty td_list is logged in the else branch and leaves the item invalid.
				if(tdList != null && tdList.length() > 0) {
					// Every entry is scanned, and each one with rep_yn 1 overwrites the fields, so
					// the last representative entry wins. Every entry must carry rep_yn or getInt
					// throws. A representative entry missing its code, category or either file
					// throws before valid is set.
					for(int i=0; i<tdList.length(); i++) {
						JSONObject personList = tdList.getJSONObject(i);
						if(personList != null) {
							if(personList.getInt(keyRepYn) == 1) {
								// this is the representative entry.
								code = personList.getString(keyCode);
								makeCategoryName = personList.getString(keyMakeCategoryName);
								
								JSONObject fittingFiles = personList.getJSONObject(keyTdFittingFiles);
								packageFile = new FileInfo(fittingFiles.getJSONObject(keyPackage));
								thumbnailFile = new FileInfo(fittingFiles.getJSONObject(keyThumbnail));
								
								valid = true;
							}
						}
					}
					
					// This check only logs; it does not change valid, which already reflects
					// whether a representative entry was read in full.
					if(code == null || makeCategoryName == null || packageFile == null || thumbnailFile == null) {
						Log.e(TAG, "ERROR :: Wrong json data.");
					}
				} else {
					Log.e(TAG, "ERROR :: Wrong json data.");
				}
				
			} else {
				Log.e(TAG, "ERROR :: Not found fitting data info.");
			}
			
		}
		
	}

}
