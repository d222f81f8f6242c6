/*
 * Shows the app's home page in a WebView, with an action bar above it and an offline layout that
 * takes the WebView's place when there is no connection. onCreateView builds the views once and
 * connects the WebView to a page client, a chrome client and a JavaScript bridge; page errors and
 * bridge connection events post message 1 or 2 to messageHandler, which switches between the web
 * view and the offline layout. A banner tap from the page opens a brand's clothes list straight
 * from brandInfoCache, or first runs a BrandLoadTask that fetches the brand's category lists in
 * the background and caches them. loadingDialog is shared by the refresh button, the brand task
 * and onPageFinished.
 */
package net.torlelix.fitnshop.home;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fitnshop.fixou.R;

import java.io.IOException;
import java.util.HashMap;

import net.torlelix.fitnshop.DeviceUtils;
import net.torlelix.fitnshop.FitNShopChromeClient;
import net.torlelix.fitnshop.FitNShopMainActivity;
import net.torlelix.fitnshop.FxLog;
import net.torlelix.fitnshop.UniWebViewClient;
import net.torlelix.fitnshop.WebScriptInterface;
import net.torlelix.fitnshop.analytics.BrandPage.Brand;
import net.torlelix.fitnshop.analytics.LogSender;
import net.torlelix.fitnshop.analytics.NetworkTasks;
import net.torlelix.fitnshop.cache.ImageLoader2;
import net.torlelix.fitnshop.dialog.ConfirmDialog;
import net.torlelix.fitnshop.dialog.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeWebFragment extends BaseFragment implements View.OnClickListener, UniWebViewClient.PageListener, FitNShopChromeClient.WebChromeListener {
    public static final String TAG = HomeWebFragment.class.getSimpleName();

    private WebView webView;
    private UniWebViewClient webViewClient;
    private FitNShopChromeClient chromeClient;
    private WebScriptInterface jsBridge;

    private ImageView menuButton;
    private ImageView fitButton;
    private TextView wishlistCountView;

    private LinearLayout disconnectLayout;
    private Button refreshButton;
    private LoadingDialog loadingDialog;
    private BrandLoadTask brandLoadTask;
    /**
     * Both %s slots receive the same value; in all-brands mode this gives
     * "/app/home_menu?ad_status=all&brand_status=all", appended to DeviceUtils.features.baseUrl.
     */
    private final String homeUrlFormat = "/app/home_menu?ad_status=%s&brand_status=%s";
    /**
     * Added after an "&" in loadHomeUrl, e.g. version code 57 yields "&app_ver=57".
     */
    private final String appVersionFormat = "app_ver=%d";
    private final String activatedValue = "activated";
    private final String allValue = "all";
    /**
     * These two values are handed to openWebFragment by onInfoRequested for the "privacy" and
     * "terms" info types.
     */
    private final int privacyInfoType = 1;
    private final int termsInfoType = 2;
	/** Brand 별 정보를 메모리에 캐시함. */
	private HashMap<Integer, Brand> brandInfoCache = new HashMap<Integer, Brand>();
    private ImageLoader2 dataStore;

    /**
     * jsBridge calls these methods for page events; the implementation is the bridgeCallback field
     * at the end of this class.
     */
    public static interface BridgeCallback {
        public void onBannerClicked(int brandId, String brandKey);
        public void onInfoRequested(String jsonData);
        public void onConnectionChanged(boolean isConnected);
    }

    // what 1: online, 2: offline
    private Handler messageHandler = new Handler() {
        // View changes go through this Handler so that callbacks from the page client and the
        // bridge update the views on the thread that created the Handler; codes other than 1 and 2
        // are ignored.
        public void handleMessage(Message message) {
            if (message.what == 1) {
                setOfflineVisible(false);
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            } else if(message.what == 2) {
                setOfflineVisible(true);
            }
        }
    };


    public HomeWebFragment() {
    }

    /**
     * Stores the image loader in dataStore; onDestroy clears it again.
     */
    public HomeWebFragment(ImageLoader2 dataStore) {
		this.dataStore = dataStore;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()+, savedInstanceState : " + savedInstanceState);
        // rootView survives between onCreateView calls, so views, clients and listeners are built
        // only the first time and later calls return the same tree.
        if (rootView == null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_home_web, container, false);

            ImageView actionLogo = (ImageView) rootView.findViewById(R.id.action_logo);
            menuButton = (ImageView) rootView.findViewById(R.id.action_btn_menu);
            fitButton = (ImageView) rootView.findViewById(R.id.action_btn_fit);
            wishlistCountView = (TextView) rootView.findViewById(R.id.action_btn_wishlist_count);

            // 액션모드 초기화.
            (rootView.findViewById(R.id.action_btn_search)).setVisibility(View.GONE);
            (rootView.findViewById(R.id.action_title)).setVisibility(View.GONE);
            (rootView.findViewById(R.id.container_actionbar)).setBackgroundResource(R.drawable.actionbar_gradation);

            actionLogo.setOnClickListener(this);
            menuButton.setOnClickListener(this);
            fitButton.setOnClickListener(this);
            wishlistCountView.setOnClickListener(this);

            // Set WebView
            webViewClient = new UniWebViewClient(getActivity());
            // Routes onPageStarted, onPageFinished, onError and onLoadFailed back to this
            // fragment.
            webViewClient.setPageListener(this);

            // Set JavaScript bridge
			jsBridge = new WebScriptInterface(getActivity());
            // bridgeCallback is set by its field initializer during construction, so it is already
            // non-null here.
            jsBridge.setHomeListener(bridgeCallback);

            // Set WebView
            webView = (WebView) rootView.findViewById(R.id.webview_home);
            webView.setWebViewClient(webViewClient);
            // Scripts in the page reach the bridge through the global name "AndroidFitnshop";
            // JavaScript must be enabled for those calls to work.
            webView.addJavascriptInterface(jsBridge, "AndroidFitnshop");
            webView.getSettings().setJavaScriptEnabled(true);
    		webView.getSettings().setTextZoom(100);
    		// With LOAD_NO_CACHE every load goes to the network, which is why the offline layout
    		// has to stand in when there is no connection.
    		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

            // WebView 성능 개선.
            if (Build.VERSION_CODES.JELLY_BEAN_MR2 <= Build.VERSION.SDK_INT) {
            	webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            chromeClient = new FitNShopChromeClient(webViewClient);
            chromeClient.setChromeListener(this);
            webView.setWebChromeClient(chromeClient);

            // WebView 새로운 팝업창 처리.
            webView.getSettings().setSupportMultipleWindows(true);

            // Scroll Bar visible
    		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    		webView.setScrollbarFadingEnabled(false);

            // Set Disconnect
            disconnectLayout = (LinearLayout) rootView.findViewById(R.id.layout_disconnect);
            refreshButton = (Button) rootView.findViewById(R.id.btn_disconnect_refresh);
            refreshButton.setOnClickListener(this);

            // 네트워크 접속 상태를 확인한다.
            if (!DeviceUtils.isNetworkConnected(getActivity().getApplicationContext())) {
                setOfflineVisible(true);
            }

            updateWishlistCount();
        }
        return rootView;
    }

    @Override
    public void onClick(View view) {
        // The refresh button reloads only when a network is available; a tap while still offline
        // does nothing.
        switch(view.getId()) {
            case R.id.btn_disconnect_refresh:
                // 네트워크 접속 상태를 확인한다.
                if (DeviceUtils.isNetworkConnected(getActivity())) {
                    // 글로벌 자산/상태 변수를 점검한다.
                    if (((FitNShopMainActivity) getActivity()).isBrandListEmpty()) {
                        // 오프라인 layout을 숨긴다. 전시 재생성 시점에 오프라인 layout이 일시적으로 노출되는 현상 방지.
                        setOfflineVisible(false);
                        if (this.getActivity() instanceof FitNShopMainActivity) {
                            ((FitNShopMainActivity) this.getActivity()).requestBrandList(false);
                        }
                    } else {    // 브랜드 리스트가 확보된 경우.
                        if (loadingDialog == null) {
                            // The dialog persists in the field and is reused by later refreshes
                            // unless the brand task's hideProgress clears it.
                            loadingDialog = new LoadingDialog(getActivity(), 0);
                        }
                        if (loadingDialog != null && !loadingDialog.isShowing()) {
                            loadingDialog.show();
                        }

                        // Both views stay hidden while the page loads. onPageFinished and message
                        // 1 dismiss the dialog, and only setOfflineVisible(false) shows the
                        // WebView again.
                        if (webView != null && webView.getVisibility() != View.GONE) {
                            webView.setVisibility(View.GONE);
                        }
                        if (disconnectLayout != null && disconnectLayout.getVisibility() != View.GONE) {
                            disconnectLayout.setVisibility(View.GONE);
                        }

                        // loadHomeUrl checks connectivity again, so if the network drops in
                        // between, the dialog stays up until message 1 or a page callback
                        // dismisses it.
                        loadHomeUrl();
                    }
                }
                break;
            case R.id.action_btn_menu:
                {
					if (this.getActivity() instanceof FitNShopMainActivity) {
						((FitNShopMainActivity) this.getActivity()).openMenu();
					}
				}
                break;
            case R.id.action_btn_fit:
            case R.id.action_btn_wishlist_count:
                {
                	if (this.getActivity() instanceof FitNShopMainActivity) {
                        ((FitNShopMainActivity) this.getActivity()).startFittingMode("wishlist", null, TAG);
                        LogSender.sendLogAsync("FITBTN_CLI", "");
                	}
                }
                break;
            case R.id.action_logo:
                if (webView != null) {
                    // Tapping the logo scrolls the page back to the top.
                    WebScriptInterface.scrollWebViewToTop(webView);
                }
                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.i(TAG, "onHiddenChanged()+ " + hidden);
		// When the fragment becomes visible again, the main menu and the wishlist badge are
		// refreshed; the null check skips this before the views exist or after onDestroy.
		if (!hidden && wishlistCountView != null && this.getActivity() instanceof FitNShopMainActivity) {
            // Refresh Main menu wishlist view.
            ((FitNShopMainActivity) this.getActivity()).refreshMainMenu();

			updateWishlistCount();
		}

        super.onHiddenChanged(hidden);
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Log.e(TAG, "onCreateAnimator()+ enter : " + enter + ", state : " + displayMode);

        Animator anim = null;

        // A nonzero displayMode asks for a one-time slide animation; resetting it to 0 means the
        // next transition goes back to the default animator. The banner paths set it to 2 just
        // before opening the clothes list.
        if (displayMode == 0) {
            anim = super.onCreateAnimator(transit, enter, nextAnim);
        } else {
            anim = createSlideAnimator(displayMode);
            displayMode = 0;

            if (anim != null) {
                // The listener only detaches itself when the animation ends or is cancelled.
                anim.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animation.removeListener(this);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        animation.removeListener(this);
                    }
                });
            }
        }

        return anim;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i(TAG, "onResume()+");
	}

    @Override
    public void onPause() {
        super.onPause();

        Log.i(TAG, "onPause()+");

        // Leaving the screen cancels a running brand load and closes its dialog; the user has to
        // tap the banner again to retry.
        if (brandLoadTask != null) {
        	brandLoadTask.cancelLoad();
        	brandLoadTask = null;
        }
    }

    @Override
    public void onDestroy() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }

        if (menuButton != null) {
            menuButton.setOnClickListener(null);
            menuButton = null;
        }
        if (fitButton != null) {
            fitButton.setOnClickListener(null);
            fitButton = null;
        }
        if (wishlistCountView != null) {
            wishlistCountView.setOnClickListener(null);
            wishlistCountView = null;
        }
        if (refreshButton != null) {
            refreshButton.setOnClickListener(null);
            refreshButton = null;
        }
        disconnectLayout = null;

        if (webViewClient != null) {
        	webViewClient = null;
        }
        if (chromeClient != null) {
        	chromeClient = null;
        }
		if (brandInfoCache != null) {
			// The map is cleared under its lock because a brand task may be writing to it from its
			// background thread; once the field is null the task's null check skips caching.
			synchronized (brandInfoCache) {
				brandInfoCache.clear();
			}
			brandInfoCache = null;
		}

		// destroy releases the WebView's resources before the reference is dropped.
		if (webView != null) webView.destroy();
		webView = null;
		jsBridge = null;
		dataStore = null;

        super.onDestroy();
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public void onEnter() {
        updateWishlistCount();
    }

    @Override
    public void onExit() {
        // 오프라인 모드.
        setOfflineVisible(true);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Builds the home URL from the base URL, the brand mode and the app version, and loads it only
     * when a WebView exists and the network is up, e.g.
     * "<baseUrl>/app/home_menu?ad_status=activated&brand_status=activated&app_ver=57".
     */
    public void loadHomeUrl() {
        if (webView != null) {
            // 가용한 네트워크 커넥션이 존재하는 경우에만 URL을 로딩하도록 한다.
            if (DeviceUtils.isNetworkConnected(context)) {
                String url;
                if (DeviceUtils.features.isAllBrandsMode()) {
                    url = String.format(DeviceUtils.features.baseUrl + homeUrlFormat, allValue, allValue);
                } else {
                    url = String.format(DeviceUtils.features.baseUrl + homeUrlFormat, activatedValue, activatedValue);
                }

                // If the package lookup fails, versionCode stays 0 and the URL carries
                // "app_ver=0".
                int versionCode = 0;
                try {
                    PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                    versionCode = pInfo.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                url = url + "&" + String.format(appVersionFormat, versionCode);
                if (DeviceUtils.features.isDebugMode()) {
                    Log.d(TAG, "Load page : " + url);
                }
                webView.loadUrl(url);
            }
        }
    }

    /**
     * The WebView and the offline layout are kept mutually exclusive; the visibility checks skip
     * redundant calls, and the null checks let this run before the views exist or after onDestroy.
     */
    private void setOfflineVisible(boolean visible) {
        if (visible) {
            if (webView != null && webView.getVisibility() != View.GONE) {
                webView.setVisibility(View.GONE);
            }
            if (disconnectLayout != null && disconnectLayout.getVisibility() != View.VISIBLE) {
                disconnectLayout.setVisibility(View.VISIBLE);
            }
		} else {
			if (webView != null && webView.getVisibility() != View.VISIBLE) {
                webView.setVisibility(View.VISIBLE);
            }
            if (disconnectLayout != null && disconnectLayout.getVisibility() != View.GONE) {
                disconnectLayout.setVisibility(View.GONE);
            }
		}
    }

    private void updateWishlistCount() {
        if (wishlistCountView != null) {
            // DeviceUtils fills the badge view with the current fitting count.
            DeviceUtils.updateFittingCountBadge(getActivity(), wishlistCountView);
        }
    }

	/**
	 * The task is kept in brandLoadTask so that onPause can cancel it.
	 */
	private void startBrandLoad(FitNShopMainActivity context, int brandId, String brandKey) {
		brandLoadTask = new BrandLoadTask(context, brandId, brandKey);
		brandLoadTask.execute();
	}

	/**
	 * resultCode records the outcome: 0 initial, -1 cancelled, -2 success, 1
	 * IllegalArgumentException, 2 IOException, 3 JSONException. onBrandLoaded treats only -2 as
	 * success and shows a retry dialog for any other code.
	 */
	public class BrandLoadTask extends AsyncTask<Void, Void, Brand> {
		private FitNShopMainActivity activity;
		private final int brandId;
		private final String brandKey;
		private int resultCode = 0;

		public BrandLoadTask(FitNShopMainActivity activity, int brandId, String brandKey) {
			this.activity = activity;
			this.brandId = brandId;
			this.brandKey = brandKey;
		}

		/**
		 * With cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so
		 * onBrandLoaded does not run with the nulled activity.
		 */
		public void cancelLoad() {
            cancel(true);
			hideProgress();
			activity = null;
		}

        protected void onPreExecute() {
            showProgress();
        }

		protected Brand doInBackground(Void... args) {
			Brand result = null;
			// A local copy, so that cancelLoad nulling the field partway through does not affect
			// this run.
			final FitNShopMainActivity activity = this.activity;

			try {
				if (isCancelled()) {
					resultCode = -1;
					Log.d(TAG, "Task cancel.");
					return null;
				}

				// 브랜드 정보를 가져온다.
				result = activity.getBrandById(brandId);
				// A brand is fetched again when it is missing or its key count differs from the
				// keyword count; e.g. with two sex keywords, a brand holding one key is reloaded.
				if (result == null || (result != null && result.getKeys().length != DeviceUtils.sexKeywords.length)) {
					if (isCancelled()) {
						resultCode = -1;
						Log.d(TAG, "Task cancel.");
						return null;
					}

					// Without a brandKey, resultCode stays 0 and the returned value ends in the
					// error dialog, whether or not a partial brand was found.
					if (brandKey != null) {
						if (result == null) {
							result = new Brand(brandId, brandKey);
						}
						String list;
						for (String key : DeviceUtils.sexKeywords) {
							if (isCancelled()) {
								resultCode = -1;
								Log.d(TAG, "Task cancel.");
								return null;
							}
							// Each keyword's category list is fetched and merged in turn, and the
							// brand is cached after every step. If a later fetch throws, the task
							// reports an error, yet the cache already holds the partly filled
							// brand, and onBannerClicked opens cached brands directly.
							list = NetworkTasks.fetchCategoryList(brandId, key);
							result.putItemsFromJson(key, list);
							// Read into a local because onDestroy may set the field to null at any
							// time.
							HashMap<Integer, Brand> cache = brandInfoCache;
							if (cache != null) {
								synchronized (cache) {
									cache.put(brandId, result);
								}
							}
							resultCode = -2;
						}
					}
				} else {
					// 브랜드 정보가 이미 모두 존재하는 경우.
					resultCode = -2;
				}
			} catch (IllegalArgumentException e) {
				// Any of the three failures discards the result, so onBrandLoaded falls into the
				// retry dialog.
				resultCode = 1;
				result = null;
				e.printStackTrace();
			} catch (IOException e) {
				resultCode = 2;
				result = null;
				e.printStackTrace();
			} catch (JSONException e) {
				resultCode = 3;
				result = null;
				e.printStackTrace();
			}

			return result;
		}

        protected void onPostExecute(Brand result) {
            onBrandLoaded(result);
        }

        protected void onBrandLoaded(Brand result) {
            hideProgress();

            if (resultCode == -2) {
                if (result != null) {
                    // displayMode 2 is set before opening the list so that this fragment's exit
                    // uses the slide animation.
                    displayMode = 2;
                    if (activity.openClothesList(result)) {
                        LogSender.sendLogAsync("BANNER_CLI_PRDVIEW_DONE", "");
                    }
                } else {
                    Log.e(TAG, "Not found brand info.");
                }
            } else {
                activity.showNetworkErrorDialog(new ConfirmDialog.ConfirmButtonListener() {
                    @Override
                    public void onFirstButtonClick(ConfirmDialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // Retry takes the fragment's current activity rather than the task's
                        // stored one, and starts a fresh task.
                        startBrandLoad((FitNShopMainActivity) HomeWebFragment.this.getActivity(), brandId, brandKey);
                    }

                    @Override
                    public void onSecondButtonClick(ConfirmDialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        }

		private void showProgress() {
			if (loadingDialog == null) {
				// The dialog is built on the task's activity and stored in the shared field, so
				// onPageFinished and handler message 1 can also dismiss it.
				loadingDialog = new LoadingDialog(activity, 0);
			}
			loadingDialog.show();
		}

		private void hideProgress() {
			if (loadingDialog != null) {
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				// Clearing the field, unlike onPageFinished which only dismisses, makes the next
				// show create a new dialog.
				loadingDialog = null;
			}
		}
	}

    @Override
    public void onPageStarted(String url) {
        Log.e(TAG, "OnPageStarted()");
    }

    @Override
    public void onPageFinished(String url) {
        Log.e(TAG, "OnPageFinished(), url = " + url);

        // Ends the loading dialog shown by the refresh button once the page has finished loading.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onError(int errorCode, String description, String failingUrl) {
        Log.e(TAG, "OnReceivedError()");

        // A page error switches to the offline layout through the handler rather than touching the
        // views directly.
        if (messageHandler != null) {
            messageHandler.sendEmptyMessage(2);
        }
    }

    @Override
    public void onLoadFailed(String url) {
        Log.e(TAG, "OnLoadPageFail(), url : " + url);

        // Load failures are handled exactly like onError and show the offline layout.
        if (messageHandler != null) {
            messageHandler.sendEmptyMessage(2);
        }
    }

    @Override
    public void onAddWishlist(String message) {
        // These page-client callbacks only log.
        Log.e(TAG, "OnAddFittingWishlist()");
    }

    @Override
    public void onFitting(String message) {
        Log.e(TAG, "OnFitting()");
    }

    @Override
    public void onNetworkChecked(boolean visible, String message) {
        Log.e(TAG, "OnNetworkState()");
    }

    @Override
    public void onTelLink(String url) {
        Log.e(TAG, "OnStartActivityWithIntent()");
    }

    @Override
    public void onNetworkLost() {
        // Connectivity is checked again, so a loss that has already recovered leaves the page in
        // place.
        if (!DeviceUtils.isNetworkConnected(getActivity().getApplicationContext())) {
            if (messageHandler != null) {
                messageHandler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * Bridge callbacks act on the fragment through HomeWebFragment.this, casting its activity to
     * FitNShopMainActivity.
     */
    private BridgeCallback bridgeCallback = new BridgeCallback() {
        @Override
        public void onInfoRequested(String jsonData) {
            FxLog.logInfo(TAG, "goInfo()+, jsonData: " + jsonData);

            String infoType;
            int type;

            if (jsonData != null) {
                JSONObject mainJsonObject;
                try {
                    // getString throws JSONException when "info_type" is missing, which is logged.
                    // "privacy" maps to 1 and "terms" to 2, other values are ignored, and the full
                    // JSON is passed on to the activity.
                    mainJsonObject = new JSONObject(jsonData);

                    if (mainJsonObject != null) {
                        infoType = mainJsonObject.getString("info_type");

                        if (infoType != null) {
                            FitNShopMainActivity activity = (FitNShopMainActivity) HomeWebFragment.this.getActivity();

                            if (infoType.equals("privacy")) {
                                type = privacyInfoType;
                                activity.openWebFragment(type, jsonData);
                            } else if (infoType.equals("terms")) {

                                type = termsInfoType;
                                activity.openWebFragment(type, jsonData);
                            }
                        }

                    }
                } catch(JSONException e) {
                    Log.e(TAG, "[ERROR] :: JSONException");
                    e.printStackTrace();
                }
            }
        }

		@Override
        public void onBannerClicked(final int brandId, final String brandKey) {
			// 외부 프로세스로 event 발생 전달.
            LogSender.sendLogAsync("BANNER_CLI_CNT", "");

            final FitNShopMainActivity activity = (FitNShopMainActivity) HomeWebFragment.this.getActivity();
			final Brand brand;
			// Locked because a BrandLoadTask may write to the map from its background thread at
			// the same time.
			synchronized (brandInfoCache) {
				brand = brandInfoCache.get(brandId);
			}

			// 캐시에 없는 브랜드는 정보를 불러온 뒤 상세 화면에 보여준다.
			if (brand == null) {
				// A cache miss loads the brand first and opens the list from onBrandLoaded; a hit
				// opens it immediately.
				startBrandLoad(activity, brandId, brandKey);
            } else {
                displayMode = 2;

                if (activity.openClothesList(brand)) {
                    LogSender.sendLogAsync("BANNER_CLI_PRDVIEW_DONE", "");
                }
            }
		}

        @Override
        public void onConnectionChanged(boolean isConnected) {
            // Connection changes go through messageHandler, so the view switch happens on the
            // Handler's thread.
            if (isConnected == false) {
                HomeWebFragment.this.messageHandler.sendEmptyMessage(2);
            } else {
                HomeWebFragment.this.messageHandler.sendEmptyMessage(1);
            }
        }
    };
}
