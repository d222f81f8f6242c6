/*
 * Sends single key/value log entries to the server in the background, tagged with the current
 * session id and a Unix time in seconds. sendLog does nothing until a session id exists. Otherwise
 * it starts a new thread that posts the JSON from buildLogJson as the "data" form field to
 * log/setLogData. Failures are only printed, never reported to the caller.
 */
package net.torlelix.fittingmodenative.network;

import java.io.IOException;
import java.util.HashMap;

import net.torlelix.fittingmodenative.FittingModeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteLogger
{
	private static final String tag = RemoteLogger.class.getSimpleName();
	
	public static void sendLog(final String key, final String value)
	{
		if (null != FittingModeUtils.settings.sessionId)
		{
			// Session id and time are captured on the calling thread, so the entry records the
			// moment of the call even if settings change before the thread runs.
			final long unixTime = currentUnixTime();
			final String sid = FittingModeUtils.settings.sessionId;
			new Thread(new Runnable() {
				@Override
				public void run() {
					postLog(key, value, sid, unixTime);
				}
			}).start();
		}
	}
	
	private static long currentUnixTime()
	{
		// Milliseconds to whole seconds, e.g. 12345678 ms becomes 12345.
		return System.currentTimeMillis()/1000L;
	}
	
	private static void postLog(String key, String value, String sid, long unixTime)
	{
		try
		{
			HashMap<String, String> form = new HashMap<String, String>();
			form.put("data", buildLogJson(key, value, sid, unixTime));
			HttpClient http = new HttpClient();
			http.request(FittingModeUtils.settings.serverUrl+"log/setLogData", "POST", form);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	private static String buildLogJson(String key, String value, String sid, long unixTime)
			throws JSONException
	{
		// Produces {"log":[{"key":…,"value":…}],"version":1,"sid":…,"unixtime":…} with a one-entry
		// log array.
		JSONObject o = new JSONObject();
		JSONObject l = new JSONObject();
		l.put("key", key);
		l.put("value", value);
		JSONArray a = new JSONArray();
		a.put(l);
		o.put("log", a);
		o.put("version", 1);
		o.put("sid", sid);
		o.put("unixtime", unixTime);
		return o.toString();
	}
}
