package net.torlelix.fitnshop.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.IOException;
import java.util.HashMap;

import net.torlelix.fitnshop.DeviceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends log data and device data to the analytics server.
 */
public class LogSender {
	
	private static final String logTag = LogSender.class.getSimpleName();
	
	/**
	 * Send key-value data in background.
	 * <p>
	 * Nothing is sent until a sid has been received by {@link #sendDeviceDataAsync(Context, String)}.<br>
	 * </p>
	 * <p>
	 * Sending log fires separate thread and the thread ends when the task is done.<br> 
	 * So it does NOT guarantee the log is surely delivered.
	 * </p>
	 * 
	 * @param key	A key string.
	 * @param value	A value string.
	 */
	public static void sendLogAsync(final String key, final String value) {
		// Logs are dropped, not queued, until sendDeviceDataAsync has stored a sid from the server
		// response.
		if (DeviceUtils.features.serverId != null) {
			// The time and sid are read on the calling thread, so the entry carries the moment of
			// the call and the sid in force then, even if the thread starts later.
			final long unixTime = currentUnixTime();
			final String sid = DeviceUtils.features.serverId;
			new Thread(new Runnable() {
				public void run() {
					postLogData(key, value, sid, unixTime);
				}
			}).start();
		}
	}
	
	/**
	 * Send device data in background.
	 * <p>Sending device data fires separate thread and the thread ends when the task is done. So it does NOT guarantee the data is surely delivered.</p>
	 * @param context 	{@link Context} is needed to gather system service information
	 * @param uuid		An unique identifier string for device.
	 */
	public static void sendDeviceDataAsync(final Context context, final String uuid) {
		if (context != null) {
			final long unixTime = currentUnixTime();
			new Thread(new Runnable() {
				public void run() {
					postDeviceData(context, uuid, unixTime);
				}
			}).start();
		} else {
			Log.e(logTag, "SendAsyncDeviceData(), ERROR :: context is null.");
		}
	}
	
	/**
	 * Get current unixtime as seconds.
	 * @return current unixtime as seconds
	 */
	private static long currentUnixTime() {
		// Truncating division to whole seconds, e.g. 12345678 ms gives 12345.
		return (long)(System.currentTimeMillis()/1000L);
	}
	
	/**
	 * Every failure is only printed, so a lost entry never reaches the caller.
	 */
	private static void postLogData(String key, String value, String sid, long unixTime) {
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("data", buildLogJson(key, value, sid, unixTime));
			new HttpRequester().request(DeviceUtils.features.logUrl + "log/setLogData", "POST", params);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Produces {"log":[{"key":..,"value":..}],"version":1,"sid":..,"unixtime":..}, a one-entry
	 * array.
	 */
	private static String buildLogJson(String key, String value, String sid, long unixTime) throws JSONException {
		JSONObject data = new JSONObject();
		JSONObject log = new JSONObject();
		log.put("key", key);
		log.put("value", value);
		JSONArray logs = new JSONArray();
		logs.put(log);
		data.put("log", logs);
		data.put("version", 1);
		data.put("sid", sid);
		data.put("unixtime", unixTime);
		
		return data.toString();
	}

	private static void postDeviceData(Context context, String uuid, long unixTime) {
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getMetrics(metrics);

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("data", buildDeviceJson(context, uuid, unixTime, metrics.widthPixels, metrics.heightPixels));
			
			// This response is the only place a sid is obtained; without a "sid" field the stored
			// sid stays as it was.
			String responseLine = new HttpRequester().request(DeviceUtils.features.logUrl + "log/setDeviceData", "POST", params);
			if (responseLine != null) {
				JSONObject responseJson = new JSONObject(responseLine);
				if (responseJson != null && responseJson.has("sid")) {
					DeviceUtils.features.setServerId(responseJson.getString("sid"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}
	
	private static String buildDeviceJson(Context context, String uuid, long unixTime, int width, int height) throws PackageManager.NameNotFoundException, JSONException {
		JSONObject data = new JSONObject();
		data.put("os", "android");
		data.put("os_version", Build.VERSION.RELEASE);
		data.put("service", "app");
		PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		data.put("package", packageInfo.packageName);
		data.put("package_version", packageInfo.versionName);
		// JSONObject.put with a null value removes the key, so "" keeps every field present in the
		// payload.
		data.put("device_uuid", uuid != null ? uuid : "");
		data.put("device_model", Build.MODEL != null ? Build.MODEL : "");
		String telcoInfo = getNetworkOperatorName(context);
		data.put("net_provider", telcoInfo != null ? telcoInfo : "");
		data.put("unixtime", unixTime);
		data.put("screen_width", width);
		data.put("screen_height", height);
		
		return data.toString();
	}

	private static String getNetworkOperatorName(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getNetworkOperatorName();
	}

}
