/*
 * Shows one of three information pages in a WebView: a license page bundled in the app's assets,
 * or a privacy or terms page built from the app's server URL. The page is chosen by `infoType`,
 * and the action-bar title comes from the `"title"` field of `infoJson`. Both values are restored
 * from the fragment arguments in `onCreate`, and `onCreateView` wires the views and then calls
 * `loadPage`. The refresh button calls `loadPage` again. `InfoWebViewClient` shows a
 * `LoadingDialog` from page start until the page finishes or fails, and hides the WebView on error
 * or when offline. The back button and the system back key both ask `FitNShopMainActivity` to
 * close the fragment by `TAG`.
 */
package net.torlelix.fitnshop.home;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.fitnshop.fixou.R;

import net.torlelix.cache.NetworkUtil;
import net.torlelix.fitnshop.DeviceUtils;
import net.torlelix.fitnshop.FitNShopMainActivity;
import net.torlelix.fitnshop.FxLog;
import net.torlelix.fitnshop.dialog.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoFragment extends BaseFragment implements View.OnClickListener {
	public final static String TAG = InfoFragment.class.getSimpleName(); 
	/**
	 * Asset URL served from the APK, so case 0 is the only page that can load offline.
	 */
	private final String licenseUrl = "file:///android_asset/info/license.html"; 
	/**
	 * Filled with the short code and the page name, then appended to the base URL. For example,
	 * short code "ab" with "terms" gives baseUrl + "/ab/view/terms?type=mobile".
	 */
	private final String urlFormat = "/%s/view/%s?type=mobile";
	
	private TextView titleView;
	private WebView webView;
	private InfoWebViewClient webClient;
	private LoadingDialog progressDialog;
	/**
	 * -1 means no page was chosen, and `loadPage` then returns without touching the title or the
	 * WebView.
	 */
	private int infoType = -1;
	/**
	 * JSON text whose `"title"` string becomes the action-bar title; when it is null the title is
	 * set to null, which leaves the title empty.
	 */
	private String infoJson = null;

	public InfoFragment() {
		super();
		Log.i(TAG, "InfoFragment()+");
	}

	/**
	 * infoType and infoJson are also kept in the arguments, so a fragment the system recreates
	 * through the no-argument constructor shows the same page.
	 */
	public InfoFragment(int currentInfo, String currentInfoData) {
		super();
		Log.i(TAG, "InfoFragment()+, infoType: " + currentInfo);
		infoType = currentInfo;
		infoJson = currentInfoData;
		Bundle args = new Bundle();
		args.putInt("infoType", currentInfo);
		args.putString("infoJson", currentInfoData);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate()+");
		// Values stored here take over from the fields, and a missing `"infoType"` key falls back
		// to -1, so nothing loads.
		if (getArguments() != null) {
			infoType = getArguments().getInt("infoType", -1);
			infoJson = getArguments().getString("infoJson");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView()+");

		View rootView = null;
		
		if (inflater != null) {
			rootView = inflater.inflate(R.layout.fragment_info, container, false);
			if (rootView != null) {
				titleView = (TextView) rootView.findViewById(R.id.info_actionbar_title);
				Button btn = (Button) rootView.findViewById(R.id.info_actionbar_back_btn);
				btn.setOnClickListener(this);

				btn = (Button) rootView.findViewById(R.id.btn_refresh);
				btn.setOnClickListener(this);

				webClient = new InfoWebViewClient();
				webView = (WebView) rootView.findViewById(R.id.info_webview);
				webView.setWebViewClient(webClient);
				WebSettings settings = webView.getSettings();
				// JavaScript is enabled for every page, both the bundled asset and the server
				// pages.
				settings.setJavaScriptEnabled(true);

				// 처음으로 로딩할 웹 페이지 설정
				loadPage(infoType);
			}
		}

		return rootView;
	}

	/**
	 * Maps `infoType` to a URL, sets the title, then loads the page or hides the WebView. An
	 * unknown type is logged and returns before the title is changed, so the previous title and
	 * page stay.
	 */
	private void loadPage(int infoType) {
		Log.i(TAG, "LoadPage()+, infoType: " + infoType);
		if (infoType == -1) {
			return;
		}
		String requestUrl;
		String title = null;

		// Fetched for every type, although case 0 never uses it.
		String shortCode = NetworkUtil.getShortCode(getActivity());
		switch (infoType) {
			case 0:
				requestUrl = licenseUrl;
				break;
			case 1:
				requestUrl = DeviceUtils.AppConfig.baseUrl + String.format(urlFormat, shortCode, "privacy");
				break;
			case 2:
				requestUrl = DeviceUtils.AppConfig.baseUrl + String.format(urlFormat, shortCode, "terms");
				break;
			default:
				Log.e(TAG, "wrong infoType: " + infoType);
				return;
		}

		if (infoJson != null) {
			// A parse failure or a missing `"title"` key is only logged, and the page still loads
			// with a null title.
			try {
				title = new JSONObject(infoJson).getString("title");
			} catch (JSONException e) {
				Log.e(TAG, "[ERROR] :: JSONException");
				e.printStackTrace();
			}
		}

		if (titleView != null) {
			titleView.setText(title);
		}
		
		if (webView != null) {
			// the bundled license page loads without a network connection
			if (infoType != 0 && !DeviceUtils.isNetworkConnected(getActivity())) {
				// While offline nothing is requested. The refresh button re-runs this method, so
				// it is the way to retry once the network is back.
				webView.setVisibility(View.GONE);
			} else {
				webView.setVisibility(View.VISIBLE);
				webView.loadUrl(requestUrl);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
	}
	
	@Override
	public void onDestroy() {
		Log.i(TAG, "ondestroy()+");
		// Dismisses any open dialog so it does not outlive the fragment. Nulling `webView` makes
		// the client's null checks skip later visibility changes.
		showProgress(false);
		webClient = null;
		webView = null;
		super.onDestroy();
	}	
	
	/**
	 * Creates the dialog lazily and reuses it across repeated shows. Dismissing also drops the
	 * reference, so the next show builds a fresh dialog.
	 */
	private void showProgress(boolean show) {
		if (show) {
			if (progressDialog == null) {
				progressDialog = new LoadingDialog(getActivity(), 0);
			}
			progressDialog.show();
		} else {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.info_actionbar_back_btn: {
					Activity parent = getActivity();
					if (parent instanceof FitNShopMainActivity) {
						((FitNShopMainActivity) parent).closeFragment(TAG);
					}
				}
					break;

				case R.id.btn_refresh:
					// Reloads the same page type, re-reading the connection state and `infoJson`.
					loadPage(infoType);
					break;
			}
		}
	}

	@Override
	public String getFragmentTag() {
		return TAG;
	}

	@Override
	public boolean onBackPressed() {
		Log.i(TAG, "OnBackPressed()+");

		Activity parent = getActivity();
		if (parent instanceof FitNShopMainActivity) {
			((FitNShopMainActivity) parent).closeFragment(TAG);
		}
		
		// Reports the back press as handled even when the parent is not a `FitNShopMainActivity`
		// and nothing closes.
		return true;
	}

	@Override
	public void onEnter() {
		
	}

	@Override
	public void onExit() {
		
	}

	/**
	 * Ties the progress dialog to page loads. `onPageStarted` shows it, and `onPageFinished` or
	 * either `onReceivedError` overload dismisses it, which is a no-op when it is already gone.
	 */
	private class InfoWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			FxLog.logInfo(TAG, "shouldOverrideUrlLoading()+, url: " + url);
			// When offline, returning true cancels the navigation and hides the view. If `webView`
			// is already null, it falls through to the default handling.
			if (!DeviceUtils.isNetworkConnected(getActivity())) {
				showProgress(false);
				// set webView invisible.
				if (webView != null) {
					webView.setVisibility(View.GONE);
					return true;
				}
			}
			return super.shouldOverrideUrlLoading(view, url);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			FxLog.logInfo(TAG, "onPageStarted()+, url: " + url);
			super.onPageStarted(view, url, favicon);
			showProgress(true);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			FxLog.logInfo(TAG, "onPageFinished()+, url: " + url);

			super.onPageFinished(view, url);

			showProgress(false);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
									String failingUrl) {
			FxLog.logInfo(TAG, "onReceivedError()+, errorCode: " + errorCode + ", description: " + description + ", failingUrl: " + failingUrl);
			super.onReceivedError(view, errorCode, description, failingUrl);
			showProgress(false);
			if (webView != null) {
				// An error hides the whole WebView rather than showing the WebView's own error
				// page.
				webView.setVisibility(View.GONE);
			}
		}

		/**
		 * API 23+ overload with the same handling as the older one: the dialog is dismissed and
		 * the view is hidden.
		 */
		@Override
		@TargetApi(23)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			FxLog.logInfo(TAG, "M, onReceivedError()+, errorCode: " + error.getErrorCode() + ", description: " + error.getDescription().toString() + ", failingUrl: " + request.getUrl().toString());
			super.onReceivedError(view, request, error);
			showProgress(false);
			if (webView != null) {
				webView.setVisibility(View.GONE);
			}
		}
	}
}
