/*
 * Shows a web page in a fragment with back, forward, refresh and close buttons. Popup windows the
 * page opens are added as child WebViews stacked over the main one, and back, forward and refresh
 * act on the topmost popup before the main page. Page events from UniWebViewClient arrive through
 * a PageListener that keeps the button states current and, after a failed network check, shows a
 * retry dialog from the host activity. onDestroy detaches the clients and destroys every WebView.
 */
package net.torlelix.fitnshop.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.fitnshop.fixou.R;

import java.util.ArrayList;

import net.torlelix.fitnshop.DeviceUtils;
import net.torlelix.fitnshop.FitNShopMainActivity;
import net.torlelix.fitnshop.FxLog;
import net.torlelix.fitnshop.UniWebViewClient;
import net.torlelix.fitnshop.UniWebViewClient.PageListener;
import net.torlelix.fitnshop.WebActivity;
import net.torlelix.fitnshop.dialog.ConfirmDialog;
import net.torlelix.fitnshop.dialog.ConfirmDialog.ConfirmButtonListener;

/**
 * JavaScript is enabled on the main WebView and on every popup WebView.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebViewFragment extends BaseFragment implements View.OnClickListener {
	
	/**
	 * Also serves as the fragment tag: getFragmentTag returns it, and the close button passes it
	 * to the host activity.
	 */
	private final String logTag = WebViewFragment.class.getSimpleName();
	
	/**
	 * Initial page. loadUrl2 overwrites it, and refresh and retry fall back to it when the WebView
	 * reports no current URL.
	 */
	private String url;
	/**
	 * When true, the close button restarts fitting mode with "previous_state" after closing this
	 * fragment.
	 */
	private boolean hasPreviousState;
	private WebView webView;
	private UniWebViewClient webViewClient;
	private ImageView nextButton;
	private ImageView backButton;
	private ImageView refreshButton;
	private ImageView closeButton;
	
	/**
	 * Only this constructor creates the popup list.
	 */
	public WebViewFragment(String url, boolean hasPreviousState){
		this.url = url;
		this.hasPreviousState = hasPreviousState;
		popupWebViews = new ArrayList<WebView>();
	}
	
	/**
	 * Leaves url and popupWebViews null, so onCreateView loads nothing because loadUrl2 skips a
	 * null URL.
	 */
	public WebViewFragment(){
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(logTag, "onCreate()+");
	}
	
	/**
	 * Handles the page's requests to open and close extra windows.
	 */
	private WebChromeClient chromeClient = new WebChromeClient() {

		@Override
		public boolean onCreateWindow(WebView view, boolean dialog,
				boolean userGesture, Message resultMsg) {
			Log.d(logTag, "mWebChromeClient onCreateWindow()+");

			if (webView == null) {
				Log.e(logTag, "mWebView is null");
				return false;
			}
			// Popup windows are shown as child WebViews stacked on top of the main one
			WebView newWebView = new WebView(webView.getContext());
			// The popup shares the main view's client and this chrome client, so its page events
			// update the same buttons and its own popups stack the same way.
			newWebView.setWebViewClient(webViewClient);
			newWebView.setWebChromeClient(this);
			newWebView.getSettings().setJavaScriptEnabled(true);
			newWebView.setLayoutParams(webView.getLayoutParams());
			// Places the child at the main view's current vertical scroll offset, so it starts
			// where the user is looking.
			newWebView.setY(webView.getScrollY());
			popupWebViews.add(newWebView);
			
			// Index of the popup just appended, so it is always the last one; with two popups
			// already open, id is 2.
			int id = popupWebViews.size() - 1;
			Log.d(logTag, "latestPopupWebViewIndex: " + id);
			webView.addView(popupWebViews.get(id));
			// Hands the new WebView back to the engine through the transport. Returning true tells
			// WebView that a window was created.
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			Log.e(logTag, "resultMsg.obj: " + resultMsg.obj);
			transport.setWebView(popupWebViews.get(id));
			resultMsg.sendToTarget();
			return true;
		}

		@Override
		public void onCloseWindow(WebView window) {
			Log.d(logTag, "mWebChromeClient onCloseWindow()+");
			super.onCloseWindow(window);
			if (webView == null){
				Log.e(logTag, "mWebView is null");
				return;
			}
			if(popupWebViews == null)
				return;
			// Looks for the closed window in the list, then removes it from the main view and the
			// list, destroys it and refreshes the buttons.
			for(int i = 0; i < popupWebViews.size(); ++i){
				WebView popupWebView = popupWebViews.get(i);
				if(popupWebView == null)
					continue;
				if(popupWebView.equals(window)){
					Log.d(logTag, "onCloseWindow(), remove popupWebView index: " + i);
					webView.removeView(popupWebView);
					popupWebViews.remove(popupWebView);
					popupWebView.destroy();
					updateNavButtons();
				}
			}
		}
		
	};
	
	private PageListener webViewListener = new PageListener() {
		
		@Override
		public void onTelLink(String url) {
			FxLog.logInfo(logTag, "OnStartActivityWithIntent()+, " + url);
			Intent intent = null;
			if (url.startsWith("tel:"))
			{
				intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			}
			else if (url.startsWith("mailto:") || url.startsWith("smsto:"))
			{
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
			}

			if (intent != null) {
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.e(logTag, "no activity for " + url);
				}
			}
		}
		
		@Override
		public void onPageStarted(String url) {
			if (webView == null)
			{
				Log.e(logTag, "mWebView is null");
				return;
			}
			// Refresh stays disabled while a page loads and is re-enabled in onPageFinished.
			refreshButton.setEnabled(false);
			updateNavButtons();
		}
		
		@Override
		public void onPageFinished(String url) {
			if (webView == null){
				Log.e(logTag, "ERROR :: webview is null.");
				return;
			}
			refreshButton.setEnabled(true);
			updateNavButtons();
		}
		
		@Override
		public void onNetworkChecked(boolean isConnected, String url) {
			if (!isConnected)
				checkNetworkAndLoad(url);
		}
		
		@Override
		public void onLoadFailed(String url) {
		}

		@Override
		public void onError(int errorCode, String errorDescription, String failingUrl)
		{
			Log.e(logTag, "OnReceivedError::errorCode : " + errorCode + ", description : " + errorDescription + ", failingUrl : " + failingUrl);
			
		}
		@Override
		public void onFitting(String data) {
			FxLog.logError(logTag, "[WARNING - not use] Fitting : " + data);
		}
		
		@Override
		public void onAddWishlist(String data) {
			FxLog.logError(logTag, "[WARNING - not use] OnAddFittingWishlist : " + data);
		}
	};
	
	/**
	 * Stack of popup WebViews. The last element is the topmost and is the one navigation and
	 * refresh act on.
	 */
	private ArrayList<WebView> popupWebViews;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(logTag, "onCreateView()+");
		// Runs the setup and initial load only the first time. When the view is recreated, the
		// existing rootView and its loaded page are returned as they are.
		if(rootView == null){
			rootView = inflater.inflate(R.layout.fragment_webview, container, false);
			
			webView = (WebView) rootView.findViewById(R.id.webview);
			nextButton = (ImageView) rootView.findViewById(R.id.navi_btn_next);
			backButton = (ImageView) rootView.findViewById(R.id.navi_btn_back);
			refreshButton = (ImageView) rootView.findViewById(R.id.navi_btn_refresh);
			closeButton = (ImageView) rootView.findViewById(R.id.navi_btn_close);
			
			nextButton.setOnClickListener(this);
			backButton.setOnClickListener(this);
			refreshButton.setOnClickListener(this);
			closeButton.setOnClickListener(this);
			
			webViewClient = new UniWebViewClient(context);
			webViewClient.setPageListener(webViewListener);
			webView.setWebViewClient(webViewClient);
			webView.setWebChromeClient(chromeClient);
			
			// Wide viewport plus overview mode fit the page to the screen width. Pinch zoom works
			// without on-screen controls. Multiple-window support is what makes onCreateWindow get
			// called.
			WebSettings webViewSettings = webView.getSettings();
			webViewSettings.setJavaScriptEnabled(true);
			webViewSettings.setUseWideViewPort(true);
			webViewSettings.setLoadWithOverviewMode(true);
			webViewSettings.setSupportZoom(true);
			webViewSettings.setBuiltInZoomControls(true);
			webViewSettings.setDisplayZoomControls(false);
			webViewSettings.setDomStorageEnabled(true);
			webViewSettings.setSupportMultipleWindows(true);
			
			loadUrl2(url);
		}
		return rootView;
	}
	
	/**
	 * For a null URL this does nothing. Otherwise it drops all popups, stores the URL and loads it
	 * in the main view.
	 */
	private void loadUrl2(String url2) {
		if(url2 == null){
			//do nothing
		}
		else {
			clearWebHistory();
			this.url = url2;
			webView.loadUrl(url);
		}
	}
	
	/**
	 * Removes all popup WebViews and refreshes the navigation buttons.
	 */
	private void clearWebHistory(){
		Log.d(logTag, "ClearWebHistory()+");
		if(popupWebViews != null){
			Log.d(logTag, "BuyItemOnWebView(), remove all popupWebView");
			// The list is cleared after the loop because removing elements inside a for-each loop
			// would throw ConcurrentModificationException.
			for(WebView popupWebView: popupWebViews){
				webView.removeView(popupWebView);
				popupWebView.destroy();
			}
			popupWebViews.clear();
			updateNavButtons();
		}
	}
	/**
	 * Works only when hosted by FitNShopMainActivity. The second button just dismisses the dialog.
	 * The first button retries: if the network is still down, it calls this method again to show
	 * the dialog again.
	 */
	private void checkNetworkAndLoad(final String targetUrl) {
		if (getActivity() instanceof FitNShopMainActivity) {
			((FitNShopMainActivity) getActivity()).showNetworkErrorDialog(new ConfirmButtonListener() {

				@Override
				public void onSecondButtonClick(ConfirmDialog dialog) {
					dialog.dismiss();
				}

				@Override
				public void onFirstButtonClick(ConfirmDialog dialog) {
					dialog.dismiss();
					if (DeviceUtils.isNetworkConnected(getActivity().getApplicationContext()))
					{
						// With no current URL nothing has loaded yet, so the stored url is used
						// instead of targetUrl.
						if (webView.getUrl() == null) {
							Log.e(logTag, "url is wrong");
							webView.loadUrl(url);
						} else {
							// The retried URL goes to the topmost popup when one is open,
							// otherwise to the main view.
							if(popupWebViews != null && popupWebViews.size() > 0){
								int id = popupWebViews.size() - 1;
								Log.d(logTag, "onClick()+ navi_btn_refresh(reload), latestPopupWebViewIndex: " + id);
								popupWebViews.get(id).loadUrl(targetUrl);
							} else
								webView.loadUrl(targetUrl);
						}
					}
					else
						checkNetworkAndLoad(targetUrl);
				}
			});
		}
	}
	
	/**
	 * While a popup is open, back stays enabled because back can always close it, and forward
	 * keeps its previous state.
	 */
	private void updateNavButtons() {
		if(webView == null)
			return;
		if(popupWebViews != null && popupWebViews.size() > 0){
			backButton.setEnabled(true);
		} else {
			if (webView.canGoBack()) {
				backButton.setEnabled(true);
			} else {
				backButton.setEnabled(false);
			}
			if (webView.canGoForward()) {
				nextButton.setEnabled(true);
			} else {
				nextButton.setEnabled(false);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.navi_btn_back:
			// Back, forward and refresh are ignored while offline.
			if (!DeviceUtils.isNetworkConnected(context) || webView == null)
				break;
			if(popupWebViews != null && popupWebViews.size() > 0){
				int id = popupWebViews.size() - 1;
				WebView popupWebView = popupWebViews.get(id);
				if(popupWebView == null){
					break;
				}
				// A popup with no history is closed instead, which reveals the view beneath it.
				if(popupWebView.canGoBack()){
					Log.d(logTag, "onClick()+ navi_btn_go_back, latestPopupWebView goBack, latestPopupWebViewIndex: " + id);
					popupWebView.goBack();
				} else {
					Log.d(logTag, "onClick()+ navi_btn_go_back, remove latestPopupWebView, latestPopupWebViewIndex: " + id);
					webView.removeView(popupWebView);
					popupWebViews.remove(popupWebView);
					popupWebView.destroy();
					updateNavButtons();
				}
				break;
			}
			if (webView.canGoBack()) {
				webView.goBack();
			}
			break;
		case R.id.navi_btn_next:
			if (!DeviceUtils.isNetworkConnected(context) || webView == null)
				break;
			if(popupWebViews != null && popupWebViews.size() > 0){
				int id = popupWebViews.size() - 1;
				WebView popupWebView = popupWebViews.get(id);
				if(popupWebView == null){
					break;
				}
				// While popups are open, forward only moves within the topmost popup and never
				// reaches the main view.
				if(popupWebView.canGoForward()){
					Log.d(logTag, "onClick()+ navi_btn_go_back, latestPopupWebView goBack, latestPopupWebViewIndex: " + id);
					popupWebView.goForward();
				}
				break;
			} else {
				if (webView.canGoForward())
				{
					webView.goForward();
				}
			}
			break;
		case R.id.navi_btn_close:
			// Inside the main activity this closes the fragment by its tag and may restore fitting
			// mode. Inside WebActivity it finishes that activity.
			Activity activity = getActivity();
			if(activity instanceof FitNShopMainActivity){
				FitNShopMainActivity mainActivity = (FitNShopMainActivity)activity;
				mainActivity.closeFragment(logTag);
				if(hasPreviousState)
					mainActivity.startFittingMode("previous_state", null, logTag);
			} else if(activity instanceof WebActivity){
				activity.finish();
			}
			break;
		case R.id.navi_btn_refresh:
			if (!DeviceUtils.isNetworkConnected(context) || webView == null)
				break;
			// A WebView with no URL yet reloads the stored url instead of calling reload.
			if (webView.getUrl() == null) {
				Log.e(logTag, "url is wrong");
				webView.loadUrl(this.url);
				break;
			}
			if(popupWebViews != null && popupWebViews.size() > 0){
				int id = popupWebViews.size() - 1;
				Log.d(logTag, "onClick()+ navi_btn_refresh(reload), latestPopupWebViewIndex: " + id);
				popupWebViews.get(id).reload();
			} else
				webView.reload();
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.i(logTag, "onResume()+");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.i(logTag, "onPause()+");
	}

	@Override
	public void onDestroy() {
		Log.i(logTag, "onDestroy()+");
		if(webView != null){
			// popupWebViews is null only after the no-arg constructor, and then every child view
			// is removed instead.
			if(popupWebViews != null){
				for(WebView popupWebView : popupWebViews){
					popupWebView.setWebViewClient(null);
					popupWebView.setWebChromeClient(null);
					webView.removeView(popupWebView);
					popupWebView.destroy();
				}
			} else {
				webView.removeAllViews();
			}
			webView.setWebViewClient(null);
			webView.setWebChromeClient(null);
			webView.destroy();
			if(webViewClient != null){
				webViewClient.setPageListener(null);
				webViewListener = null;
				webViewClient = null;
			}
			chromeClient = null;
			webView = null;
		}
		if(popupWebViews != null){
			popupWebViews.clear();
			popupWebViews = null;
		}
		if(nextButton != null){
			nextButton.setOnClickListener(null);
			nextButton = null;
		}
		if(backButton != null){
			backButton.setOnClickListener(null);
			backButton = null;
		}
		if(refreshButton != null){
			refreshButton.setOnClickListener(null);
			refreshButton = null;
		}
		if(closeButton != null){
			closeButton.setOnClickListener(null);
			closeButton = null;
		}
		url = null;
		super.onDestroy();
	}
	
	@Override
	public String getFragmentTag() {
		return logTag;
	}

	@Override
	public void onEnter() {
		
	}

	@Override
	public void onExit() {
		
	}

	@Override
	public boolean onBackPressed() {
		Log.i(logTag, "OnBackPressed()+");
		if (popupWebViews != null && popupWebViews.size() > 0) {
			int id = popupWebViews.size() - 1;
			WebView popupWebView = popupWebViews.get(id);
			if (popupWebView != null) {
				if (popupWebView.canGoBack()) {
					Log.d(logTag, "onClick()+ navi_btn_go_back, latestPopupWebView goBack, latestPopupWebViewIndex: " + id);
					popupWebView.goBack();
				} else {
					Log.d(logTag, "onClick()+ navi_btn_go_back, remove latestPopupWebView, latestPopupWebViewIndex: " + id);
					webView.removeView(popupWebView);
					popupWebViews.remove(popupWebView);
					popupWebView.destroy();
					updateNavButtons();
				}
				return true;
			}
		} else if (webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return false;
	}

}
