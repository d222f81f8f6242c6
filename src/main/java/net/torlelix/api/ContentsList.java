/*
 * Parses a server response listing three downloadable zip packages (base, hair, head), each with a
 * version and a url, and returns them by numeric content type. The JSON constructor fills the
 * public fields, then checks all three versions together with isValidVersion. Any parse error or
 * failed check resets everything to the empty state that the no-argument constructor produces.
 * getZipVersion and getZipUrl read those fields, with type 0 for base, 1 for hair and 2 for head.
 */
package net.torlelix.api;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentsList {
	private final String TAG = ContentsList.class.getSimpleName();
	/**
	 * Required length of a version string; isValidVersion rejects any other length.
	 */
	private final int maxCount = 5;
	
	private final String keyResults = "results";
	private final String keyBase = "base";
	private final String keyHair = "hair";
	private final String keyHead = "head";
	private final String keyVersion = "version";
	private final String keyUrl = "url";
	
	
	public String baseVersion;
	public String baseUrl;
	public String hairVersion;
	public String hairUrl;
	public String headVersion;
	public String headUrl;
	
	public ContentsList() {
		baseVersion = "";
		baseUrl = null;
		hairVersion = "";
		hairUrl = null;
		headVersion = "";
		headUrl = null;
	}
	
	/**
	 * When jsonResult is null or has no "results" key, nothing is assigned, so the versions stay
	 * null rather than "" and the urls stay null.
	 */
	public ContentsList(String jsonResult) {
		if(jsonResult != null) {
			try {
				JSONObject json = new JSONObject(jsonResult);
				if(json.has(keyResults)) {
					JSONObject results = json.getJSONObject(keyResults);
					
					// A missing or non-object entry, or a missing version or url, throws here and
					// lands in the catch below, which also clears any fields already set.
					JSONObject base = results.getJSONObject(keyBase);
					baseVersion = base.getString(keyVersion);
					baseUrl = base.getString(keyUrl);
					
					JSONObject hair = results.getJSONObject(keyHair);
					hairVersion = hair.getString(keyVersion);
					hairUrl = hair.getString(keyUrl);
					
					JSONObject head = results.getJSONObject(keyHead);
					headVersion = head.getString(keyVersion);
					headUrl = head.getString(keyUrl);
					
					// Validation runs only after all three entries are read, so one bad version
					// discards all three entries.
					if(isValidVersion(baseVersion) == false || isValidVersion(hairVersion) == false || isValidVersion(headVersion) == false) {
						Log.e(TAG, "ERROR :: INVALID data version!!");
						baseVersion = "";
						baseUrl = null;
						hairVersion = "";
						hairUrl = null;
						headVersion = "";
						headUrl = null;
					}
				}
				
			} catch (JSONException e) {
				Log.e(TAG, "ERROR :: INVALID data info!!");
				e.printStackTrace();
				baseVersion = "";
				baseUrl = null;
				hairVersion = "";
				hairUrl = null;
				headVersion = "";
				headUrl = null;
			}
		}
		
	}
	
	/**
	 * Returns true only for a non-null string of exactly maxCount characters whose characters
	 * after the first parse as an int above zero. For example, a five-character value ending in
	 * four zeros parses to 0 and fails, and a non-numeric tail throws and fails.
	 */
	private boolean isValidVersion(String version) {
		boolean isValid = false;
		
		if(version != null) {
			int length = version.length();
			if(length == maxCount) {
				try {
					//the first character is skipped; the rest must be a positive number.
					String test = version.substring(1, length);
					if(Integer.parseInt(test) > 0) {
						isValid = true;
					}
				} catch(Exception e) {
					isValid = false;
					e.printStackTrace();
				}
			}
		}
		
		return isValid;
	}
	
	/**
	 * Returns null for any type other than 0, 1 or 2, and also whenever the matching version was
	 * never assigned.
	 */
	public String getZipVersion(int contentType) {
		String version = null;
		
		switch(contentType) {
		case 0:
			version = baseVersion;
			break;
		case 1:
			version = hairVersion;
			break;
		case 2:
			version = headVersion;
			break;
		default:
			break;
		}
		
		return version;
	}
	
	/**
	 * Uses the same type numbers as getZipVersion. For any other type, or when no url was parsed, the
	 * result is null.
	 */
	public String getZipUrl(int contentType) {
		String url = null;
		
		// the server mode is fixed at 0, so the url from the server response is used
		switch (contentType) {
		case 0:
			switch (0) {
			case 1: url = "https://files.example/1/DATA_BASE.zip"; break;
			case 2: url = "https://files.example/2/DATA_BASE.zip"; break;
            case 4: url = "https://files.example/4/DATA_BASE.zip"; break;
			default: url = baseUrl; break;
			}
			break;
			
		case 1:
			switch (0) {
			case 1: url = "https://files.example/1/DATA_HAIR.zip"; break;
			case 2: url = "https://files.example/2/DATA_HAIR.zip"; break;
            case 4: url = "https://files.example/4/DATA_HAIR.zip"; break;
			default: url = hairUrl; break;
			}
			break;
			
		case 2:
			switch (0) {
			case 1: url = "https://files.example/1/DATA_HEAD.zip"; break;
			case 2: url = "https://files.example/2/DATA_HEAD.zip"; break;
            case 4: url = "https://files.example/4/DATA_HEAD.zip"; break;
			default: url = headUrl; break;
			}
			break;

		default:
			break;
		}
		
		return url;
	}

}
