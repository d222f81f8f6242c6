/*
 * Bridges a WebView page to native code. The page calls the three JavaScript-exposed methods with
 * JSON or URL strings, and they forward parsed values to the BridgeCallback set through
 * setHomeListener. scrollWebViewToTop goes the other way and calls a function in the page.
 * JavaScript calls arrive on a WebView background thread, so the callback runs there, and with no
 * listener set a call is logged or dropped.
 */
package net.torlelix.fitnshop;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import net.torlelix.fitnshop.home.HomeWebFragment.BridgeCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class WebScriptInterface {

	private final String keyId = "id";
	private final String keyName = "name";
	private final String keyStatus = "status";
	private final String statusLoading = "loading";
	private final String statusSuccess = "success";
	private final String statusFail = "fail";
	
	private BridgeCallback homeListener;
	private Activity activity;
	
	public WebScriptInterface(Activity activity){
		Log.i("ScriptInterface","ScriptInterface");
		this.activity = activity;
	}

	public void setHomeListener(BridgeCallback listener) {
		homeListener = listener;
	}
	
	@JavascriptInterface
	public void goBrand(String items){
		Log.d("ScriptInterface", "goBrand()+");
		if(items != null) {
			try {
				JSONObject json = new JSONObject(items);
				int id = json.getInt(keyId);
				String name = json.getString(keyName);
				if(homeListener != null) {
					homeListener.onBannerClicked(id, name);
				} else {
					Log.e("ScriptInterface", "mHomeFragmentListener is null");
				}
			} catch (JSONException e) {
				Log.e("ScriptInterface", "ERROR :: JSONException");
				e.printStackTrace();
			}
		}
	}
	
	@JavascriptInterface
	public void dispatchDataLoadingStatus(String status){
		Log.d("ScriptInterface", "dispatchDataLoadingStatus()+");
		if(status != null) {
			try {
				JSONObject json = new JSONObject(status);
				String state = json.getString(keyStatus);
				boolean flag = false;
				// "loading" is ignored, "success" reports true, and any other status, such as
				// "fail", reports false.
				if(state != null) {
					if(state.equals(statusLoading)) {
						return;
					}else if(state.equals(statusSuccess)) { 
						flag = true;
					}
				}
				
				if(homeListener != null) {
					homeListener.onConnectionChanged(flag);
				} else {
					Log.e("ScriptInterface", "mHomeFragmentListener is null");
				}
			} catch (JSONException e) {
				Log.e("ScriptInterface", "ERROR :: JSONException");
				e.printStackTrace();				
			}
		} 
	}
	
	@JavascriptInterface
	public void goInfo(String url){
		// The url is passed on unchanged, even when null; without a listener the call is dropped
		// without a log.
		if(homeListener != null) {
			homeListener.onInfoRequested(url);
		}		
	}
	
	public static void scrollWebViewToTop(final WebView mWebView) {
		// post queues the load on the view's thread, so this can be called from any thread; the
		// page must define moveScrollTop for it to have an effect.
		mWebView.post(new Runnable() {
			@Override
			public void run() {
				mWebView.loadUrl("javascript:moveScrollTop()");
			}
		});
	}
}
