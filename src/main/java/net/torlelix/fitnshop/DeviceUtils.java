/*
 * Collects static device helpers: screen and navigation-bar measurement, a build stamp from the
 * APK's dex timestamp, network and free-space checks, immersive mode, the wlan0 MAC, and a JSON
 * fitting request built from DataManager data. It also holds shared state. initFeatures creates
 * the ServerConfig kept in features once, and the nested AppConfig and FeatureFlags classes are
 * static getters that read it, so initFeatures must run before any of them. DeviceSessionBase
 * keeps identity, server URLs and switches. Its prepareDeviceId joins getWifiMacAddress with the
 * hardware serial into deviceId, switching Wi-Fi on briefly when Wi-Fi is off and no MAC can be
 * read.
 */
package net.torlelix.fitnshop;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.fitnshop.fixou.R;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUtils {
	public static boolean featureFlagsReady                        	= false;
	/**
	 * Shared configuration read by every AppConfig and FeatureFlags getter; it is null until
	 * initFeatures runs, and those getters throw NullPointerException while it is null.
	 */
	public static ServerConfig features 						= null;
	/**
	 * Starts at -1; no method in this class assigns it.
	 */
	public static int singleBrandId									= -1;
	
	public static String[] sexKeywords	= null;
	
	/**
	 * Until this runs, sexKeywords stays null; each call replaces it with a fresh array in the
	 * same order.
	 */
	public static void initSexKeywords() {
		sexKeywords = new String[] {
				"woman",	//0x00(sex)
				"man",		//0x01(sex)
				"girl",		//0x02(age)
				"boy"		//0x03(age)
			};
	}
	
	/******************************
	 * navigation bar !
	 * 
	 */ 
	public static int getNavigationBarHeight(Context context) {
		Resources resources = context.getResources();
		// Looks up the platform's own navigation_bar_height dimension by name; getIdentifier
		// returns 0 when the resource is absent, so such devices report a height of 0.
		int identifier = resources.getIdentifier(
				"navigation_bar_height", "dimen", "android");
		return identifier > 0 ? resources.getDimensionPixelSize(identifier) : 0;
	}
	
	@SuppressLint("NewApi")
	public static boolean hasNoNavigationBar(Context context) { // check if hide navigation bar
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		// getWidth and getHeight give the area usable by apps, which leaves out system decorations
		// such as a navigation bar, while getRealSize below gives the full panel size.
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();

		Point point = new Point();
		display.getRealSize(point);
		
		Log.i("FXGlobal", "[c] CheckScreenRealSize - screen:"
				+ screenWidth + "," + screenHeight + ", realSize:"
				+ point.x + "," + point.y);
		// Only heights are compared: 1920 usable against 1920 real gives true, while 1794 against
		// 1920 gives false.
		return (screenHeight == point.y) ? true : false;
	}
	
	/***********************************************
	 * get build stamp (build_date + 'mode'!)       
	 * 
	 */
	public static String getBuildStamp(Context context, String build_mode) {
		String buildStamp = null;
		// Both arguments are required; a null one returns null without opening the APK.
		if (context == null || build_mode == null) {
			return null;
		}
		try {
			ApplicationInfo mApplicationInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), 0);
			// Opens the installed APK at sourceDir as a zip and takes the modification time of its
			// classes.dex entry as the build time.
			ZipFile zf = new ZipFile(mApplicationInfo.sourceDir);
			ZipEntry ze = zf.getEntry("classes.dex");
			// If that entry is missing, ze is null and the resulting exception is caught, so the
			// method returns null; otherwise the mode text is appended unchanged after the date
			// code.
			buildStamp = formatBuildDate(ze.getTime()) + build_mode;
			zf.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buildStamp;
	}

	// year (counted from 2000) and month become letters, day, hour and minute two digits each
	private static String formatBuildDate(long time) {
		// Date's deprecated getters read the time in the device's default time zone, so the same
		// APK can give different stamps in different zones.
		Date d = new Date(time);
		int year = d.getYear() + 1900;
		int month = d.getMonth() + 1;
		int date = d.getDate();
		int hours = d.getHours();
		int minutes = d.getMinutes();
		String buildDate = "";

		// Adding 64 maps 1 to 'A': a year 12 past 2000 gives 76, 'L', and month 3 gives 67, 'C'.
		buildDate += (char) (year - 2000 + 64);
		buildDate += (char) (month + 64);

		// Day, hour and minute are zero-padded, so day 5, hour 9 and minute 7 append "050907", and
		// six digits always follow the two letters.
		if (date < 10) {
			buildDate += "0" + date;
		} else {
			buildDate += date;
		}

		if (hours < 10) {
			buildDate += "0" + hours;
		} else {
			buildDate += hours;
		}

		if (minutes < 10) {
			buildDate += "0" + minutes;
		} else {
			buildDate += minutes;
		}

		return buildDate;
	}
	
	/************************************************************
	 * network check !
	 * 
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		// No active network gives null and so false; a link that is still connecting already
		// counts as connected.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null?
			networkInfo.isConnectedOrConnecting() : false;  
	}
	
	/************************************************************
	 * dp to px !
	 * 
	 */
	public static float dpToPx(Context context,float dp) {  
        Resources r = context.getResources();  
        // Scales by the display density, so 16 dp on a density-3.0 screen gives 48.0 px; the
        // result is not rounded.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());  
    }  
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private static long getAvailableBytes(String dir) {
		long result = 0;
		// A null or nonexistent path reports 0 bytes instead of handing it to StatFs.
		if (dir != null && (new File(dir)).exists()) {
			StatFs objStat = new StatFs(dir);
			long size = 0L;
			long count = 0L;
			// The long-returning getters exist from API 18 on; older releases use the int
			// versions, and the product is still computed in long.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				size = objStat.getBlockSizeLong();
				count = objStat.getAvailableBlocksLong();
			} else {
				size = objStat.getBlockSize();
				count = objStat.getAvailableBlocks();
			}
			
			// Counts only the blocks available to applications, not all free blocks.
			result = size * count;
		}
		
		return result;
	}
	
	/**
	 * For a path that doesn't exist yet, this walks up through parent directories until one exists
	 * and measures that volume. A file about to be created in a cache directory reports that
	 * volume's free space. A null file or no existing ancestor gives 0.
	 */
	public static long getFreeSpace(File file) {
		long result = 0;
		if (file != null) {
			if (file.exists()) {
				result = getAvailableBytes(file.getAbsolutePath());
			} else {
				if (file.getParentFile() != null) {
					result = getFreeSpace(file.getParentFile());
				}
			}
		}
		
		return result;
	}
	
	public static String formatSize(long size) {
		String sizeStr = "KB";
		// Integer division truncates at each step: 1,572,864 bytes gives 1536 KB and then "1MB",
		// and 524,288 gives "512KB". Anything under 1024 bytes gives "0KB". Sizes of a gigabyte or
		// more stay in MB, so 2 GB gives "2048MB".
		long resizeValue = size / 1024; // KB
		if (resizeValue >= 1024) {
			resizeValue = resizeValue / 1024; // MB
			sizeStr = "MB";
		}
		return Long.toString(resizeValue) + sizeStr;
	}
	
	/*******************************************************************
	 * check menu key !
	 * 
	 * @param context
	 * @return
	 */
	public static boolean hasPermanentMenuKey(Context context) {
		return ViewConfiguration.get(context).hasPermanentMenuKey();
	}
	
	private static int addHideFlags(int flag) {
		// Hides the navigation bar and dims the status icons; with only these flags, the bar comes
		// back at the first touch.
		return flag | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE;
	}

	@TargetApi(19)
	private static int addImmersiveFlags(int flag) {
		flag = addHideFlags(flag);
		// Sticky immersive mode, available from API 19, keeps the bars hidden through touches; a
		// swipe shows them only briefly.
		flag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		return flag;
	}
	
	public static void setImmersiveMode(Activity activity) {
		if (activity != null) {
			// Starts from the current visibility, so flags already set on the decor view are kept
			// and the hide flags are added on top.
			int flag = activity.getWindow().getDecorView().getSystemUiVisibility();
			if (Build.VERSION.SDK_INT < 19) {
				flag = addHideFlags(flag);
			} else {
				flag = addImmersiveFlags(flag);
			}
			activity.getWindow().getDecorView().setSystemUiVisibility(flag);
			// Also keeps the screen from sleeping while this window is shown.
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	/***************************************************************
	 * get wifi mac address !
	 * 
	 * @param context
	 * @return
	 */
	public static String getWifiMacAddress(Context context) {
		try {
			// Reads the MAC directly from the network interface named wlan0, matched without
			// regard to case.
			List<NetworkInterface> all = Collections
					.list(NetworkInterface.getNetworkInterfaces());
			NetworkInterface nif = null;
			for (NetworkInterface item : all) {
				if (item.getName().equalsIgnoreCase("wlan0")) {
					nif = item;
					break;
				}
			}

			// A null result (no wlan0, or any exception) and "" (an interface without a hardware
			// address) differ: prepareDeviceId tries to enable Wi-Fi only on null, while "" is
			// treated as a present MAC.
			if (null == nif) {
				return null;
			}

			byte[] macBytes = nif.getHardwareAddress();
			if (null == macBytes) {
				return "";
			}

			StringBuilder res1 = new StringBuilder();
			for (byte b : macBytes) {
				// Each byte becomes two uppercase hex digits and a colon, with negative bytes
				// printed unsigned; the trailing colon is then dropped, so six bytes give a
				// 17-character string such as "0A:1B:2C:3D:4E:FF".
				res1.append(String.format("%02X:", b));
			}

			if (res1.length() > 0) {
				res1.deleteCharAt(res1.length() - 1);
			}
			return res1.toString();
		} catch (Exception ex) {
		}
		return null;
	}
	
	public static void logSilently(String msg) {
	}
	
	/****************************************************************
	 * get screen qualifier !
	 * @param activity
	 * @return
	 */
    public static String getScreenQualifier(Activity activity){  
    	if (activity != null) {
    		 DisplayMetrics metrics = new DisplayMetrics();  
    	      activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);  
    	      int widthPixels = metrics.widthPixels;           
    	      // Width in dp is pixels divided by density, truncated. 1080 px at density 3.0 with
    	      // densityDpi 480 gives "sw360dp-xxhdpi". The width follows the current orientation.
    	      int widthDp = (int)(widthPixels/metrics.density);  
    	      return "sw" + widthDp + "dp" + "-" + getDensityBucket(metrics);
    	} else {
    		return null;
    	}
    }  
    
    private static String getDensityBucket(DisplayMetrics metrics) {
    	if (metrics != null) {
	        // Each bucket is a range above the next lower constant: 241 to 320 dpi is xhdpi, 321
	        // to 480 is xxhdpi, and 481 to 640 is xxxhdpi.
	        if ((metrics.densityDpi > DisplayMetrics.DENSITY_HIGH) && (metrics.densityDpi <= DisplayMetrics.DENSITY_XHIGH)) {
	            return "xhdpi";
	        } else if ((metrics.densityDpi > DisplayMetrics.DENSITY_XHIGH) && (metrics.densityDpi <= DisplayMetrics.DENSITY_XXHIGH)) {  
	            return "xxhdpi";  
	        } else if ((metrics.densityDpi > DisplayMetrics.DENSITY_XXHIGH) && (metrics.densityDpi <= DisplayMetrics.DENSITY_XXXHIGH)) {  
	            return "xxxhdpi";  
	        } else {
	        	// Densities of 240 or lower, or above 640, fall back to xxhdpi, as do null metrics
	        	// below.
	        	return "xxhdpi";
	        }
    	}
    	
    	return "xxhdpi";
    	
    } 
	
	/***************************************************************
	 * build fitting json !
	 * 
	 * @param mode
	 * @param uuid
	 * @param body_size
	 * @return
	 */
	public static String buildFittingJson(final Context context, String mode, final String uuid, final String body_size) {
		// A null mode gives null; every other mode yields one JSON object with mode, sex, age,
		// fitting and wishlist.
		if (mode == null) {
			return null;
		}
		
		String sex = null;
		String age = null;
		
		// The body size word sets both fields: "man" gives man/middle, "girl" woman/early and
		// "boy" man/early. Anything else, including null or an unknown word, gives woman/middle.
		if (body_size != null) {
			if (body_size.equals("man")) {
				sex = "man";
				age = "middle";
			} else if (body_size.equals("girl")) {
				sex = "woman";
				age = "early";
			} else if (body_size.equals("boy")) {
				sex = "man";
				age = "early";
			} else {
				sex = "woman";
				age = "middle";
			}
		} else {
			// set default value
			sex = "woman";
			age = "middle";	
		}
		
		// Stays null if building the JSON throws, so callers get null both for a null mode and for
		// a JSON failure.
		String result = null;
		try {
			JSONObject fittingItem = new JSONObject();
			JSONArray fittingArray = new JSONArray();
			
	        fittingItem.put("mode", mode);
	        fittingItem.put("sex", sex);
	        fittingItem.put("age", age);
	        
	        // Only the exact mode "fitting" with a uuid asks DataManager for item data. That mode
	        // without a uuid, and every other mode, get one placeholder entry whose category_id
	        // holds one empty string and whose uuid and sample are empty.
	        if (mode.equals("fitting")) {
	        	if (uuid != null) {
	        		fittingArray = DataManager.getInstance(context).getItemUuidsJson(uuid, true);
	        	} else {
	        		Log.e("FXGlobal", "ERROR :: FITTING, param error");
	        		
	        		// default fitting data
	        		JSONArray categoryIdArray = new JSONArray();
	        		categoryIdArray.put("");
	    			JSONObject fittingInfoItem = new JSONObject();
	    			fittingInfoItem.put("category_id", categoryIdArray);
	    			fittingInfoItem.put("uuid", "");
	    			fittingInfoItem.put("sample", "");
	    			
	    			fittingArray.put(fittingInfoItem);
	        	}
	        } else {
        		// default fitting data
        		JSONArray categoryIdArray = new JSONArray();
        		categoryIdArray.put("");
    			JSONObject fittingInfoItem = new JSONObject();
    			fittingInfoItem.put("category_id", categoryIdArray);
    			fittingInfoItem.put("uuid", "");
    			fittingInfoItem.put("sample", "");
    			
    			fittingArray.put(fittingInfoItem);
	        }
	        fittingItem.put("fitting", fittingArray);
	        // The wishlist comes from DataManager in every mode.
	        fittingItem.put("wishlist", DataManager.getInstance(context).getAllItemsJson());
	        
	        result = fittingItem.toString();
		} catch (JSONException e) {
			Log.e("FXGlobal", "GenerateJsonString() JSONException");
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static void updateFittingCountBadge(Context context, TextView textView) {
		if (textView != null) {
			int itemCount = DataManager.getInstance(context).getItemCount();
			// Zero or negative counts hide the badge with INVISIBLE, so it keeps its space in the
			// layout.
			if (itemCount <= 0) {
				textView.setVisibility(View.INVISIBLE);
			} else {
				
				String fxFittingText = String.valueOf(itemCount);
				textView.setText(fxFittingText);
				textView.setVisibility(View.VISIBLE);
				
				ViewGroup.LayoutParams params = textView.getLayoutParams();
				// One digit fits the fixed badge width from resources; two or more, as in 12, use
				// WRAP_CONTENT so the width grows with the text. The view must already have layout
				// params, because their width is set directly.
				if (fxFittingText.length() > 1) {
					params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				} else {
					params.width = context.getResources().getDimensionPixelSize(R.dimen.actionbar_fitting_list_count_width);
				}
				textView.setLayoutParams(params);
			}
		}
	}
	
	/*********************************************************************
	 * Server Configuration Manager !
	 * 
	 */
	public static void initFeatures(Context context) {
		Log.d("FXGlobal", "BuildFeaturs()+");
		// Creates the configuration only once; later calls keep the first instance and ignore
		// their context.
		if(features == null) {
			features = new ServerConfig(context);
		}
	}
	
	/**
	 * Holds device identity, server URLs and feature switches read by AppConfig and FeatureFlags.
	 * Flags default to off and the wish-item limit to 99; the methods here only assign deviceId
	 * and serverId.
	 */
	public static abstract class DeviceSessionBase {
		public String deviceId = null;
		public String serverId = null;
		protected boolean bannerEnabled = false;
		protected boolean homeWebEnabled = false;
		protected boolean brandFilterEnabled = false;
		protected boolean standaloneMode = false;
		protected int maxWishItemCount = 99;
		protected boolean brandLinkEnabled = false;
		protected boolean splashLogoEnabled = false;
		protected boolean quinaryOptionEnabled = false;
		protected boolean debugEnabled = false;
		protected boolean interfaceWebHome = false;
		protected boolean verboseLogEnabled = false;
		protected boolean versionCheckSkipped = false;
		// 단일 브랜드 앱 (AppConfig.isSingleBrand, isMenuHidden): 브랜드 ID는 DeviceUtils.singleBrandId
		public boolean singleBrandMode = false;
		protected boolean menuHeaderHidden = false;
		protected boolean showAllStatus = false;
		protected boolean tdUuidMode = false;
		protected boolean simpleWishlist = false;
		protected boolean fpsUpdateMode = false;
		public int buildType = -1;
		// 서버 URL (ServerConfig.setServerMode): appUrl 은 업데이트 파일 서버
		public String apiUrl = null;
		public String logUrl = null;
		public String mainApiUrl = null;
		public String staticApiUrl = null;
		public String oldApiUrl = null;
		public String dataUrl = null;
		public String appUrl = null;
		public String extraSubUrl = null;
		public String fileUrl = null;
		public String extraUrl = null;
		public String baseUrl = null;
		
		/**
		 * With a readable MAC this builds the id at once; with no wlan0 while Wi-Fi is on, it
		 * builds from the serial alone. With Wi-Fi off, it registers a receiver, switches Wi-Fi on
		 * and blocks the calling thread until the receiver signals or the wait times out.
		 */
		public void prepareDeviceId(Context context) {
			// Monitor shared only by this call and its receiver: the receiver's notifyAll ends the
			// wait below early.
			final Object syncLock = new Object();
			final WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			String wifiMac = DeviceUtils.getWifiMacAddress(context);
			
			BroadcastReceiver requestWifiListener = null;
			if (wifiMac == null) {
				Log.e("FXGlobal", "try connection wifi");
				if (!wifiManager.isWifiEnabled()) {
					// Wifi request
					requestWifiListener = new BroadcastReceiver() {
						@Override
						public void onReceive(Context context, Intent intent) {
							// Only WIFI_STATE_ENABLED is handled; other states are ignored, and
							// the receiver stays registered until Wi-Fi reports enabled.
							int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
							switch (wifiState) {
							case WifiManager.WIFI_STATE_ENABLED:
								Log.d("FXGlobal", "WIFI_STATE_ENABLED");
								// Reads the MAC now that wlan0 is up, then unregisters so this
								// runs once, and switches Wi-Fi back off as it was found.
								buildDeviceId(DeviceUtils.getWifiMacAddress(context));
								context.unregisterReceiver(this);
								
								// Disable WIFI
								wifiManager.setWifiEnabled(false);
								synchronized(syncLock) {
									Log.d("FXGlobal", "syncLock notify");
									syncLock.notifyAll();
								}
								break;
							}
						}
					};
					context.registerReceiver(requestWifiListener, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
					
					// Enable Wifi
					wifiManager.setWifiEnabled(true);
					
					synchronized(syncLock) {
						try {
							Log.d("FXGlobal", "syncLock start");
							if (wifiMac == null) {
								Log.d("FXGlobal", "syncLock wait");
								// Waits at most 2000 ms; on timeout the method returns before
								// deviceId is set, and the receiver can still set it later when
								// Wi-Fi comes up.
								syncLock.wait(2000);
							}
						} catch (InterruptedException e) {
							Log.e("FXGlobal", "mSyncLock interrupted.");
							e.printStackTrace();
						}
						Log.d("FXGlobal", "mSyncLock end");
					}
				} else {
					buildDeviceId(null);
				}
			} else {
				buildDeviceId(wifiMac);
			}
		}
		
		private void buildDeviceId(String wifiMac) {
			String deviceSerial = Build.SERIAL;
			// A serial reported as "unknown" is treated as absent, the same as null.
			if (deviceSerial != null && deviceSerial.equals("unknown")) {
				Log.e("FXGlobal", "deviceSerial is unknown.");
				deviceSerial = null;
			}
			
			// With neither part, deviceId keeps its previous value, null at start.
			if (wifiMac == null && deviceSerial == null) {
				Log.e("Feature", "Generate deviceID fail.");
			} else {
				StringBuilder deviceIdBuilder = new StringBuilder();
				if (wifiMac != null) {
					deviceIdBuilder.append(wifiMac);
				}
				// The separator is always written, so the id reads "mac|serial", and a missing
				// side is left empty, as in "|serial" or "mac|". An empty-string MAC counts as
				// present and also leaves the left side empty.
				deviceIdBuilder.append("|");
				if (deviceSerial != null) {
					deviceIdBuilder.append(deviceSerial);
				}
				deviceId = deviceIdBuilder.toString();
				Log.e("Feature", "Generate deviceID : " + deviceId);
			}
		}
		
		public void setServerId(String id) {
			FxLog.logInfo("FXGlobal", "SetServerID()+, serverID : " + id);
			serverId = id;
			// Mirrors the id into FeatureFlags.statisticsServerKey so both stay equal after each
			// call; the FxLog call above does nothing, since its body is empty.
			FeatureFlags.statisticsServerKey = id;
		}
		
		public boolean hidesMenuHeader() {
			return menuHeaderHidden;
		}
		
		public boolean isAllBrandsMode() {
			return showAllStatus;
		}
		
		public boolean isBannerEnabled() {
			return bannerEnabled;
		}
		
		public boolean isHomeWebEnabled() {
			return homeWebEnabled;
		}
		
		public boolean isStandalone() {
			return standaloneMode;
		}
		
		public boolean isVersionCheckSkipped() {
			return versionCheckSkipped;
		}

		public boolean isBrandFilterEnabled() {
			return brandFilterEnabled;
		}

		public int getMaxWishItemCount() {
			return maxWishItemCount;
		}

		public boolean isBrandLinkEnabled() {
			return brandLinkEnabled;
		}

		public boolean getFlagH2() {
			return quinaryOptionEnabled;
		}

		public boolean isSplashLogoEnabled() {
			return splashLogoEnabled;
		}

		public boolean isDebugMode() {
			return debugEnabled;
		}

		public boolean isInterfaceWebHome() {
			return interfaceWebHome;
		}

		public boolean isVerboseLogEnabled() {
			return verboseLogEnabled;
		}
	}
	
	/**
	 * Static view of {@link #features} for the network tasks and fragments. The URLs are set by
	 * ServerConfig.setServerMode; accountUuid stays null (no account).
	 */
	public static class AppConfig {
		public static String apiBaseUrl = null;
		public static String contentBaseUrl = null;
		public static String accountUuid = null;
		public static String baseUrl = null;
		
		/**
		 * Every getter here reads features directly, so initFeatures must have run first.
		 */
		public static boolean isTdUuidMode() {
			return features.tdUuidMode;
		}
		
		public static boolean isShowAllStatus() {
			return features.isAllBrandsMode();
		}
		
		public static boolean isSingleBrand() {
			return features.singleBrandMode;
		}
		
		/**
		 * Menu hiding has no flag of its own; it follows singleBrandMode.
		 */
		public static boolean isMenuHidden() {
			return isSingleBrand();
		}
		
		public static boolean isSimpleWishlist() {
			return features.simpleWishlist;
		}
		
		/**
		 * Simple mode is the same value as the simple-wishlist flag.
		 */
		public static boolean isSimpleMode() {
			return isSimpleWishlist();
		}
		
		public static boolean isStandalone() {
			return features.isStandalone();
		}
		
		public static boolean isHomeWebEnabled() {
			return features.isHomeWebEnabled();
		}
		
		// 위시리스트 최대 개수 (음수면 정리하지 않음, 0이면 추가하지 않음)
		public static int getMaxWishItemCount() {
			return features.getMaxWishItemCount();
		}
		
		/**
		 * getWishlistLimit, getFittingCount and getWishlistMode all return the same
		 * maxWishItemCount value, 99 by default, so changing it changes all three.
		 */
		public static int getWishlistLimit() {
			return getMaxWishItemCount();
		}
		
		public static int getFittingCount() {
			return getMaxWishItemCount();
		}
		
		public static int getWishlistMode() {
			return getMaxWishItemCount();
		}
	}
	
	/**
	 * Static view of {@link #features} for the fitting room: the statistics server is the log
	 * server, its key the session id from the device-data answer.
	 */
	public static class FeatureFlags {
		/**
		 * statisticsServerKey is written by DeviceSessionBase.setServerId; statisticsServerAddress
		 * is not assigned in this class.
		 */
		public static String statisticsServerAddress = null;
		public static String statisticsServerKey = null;
		
		public static boolean useSplashLogo() {
			return features.isSplashLogoEnabled();
		}
		
		public static boolean isFpsUpdateMode() {
			return features.fpsUpdateMode;
		}
		
		/**
		 * Buying through the main activity is controlled by the interfaceWebHome flag.
		 */
		public static boolean useMainActivityForBuy() {
			return features.isInterfaceWebHome();
		}
	}
	
	public static String getUuid(JSONObject jsonDevice) {
		String uuid = null;
		try {
			// A missing "uuid" key throws JSONException, which is caught and printed, so the
			// result is null; a non-string value is coerced to its string form. jsonDevice must be
			// non-null.
			uuid = jsonDevice.getString("uuid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return uuid;
	}
	
	public static String getBodySize(JSONObject jsonDevice) {
		String bodySize = null;
		try {
			// Same handling as getUuid, for the "bodysize" key; the result can go to
			// buildFittingJson as body_size, where null or an unknown word becomes woman/middle.
			bodySize = jsonDevice.getString("bodysize");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bodySize;
	}
	
}
