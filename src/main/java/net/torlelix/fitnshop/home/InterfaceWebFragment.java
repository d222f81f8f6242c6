/*
 * Shows a remote web page in a WebView, adds back, next, refresh and home buttons, and links the
 * page's script to the app's wish list, category data and fitting screens. Popup windows opened by
 * the page become child WebViews stacked in popupWebViews, where the last entry is the topmost
 * one, and the back, next and refresh actions work on that entry before the main view. The page
 * calls the methods marked @JavascriptInterface through the name FNSMall. Replies go back to the
 * page as "javascript:" URLs posted through mHandler. onCreateView must build the views before any
 * other method can act, and releaseViews tears everything down and nulls the handler, so later
 * bridge calls send nothing.
 */
package net.torlelix.fitnshop.home;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fitnshop.fixou.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import net.torlelix.fitnshop.ApplicationClass;
import net.torlelix.fitnshop.DeviceUtils;
import net.torlelix.fitnshop.FitNShopMainActivity;
import net.torlelix.fitnshop.DataManager;
import net.torlelix.fitnshop.analytics.BrandPage;
import net.torlelix.fitnshop.dialog.ConfirmDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class InterfaceWebFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = InterfaceWebFragment.class.getSimpleName();

    /**
     * The format strings below are filled with String.format. jsCallFormat turns a callback name
     * and its argument text into a URL that makes the page call that function.
     */
    private final String appVersionFormat = "app_ver=%d";
    private final String emptyString = "";
    private final String categoryUrlFormat = "%s/tmpl/product_first_categroy.html?%s";
    private final String appModeQuery = "mode=app";
    private final String jsCallFormat = "javascript:%s(%s)";
    private final String wishListIdCallback = "onFinishedGetWishListId";
    private final String setWishItemCallback = "onFinishedSetWishItem";
    private final String requestAllCategoryCallback = "requestAllCategory";
    private final String dispatchNoKey = "dispatch_no";
    private final String registKey = "regist";
    private final String doFittingKey = "doFitting";
    private final String dataKey = "data";
    private final String idKey = "id";
    private final String repTdIdKey = "rep_td_id";
    private final String categoryIdKey = "category_id";
    private final String itemSexKey = "item_sex";
    private final String itemKidsKey = "item_kids";
    private final String sampleKey = "sample";
    private final String idsKey = "ids";
    private final String resultKey = "result";
    private final String categoryListKey = "category_list";
    private final String itemCategoryKey = "category_id";
    private final String categoryNameKey = "category_name";
    private final String womanKey = "woman";
    private final String manKey = "man";
    private final String womanKidsKey = "woman_kids";
    private final String manKidsKey = "man_kids";

    /**
     * These are the integer values of the "result", "regist" and "doFitting" fields exchanged with
     * the page.
     */
    private final int FLAG_ON = 1;
    private final int FLAG_OFF = 0;

    /**
     * Name under which this fragment is exposed to page script, so the page calls for example
     * FNSMall.setWishItem(json).
     */
    private final String jsInterfaceName = "FNSMall";

    /**
     * Created with the looper of the thread that constructs the fragment. Bridge methods run off
     * that thread, so they post their WebView work here. releaseViews sets it to null, which
     * silences every later reply.
     */
    private Handler mHandler = new Handler();
    /**
     * The last URL given to loadUrl. Reconnect and refresh paths fall back to it when the main
     * view has never loaded a page.
     */
    private String currentUrl = null;
    private WebView mWebView = null;
    private ImageView btnNext;
    private ImageView btnBack;
    private ImageView btnRefresh;
    private ImageView btnHome;
    private PageClient pageClient = null;
    /**
     * Popup WebViews in the order they were opened. The last index is the visible top popup, and
     * each one is also a child view of mWebView.
     */
    private ArrayList<WebView> popupWebViews = null;
    /**
     * Set by onLoadAppview and cleared by onUnloadAppview. onEnter resends the wish list ids only
     * while it is true.
     */
    private boolean appViewLoaded = false;
    private Button testQrButton = null;
    private LinearLayout disconnectLayout = null;
    private Button btnDisconnectRefresh = null;

    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            Log.d(TAG, "mWebChromeClient onCreateWindow()+");
            if (null == mWebView) {
                Log.e(TAG, "mWebView is null");
                return false;
            }

            WebView newWebView = new WebView(mWebView.getContext());
            newWebView.setWebViewClient(pageClient);
            newWebView.setWebChromeClient(this);
            newWebView.getSettings().setJavaScriptEnabled(true);
            newWebView.setLayoutParams(mWebView.getLayoutParams());
            newWebView.setY(mWebView.getScrollY());
            popupWebViews.add(newWebView);
            int latestPopupWebViewIndex = popupWebViews.size() - 1;
            Log.d(TAG, "latestPopupWebViewIndex: " + latestPopupWebViewIndex);
            mWebView.addView(popupWebViews.get(latestPopupWebViewIndex));
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            Log.e(TAG, "resultMsg.obj: " + resultMsg.obj);
            transport.setWebView(popupWebViews.get(latestPopupWebViewIndex));
            resultMsg.sendToTarget();
            return true;

        }

        @Override
        public void onCloseWindow(WebView view) {
            Log.d(TAG, "mWebChromeClient onCloseWindow()+");
            // Removes the closing popup from both the view tree and the stack, destroys it and
            // refreshes the button states. Windows not found in the stack are ignored.
            super.onCloseWindow(view);
            if (null == mWebView) {
                Log.e(TAG, "mWebView is null");
                return;
            }

            if (popupWebViews == null) return;

            for (int i = 0; i < popupWebViews.size(); i++) {
                WebView tempPopup = popupWebViews.get(i);
                if (tempPopup != null && tempPopup.equals(view)) {
                    Log.d(TAG, "onCloseWindow(), remove popupWebView index: "+i);
                    mWebView.removeView(tempPopup);
                    popupWebViews.remove(tempPopup);
                    tempPopup.destroy();
                    updateNavButtons();
                }
            }

        }
    };

    public InterfaceWebFragment() {
        super();
        // The list exists from construction, so chromeClient can push popups as soon as the
        // WebView starts opening windows.
        popupWebViews = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is built only on the first call. Later calls return the cached rootView, so the
        // WebView keeps its page and history.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_webview_interface, container, false);

            mWebView = (WebView) rootView.findViewById(R.id.interface_webview);

            pageClient = new PageClient();
            mWebView.setWebViewClient(pageClient);
            mWebView.setWebChromeClient(chromeClient);
            // Exposes this fragment's @JavascriptInterface methods to page script under
            // jsInterfaceName.
            mWebView.addJavascriptInterface(this, jsInterfaceName);

            WebSettings webSettings = mWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setDomStorageEnabled(true);
            // Multiple-window support is what makes WebView call onCreateWindow for popups instead
            // of loading them in the main view.
            webSettings.setSupportMultipleWindows(true);

            disconnectLayout = (LinearLayout) rootView.findViewById(R.id.layout_disconnect);
            btnDisconnectRefresh = (Button) rootView.findViewById(R.id.btn_disconnect_refresh);
            btnDisconnectRefresh.setOnClickListener(this);

            btnNext = (ImageView) rootView.findViewById(R.id.navi_btn_next);
            btnBack = (ImageView) rootView.findViewById(R.id.navi_btn_back);
            btnRefresh = (ImageView) rootView.findViewById(R.id.navi_btn_refresh);
            btnHome = (ImageView) rootView.findViewById(R.id.navi_btn_home);
            btnNext.setOnClickListener(this);
            btnBack.setOnClickListener(this);
            btnRefresh.setOnClickListener(this);
            btnHome.setOnClickListener(this);

            // The first load happens only when a network is connected. Otherwise the offline
            // layout is shown, and its refresh button or onEnter loads currentUrl later.
            currentUrl = buildInitialUrl();
            if(DeviceUtils.isNetworkConnected(getActivity().getApplicationContext())) {
                loadUrl(currentUrl);
            } else  {
                setOfflineVisible(true);
            }
            // This button starts the camera path for adding clothes, but it is hidden right after
            // setup.
            testQrButton = (Button) rootView.findViewById(R.id.test_qr_code);
            testQrButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkCameraAndAddClothes();
                }
            });
            testQrButton.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        releaseViews();
        super.onDestroy();
    }

    /**
     * The teardown order matters. The handler is emptied and nulled first, so queued JavaScript
     * replies never reach a destroyed view. Popups are detached from their clients, removed and
     * destroyed before the main view. The bridge is removed before mWebView.destroy(). Afterwards
     * every field used by the bridge and button handlers is null, and their null checks turn them
     * into no-ops.
     */
    public void releaseViews() {
        if ( mHandler != null ) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if ( null != mWebView ) {
            if (popupWebViews != null) {
                for (WebView v : popupWebViews) {
                    v.setWebViewClient(null);
                    v.setWebChromeClient(null);
                    mWebView.removeView(v);
                    v.destroy();
                }
            } else {
                mWebView.removeAllViews();
            }
            mWebView.setWebViewClient(null);
            pageClient = null;
            mWebView.setWebChromeClient(null);
            chromeClient = null;
            mWebView.removeJavascriptInterface(jsInterfaceName);
            mWebView.destroy();
            mWebView = null;
        }
        if (popupWebViews != null) {
            popupWebViews.clear();
            popupWebViews = null;
        }
        if (null != btnNext) {
            btnNext.setOnClickListener(null);
            btnNext = null;
        }
        if (null != btnBack) {
            btnBack.setOnClickListener(null);
            btnBack = null;
        }
        if (null != btnRefresh) {
            btnRefresh.setOnClickListener(null);
            btnRefresh = null;
        }
        if (null != btnHome) {
            btnHome.setOnClickListener(null);
            btnHome = null;
        }
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    /**
     * Returns true when the back press was used here. The top popup goes back in its own history,
     * or is closed and destroyed if it has none. With no popups, the main view goes back if it
     * can. False lets the host handle the press, which also happens when the top popup entry is
     * null.
     */
    @Override
    public boolean onBackPressed() {
        if (popupWebViews != null && popupWebViews.size() > 0) {
            int latestPopupWebViewIndex = popupWebViews.size() - 1;
            WebView latestPopupWebView = popupWebViews.get(latestPopupWebViewIndex);
            if (null != latestPopupWebView) {
                if (latestPopupWebView.canGoBack()) {
                    Log.d(TAG, "OnBackPressed(), latestPopupWebView goBack, latestPopupWebViewIndex: "+latestPopupWebViewIndex);
                    latestPopupWebView.goBack();
                } else {
                    Log.d(TAG, "OnBackPressed(), remove latestPopupWebView, latestPopupWebViewIndex: "+latestPopupWebViewIndex);
                    mWebView.removeView(latestPopupWebView);
                    popupWebViews.remove(latestPopupWebView);
                    latestPopupWebView.destroy();
                    updateNavButtons();
                }
                return true;
            }
        } else {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            }
        }

        return false;
    }

    @Override
    public void onEnter() {
        // The page is shown again only when connected. A page is loaded only if the main view
        // never got one, such as after an offline start. The wish list ids are resent whenever the
        // page has announced its app view, so changes made elsewhere in the app reach it.
        if (mWebView != null && getActivity() != null && DeviceUtils.isNetworkConnected(getActivity())) {
            setOfflineVisible(false);
            if (mWebView.getUrl() == null) {
                loadUrl(currentUrl);
            }
        }
        if(appViewLoaded && mWebView != null) {
            sendWishListId();
        }
    }

    @Override
    public void onExit() {
        // Leaving the fragment always switches to the offline layout, and onEnter decides whether
        // to switch back.
        setOfflineVisible(true);
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        switch (view.getId()) {
            // Does nothing while offline. If connected, it hides the offline layout, then loads
            // currentUrl if no page was ever loaded, or otherwise reloads the top popup or the
            // main page.
            case R.id.btn_disconnect_refresh:
                if (!DeviceUtils.isNetworkConnected(getActivity())) return;
                if (mWebView == null) return;
                setOfflineVisible(false);
                if(mWebView.getUrl() == null) {
                    loadUrl(currentUrl);
                } else {
                    if(popupWebViews != null && popupWebViews.size() > 0) {
                        int index = popupWebViews.size() - 1;
                        Log.d(TAG, "onClick()+ btn_disconnect_refresh, latestPopupWebViewIndex: "+index);
                        popupWebViews.get(index).reload();
                    } else if (mWebView != null) {
                        mWebView.reload();
                    }
                }
                break;
            case R.id.navi_btn_back:
                // Mirrors onBackPressed: the top popup goes back or is closed, else the main view
                // goes back.
                if (!DeviceUtils.isNetworkConnected(context)) return;
                if (mWebView == null) return;
                if(popupWebViews != null && popupWebViews.size() > 0) {
                    int latestPopupWebViewIndex = popupWebViews.size() - 1;
                    WebView latestPopupWebView = popupWebViews.get(latestPopupWebViewIndex);
                    if (null != latestPopupWebView) {
                        if (latestPopupWebView.canGoBack()) {
                            Log.d(TAG, "onClick()+ navi_btn_go_back, latestPopupWebView goBack, latestPopupWebViewIndex: "+latestPopupWebViewIndex);
                            latestPopupWebView.goBack();
                        } else {
                            Log.d(TAG, "onClick()+ navi_btn_go_back, remove latestPopupWebView, latestPopupWebViewIndex: "+latestPopupWebViewIndex);
                            mWebView.removeView(latestPopupWebView);
                            popupWebViews.remove(latestPopupWebView);
                            latestPopupWebView.destroy();
                            updateNavButtons();
                        }
                    }
                } else {
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    }
                }
                break;
            case R.id.navi_btn_next:
                if (!DeviceUtils.isNetworkConnected(context)) return;
                if (mWebView == null) return;
                // While a popup is open, only the popup's forward history is used. The main view's
                // forward history is left alone.
                if(popupWebViews != null && popupWebViews.size() > 0) {
                    int latestPopupWebViewIndex = popupWebViews.size() - 1;
                    WebView latestPopupWebView = popupWebViews.get(latestPopupWebViewIndex);
                    if (null != latestPopupWebView) {
                        if (latestPopupWebView.canGoForward()) {
                            Log.d(TAG, "onClick()+ navi_btn_go_back, latestPopupWebView goBack, latestPopupWebViewIndex: "+latestPopupWebViewIndex);
                            latestPopupWebView.goForward();
                        }
                    }
                } else {
                    if (mWebView.canGoForward()) {
                        mWebView.goForward();
                    }
                }
                break;
            case R.id.navi_btn_refresh:
                if (!DeviceUtils.isNetworkConnected(context)) return;
                if (mWebView == null) return;

                // This calls mWebView.loadUrl directly, not this class's loadUrl, so popups stay
                // open and currentUrl is unchanged.
                if(mWebView.getUrl() == null) {
                    Log.e(TAG, "url is wrong");
                    mWebView.loadUrl(currentUrl);
                } else {
                    if(popupWebViews != null && popupWebViews.size() > 0) {
                        int index = popupWebViews.size() - 1;
                        Log.d(TAG, "onClick()+ navi_btn_refresh(reload), latestPopupWebViewIndex: "+index);
                        popupWebViews.get(index).reload();
                    } else {
                        mWebView.reload();
                    }
                }
                break;
            // Rebuilds the start URL and loads it through loadUrl, which also closes every popup.
            case R.id.navi_btn_home:
                currentUrl = buildInitialUrl();
                if(DeviceUtils.isNetworkConnected(getActivity().getApplicationContext()) == true) {
                    loadUrl(currentUrl);
                } else  {
                    setOfflineVisible(true);
                }
                break;
        }
    }

    /**
     * Produces baseUrl + "?mode=app&app_ver=N". For versionCode 57 this gives
     * "<baseUrl>?mode=app&app_ver=57". If the package lookup fails, N stays 0.
     */
    private String buildInitialUrl() {
        int versionCode = 0;
        try {
            versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String baseUrl = DeviceUtils.AppConfig.baseUrl;
        String versionCodeQuery = "&" + String.format(appVersionFormat, versionCode);

        StringBuilder builder = new StringBuilder();
        builder.append(baseUrl);
        builder.append('?');
        builder.append(appModeQuery);
        builder.append(versionCodeQuery);
        return builder.toString();
    }

    /**
     * Ignores a null URL or a missing view. Otherwise it records the URL and closes all popups
     * before loading, so the stack never outlives the page that opened it.
     */
    public void loadUrl(String url) {
        if (mWebView != null && url != null) {
            currentUrl = url;
            clearPopupWebViews();
            mWebView.loadUrl(currentUrl);
        }
    }

    /**
     * Removes and destroys every popup, empties the stack and updates the buttons.
     */
    private void clearPopupWebViews() {
        Log.d(TAG, "ClearPopupWebView()+");
        if (popupWebViews != null) {
            for (WebView v : popupWebViews) {
                mWebView.removeView(v);
                v.destroy();
            }
            popupWebViews.clear();
            updateNavButtons();
        }
    }

    /**
     * With a popup open, back stays enabled because back can always close that popup, and next is
     * left as it was. Without popups, both buttons follow the main view's history.
     */
    private void updateNavButtons() {
        if (null != mWebView) {
            // check web view history
            if(popupWebViews != null && popupWebViews.size() > 0) {
                btnBack.setEnabled(true);
            } else {
                if (mWebView.canGoBack()) {
                    btnBack.setEnabled(true);
                } else {
                    btnBack.setEnabled(false);
                }
                if (mWebView.canGoForward()) {
                    btnNext.setEnabled(true);
                } else {
                    btnNext.setEnabled(false);
                }
            }
        }
    }

    /**
     * true hides the WebView and shows the disconnect layout, and false does the reverse. Each
     * change is made only when the visibility actually differs.
     */
    private void setOfflineVisible(boolean flag) {
        if(flag) {
            if(mWebView != null && mWebView.getVisibility() != View.GONE) {
                mWebView.setVisibility(View.GONE);
            }
            if(disconnectLayout != null && disconnectLayout.getVisibility() != View.VISIBLE) {
                disconnectLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if(mWebView != null && mWebView.getVisibility() != View.VISIBLE) {
                mWebView.setVisibility(View.VISIBLE);
            }
            if(disconnectLayout != null && disconnectLayout.getVisibility() != View.GONE) {
                disconnectLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shared by the main view and every popup, so any of them starting or finishing a page toggles
     * the refresh button.
     */
    private class PageClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // A page start while offline switches to the disconnect layout, but the load itself
            // goes ahead.
            if(DeviceUtils.isNetworkConnected(getActivity()) != true) {
                setOfflineVisible(true);
            }
            super.onPageStarted(view, url, favicon);

            if ( null == mWebView ) {
                Log.e(TAG, "mWebView is null");
                return;
            }

            // Refresh is disabled while a page loads and enabled again in onPageFinished.
            btnRefresh.setEnabled(false);
            updateNavButtons();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if(null == mWebView) {
                Log.e(TAG, "ERROR :: webview is null.");
                return;
            }

            btnRefresh.setEnabled(true);
            updateNavButtons();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(DeviceUtils.isNetworkConnected(getActivity()) != true) {
                setOfflineVisible(true);
            }
            // The default result lets the WebView load the URL itself. This override only adds the
            // offline check.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Called by the page when its app view is ready. On the first load, while the application
     * holds no category map, it posts a call to the page's requestAllCategory().
     * onResponseAllCategory stores that map, so later loads skip the request.
     */
    @JavascriptInterface
    public void onLoadAppview(String json) {
        Log.d(TAG, "onLoadAppview() " + json);
        appViewLoaded = true;

        ApplicationClass application = (ApplicationClass)getActivity().getApplicationContext();
        if(application.getBlendShapeMap() == null) { // first loading
            if(mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(mWebView != null) {
                            String jsScript = String.format(jsCallFormat, requestAllCategoryCallback, emptyString);
                            Log.i(TAG, "onLoadAppview send json : "+jsScript);
                            mWebView.loadUrl(jsScript);
                        }
                    }
                });
            }
        }
    }

    @JavascriptInterface
    public void onUnloadAppview(String json) {
        Log.d(TAG, "onUnloadAppview() " + json);
        // Stops onEnter from resending wish list ids until the page loads its app view again.
        appViewLoaded = false;
    }

    @JavascriptInterface
    public void getWishListId(String json) {
        Log.d(TAG, "getWishListId() " + json);
        sendWishListId();
    }

    /**
     * Builds an object with "ids" holding every stored item uuid as a number and "result" = 1.
     * Stored uuids "12" and "34" give ids [12,34]. A null uuid array sends an empty ids list. Each
     * uuid has to be a decimal integer string, because it goes through Integer.parseInt.
     */
    private void sendWishListId() {
        try {
            JSONObject jsonResult = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            DataManager wishlistManager = DataManager.getInstance(getActivity().getApplicationContext());
            String[] uuidArray = wishlistManager.getAllItemUuids();
            if(uuidArray != null) {
                for(String uuid : uuidArray) {
                    jsonArray.put(Integer.parseInt(uuid));
                }
            }
            jsonResult.put(idsKey, jsonArray);
            jsonResult.put(resultKey, FLAG_ON);

            final String jsScript = String.format(jsCallFormat, wishListIdCallback, jsonResult.toString());
            if(mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(mWebView != null) {
                            Log.i(TAG, "ResponseWishlist send json : "+jsScript);
                            mWebView.loadUrl(jsScript);
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Below Android M, camera permission is granted at install, so only the denied check on M and
     * later stops the fitting start. When denied, a two-button dialog asks the user, and OK
     * requests CAMERA with request code 0 from the activity.
     */
    private void checkCameraAndAddClothes() {
        boolean permissionGranted = !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                android.support.v4.content.ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED);
        if (permissionGranted) {
            if (getActivity() instanceof FitNShopMainActivity) {
                ((FitNShopMainActivity) getActivity()).startFittingMode("add_clothes", null, TAG);
            }
        } else {
            ConfirmDialog dialog = new ConfirmDialog(getActivity(), 2);
            dialog.setTitleText(null);
            dialog.setMessage(getResources().getString(R.string.camera_access_required));
            dialog.setFirstButtonText(getResources().getString(R.string.dialog_cancel));
            dialog.setSecondButtonText(getResources().getString(R.string.dialog_ok));
            dialog.setButtonListener(new ConfirmDialog.ConfirmButtonListener() {
                @Override
                public void onFirstButtonClick(ConfirmDialog confirmDialog) {
                    confirmDialog.dismiss();
                }

                @Override
                public void onSecondButtonClick(ConfirmDialog confirmDialog) {
                    android.support.v4.app.ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 0);
                    confirmDialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    @JavascriptInterface
    public void setWishItem(String json) {
        Log.d(TAG, "setWishItem()+ " + json);
        try {
            // Default character for fitting. It changes only in the branch that is not simple
            // mode.
            String character = "woman";

            JSONObject jsonObject = new JSONObject(json);
            int dispatchNo = jsonObject.getInt(dispatchNoKey);
            int regist = jsonObject.getInt(registKey);
            int doFitting = jsonObject.getInt(doFittingKey);
            JSONObject data = jsonObject.has(dataKey) ? jsonObject.getJSONObject(dataKey) : null;

            int id = -1;
            int repTdId = -1;
            int categoryId = -1;
            String itemSex = null;
            int itemKids = -1;
            int sample = -1;

            // Every item field in data falls back to -1 or null when absent. A missing data
            // object, a wrong type, or any missing or negative field marks the request as failed.
            boolean parseFail = false;
            try {
                if (data != null) {
                    id = data.has(idKey) ? data.getInt(idKey) : -1;
                    repTdId = data.has(repTdIdKey) ? data.getInt(repTdIdKey) : -1;
                    categoryId = data.has(categoryIdKey) ? data.getInt(categoryIdKey) : -1;
                    itemSex = data.has(itemSexKey) ? data.getString(itemSexKey) : null;
                    itemKids = data.has(itemKidsKey) ? data.getInt(itemKidsKey) : -1;
                    sample = data.has(sampleKey) ? data.getInt(sampleKey) : -1;
                } else {
                    parseFail = true;
                }
            } catch (Exception e) {
                parseFail = true;
                e.printStackTrace();
            }

            if( id < 0 || repTdId < 0 || categoryId < 0 || itemSex == null || itemKids < 0 || sample < 0) parseFail = true;

            // A failed parse still answers the page with result 0, so the page can match the
            // failure by dispatch_no.
            if(parseFail) {
                JSONObject jsonResult = new JSONObject();
                jsonResult.put(dispatchNoKey, dispatchNo);
                jsonResult.put(resultKey, FLAG_OFF);
                final String jsScript = String.format(jsCallFormat, setWishItemCallback, jsonResult.toString());
                if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mWebView != null) {
                                Log.i(TAG, "SetWishItem send json : " + jsScript);
                                mWebView.loadUrl(jsScript);
                            }
                        }
                    });
                }
            } else {
                boolean successFlag = true;
                // regist = 1 adds the item. Any other value deletes it by id.
                if (regist == FLAG_ON) {
                    DataManager wishlistManager = DataManager.getInstance(getActivity().getApplicationContext());
                    int maxCount = DeviceUtils.AppConfig.getWishlistLimit();
                    // An item that is already stored counts as success without being added again,
                    // so doFitting can still start the fitting screen.
                    if(wishlistManager.containsItem(String.valueOf(id))) {
                        successFlag = true;
                        Log.i(TAG, "Already contain clothes id " + id);
                    } else {
                        // Old items are trimmed only when the limit is zero or more. A limit of
                        // exactly 0 rejects every new item with result 0.
                        if(maxCount >= 0) {
                            wishlistManager.trimOldItems();
                        }
                        if(maxCount != 0) {
                            boolean isSample = (sample == 1) ? true : false;
                            if(DeviceUtils.AppConfig.isSimpleMode() != true) {
                                // sex is 1 for "woman", 2 for "man" and 3 for any other value.
                                // kids is 1 only when item_kids = 1, else 2. For item_sex "man"
                                // with item_kids 1: sex 2, kids 1 and character "boy". With
                                // item_kids 0 the character is "man". Any sex other than "man"
                                // gives "girl" or "woman".
                                int characterSex = itemSex.equals(womanKey) ? 1 : (itemSex.equals(manKey) ? 2 : 3);
                                int characterKids = (itemKids == 1) ? 1 : 2;
                                if (characterKids == 2) {
                                    character = itemSex.equals(manKey) ? manKey : womanKey;
                                } else if (characterKids == 1) {
                                    character = itemSex.equals(manKey) ? "boy" : "girl";
                                }
                                successFlag = wishlistManager.addItemWithDetails(String.valueOf(id),
                                        new String[]{String.valueOf(repTdId)}, new String[]{String.valueOf(categoryId)},
                                        isSample, characterSex, characterKids);
                            } else {
                                successFlag = wishlistManager.addItem(String.valueOf(id), new String[]{String.valueOf(repTdId)},
                                        new String[]{String.valueOf(categoryId)}, isSample);
                            }
                            if (!successFlag) Log.e(TAG, "ERROR :: add item fail.");
                        } else {
                            successFlag = false;
                        }
                    }
                } else {
                    DataManager wishlistManager = DataManager.getInstance(getActivity().getApplicationContext());
                    successFlag = wishlistManager.deleteItem(String.valueOf(id));
                    if (!successFlag) Log.e(TAG, "ERROR :: remove item fail.");
                }

                final boolean isSuccess = successFlag;
                // Fitting starts only if the add or delete succeeded and doFitting = 1. It starts
                // on the handler thread after the reply has been sent to the page.
                final boolean shouldFitting = isSuccess && (doFitting == FLAG_ON);
                final String characterName = character;
                final String itemUuid = String.valueOf(id);
                JSONObject jsonResult = new JSONObject();
                jsonResult.put(dispatchNoKey, dispatchNo);
                jsonResult.put(resultKey, isSuccess ? FLAG_ON : FLAG_OFF);
                final String jsScript = String.format(jsCallFormat, setWishItemCallback, jsonResult.toString());
                if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mWebView != null) {
                                Log.i(TAG, "SetWishItem send json : " + jsScript);
                                mWebView.loadUrl(jsScript);
                                if(shouldFitting && getActivity() instanceof FitNShopMainActivity) {
                                    ((FitNShopMainActivity)getActivity()).startFittingModeWithCharacter("fitting", characterName, itemUuid, TAG);
                                }
                            }
                        }
                    });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void onResponseAllCategory(String responseJson) {
        Log.d(TAG, "onResponseAllCategory() " + responseJson);
        try {
            JSONArray jsonArray = new JSONArray(responseJson);
            JSONObject categoryResult = jsonArray.getJSONObject(0);
            JSONObject woman = categoryResult.getJSONObject(womanKey);
            JSONObject man = categoryResult.getJSONObject(manKey);

            ArrayList<BrandPage.Brand.BrandItem> womanCategories = parseCategories(woman);
            ArrayList<BrandPage.Brand.BrandItem> manCategories = parseCategories(man);

            LinkedHashMap<String, ArrayList<BrandPage.Brand.BrandItem>> categoryMap = new LinkedHashMap<>();
            categoryMap.put(womanKey, womanCategories);
            categoryMap.put(manKey, manCategories);

            JSONObject womanKids = categoryResult.getJSONObject(womanKidsKey);
            JSONObject manKids = categoryResult.getJSONObject(manKidsKey);

            ArrayList<BrandPage.Brand.BrandItem> womanKidsCategories = parseCategories(womanKids);
            ArrayList<BrandPage.Brand.BrandItem> manKidsCategories = parseCategories(manKids);

            categoryMap.put("girl", womanKidsCategories);
            categoryMap.put("boy", manKidsCategories);

            ApplicationClass application = (ApplicationClass)getActivity().getApplicationContext();
            application.setBlendShapeMap(categoryMap);
            Log.i(TAG, "Complete json parsing");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void goFittingRoom(String json) {
        Log.d(TAG, "goFittingRoom() " + json);
        // The fitting screen is started on the handler's thread, not on the bridge thread this
        // method is called on.
        if(mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(getActivity() instanceof FitNShopMainActivity) {
                        ((FitNShopMainActivity) getActivity()).startFittingMode("wishlist", null, TAG);
                    }
                }
            });
        }
    }

    @JavascriptInterface
    public void login(String json) {
        Log.d(TAG, "login() " + json);
        // Writes the session cookies to persistent storage after the page reports a login.
        CookieManager.getInstance().flush();
    }

    @JavascriptInterface
    public void logout(String json) {
        Log.d(TAG, "logout() " + json);
        // Drops every cookie in the app's WebViews. No completion callback is needed.
        CookieManager.getInstance().removeAllCookies(null);
    }

    /**
     * Turns each category_list entry into a BrandItem of its category_id and category_name,
     * keeping array order. An empty list gives an empty result. A missing key or a wrong type
     * throws to the caller.
     */
    private ArrayList<BrandPage.Brand.BrandItem> parseCategories(JSONObject jsonObject) throws JSONException {
        ArrayList<BrandPage.Brand.BrandItem> categories = new ArrayList<>();
        JSONArray categoryList = jsonObject.getJSONArray(categoryListKey);
        int count = categoryList.length();

        for(int i = 0;i < count; ++i) {
            JSONObject object = categoryList.getJSONObject(i);
            int categoryId = object.getInt(itemCategoryKey);
            String categoryName = object.getString(categoryNameKey);

            BrandPage.Brand.BrandItem item = new BrandPage.Brand.BrandItem(categoryId, categoryName);
            categories.add(item);
        }

        return categories;
    }
}
