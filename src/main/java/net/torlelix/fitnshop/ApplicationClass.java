/*
 * Starts app-wide services when the process starts. It keeps the application context in a static
 * field, sets up device features and keywords through DeviceUtils, asks the network for the
 * blend-shape version, and sends device data. The version request retries through its own
 * callback: after a failure it calls checkBlendShapeVersion again until retryCount reaches
 * MAX_RETRY_COUNT. That gives three attempts in all. The class also holds a brand-item map that
 * other code sets and reads.
 */
package net.torlelix.fitnshop;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import net.torlelix.fitnshop.analytics.BrandPage;
import net.torlelix.fitnshop.analytics.LogSender;
import net.torlelix.fitnshop.analytics.NetworkTasks;

public class ApplicationClass extends Application {
	
	private final String TAG = ApplicationClass.class.getSimpleName();
	
	/**
	 * Stays null until onCreate assigns it, so code that reads it before the application starts
	 * sees null.
	 */
	public static Context appContext = null;
	
	private final int MAX_RETRY_COUNT = 2;
	/**
	 * Never reset, so the retry limit counts failures across the whole process, not per call.
	 */
	private int retryCount = 0;

	private int blendShapeVersion = 0;
	/**
	 * Holds whatever reference the setters pass in and returns that same reference from the
	 * getter; null until a setter runs.
	 */
	private LinkedHashMap<String, ArrayList<BrandPage.Brand.BrandItem>> blendShapeMap;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		appContext = getApplicationContext();
		
		//디바이스 정보 초기화
		DeviceUtils.initFeatures(appContext);
		DeviceUtils.initSexKeywords();
		
		//BlendShape 버전 체크
		checkBlendShapeVersion();
		
		//기기 정보 전송
		LogSender.sendDeviceDataAsync(appContext, DeviceUtils.features.deviceId);
	}

	public void setBlendShapeMap(LinkedHashMap<String, ArrayList<BrandPage.Brand.BrandItem>> items){
		blendShapeMap = items;
	}
	
	public void setItemsByKey(LinkedHashMap<String, ArrayList<BrandPage.Brand.BrandItem>> items){
		setBlendShapeMap(items);
	}
	
	public LinkedHashMap<String, ArrayList<BrandPage.Brand.BrandItem>> getBlendShapeMap(){
		return blendShapeMap;
	}
	
	/**
	 * Retry trace: failing attempts move retryCount from 0 to 1 and then to 2, and a third failure
	 * logs the error, so at most three requests are sent.
	 */
	private void checkBlendShapeVersion(){
		Log.d(TAG, "CheckBlendShapeVersion()+");
		NetworkTasks.startBlendVersion(new NetworkTasks.TaskCallback() {
			
			@Override
			public void onStart() {
			}
			
			@Override
			public void onResult(int resultCode, Object obj) {
				Log.e(TAG, "onFinishNetworkWorking()+, resultCode : " + resultCode);
				// -2 is the success code of the network task
				if(resultCode == -2){
					NetworkTasks.BlendVersionTask.BlendVersionResult result = (NetworkTasks.BlendVersionTask.BlendVersionResult)obj;
					// blendShapeVersion keeps its initial 0 when every attempt fails.
					blendShapeVersion = result.blendshapeVersion;
					Log.d(TAG, "blendShape version : " + blendShapeVersion);
				}else if(retryCount < MAX_RETRY_COUNT){
					Log.e(TAG, "WARNING :: retry( + " + retryCount + ") check BlendShape");
					retryCount++;
					checkBlendShapeVersion();
				}else{
					Log.e(TAG, "ERROR :: fail to check BlendShape");
				}
			}
		});
	}
	
}
