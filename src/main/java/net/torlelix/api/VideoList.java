/*
 * Parses a video response into an array of VideoEntry, each holding video, animation, capture and
 * background URLs plus sex, kids flag and version. The JSON constructor accepts a single result
 * object or a results array, while setSingleVideo builds one entry from a base URL with fixed file
 * names.
 */
package net.torlelix.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoList {
	private final String resultKey = "result";
	private final String resultsKey = "results";

	public class VideoEntry {
		private final String sexKey = "sex";
		private final String kidsYnKey = "kids_yn";
		private final String videoKey = "video";
		private final String animationKey = "animation";
		private final String captureKey = "capture";
		private final String backgroundKey = "background";
		private final String versionKey = "version";
		
		public String videoUrl;
		public String animationUrl;
		public String captureUrl;
		public String backgroundUrl;
		public int version;
		public String sex;
		public boolean kidsYn;
		
		public VideoEntry(String sex, String baseUrl) {
			if(baseUrl != null) {
				if(!baseUrl.endsWith("/")) {
					baseUrl += '/';
				}
				videoUrl = baseUrl + "Video.mp4";
				animationUrl = baseUrl + "Animation.bin";
				captureUrl = baseUrl + "Capture.png";
				backgroundUrl =  baseUrl + "Capture.png"; //always capture
			}
			this.sex = sex;
			this.kidsYn = false;
			this.version = -1;
		}
		
		public VideoEntry(JSONObject json) throws JSONException {
			sex = json.getString(sexKey);
			if(json.has(kidsYnKey)) {
				// Only the integer 1 counts as true; kids_yn is optional, but sex, the four URLs
				// and version are required and throw JSONException if absent.
				kidsYn = (json.getInt(kidsYnKey)==1);
			}
			else {
				kidsYn = false;
			}
			videoUrl = json.getString(videoKey);
			animationUrl = json.getString(animationKey);
			captureUrl = json.getString(captureKey);
			backgroundUrl = json.getString(backgroundKey);
			if(backgroundUrl == null || backgroundUrl.length() <= 0 || backgroundUrl.equals("null")) {
				backgroundUrl = captureUrl; // no background image: use the capture
			}
			version = json.getInt(versionKey);
		}
	}
	
	/**
	 * Stays null with the no-argument constructor until setSingleVideo fills it.
	 */
	public VideoEntry[] entries;
		
	public VideoList(){
		
	}
	
	public void setSingleVideo(String sex, String baseUrl) {
		entries = new VideoEntry[1];
		entries[0] = new VideoEntry(sex, baseUrl);
	}
	
	/**
	 * A null string throws JSONException, which the callers in FitnApi report as code 11. If both
	 * keys are present, result wins; if neither is usable, it throws; an empty results array gives
	 * zero entries.
	 */
	public VideoList(String json) throws JSONException {
		if(json == null) {
			throw new JSONException("ERROR :: json data is null.");
		} else {
			JSONObject jobject = new JSONObject(json);
			if(jobject.has(resultKey)&&!jobject.isNull(resultKey)) {
				JSONObject result = jobject.getJSONObject(resultKey);
				entries = new VideoEntry[1];
				entries[0] = new VideoEntry(result);
			}
			else if(jobject.has(resultsKey)&&!jobject.isNull(resultsKey)) {
				JSONArray results = jobject.getJSONArray(resultsKey);
				entries= new VideoEntry[results.length()];
				for(int i=0;i< results.length();i++) {
					JSONObject result = results.getJSONObject(i);
					entries[i] = new VideoEntry(result);
				}
			}
			else {
				throw new JSONException("ERROR :: Unknown data format.");
			}
		}
	}
}
