/*
 * Wraps the service's HTTP endpoints: three AsyncTask subclasses fetch version info, item lists
 * and videos in the background, while static methods make blocking calls for the same or related
 * data. Each task builds a request URL, sends a GET through HttpClient, parses the JSON into a
 * TaskResult subclass, and sets resultCode to 0xffffffff (-1 as an int) on success or to another
 * code on failure. The caller's ApiCallback hears onStart before the work and onResult afterwards,
 * from either onPostExecute or onCancelled, which null out the payload unless the call succeeded.
 * checkAllowedPackage must run off the main thread and throws when the server does not allow this
 * package.
 */
package net.torlelix.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;

import net.torlelix.AppUtils;
import net.torlelix.AppUtils.ApiRequest;
import net.torlelix.AppUtils.TaskResult;
import net.torlelix.cache.NetworkUtil;
import net.torlelix.fittingmodenative.FittingModeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FitnApi {
	private static final String TAG = FitnApi.class.getSimpleName();
	private static String host;
	static {
		// The switch expression is the constant 2, so host is always the second address;
		// checkAllowedPackage is the only code here that reads it.
		switch (2) {
		case 1: host = "stg-api.service.example";
			break;
		case 2: host = "api.service.example";
			break;
		default: host = "dev-api.service.example";
			break;
		}
	}
	
	/**
	 * Callers receive onStart from onPreExecute and onResult from onPostExecute or onCancelled,
	 * which AsyncTask runs on the main thread.
	 */
	public static interface ApiCallback {
		public void onStart();
		public void onResult(TaskResult result);
	}

	/**
	 * Asks the server for this app's latest and required versions, after first checking through
	 * checkAllowedPackage that the package is allowed.
	 */
	public static class CheckInfoTask extends AsyncTask<Void, Void, Void> {
		public static class CheckInfoRequest extends ApiRequest {
			public String url;
		}

		public static class CheckInfoResult extends TaskResult {
			public String os;
			public String appLink;
			public int version;
			public int requiredVersion;
			public boolean sdkPermission;
		}
		
		/**
		 * Query pieces are appended in order, so the URL takes the form
		 * <api>/v2/package/chkInfo?&pkg_name=<pkg>&os=android&version=<versionCode>.
		 */
		private final String chkInfoFormat = "%s/v2/package/chkInfo?";
		private final String pkgNameFormat = "&pkg_name=%s";
		private final String osFormat = "&os=%s";
		private final String versionFormat = "&version=%s";
		
		private final String osKey = "os";
		private final String appLinkKey = "app_link";
		private final String versionKey = "version";
		private final String requiredVersionKey = "required_version";
		private final String sdkPermissionKey = "sdk_permission";
		private final String androidValue = "android";
		
		private ApiCallback callback;
		private CheckInfoResult result;
		private Context context;
		
		public CheckInfoTask(Context context, ApiCallback callback) {
			result = new CheckInfoResult();
			this.context = context;
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {
			if(callback!=null) callback.onStart();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// A null context skips the network entirely and reports code 1.
			if(context!=null) {
				// Runs on the worker thread, which checkAllowedPackage requires; its boolean is
				// ignored, and a RuntimeException it throws for a disallowed or mismatched package
				// is not caught by the handlers below.
				checkAllowedPackage(context);
				try {
					PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					StringBuilder  builder = new StringBuilder(String.format(chkInfoFormat, AppUtils.getApiUrl()));
					builder.append(String.format(pkgNameFormat, packageInfo.packageName));
					builder.append(String.format(osFormat, androidValue));
					builder.append(String.format(versionFormat, packageInfo.versionCode));
					
					CheckInfoRequest request = new CheckInfoRequest();
					request.url = builder.toString();
					result.request = request;
					
					String response = new HttpClient().send(request.url, "GET", null);
					Log.d(TAG, "Fitting View doInBackground()+" + builder.toString() );
					if(response != null) {
						// The raw response goes to NetworkUtil before parsing; a missing key or
						// wrong type among the five fields below throws JSONException and yields
						// code 11.
						NetworkUtil.handleResponse(response);
						JSONObject json = new JSONObject(response);
						result.os = json.getString(osKey);
						result.appLink = json.getString(appLinkKey);
						result.version = json.getInt(versionKey);
						result.requiredVersion = json.getInt(requiredVersionKey);
						result.sdkPermission = json.getBoolean(sdkPermissionKey);
						// Set only after all five fields parsed, so deliverResult keeps them only
						// in this case.
						result.resultCode = 0xffffffff;
						Log.d(TAG, "Fitting View doInBackground()+" + result.requiredVersion );
					}
				}
				catch(PackageManager.NameNotFoundException e) {
					result.resultCode = 1;
					e.printStackTrace();
				}
				catch(IllegalArgumentException e) {
					result.resultCode = 10;
					e.printStackTrace();
				}
				catch(IOException e) {
					result.resultCode = 10;
					e.printStackTrace();
				}
				catch(JSONException e) {
					result.resultCode = 11;
					e.printStackTrace();
				}
			}
			else {
				result.resultCode = 1;
				Log.e(TAG, "ERROR :: wrong param.");
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			deliverResult(result);
		}

		protected void deliverResult(Void result) {
			// Any code other than success clears the fields so a partial parse never reaches the
			// callback; e.g. code 11 after os and appLink were read still delivers null for both.
			if(this.result.resultCode != 0xffffffff) {
				this.result.os = null;
				this.result.appLink = null;
				this.result.requiredVersion = 0;
				this.result.version = 0;
				this.result.sdkPermission = false;
			}
			if(callback!=null) callback.onResult(this.result);
		}
		
		@Override
		protected void onCancelled(Void result) {
			deliverCancelled(result);
		}

		/**
		 * Runs instead of deliverResult when the task was cancelled and reports -2 whatever
		 * doInBackground managed to set.
		 */
		protected void deliverCancelled(Void result) {
			Log.d(TAG, "onCancelled()+");
			this.result.resultCode = -2;
			this.result.os = null;
			this.result.appLink = null;
			this.result.version = 0;
			this.result.sdkPermission = false;
			if(callback!=null) callback.onResult(this.result);
		}
	}
	
	/**
	 * Fetches item data for a list of ids, either asynchronously as a task or blocking through
	 * fetchItemsSync.
	 */
	public static class ItemListTask extends AsyncTask<Void, Void, Void> {
		public static class ItemListRequest extends ApiRequest {
			public int[] itemIds;
		}
	
		public static class ItemListResult extends TaskResult {
			public ItemListData items;
		}
		
		private HttpClient client;
		private ApiCallback callback;
		private ItemListResult result;
		private String host;
		private String accountUuid;

		/**
		 * accountUuid may be null, which drops the account_uuid parameter from the URL.
		 */
		public ItemListTask(int[] itemIds, String host, String accountUuid, ApiCallback callback) {
			ItemListRequest request = new ItemListRequest();
			request.itemIds = itemIds;
			result = new ItemListResult();
			result.request = request;
			this.host = host;
			this.accountUuid = accountUuid;
			this.callback = callback;
		}
	
		@Override
		protected void onPreExecute() {
			if(callback!=null) callback.onStart();
		}
	
		@Override
		protected Void doInBackground(Void... params) {
			// Reset to 0 before the work; null ids give code 1 and a null HTTP response gives code
			// 11.
			result.resultCode = 0;
			ItemListRequest request = (ItemListRequest)result.request;
			if(request != null && request.itemIds != null) {
				StringBuilder builder = new StringBuilder();
				// Joins ids with commas, e.g. {3, 7} becomes "3,7"; an empty array leaves item_ids
				// empty but still sends the request.
				for(int itemId : request.itemIds) {
					if(builder.length() > 0)
						builder.append(',');
					builder.append(itemId);
				}
				try {
					String url;
					if(accountUuid != null) {
						url = String.format("%s/item/list?account_uuid=%s&show=td_list,td_fitting&item_kids=all&td_status=activated&item_ids=%s",
										host, accountUuid,  builder.toString());
					}
					else {
						url = String.format("%s/item/list?show=td_list,td_fitting&item_kids=all&td_status=activated&item_ids=%s",
										host, builder.toString());
					}
			
					client = new HttpClient();
					String response = client.send(url, "GET", null);
					if(response != null) {
						result.items = new ItemListData(response);
						result.resultCode = 0xffffffff;
					}
					else {
						result.resultCode = 11;
					}
				}
				catch(IllegalArgumentException e) {
					result.resultCode = 10;
					e.printStackTrace();
				}
				catch(IOException e) {
					result.resultCode = 10;
					e.printStackTrace();
				}
				catch(JSONException e) {
					result.resultCode = 11;
					e.printStackTrace();
				}
			}
			else {
				result.resultCode = 1;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			deliverResult(result);
		}
	
		protected void deliverResult(Void result) {
			if(this.result.resultCode != 0xffffffff) {
				this.result.items = null;
			}
			if(callback!=null) callback.onResult(this.result);
		}
		
		@Override
		protected void onCancelled(Void result) {
			deliverCancelled(result);
		}
	
		protected void deliverCancelled(Void result) {
			Log.d(TAG, "onCancelled()+");
			this.result.resultCode = -2;
			this.result.items = null;
			if(callback!=null) callback.onResult(this.result);
		}

		/**
		 * Blocking twin of doInBackground for callers already off the main thread; it returns the
		 * result instead of calling a callback and also rejects a response whose item count
		 * differs from the ids sent.
		 */
		public static ItemListResult fetchItemsSync(int[] itemIds,
				String host,  String accountUuid) {
			ItemListRequest request = new ItemListRequest(); 
			request.itemIds = itemIds;
			ItemListResult result = new ItemListResult();
			result.resultCode = 0;
			result.request =  request;

			if(request.itemIds == null) {
				result.resultCode = 1;
			}
			else {
				StringBuilder builder = new StringBuilder();
				for(int itemId : request.itemIds) {
					if(builder.length() > 0)
						builder.append(',');
					builder.append(itemId);
				}
				try {
					String url;
					if(accountUuid != null) {
						url = String.format("%s/item/list?account_uuid=%s&show=td_list,td_fitting&item_kids=all&td_status=activated&item_ids=%s",
										host, accountUuid,  builder.toString());
					}
					else {
						url = String.format("%s/item/list?show=td_list,td_fitting&item_kids=all&td_status=activated&item_ids=%s",
										host, builder.toString());
					}
					HttpClient client = new HttpClient();
					String response = client.send(url, "GET", null);
					if(response != null) {
						ItemListData items = new ItemListData(response);
						// Asking for ids {3, 7} and receiving one item gives code 11 with items
						// left null, so a partial list is never returned.
						if(itemIds.length == items.count) {
							result.items = items;
							result.resultCode = 0xffffffff;
						}
						else {
							result.resultCode = 11;
						}
					}
					else {
						result.resultCode = 11;
					}
				}
				catch(IllegalArgumentException e) {
					result.resultCode = 10;
					e.printStackTrace();
				}
				catch(IOException e) {
					result.resultCode = 10;
					e.printStackTrace();
				}
				catch(JSONException e) {
					result.resultCode = 11;
					e.printStackTrace();
				}
			}
			return result;
		}
	}
	
	/**
	 * Loads video entries from a URL the caller supplies; the static methods build their URLs
	 * themselves and run synchronously.
	 */
	public static class VideoTask  extends AsyncTask<Void, Void, Void> {
		public static class VideoRequest extends ApiRequest {
			public String url; 
		}
		
		public static class VideoResult extends TaskResult {
			public VideoList video;
		}
		
		private HttpClient client;
		private ApiCallback callback;
		private VideoResult result;

		public VideoTask(String url, ApiCallback callback) {
			VideoRequest request = new VideoRequest();
			request.url = url;
			result = new VideoResult();
			result.request = request;
			this.callback = callback;
		}
		
		@Override
		protected void onPreExecute() {
			if(callback!=null) callback.onStart();
		}
	
		@Override
		protected Void doInBackground(Void... params) {
			result.resultCode = 0;
			VideoRequest request = (VideoRequest)result.request;
			if(request != null && request.url != null) {
				try {
					client = new HttpClient();
					String response = client.send(request.url, "GET", null);
					if(response != null) {
						result.video = new VideoList(response);
						result.resultCode = 0xffffffff;
					}
					else {
						result.resultCode = 11;
					}
				}
				catch(IllegalArgumentException e) {
					result.resultCode = 10;
					e.printStackTrace();
				}
				catch(IOException e) {
					result.resultCode = 10;
					e.printStackTrace();
				}
				catch(JSONException e) {
					result.resultCode = 11;
					e.printStackTrace();
				}
			}
			else {
				result.resultCode = 1;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			deliverResult(result);
		}
	
		protected void deliverResult(Void result) {
			if(this.result.resultCode != 0xffffffff) {
				this.result.video= null;
			}
			if(callback!=null) callback.onResult(this.result);
		}
		
		@Override
		protected void onCancelled(Void result) {
			deliverCancelled(result);
		}
	
		protected void deliverCancelled(Void result) {
			Log.d(TAG, "onCancelled()+");
			this.result.resultCode = -2;
			this.result.video= null;
			if(callback!=null) callback.onResult(this.result);
		}
		
		/**
		 * Blocking call listing default videos for a sex and kids flag; only sex is checked for
		 * null, and a null kidsYn is formatted into the query as the text "null".
		 */
		public static VideoResult fetchDefaultVideos(String sex, String kidsYn) {
			VideoRequest  request = new VideoRequest();
			request.url = String.format("%s/fitting/defaultVideos?sex=%s&kids_yn=%s",
					AppUtils.getApiUrl(), sex, kidsYn );
			
			VideoResult result = new VideoResult();
			result.resultCode = 0;
			result.request = request;
			
			// request and its url are always set above, so only a null sex reaches code 1, even
			// though the URL was already formatted with it.
			if(request == null || sex == null || request.url == null) {
				result.resultCode = 1;
			}
			else {
				try {
					HttpClient client = new HttpClient();
					String response = client.send(request.url, "GET", null);
					if(response != null) {
						result.video = new VideoList(response);
						result.resultCode = 0xffffffff;
					}
					else {
						result.resultCode = 11;
					}
				}
				catch(IllegalArgumentException e) {
					result.resultCode = 10;
					e.printStackTrace();
				}
				catch(IOException e) {
					result.resultCode = 10;
					e.printStackTrace();
				}
				catch(JSONException e) {
					result.resultCode = 11;
					e.printStackTrace();
				}
			}
			return result;
		}


		/**
		 * Resolves a serial to videos in one of two ways: a URL containing USER goes to the take
		 * server, any other string goes to the getVideo endpoint. Codes: 1 null serial or server
		 * parameter error, 3 unresolvable or unmatched, 12 deleted, 11 bad response, 10 transport
		 * failure.
		 */
		public static VideoResult fetchVideoBySerial(String serial) {
			VideoResult result = new VideoResult();
			result.resultCode = 0;
			VideoRequest request = new VideoRequest();
			result.request = request;
			if(serial == null) {
				result.resultCode = 1;
			}
			else  {
				boolean isTakeApi = false;
				if(serial.startsWith("http") && serial.contains("USER")) {
					String guid = extractPathSegment(serial, 2);
					if(guid == null) {
						result.resultCode = 3;
						return result;
					}
					request.url = String.format("%s/Video/Take?Guid=%s&Json=1&User=%s&Force=1", AppUtils.getTakeServerUrl(), guid, "42");
					isTakeApi = true;
				}
				else {
					// A 16-character serial goes to the main API host and any other length to the
					// serial API host; the device id is sent with it.
					request.url = String.format("%s/fitting/getVideo?serial=%s&device_id=%s",
							serial.length() == 16? AppUtils.getApiUrl() : AppUtils.getSerialApiUrl(),
							serial, 
							AppUtils.getDeviceId());
				}
				
				try {
					HttpClient  client = new HttpClient();
					String response = client.send(request.url, "GET", null);
					if(response != null) {
						JSONObject json = new JSONObject(response);
						if(isTakeApi) {
							if(json.has("Result")) {
								// A positive Result means the take server accepted the guid; the
								// entry is then built locally from the serial URL rather than from
								// the response, with the account segment (acct in the example
								// above) stored as the entry's sex.
								if(json.getInt("Result") > 0) {
									String account = extractPathSegment(serial, 1);
									result.video = new VideoList();
									result.video.setSingleVideo(account, serial);
									result.resultCode = 0xffffffff;
								}
								else  {
									result.resultCode = 3;
								}
							}
							else {
								result.resultCode = 11;
							}
						}
						else {
							// checking error code
							if(json.has("code") ) {
								// Any code key marks an error: three known codes map to 12, 3 and
								// 1, and an unknown one leaves code 0 with video null.
								String code = json.getString("code");
								if(code!= null && code.equals("ER_DELETED_DATA")) {
									result.resultCode = 12;
								}
								else if(code!= null && code.equals("ER_NOT_MATCH")) {
									result.resultCode = 3;
								}
								else if(code!= null && code.equals("ER_UNDEFINED_PARAM_ERROR")) {
									result.resultCode = 1;
								}
								else {
									result.resultCode = 0;
								}
							}
							else {
								result.video = new VideoList(response);
								result.resultCode = 0xffffffff;
							}
						}
					}
					else {
						result.resultCode = 11;
					}
				}
				catch(IllegalArgumentException e) {
					result.resultCode = 10;
					e.printStackTrace();
				}
				catch(IOException e) {
					result.resultCode = 10;
					e.printStackTrace();
				}
				catch(JSONException e) {
					result.resultCode = 11;
					e.printStackTrace();
				}
			}
			return result;
		}
		
		private static String extractPathSegment(String url, int depth) {
			String segment = null;
			if(url!=null&&url.contains("USER")) {
				String[] folders = url.split("/");
				if(folders != null) {
					int i = 0; 
					boolean found = false;
					for(i=0; i< folders.length; i++) {
						if(folders[i].equals("USER")) {
							found = true;
							break;
						}
					}
					// -1 marks USER as missing, e.g. a string containing USERS but no segment
					// equal to USER.
					if(!found)
						i = -1;
					
					if(i!=-1&&i+depth<folders.length) {
						segment = folders[i+depth];
					}
				}
			}
			return segment;
		}
	}
	
	/**
	 * Runs on the thread pool executor, so it can overlap other AsyncTasks instead of queuing
	 * behind them; the returned task lets the caller cancel it, which delivers code -2.
	 */
	public static CheckInfoTask checkInfo(Context context, ApiCallback callback) {
		CheckInfoTask task = new CheckInfoTask(context, callback);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		return task;
	}
	
	/**
	 * Blocking call that reads the blend shape version from the first element of results into
	 * result.extra. Codes: 10 no network or bad argument, 2 NetworkUtil busy, -2 thread
	 * interrupted, 14 transport failure, 3 JSON error, 11 empty results; a null response leaves 0.
	 */
	public static AppUtils.TaskResult fetchBlendVersion(Context context) {
		AppUtils.TaskResult result = new AppUtils.TaskResult();
		result.resultCode = 0; 

		if(FittingModeUtils.isNetworkAvailable(context)) {
			if(NetworkUtil.isBusy()) {
				Log.e(TAG, "ERROR :: illegal state");
				result.resultCode = 2;
			}
			else {
				// Checked once before the request, so an interrupt during send is not seen here.
				if(Thread.currentThread().isInterrupted()) {
					Log.e(TAG, "cancel GetNewestBlendShapeVersion");
					result.resultCode = -2;
				}
				else {
					try {

						String url = String.format("%s/package/checkBlendVersion", AppUtils.getApiUrl());
						String response = new HttpClient().send(url, "GET", null);
						if(response != null) {
							JSONObject json = new JSONObject(response);
							JSONArray array = json.getJSONArray("results");
							if(array != null && array.length() > 0) {
								json = array.getJSONObject(0);
								result.extra = json.getInt("blendshape_version");
								result.resultCode = 0xffffffff;
							}
							else {
								result.resultCode = 11;
							}
						}
					} catch (IllegalArgumentException e) {
						result.resultCode = 10;
						e.printStackTrace();
					} catch (IOException e) {
						result.resultCode = 14;
						e.printStackTrace();
					} catch (JSONException e) {
						result.resultCode = 3;
						e.printStackTrace();
					}
				}
			}
		}
		else {
			Log.e(TAG, "ERROR :: network disconnected");
			result.resultCode = 10;
		}
		return result;
	}
	
	/**
	 * Returns the URLs of the base, hair and head data zips and never null: a null response, any
	 * exception, or a parsed result without baseUrl falls back to the DATA_BASE, DATA_HAIR and
	 * DATA_HEAD zip names under AppUtils.getDataUrl().
	 */
	public static ContentsList fetchDataZipInfo()
	{
		String url = String.format("%s/file/getDataZipInfo", AppUtils.getApiUrl());
		ContentsList contents = null;
		
		// Only with a known account is account_uuid added, as the sole query parameter.
		if(AppUtils.getAccountUuid() != null)
		{
			url = url + String.format("?account_uuid=%s", AppUtils.getAccountUuid() );
		}
		
		try {
			HttpClient  client = new HttpClient();
			
			String response = client.send(url, "GET", null);
			if(response != null) {
				contents = new ContentsList(response);
			}
			else {
				contents = new ContentsList();
				contents.baseUrl = AppUtils.getDataUrl()+"DATA_BASE.zip";
				contents.hairUrl = AppUtils.getDataUrl()+"DATA_HAIR.zip";
				contents.headUrl = AppUtils.getDataUrl()+"DATA_HEAD.zip";
			}
		}
		catch(Exception e){
			contents = new ContentsList();
			contents.baseUrl = AppUtils.getDataUrl()+"DATA_BASE.zip";
			contents.hairUrl = AppUtils.getDataUrl()+"DATA_HAIR.zip";
			contents.headUrl = AppUtils.getDataUrl()+"DATA_HEAD.zip";
		}
		
		if( contents != null ) {
			// A missing baseUrl replaces all three URLs, even hair or head values the response did
			// supply.
			if( contents.baseUrl == null ) {
				contents.baseUrl = AppUtils.getDataUrl()+"DATA_BASE.zip";
				contents.hairUrl = AppUtils.getDataUrl()+"DATA_HAIR.zip";
				contents.headUrl = AppUtils.getDataUrl()+"DATA_HEAD.zip";
			}
		}		
		
		return contents;
	}
	
	/**
	 * Asks the server whether this package may use the SDK. Returns true when allowed, returns
	 * false only when an IOException or JSONException was swallowed, and throws RuntimeException
	 * when the server names another package or does not allow this one.
	 */
	public static boolean checkAllowedPackage(Context context) {
		boolean result = false;
		// Throws on the main thread because the HTTP call below blocks.
		if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
			throw new IllegalThreadStateException("Main Thread");
		}

		String pkgName = null;
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			pkgName = packageInfo.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			// If this package cannot be looked up, a fixed name is checked instead.
			pkgName = "com.example.app";
			e.printStackTrace();
		}
		// Uses plain http and the static host chosen by the switch above, not
		// AppUtils.getApiUrl().
		String url = String.format("http://%s/SDK/allowed?pkg_nm=%s&os=android", host, pkgName);
		try {
			HttpClient client = new HttpClient();
			String json = client.send(url, "GET", null);
			JSONObject jobject = new JSONObject(json);
			if (pkgName.equals(jobject.getString("pkg_nm"))) {
				// A response without allowed counts as not allowed and leads to the exception
				// below.
				if (jobject.has("allowed"))
					result = jobject.getBoolean("allowed");
				else
					result = false;

				if (!result) {
					StringBuilder sb = new StringBuilder();
					JSONArray status = null;
					String statusString = "";
					String expire = null;
					if (jobject.has("status"))
						status = jobject.getJSONArray("status");
					else
						status = null;
					if (status != null) {
						// Joins status entries with commas, e.g. [a, b] becomes "a, b"; a missing
						// status gives an empty string.
						for (int i = 0; i < status.length(); i++) {
							statusString += status.getString(i);
							if (i != status.length()-1)
								statusString += ", ";
						}
					}

					if (jobject.has("expire")) {
						expire = jobject.getString("expire");
					} else {
						expire = null;
					}

					sb.append("Not Allowed Package Name!, ");
					sb.append("package : " + pkgName + ", ");
					sb.append("status : " + statusString);
					if (expire != null)
						sb.append(", expire : " + expire);
					
					// The message reads like "Not Allowed Package Name!, package : p, status : a,
					// b, expire : e", with the expire part omitted when absent.
					throw new RuntimeException(sb.toString());
				}
			}
			else
			{				
				Log.e(TAG, "ERROR :: Miss match package name!("+pkgName+")");
				throw new RuntimeException("Miss match package name!(" + pkgName + ")");
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
