/*
 * Main screen of the shop app. It hosts a single fragment container behind a sliding side menu and
 * drives the navigation between the home, brand list, search, web and info fragments. At start it
 * checks the app version, starts the fitting-data verify task, checks free storage and builds two
 * image loaders. It then adds the home fragment and loads brands in two stages: stored wish-list
 * items are checked against the server first, then brand pages are fetched on demand. Brands live
 * in one list whose order matches the menu items. Starting fitting mode goes through the verify
 * result, an initializer dialog and retry or error dialogs, and onDestroy cancels every task and
 * releases every resource the activity holds.
 */
package net.torlelix.fitnshop;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.fitnshop.fixou.R;

import java.io.IOException;
import java.util.ArrayList;

import net.torlelix.AppUtils;
import net.torlelix.FittingManager;
import net.torlelix.fitnshop.analytics.BrandPage;
import net.torlelix.fitnshop.analytics.LogSender;
import net.torlelix.fitnshop.analytics.NetworkTasks;
import net.torlelix.fitnshop.analytics.ProductCatalog;
import net.torlelix.fitnshop.cache.DiskCache;
import net.torlelix.fitnshop.cache.ImageLoader;
import net.torlelix.fitnshop.cache.ImageLoader2;
import net.torlelix.fitnshop.cache.ImageLoaderConfig;
import net.torlelix.fitnshop.dialog.ConfirmDialog;
import net.torlelix.fitnshop.dialog.FittingInitDialog;
import net.torlelix.fitnshop.dialog.LoadingDialog;
import net.torlelix.fitnshop.home.BaseFragment;
import net.torlelix.fitnshop.home.ClothesListFragment;
import net.torlelix.fitnshop.home.HomeFragment;
import net.torlelix.fitnshop.home.HomeWebFragment;
import net.torlelix.fitnshop.home.InfoFragment;
import net.torlelix.fitnshop.home.InterfaceWebFragment;
import net.torlelix.fitnshop.home.SearchFragment;
import net.torlelix.fitnshop.home.SearchResultFragment;
import net.torlelix.fitnshop.home.WebViewFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener only for the dimmed background behind the menu. Menu events
 * arrive through menuListener, and permission results through onRequestPermissionsResult.
 */
public class FitNShopMainActivity extends Activity implements View.OnClickListener {
    /**
     * Used as the log tag and also passed as the "from" extra when add_clothes fitting mode starts
     * after a camera grant.
     */
    private final String tag = FitNShopMainActivity.class.getSimpleName();

    /**
     * Flags for addFragment. defaultMode hides the current fragment and pushes the new one onto
     * the back stack. alternateMode clears the stack first and adds the fragment without a back
     * stack entry. Any other value falls into the alternateMode branch.
     */
    private final int defaultMode = 0;
    private final int alternateMode = 1;

    /**
     * Fallback store link, built with the package name, used only when the update response carries
     * no app link.
     */
    private final String MARKET_URL_PREFIX = "market://details?id=";

    private FNSMainMenu mainMenu;
    private RelativeLayout fragmentContainer;
    private View menuBackground;

    private TranslateAnimation menuOpenAnimation;
    private TranslateAnimation contentOpenAnimation;
    private TranslateAnimation contentCloseAnimation;
    private AlphaAnimation backgroundOpenAnimation;
    private AlphaAnimation backgroundCloseAnimation;
    /**
     * Duration in milliseconds shared by all five prebuilt animations and by each close animation
     * built in createCloseAnimation, so the menu, the content and the background move in step.
     */
    private final long ANIMATION_DURATION = 400;
    /**
     * Pixel width read from the side_menu_width dimension. The menu slides between -menuWidth and
     * 0 while the content slides between 0 and menuWidth.
     */
    private float menuWidth;

    /**
     * Value/label pairs built in initViews. The gender lookup methods match against these, and
     * onDestroy nulls the list.
     */
    private ArrayList<GenderOption> genderOptions;
    /**
     * Only stored and returned through its accessors; nothing in this class reads it otherwise.
     */
    private int selectedIndex = 0;
    /**
     * Internal gender value such as "woman" or "boy". startFittingMode passes it as the character
     * extra, and setGender, setGenderByLabel and the add_item intent change it.
     */
    private String gender = "woman";

    /**
     * Brand list in menu order. Outside single-brand mode, index 0 is the "All" brand with id -1,
     * added with the first page. onItemClick and BrandItemLoadTask use menu indexes directly as
     * indexes into this list.
     */
    private ArrayList<BrandPage.Brand> brands;
    /**
     * The brand request in flight, if any. requestBrandList cancels it before starting a new one,
     * and its callback clears it on completion.
     */
    private NetworkTasks.BrandItemRequestTask brandRequest;

    /**
     * Stays true until the wish-list check succeeds or finds no stored items. While it is true,
     * requestBrandList runs checkAvailableClothes instead of a brand request, and that check calls
     * requestBrandList again when it is done.
     */
    private boolean availableClothesPending = true;
    private NetworkTasks.CheckAvailableClothesRequest availableClothesRequest;

    private FittingInitDialog fittingDialog;
    /**
     * Set from the verify task's success flag. When it is true, starting fitting mode first runs
     * the initializer dialog instead of launching directly.
     */
    private boolean fittingUpdateChecked = false;
    /**
     * Non-null while the verify task may still run. startFittingModeWithUpdateCheck refuses to
     * proceed while it is unfinished, and onDestroy cancels it.
     */
    private FittingManager.VerifyTask updateCheckTask = null;

    /**
     * Created lazily by showLoading and discarded by dismissLoading, so each loading phase gets a
     * fresh dialog.
     */
    private LoadingDialog loadingDialog;
    /**
     * The single dialog shown by showDialog. A new call dismisses and replaces the previous one,
     * and onPause dismisses it without dropping the reference.
     */
    private ConfirmDialog messageDialog;

    /**
     * The server's total, or the list size in single-brand mode. onReachBottom asks for more only
     * while this exceeds the number of loaded brands, not counting "All".
     */
    private int totalItemCount;

    /**
     * Loader handed to HomeFragment and HomeWebFragment. It is paused, flushed and restored with
     * the activity lifecycle.
     */
    private ImageLoader2 imageLoader;
    /**
     * Two-level cache handed to ClothesListFragment and SearchResultFragment. It is paused in
     * onPause and destroyed in onDestroy.
     */
    private ImageLoader imageCache = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters here. AppUtils must be initialised and featureFlagsReady cleared
        // before the layout is set, and the layout must exist before initViews looks up its views.
        super.onCreate(savedInstanceState);
        Log.i(tag, "onCreate()+");

        /////////////////////////////////////////////////////////////////////////////
        // initialize library
        this.initLibraries();
        /////////////////////////////////////////////////////////////////////////////

        DeviceUtils.featureFlagsReady = false;

        // The content view must be in place before initViews, because every view field is resolved
        // with findViewById from this layout.
        setContentView(R.layout.activity_main);

        // Storage permission is requested only on API 23 and later. Request code 1 has no
        // follow-up in onRequestPermissionsResult, so setup continues whether or not it is
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permissions, 1);
            }
        }

        // Must run before addFragment and requestBrandList, which need fragmentContainer, mainMenu
        // and the empty brands list.
        this.initViews();

        ///////////////////////////////////////////////////////////////
        // Check application version.
        if (!DeviceUtils.features.isVersionCheckSkipped()) {
            // Asynchronous. A dialog appears later, and only when the server reports a newer
            // version.
            this.checkApplicationVersion();
        }

        ///////////////////////////////////////////////////////////////
        // Start verify task.
        updateCheckTask = FittingManager.startVerifyTask(this, new FittingManager.TaskListener() {
            @Override
            public void onStarted() {
            }

            // Records whether verification succeeded, which decides whether fitting mode later
            // goes through FittingInitDialog. Clearing the task reference lets
            // startFittingModeWithUpdateCheck proceed.
            @Override
            public void onFinished(boolean success) {
                fittingUpdateChecked = success;
                updateCheckTask = null;
            }
        });


        ///////////////////////////////////////////////////////////////
        // Check storage space. (10MB restriction)
        final long minimumFreeSpace = 10485760L; // 10MB
        // Free space is measured on the directory that backs the fs_image cache.
        long freeSpace = DeviceUtils.getFreeSpace(ImageLoaderConfig.getCacheDir(this, "fs_image"));
        // Example: with 4194304 bytes free, needSpace is 10485760 - 4194304 = 6291456, which is
        // shown through DeviceUtils.formatSize. The dialog cannot be cancelled, its only button
        // finishes the activity, and the rest of onCreate still runs meanwhile.
        if (minimumFreeSpace > freeSpace) {
            long needSpace = (minimumFreeSpace - freeSpace);
            String strSpace = DeviceUtils.formatSize(needSpace);

            ConfirmDialog dialog = new ConfirmDialog(this, 1);
            dialog.setTitleText(getResources().getString(R.string.dialog_title_out_of_memory));
            dialog.setMessage(String.format(getResources().getString(R.string.dialog_message_out_of_memory), strSpace));
            dialog.setFirstButtonText(getResources().getString(R.string.dialog_ok));
            dialog.setCancelable(false);
            dialog.setButtonListener(new ConfirmDialog.ConfirmButtonListener() {
                @Override
                public void onFirstButtonClick(ConfirmDialog dialog) {
                    dialog.dismiss();
                    FitNShopMainActivity.this.finish();
                }

                @Override
                public void onSecondButtonClick(ConfirmDialog dialog) {

                }
            });

            dialog.show();
        }


        ///////////////////////////////////////////////////////////////
        // Create and start.
        ImageLoader.Config config = new ImageLoader.Config();
        // Memory cache limits: at most 30 entries and 15% of the max heap. Example: with a
        // 268435456-byte heap, Math.round(0.15f * 268435456) gives 40265318 bytes. The disk cache
        // is capped at 10 MB in its own directory.
        config.maxMemoryCount = 30;
        config.maxMemorySize = Math.round(0.15f * Runtime.getRuntime().maxMemory());
        config.diskConfig = new DiskCache.CacheConfig();
        config.diskConfig.dirName = "FNS_NATIVE_DISK_CACHE";
        config.diskConfig.maxSize = 10485760L;
        imageCache = new ImageLoader(this, "FNS_NATIVE", config);

        // Configuration for the second loader. It uses the same fs_image cache directory measured
        // above and gives a quarter of memory to its memory cache.
        final ImageLoaderConfig.Builder builder = new ImageLoaderConfig.Builder(this, "fs_image");
        builder.setMemoryCacheRatio(0.25f);

        // Attaching to the fragment manager ties this loader to the activity's fragments.
        // Integer.MAX_VALUE is passed to the constructor as given.
        this.imageLoader = new ImageLoader2(getApplicationContext(), Integer.MAX_VALUE);
        this.imageLoader.attach(getFragmentManager(), builder);

        ///////////////////////////////////////////////////////////////
        // Add Fragment
        BaseFragment homeFragment;
        // The first matching flag wins: interfaceWebHome, then standaloneMode, then homeWebEnabled, otherwise the native home screen.
        if (DeviceUtils.features.isInterfaceWebHome()) {
            homeFragment = new InterfaceWebFragment();

        } else if (DeviceUtils.features.isStandalone()) {
            homeFragment = new ClothesListFragment(imageCache, null);

        } else if (DeviceUtils.features.isHomeWebEnabled()) {
            homeFragment = new HomeWebFragment(imageLoader);

        } else {
            homeFragment = new HomeFragment(imageLoader);
        }

        // alternateMode leaves the home fragment off the back stack, so a back press on the home
        // screen reaches Activity.onBackPressed and finishes the activity.
        this.addFragment(homeFragment, alternateMode);

        // Because availableClothesPending starts true, this first call runs the wish-list check,
        // and the brand request follows from that check's callback.
        if (DeviceUtils.isNetworkConnected(this)) {
            this.requestBrandList(false);

        } else {
            final BaseFragment target = homeFragment;
            // The add transaction above only runs after onCreate returns, so the home fragment's
            // view does not exist yet. The listener waits for the first layout pass, removes
            // itself so it fires once, and then shows retry.
            fragmentContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                fragmentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                target.showRetry();
            }
        });
        }
    }

    /**
     * Builds the gender options, the menu animations and the view references, then hides the menu.
     * The intro view's display timer starts last.
     */
    private void initViews() {
        this.brands = new ArrayList<>();

        // Insertion order is the search order for the label and value lookups, and the labels come
        // from string resources.
        this.genderOptions = new ArrayList<>();
        this.genderOptions.add(new GenderOption("woman", this.getResources().getString(R.string.filter_sex_woman)));
        this.genderOptions.add(new GenderOption("man", this.getResources().getString(R.string.filter_sex_man)));
        this.genderOptions.add(new GenderOption("girl", this.getResources().getString(R.string.filter_sex_girl)));
        this.genderOptions.add(new GenderOption("boy", this.getResources().getString(R.string.filter_sex_boy)));

        // Read before the animations are built, because their start and end offsets are fixed from
        // this value.
        this.menuWidth = this.getResources().getDimension(R.dimen.side_menu_width);

        // Create animations.
        this.contentOpenAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, menuWidth,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0);
        this.contentOpenAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        this.contentOpenAnimation.setDuration(ANIMATION_DURATION);
        // fillAfter keeps the content shifted by menuWidth after the open animation ends, until
        // contentCloseAnimation moves it back.
        this.contentOpenAnimation.setFillAfter(true);

        this.contentCloseAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, menuWidth,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0);
        this.contentCloseAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        this.contentCloseAnimation.setDuration(ANIMATION_DURATION);
        this.contentCloseAnimation.setFillAfter(true);

        this.menuOpenAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, -menuWidth,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0);
        // No fillAfter is set here. The menu ends at offset 0, its real layout position, and the
        // listener enables clicks only once the slide-in has finished.
        this.menuOpenAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        this.menuOpenAnimation.setDuration(ANIMATION_DURATION);
        this.menuOpenAnimation.setAnimationListener(slideInListener);

        // The background fades without fillAfter. The closed state is reached by hiding it in
        // setMainMenuEnabled(false) when the close animation ends.
        this.backgroundOpenAnimation = new AlphaAnimation(0.0f, 1.0f);
        this.backgroundOpenAnimation.setDuration(ANIMATION_DURATION);

        this.backgroundCloseAnimation = new AlphaAnimation(1.0f, 0.0f);
        this.backgroundCloseAnimation.setDuration(ANIMATION_DURATION);

        this.fragmentContainer = (RelativeLayout) this.findViewById(R.id.layout_fragment_container);

        this.mainMenu = (FNSMainMenu) this.findViewById(R.id.view_main_menu);
        this.menuBackground = this.findViewById(R.id.view_main_menu_bg);

        // The menu reports header, item, footer and paging events to menuListener. Clicks on the
        // background go to onClick.
        this.mainMenu.setListener(this.menuListener);
        this.menuBackground.setOnClickListener(this);

        // The menu and its background start GONE and not clickable, so isMainMenuVisible is false
        // until openMenu runs.
        this.setMainMenuEnabled(false);

        ((IntroLayout) this.findViewById(R.id.view_intro)).startDisplayTimer();
    }

    /**
     * Passes seven DeviceUtils.features values to AppUtils.init in a fixed positional order.
     * Reordering the arguments would bind the URLs to the wrong parameters.
     */
    private void initLibraries() {
        ///////////////////////////////////////////////////////////////////////////////////////////
        // app-util lib
        AppUtils.init(DeviceUtils.features.apiUrl,
                DeviceUtils.features.appUrl,
                DeviceUtils.features.deviceId,
                DeviceUtils.features.extraUrl,
                DeviceUtils.features.mainApiUrl,
                DeviceUtils.features.oldApiUrl,
                DeviceUtils.features.dataUrl);
        ///////////////////////////////////////////////////////////////////////////////////////////
    }

    /**
     * Asynchronous version check. The callback compares the installed versionCode with the
     * server's values and decides whether to show the update dialog and whether it is compulsory.
     */
    private void checkApplicationVersion() {
        NetworkTasks.checkAppVersion(getApplicationContext(), new NetworkTasks.TaskCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(int resultCode, Object result) {
                boolean showAlert = false;
                boolean compulsoryFlag = false;
                String url = null;

                // -2 is the success code.
                if (resultCode == -2) {
                    // Any other result type leaves showAlert false, so nothing is shown.
                    if (result != null && (result instanceof NetworkTasks.ChkInfoTask.Result)) {
                        try {
                            PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            NetworkTasks.ChkInfoTask.Result resultData = (NetworkTasks.ChkInfoTask.Result) result;
                            // Example: installed 12, server version 14 and requiredVersion 13
                            // gives an alert that is compulsory because 12 < 13. With
                            // requiredVersion 12 the alert is optional, and with server version 12
                            // there is no alert.
                            if (resultData != null && pkgInfo.versionCode < resultData.version) {
                                showAlert = true;
                                url = resultData.appLink;
                                if (pkgInfo.versionCode < resultData.requiredVersion) {
                                    compulsoryFlag = true;
                                }
                            }

                        } catch (PackageManager.NameNotFoundException e) {
                            // If the package lookup fails, showAlert stays false and no dialog
                            // appears.
                            e.printStackTrace();
                        }
                    }

                } else {
                    Log.e(tag, "ERROR :: CheckApplicationVersion(), resultCode : " + resultCode);
                }

                if (showAlert) {
                    showUpdateDialog(compulsoryFlag, url);
                }
            }
        });
    }

    /**
     * Compulsory updates use dialog type 1 and optional ones type 2. Both set both button texts,
     * and neither can be cancelled.
     */
    private void showUpdateDialog(boolean compulsoryFlag, final String url) {
        final int dialogType = (compulsoryFlag ? 1 : 2);
        final Resources resources = this.getResources();
        ConfirmDialog dialog = new ConfirmDialog(this, dialogType);
        dialog.setTitleText(resources.getString(R.string.check_version_title));
        dialog.setMessage(resources.getString(R.string.check_version_message));
        dialog.setFirstButtonText(resources.getString(R.string.upadte_go_store));
        dialog.setSecondButtonText(resources.getString(R.string.upadte_later));

        dialog.setButtonListener(new ConfirmDialog.ConfirmButtonListener() {
            @Override
            public void onFirstButtonClick(ConfirmDialog dialog) {
                // Opens the server's app link, or the market URL for this package when the link is
                // null. The dialog is left open afterwards.
                Uri uri = Uri.parse(url != null ? url : (MARKET_URL_PREFIX + getPackageName()));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                FitNShopMainActivity.this.startActivity(intent);
            }

            @Override
            public void onSecondButtonClick(ConfirmDialog confirmDialog) {
                // Only the second button dismisses the dialog and lets the user continue with the
                // installed version.
                confirmDialog.dismiss();
            }
        });

        dialog.setCancelable(false);
        dialog.show();

    }

    /**
     * When offline, the current fragment shows retry. With interfaceWebHome no brand request is
     * made. Any request still running is cancelled first. instanceReset only matters when neither
     * homeWebEnabled nor standaloneMode is set.
     */
    public void requestBrandList(boolean instanceReset) {
        Log.i(tag, "RequestBrandList()+");

        if (DeviceUtils.isNetworkConnected(getApplicationContext())) {
            // The wish-list check comes first. Its callback clears availableClothesPending on
            // success and calls back here, so the brand request runs afterwards.
            if (availableClothesPending) {
                this.checkAvailableClothes();

            } else if (!DeviceUtils.features.isInterfaceWebHome()) {
                // Only one brand request runs at a time, and a newer call cancels the older one.
                if (brandRequest != null) {
                    brandRequest.cancelTask();
                    brandRequest = null;
                }

                NetworkTasks.BrandItemRequestTask.MultiBrandQuery query = new NetworkTasks.BrandItemRequestTask.MultiBrandQuery();

                // Web-home and standalone layouts page only the brand list and never request ads.
                // Example: "All" plus 20 brands gives size 21, so the next page starts at 20 and
                // asks for 20 more.
                if (DeviceUtils.features.isHomeWebEnabled() || DeviceUtils.features.isStandalone()) {
                    if (this.brands.isEmpty()) {
                        query.brandListStart = 0;
                        query.brandListCount = 20;

                    } else {
                        query.brandListStart = (this.brands.size() - 1); // Ignore "All" brand
                        query.brandListCount = 20;
                    }

                } else {
                    // A reset asks for the first ads and brands but sets no brand-list range, so
                    // the menu list is not paged again.
                    if (instanceReset) {
                        query.adStart = 0;
                        query.adCount = 20;
                        query.brandStart = 0;
                        query.brandCount = 20;

                    } else if (this.brands.isEmpty()) {
                        query.adStart = 0;
                        query.adCount = 20;
                        query.brandStart = 0;
                        query.brandCount = 20;

                        query.brandListStart = 0;
                        query.brandListCount = 20;

                    } else {
                        query.brandListStart = (this.brands.size() - 1); // Ignore "All" brand
                        query.brandListCount = 20;
                    }
                }

                // The callback below shows loading on start. On result it fills the home screen
                // from the catalog, appends brands to the list and the menu, and falls back to
                // showRetry when a needed part is missing.
                this.brandRequest = NetworkTasks.startMultiBrand(this, query, new NetworkTasks.TaskCallback() {
                    @Override
                    public void onStart() {
                        showLoading();
                    }

                    @Override
                    public void onResult(int resultCode, Object result) {
                        dismissLoading();
                        // Starts true and is cleared only by paths that had usable data. When it
                        // is still true, the current fragment shows retry.
                        boolean needRefresh = true;

                        if (resultCode == -2) {
                            if (result != null && (result instanceof NetworkTasks.BrandItemRequestTask.MultiBrandState)) {
                                NetworkTasks.BrandItemRequestTask.MultiBrandState state = (NetworkTasks.BrandItemRequestTask.MultiBrandState) result;
                                ProductCatalog catalog = state.adData;
                                BrandPage brandPage = state.brands;

                                // Catalog data wins over the web-home reload. The catalog is given
                                // to HomeFragment only when that fragment is on screen.
                                if (catalog != null) {
                                    Fragment fragment = getCurrentFragment();
                                    if (fragment instanceof HomeFragment) {
                                        ((HomeFragment) fragment).showItems(catalog);
                                    }
                                    needRefresh = false;

                                } else if (DeviceUtils.features.isHomeWebEnabled()) {
                                    Fragment fragment = getCurrentFragment();
                                    if (fragment instanceof HomeWebFragment) {
                                        ((HomeWebFragment) fragment).loadHomeUrl();
                                    }
                                    needRefresh = false;

                                } else if (state.query.brandCount <= 0 && state.query.adCount <= 0) {
                                    needRefresh = false;

                                } else {
                                    Log.e(tag, "AD item response data error.");
                                    needRefresh = true;
                                }

                                // Brand data is handled independently of the catalog branch, so an
                                // error logged there can still be followed by brands being added
                                // here.
                                if (brandPage != null) {
                                    ArrayList<String> brandNames = new ArrayList<>();

                                    // Single-brand mode keeps only the brand whose id equals
                                    // DeviceUtils.singleBrandId, stopping at the first match, and
                                    // adds no "All" entry.
                                    if (DeviceUtils.features.singleBrandMode) {
                                        // The shared brand map goes to the application state as
                                        // well as to the matched brand.
                                        getAppState().setItemsByKey(state.brandMap);
                                        BrandPage.Brand cachedBrand = null;

                                        final BrandPage.Brand[] tempBrands = brandPage.brands;
                                        if (tempBrands != null) {
                                            for (int i = 0; i < tempBrands.length; ++i) {
                                                BrandPage.Brand temp = tempBrands[i];
                                                if (temp.getBrandId() == DeviceUtils.singleBrandId) {
                                                    cachedBrand = temp;
                                                    break;
                                                }
                                            }

                                            // If no brand matches singleBrandId, nothing is added
                                            // and needRefresh keeps whatever the catalog branch
                                            // set.
                                            if (cachedBrand != null) {
                                                cachedBrand.setItemsByKey(state.brandMap);
                                                if (FitNShopMainActivity.this.brands != null) {
                                                    FitNShopMainActivity.this.brands.add(cachedBrand);
                                                    brandNames.add(cachedBrand.getName());
                                                    // The single brand sets the total to the list size.
                                                    // onReachBottom then sees no more to load.
                                                    FitNShopMainActivity.this.totalItemCount = brands.size();
                                                }

                                                Fragment fragment = getCurrentFragment();
                                                if ((fragment instanceof ClothesListFragment)) {
                                                    ((ClothesListFragment) fragment).loadBrand(cachedBrand);
                                                }
                                            }

                                        } else {
                                            Log.e(tag, "ERROR :: brand item response data error.");
                                            needRefresh = true;
                                        }

                                    } else {
                                        // The server total drives paging in onReachBottom.
                                        FitNShopMainActivity.this.totalItemCount = brandPage.total;

                                        BrandPage.Brand wideItemsBrand = null;
                                        // An empty list means this is the first page. "All" takes
                                        // id -1, its name from resources and its items from
                                        // brandMap, and the same map goes to the application
                                        // state.
                                        if (brands != null && brands.isEmpty()) {
                                            // Add the "all" brand at the head of the list.
                                            getAppState().setItemsByKey(state.brandMap);
                                            wideItemsBrand = new BrandPage.Brand(-1, getResources().getString(R.string.category_name_all));
                                            wideItemsBrand.setItemsByKey(state.brandMap);
                                            FitNShopMainActivity.this.brands.add(wideItemsBrand);
                                            brandNames.add(wideItemsBrand.getName());
                                        }

                                        final BrandPage.Brand[] tempBrands = brandPage.brands;
                                        if (tempBrands != null) {
                                            // Brands are appended in server order, and their names
                                            // are collected in the same order so menu indexes keep
                                            // matching list indexes.
                                            for (BrandPage.Brand brand : tempBrands) {
                                                FitNShopMainActivity.this.brands.add(brand);
                                                brandNames.add(brand.getName());
                                            }

                                            if (mainMenu != null) {
                                                mainMenu.addMenuItems(brandNames);
                                            }

                                            // With standaloneMode the home screen is a
                                            // ClothesListFragment, which loads "All" on the first
                                            // page only.
                                            if (DeviceUtils.features.isStandalone()) {
                                                if (wideItemsBrand != null) {
                                                    Fragment fragment = getCurrentFragment();
                                                    if (fragment instanceof ClothesListFragment) {
                                                        ((ClothesListFragment) fragment).loadBrand(wideItemsBrand);
                                                    }
                                                }
                                            }

                                        } else {
                                            Log.e(tag, "ERROR :: brand item response data error.");
                                            needRefresh = true;
                                        }

                                    }

                                } else if (state.query.brandListCount > 0) {
                                    Log.e(tag, "ERROR :: brand item response data error.");
                                    needRefresh = true;
                                }

                            } else {
                                // A result of an unexpected type leaves needRefresh true, so retry
                                // is shown.
                                Log.e(tag, "ERROR :: invalid data error.");
                            }

                        } else {
                            Log.e(tag, "ERROR :: Network error");
                        }

                        if (needRefresh) {
                            Fragment fragment = getCurrentFragment();
                            if (fragment instanceof BaseFragment) {
                                ((BaseFragment) fragment).showRetry();
                            }
                        }

                        // Cleared so the next requestBrandList does not cancel a task that has
                        // already completed.
                        brandRequest = null;
                    }
                });
            }

        } else {
            // Offline: let the current fragment show its retry state.
            Fragment fragment = getCurrentFragment();
            // Offline: let the current fragment show its retry state.
            if (fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).showRetry();
            }
        }
    }

    /**
     * Sends the UUIDs of all locally stored items to the server and deletes the ones reported
     * unavailable. When it succeeds or there are no items, it marks the check done and continues
     * with requestBrandList.
     */
    private void checkAvailableClothes() {
        Log.i(tag, "CheckAvailableClothes()+");

        // A repeated call cancels the earlier check.
        if (this.availableClothesRequest != null) {
            this.availableClothesRequest.cancelTask();
            this.availableClothesRequest = null;
        }

        // A null array means there is nothing to check, so the brand request starts at once.
        String[] uuids = DataManager.getInstance(getApplicationContext()).getAllItemUuids();

        if (uuids != null) {
            this.availableClothesRequest = NetworkTasks.startCheckWishList(uuids, new NetworkTasks.TaskCallback() {
                @Override
                public void onStart() {
                    showLoading();
                }

                @Override
                public void onResult(int resultCode, Object result) {
                    dismissLoading();
                    boolean needRefresh = true;
                    // Cleared before processing, so a retry from showRetry can start a new check.
                    availableClothesRequest = null;

                    if (resultCode == -2) {
                        if (result != null) {
                            if (result instanceof String[]) {
                                String[] unavailableItems = (String[]) result;
                                for (int i = 0; i < unavailableItems.length; ++i) {
                                    String uuid = unavailableItems[i];
                                    // Each UUID returned by the server is deleted from local
                                    // storage one by one.
                                    DataManager.getInstance(getApplicationContext()).deleteItem(uuid);
                                }

                                // The current fragment is refreshed only when at least one item
                                // was deleted, so its list drops the removed items.
                                if (unavailableItems.length > 0) {
                                    // Refresh curent list in matched menu.
                                    Fragment fragment = getCurrentFragment();
                                    if (fragment != null && (fragment instanceof BaseFragment)) {
                                        Log.d(tag, "Refresh fragment.");
                                        ((BaseFragment) fragment).refresh();
                                    }
                                }

                                needRefresh = false;

                            } else {
                                Log.e(tag, "ERROR :: invalid data error.");
                            }

                        } else {
                            // A success code with a null result means no unavailable items and is
                            // treated as success.
                            needRefresh = false;
                        }

                    } else {
                        Log.e(tag, "ERROR :: Network error");
                    }

                    // On failure, availableClothesPending stays true, so the next requestBrandList
                    // repeats this check. On success, the flag is cleared before the recursive
                    // call so that call goes on to the brand request.
                    if (needRefresh == true) {
                        Fragment fragment = getCurrentFragment();
                        if (fragment instanceof BaseFragment) {
                            ((BaseFragment) fragment).showRetry();
                        }

                    } else {
                        availableClothesPending = false;
                        requestBrandList(false);
                    }
                }
            });

        } else {
            this.availableClothesPending = false;
            this.requestBrandList(false);
        }
    }

    /**
     * Asks the FragmentManager for the fragment with the container id. Since defaultMode hides
     * rather than removes, several fragments can be added to the container at once.
     */
    private Fragment getCurrentFragment() {
        return this.getFragmentManager().findFragmentById(R.id.layout_fragment_container);
    }

    /**
     * Each pass looks up the fragment named by the entry at index 0, pops the top entry
     * immediately, and queues removal of the looked-up fragment. The queued removals are committed
     * once after the loop. Entry names are the stack tags set in addFragment.
     */
    private void clearFragmentStack() {
        Log.d(tag, "ClearFragmentStack");

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        int stackCount = fm.getBackStackEntryCount();
        if (stackCount > 0) {
            Log.e(tag, "Remaing stack size(before) : " + stackCount);

            for ( int i=0; i<stackCount; i++ ) {
                int idx = 0;
                FragmentManager.BackStackEntry oRemoveStack = fm.getBackStackEntryAt(idx);
                Fragment stackFragment = fm.findFragmentByTag(oRemoveStack.getName());
                Log.e(tag, "Remove remaing stackFragment : " + stackFragment.getTag());
                fm.popBackStackImmediate();
                ft.remove(stackFragment);
            }
            Log.e(tag, "Remaing stack size(after) : " + fm.getBackStackEntryCount());
        }

        ft.commit();
    }

    private void addFragment(BaseFragment fragment, int fragmentFlag) {
        Log.d(tag, "AddFragment()+, fragmentFlag: " + fragmentFlag);

        if (fragment != null) {
            final String stackTag = fragment.getStackTag();

            switch (fragmentFlag) {
                // The current fragment is hidden, not removed, so it keeps its state. The back
                // stack entry is named with stackTag, which is how closeFragment,
                // findBackStackFragment and the stack walks map entries back to fragments.
                case defaultMode:
                {
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.setTransition(FragmentTransaction.TRANSIT_NONE);

                    Fragment current = getCurrentFragment();
                    if (current != null) {
                        ft.hide(current);
                    }

                    ft.add(R.id.layout_fragment_container, fragment, stackTag);
                    ft.addToBackStack(stackTag);
                    ft.commit();
                    break;
                }

                case alternateMode:
                default:
                {
                    // Runs before the add, so a fragment added in this mode becomes the only one
                    // and gets no back stack entry.
                    this.clearFragmentStack();
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.setTransition(FragmentTransaction.TRANSIT_NONE);
                    ft.add(R.id.layout_fragment_container, fragment, stackTag);
                    ft.commit();
                    break;
                }
            }
        }
    }

    /**
     * Only GONE counts as hidden. Visibility is set at the start of the open animation and cleared
     * only at the end of the close animation.
     */
    public boolean isMainMenuVisible() {
        return (this.mainMenu.getVisibility() != View.GONE);
    }

    /**
     * A menu animation still attached to the view is treated as in progress, and openMenu,
     * closeMenu and the menu handlers ignore requests meanwhile.
     */
    private boolean isMenuAnimating() {
        return (this.mainMenu.getAnimation() != null);
    }

    /**
     * Toggles the menu and background together. The menu's clickability follows too, so it is
     * enabled only after the slide-in.
     */
    private void setMainMenuEnabled(boolean enable) {
        Log.d(tag, "SetEnableMainMenu()+, enable : " + enable);

        if (enable) {
            this.mainMenu.setVisibility(View.VISIBLE);
            this.menuBackground.setVisibility(View.VISIBLE);

        } else {
            this.mainMenu.setVisibility(View.GONE);
            this.menuBackground.setVisibility(View.GONE);
        }

        this.mainMenu.setClickable(enable);
    }

    private void openMenuWithAnimation() {
        Log.d(tag, "OpenMenuWithAnimation()+");

        // Both views must be visible before their animations start, otherwise nothing would be
        // drawn. Clicks stay disabled until slideInListener fires.
        this.mainMenu.setVisibility(View.VISIBLE);
        this.menuBackground.setVisibility(View.VISIBLE);

        this.mainMenu.startAnimation(this.menuOpenAnimation);
        this.fragmentContainer.startAnimation(this.contentOpenAnimation);
        this.menuBackground.startAnimation(this.backgroundOpenAnimation);
    }

    private void closeMenuWithAnimation(final Runnable runnable) {
        Log.d(tag, "CloseMenuWithAnimation()+");

        // A new close animation is built for every close so that it can carry this call's
        // runnable.
        Animation animation = this.createCloseAnimation(runnable);

        this.mainMenu.startAnimation(animation);
        this.fragmentContainer.startAnimation(this.contentCloseAnimation);
        this.menuBackground.startAnimation(this.backgroundCloseAnimation);
    }

    private Animation createCloseAnimation(final Runnable runnable) {
        final TranslateAnimation animation = new TranslateAnimation(
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, -this.menuWidth,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(ANIMATION_DURATION);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation closeAnimation) {
                // The identity check makes sure only this animation's own end hides the menu. The
                // runnable runs after hiding, so its follow-up action, such as opening a fragment,
                // happens with the menu gone.
                if (closeAnimation.equals(animation)) {
                    setMainMenuEnabled(false);

                    if (runnable != null) {
                        runnable.run();
                    }
                }
            }
        });

        return animation;
    }

    public void openMenu() {
        if (!isMenuAnimating()) {
            openMenuWithAnimation();
            // The click log is sent only when an open actually starts.
            LogSender.sendLogAsync("MENUBTN_CLI", "");
        }
    }

    public void closeMenu(Runnable runnable) {
        if (!isMenuAnimating()) {
            // While the menu is animating, both the close and its runnable are dropped.
            closeMenuWithAnimation(runnable);
        }
    }

    public void refreshMainMenu() {
        // Null checks are needed because onDestroy sets mainMenu to null.
        if (this.mainMenu != null) {
            this.mainMenu.clearSelection();
        }
    }

    public void updateMenuSelection(String itemTitle) {
        if (this.mainMenu != null) {
            this.mainMenu.selectItem(itemTitle);
        }
    }

    /**
     * Pops only when the top back stack entry's fragment has the given stack tag. Example: with
     * stack [A, B], closeFragment("A") changes nothing, while closeFragment("B") pops B.
     */
    public void closeFragment(String stackTag) {
        Log.d(tag, "CloseFragment()+");

        if (stackTag != null) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            int stackCount = fm.getBackStackEntryCount();
            if (stackCount > 0) {
                FragmentManager.BackStackEntry removeStackEntry = fm.getBackStackEntryAt((stackCount - 1));
                Fragment removeFragment = fm.findFragmentByTag(removeStackEntry.getName());

                if (removeFragment instanceof BaseFragment) {
                    if (stackTag.equals(((BaseFragment)removeFragment).getStackTag())) {
                        fm.popBackStackImmediate();
                        ft.remove(removeFragment);
                    }
                }
            }
            ft.commit();
        }
    }

    public void startFittingMode(String mode, String productUuid, String from) {
        // Uses the current gender as the fitting character.
        this.startFittingModeWithCharacter(mode, this.gender, productUuid, from);
    }

    public void startFittingModeWithCharacter(String mode, String character, String productUuid, String from) {
        // The extras carry the mode, product, character and caller. productUuid may be null, as in
        // the menu and permission paths.
        Intent intent = new Intent(FitNShopMainActivity.this, FittingModeActivity.class);
        intent.putExtra("extra_mode", mode);
        intent.putExtra("extra_product_uuid", productUuid);
        intent.putExtra("extra_character", character);
        intent.putExtra("extra_from", from);

        this.startFittingModeWithUpdateCheck(intent);
    }

    private void startFittingModeWithUpdateCheck(final Intent intent) {
        Log.i(tag, "CheckFittingModeUpdateAndGoToFittingMode()+");

        // Online, there are three outcomes. While verification is still running, nothing happens
        // beyond a log. After a successful verification, the initializer dialog runs first.
        // Otherwise the activity starts directly. Offline, the retry dialog is shown.
        if (DeviceUtils.isNetworkConnected(getApplicationContext())) {
            if (updateCheckTask != null && updateCheckTask.getStatus() != AsyncTask.Status.FINISHED) {
                Log.e(tag, "Already running Fitting mode update check.");

            } else if (fittingUpdateChecked) {
                showFittingInitializer(intent);

            } else {
                startActivity(intent);
            }

        } else {
            showUpdateRetryDialog(intent);
        }
    }

    private void showFittingInitializer(final Intent intent) {
        if (DeviceUtils.isNetworkConnected(getApplicationContext())) {
            // At most one initializer dialog. A second call while it is running is ignored.
            if (FitNShopMainActivity.this.fittingDialog != null) {
                Log.i(tag, "Already running Fitting Initializer Dialog.");

            } else {
                FitNShopMainActivity.this.fittingDialog = new FittingInitDialog(FitNShopMainActivity.this);
                FitNShopMainActivity.this.fittingDialog.setListener(new FittingInitDialog.UpdateListener() {
                    @Override
                    public void onCancelled() {
                        // Cancelling sets the window flag, and onFinished clears it again.
                        setKeepScreenOn(true);
                    }

                    @Override
                    public void onFinished(AppUtils.TaskResult result) {
                        setKeepScreenOn(false);

                        // Result code -1 clears fittingUpdateChecked, so later starts launch
                        // directly. Any other code goes to showFittingErrorDialog with the same
                        // intent for retry.
                        if (result.resultCode == -1) {
                            FitNShopMainActivity.this.fittingUpdateChecked = false;
                            FitNShopMainActivity.this.startActivity(intent);

                        } else {
                            FitNShopMainActivity.this.showFittingErrorDialog(result, intent);
                        }

                        // The listener is detached and the field cleared, so the next
                        // showFittingInitializer can create a new dialog.
                        fittingDialog.setListener((FittingInitDialog.UpdateListener) null);
                        fittingDialog = null;
                    }
                });

                FitNShopMainActivity.this.fittingDialog.startUpdate();
            }

        } else {
            showUpdateRetryDialog(intent);
        }
    }

    /**
     * Always a two-button dialog. Retry re-enters showFittingInitializer, which checks the network
     * again and can bring this dialog back. With valid fitting data, the second button starts
     * fitting mode offline; without it, the second button only dismisses.
     */
    private void showUpdateRetryDialog(final Intent intent) {
        int dialogType = 2;
        String title = null;
        String message = null;
        String firstBtnLabel = null;
        String secondBtnLabel = null;
        ConfirmDialog.ConfirmButtonListener listener = null;

        if (FittingManager.isDataValid(this)) {
            title = this.getResources().getString(R.string.dialog_title_network_error);
            message = this.getResources().getString(R.string.update_network_error_update_fail);
            firstBtnLabel = this.getResources().getString(R.string.update_retry);
            secondBtnLabel = this.getResources().getString(R.string.fitting_mode_offline);

            listener = new ConfirmDialog.ConfirmButtonListener() {
                @Override
                public void onFirstButtonClick(ConfirmDialog dialog) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    showFittingInitializer(intent);
                }

                @Override
                public void onSecondButtonClick(ConfirmDialog dialog) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    FitNShopMainActivity.this.startActivity(intent);
                }
            };

        } else {
            title = this.getResources().getString(R.string.dialog_title_network_error);
            message = this.getResources().getString(R.string.update_network_error_download_fail);
            firstBtnLabel = this.getResources().getString(R.string.update_retry);
            secondBtnLabel = this.getResources().getString(R.string.update_exit);

            listener = new ConfirmDialog.ConfirmButtonListener() {
                @Override
                public void onFirstButtonClick(ConfirmDialog dialog) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    showFittingInitializer(intent);
                }

                @Override
                public void onSecondButtonClick(ConfirmDialog dialog) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            };
        }

        this.showDialog(title, message, dialogType, firstBtnLabel, secondBtnLabel, listener);
    }

    /**
     * The default type 1 sets only a first button label. Only code -2 switches to type 2 with a
     * second button.
     */
    private void showFittingErrorDialog(AppUtils.TaskResult result, final Intent intent) {
        String message = null;
        int dialogType = 1;
        String title = null;
        String firstBtnLabel = null;
        String secondBtnLabel = null;
        ConfirmDialog.ConfirmButtonListener listener = null;
        final Resources resources = this.getResources();

        // -2 offers retry or exit. 4 reports the missing storage taken from result.extra. 10, 13
        // and 14 reuse the network retry dialog. Any other code shows a generic message with the
        // number.
        switch (result.resultCode) {
            case -2:
                title = this.getResources().getString(R.string.update_cancel);
                dialogType = 2;
                firstBtnLabel = resources.getString(R.string.update_retry);
                secondBtnLabel = resources.getString(R.string.update_exit);

                listener = new ConfirmDialog.ConfirmButtonListener() {
                    @Override
                    public void onFirstButtonClick(ConfirmDialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        showFittingInitializer(intent);
                    }

                    @Override
                    public void onSecondButtonClick(ConfirmDialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                };

                break;

            case 4:
                long insufficientSpace = 0;
                // Without a Long extra, the reported amount stays 0.
                if (result.extra != null && (result.extra instanceof Long)) {
                    insufficientSpace = (Long) result.extra;
                }

                String spaceText = DeviceUtils.formatSize(insufficientSpace);
                title = resources.getString(R.string.storage_space_error_title);
                message = String.format(resources.getString(R.string.storage_space_error), spaceText);
                firstBtnLabel = resources.getString(R.string.confirm);

                listener = new ConfirmDialog.ConfirmButtonListener() {
                    @Override
                    public void onFirstButtonClick(ConfirmDialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onSecondButtonClick(ConfirmDialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                };

                break;

            case 10:
            case 13:
            case 14:
                this.showUpdateRetryDialog(intent);
                // Returns so that no second dialog is shown with the still-null strings below.
                return;

            default:
                title = "Unknown";
                // Unknown codes show the number itself. Example: code 7 gives the message "Error
                // code : 7".
                message = "Error code : " + result.resultCode;
                firstBtnLabel = resources.getString(R.string.confirm);

                listener = new ConfirmDialog.ConfirmButtonListener() {
                    @Override
                    public void onFirstButtonClick(ConfirmDialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onSecondButtonClick(ConfirmDialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                };
                break;
        }

        this.showDialog(title, message, dialogType, firstBtnLabel, secondBtnLabel, listener);
    }

    /**
     * Adds or clears FLAG_TURN_SCREEN_ON on this activity's window.
     */
    private void setKeepScreenOn(boolean needKeepOn) {
        if (needKeepOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    /**
     * Searches the back stack from newest to oldest for an entry whose name equals the tag and
     * whose fragment is a BaseFragment. It then falls back to findFragmentByTag, which also finds
     * fragments added without a back stack entry, such as the home fragment. A null tag returns
     * null.
     */
    public Fragment findBackStackFragment(String stackTag) {
        Fragment fragment = null;

        if (stackTag != null) {
            FragmentManager fm = getFragmentManager();
            int stackCount = fm.getBackStackEntryCount();
            if (stackCount > 0) {
                for ( int i = stackCount -1; i >= 0; i-- ) {
                    FragmentManager.BackStackEntry stackEntry = fm.getBackStackEntryAt(i);
                    String currentTag = stackEntry.getName();
                    Fragment current = fm.findFragmentByTag(currentTag);
                    if (current instanceof BaseFragment) {
                        if (currentTag.equals(stackTag)) {
                            fragment = current;
                            break;
                        }
                    }
                }
            }

            if (fragment == null) {
                fragment = fm.findFragmentByTag(stackTag);
            }
        }

        return fragment;
    }

    public boolean openClothesList(BrandPage.Brand brand) {
        FxLog.logInfo(tag, "OpenClothesList()+, item");

        // A null brand falls back to the first list entry, which is "All" outside single-brand
        // mode. The list must not be empty here, since get(0) on an empty list throws.
        if (brand == null) {
            Log.e(tag, "Not found brandID.");
            brand = this.brands.get(0);
        }

        ClothesListFragment fragment = new ClothesListFragment(this.imageCache, brand);
        fragment.setMode(1);
        this.addFragment(fragment, defaultMode);
        return true;
    }

    public void openWebFragment(int type, String jsonData) {
        this.addFragment(new InfoFragment(type, jsonData), defaultMode);
    }

    /**
     * Linear search that returns the first brand with this id, or null. Id -1 matches the "All"
     * brand.
     */
    public BrandPage.Brand getBrandById(int brandID) {
        FxLog.logInfo(tag, "GetBrandItem()+, brandID : " + brandID);

        if (this.brands != null) {
            for (BrandPage.Brand brand : this.brands) {
                if (brand.getBrandId() == brandID) {
                    return brand;
                }
            }
        }

        return null;
    }

    /**
     * Always returns true. If the on-screen fragment is a ClothesListFragment, the brand is
     * reloaded in place. From the web home screen, a new list fragment is pushed. Otherwise the
     * back stack is unwound to the nearest ClothesListFragment, which then loads the brand.
     */
    public boolean showBrandItems(BrandPage.Brand brand) {
        Fragment current = this.getCurrentFragment();

        if (current instanceof ClothesListFragment) {
            ClothesListFragment listFragment = (ClothesListFragment) current;
            listFragment.loadBrand(brand);

        } else {
            if (current instanceof HomeFragment) {
                ((HomeFragment)current).setMode(0);
                ClothesListFragment fragment = new ClothesListFragment(this.imageCache, brand);
                fragment.setMode(0);
                this.addFragment(fragment, defaultMode);
            }

            if (current instanceof HomeWebFragment) {
                ((HomeWebFragment)current).setMode(0);
                ClothesListFragment fragment = new ClothesListFragment(this.imageCache, brand);
                fragment.setMode(0);
                this.addFragment(fragment, defaultMode);

            } else {
                final FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                ClothesListFragment stackFragment = null;
                int stackCount = fm.getBackStackEntryCount();
                // Example: with stack [List, Info, Search] and Search on top, Search and Info are
                // popped and removed, then List loads the brand.
                if (stackCount > 0 ) {
                    for ( int i = stackCount -1; i >= 0; i-- ) {
                        FragmentManager.BackStackEntry stackEntry = fm.getBackStackEntryAt(i);
                        Fragment tmpFragment = fm.findFragmentByTag(stackEntry.getName());

                        if (tmpFragment instanceof ClothesListFragment) {
                            stackFragment = (ClothesListFragment) tmpFragment;
                            stackFragment.loadBrand(brand);
                            break;

                        } else {
                            fm.popBackStackImmediate();
                            ft.remove(tmpFragment);
                        }
                    }
                }

                ft.commit();
            }
        }

        return true;
    }

    public boolean openBrandFragment(String brandId, final boolean isSave) {
        boolean result = false;

        // Returns true only when the fragment was added. When offline, the retry button calls this
        // method again, which checks the network anew.
        if (DeviceUtils.isNetworkConnected(getApplicationContext())) {
            this.addFragment(new WebViewFragment(brandId, isSave), defaultMode);
            result = true;

        } else {
            this.showNetworkErrorDialog(new ConfirmDialog.ConfirmButtonListener() {
                @Override
                public void onFirstButtonClick(ConfirmDialog dialog) {
                    dialog.dismiss();
                    openBrandFragment(brandId, isSave);
                }

                @Override
                public void onSecondButtonClick(ConfirmDialog dialog) {
                    dialog.dismiss();
                }
            });
        }

        return result;
    }

    public void openStartFragment() {
        // Pushed with defaultMode, so back returns to the hidden fragment beneath.
        this.addFragment(new SearchFragment(), defaultMode);
    }

    public String getGender() {
        return this.gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * Returns null when no option has this value. Example: "girl" returns the filter_sex_girl
     * string.
     */
    public String getGenderLabel(String value) {
        String label = null;

        for (GenderOption genderOption : this.genderOptions) {
            if (genderOption.value.equals(value)) {
                label = genderOption.label;
                break;
            }
        }

        return label;
    }

    /**
     * Unlike getGenderLabel, an unknown label yields "woman" instead of null.
     */
    public String getGenderValue(String label) {
        String value = "woman";

        for (GenderOption genderOption : this.genderOptions) {
            if (genderOption.label.equals(label)) {
                value = genderOption.value;
                break;
            }
        }

        return value;
    }

    public String getCurrentGenderLabel() {
        return this.getGenderLabel(this.gender);
    }

    /**
     * An unknown label leaves gender unchanged.
     */
    public void setGenderByLabel(String label) {
        for (GenderOption genderOption : this.genderOptions) {
            if (genderOption.label.equals(label)) {
                this.gender = genderOption.value;
                break;
            }
        }
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /**
     * Walks the back stack from the top. Each SearchResultFragment is popped with
     * POP_BACK_STACK_INCLUSIVE, which also pops any entries above it, and each ClothesListFragment
     * is set to mode 2. The new result fragment is then pushed with mode 1.
     */
    public void openSearchResult(String query) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        int stackCount = fm.getBackStackEntryCount();
        if (stackCount > 0 ) {
            for ( int i=stackCount-1; i >= 0; i-- ) {
                FragmentManager.BackStackEntry stackEntry = fm.getBackStackEntryAt(i);
                Fragment tmpFragment = fm.findFragmentByTag(stackEntry.getName());

                if (tmpFragment instanceof SearchResultFragment) {
                    SearchResultFragment stackFragment = (SearchResultFragment) tmpFragment;
                    stackFragment.setMode(0);
                    fm.popBackStackImmediate(stackEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    ft.remove(stackFragment);

                } else if (tmpFragment instanceof ClothesListFragment) {
                    ClothesListFragment stackFragment = (ClothesListFragment) tmpFragment;
                    stackFragment.setMode(2);
                }
            }
        }

        // In standalone mode, the home ClothesListFragment has no back stack entry, so the loop
        // never reaches it. It gets mode 2 here when it is on screen.
        if (DeviceUtils.features.isStandalone()) {
            Fragment tmpFragment = this.getCurrentFragment();
            if (tmpFragment instanceof ClothesListFragment) {
                ClothesListFragment stackFragment = (ClothesListFragment) tmpFragment;
                stackFragment.setMode(2);
            }
        }

        // Removals are committed before the new fragment is added in its own transaction.
        ft.commit();

        SearchResultFragment fragment = new SearchResultFragment(this.imageCache, query);
        fragment.setMode(1);
        addFragment(fragment, defaultMode);

        LogSender.sendLogAsync("SEARCH_RESULTVIEW_DONE", "");
    }

    @Override
    public void onClick(View view) {
        final int viewId = view.getId();

        // Only the dimmed background is registered here, and a tap on it closes the menu with no
        // follow-up.
        if (viewId == R.id.view_main_menu_bg) {
            this.closeMenu(null);
        }
    }

    @Override
    public void onBackPressed() {
        Log.i(tag, "onBackPressed()+");

        // An open menu takes the first back press. Next, the fragment can consume it through
        // handleBackPressed. Only then does the default behaviour pop the back stack or finish the
        // activity.
        if (this.isMainMenuVisible()) {
            this.closeMenu(null);

        } else {
            Fragment current = this.getCurrentFragment();

            if (!(current instanceof BaseFragment) || !((BaseFragment) current).handleBackPressed()) {
                // featureFlagsReady is set only when the back press leaves from the home fragment
                // type of the active layout: ClothesListFragment in standalone mode, otherwise
                // HomeFragment or HomeWebFragment.
                if (DeviceUtils.features.isStandalone()) {
                    if (current instanceof ClothesListFragment) {
                        DeviceUtils.featureFlagsReady = true;
                    }

                } else if (current instanceof HomeFragment) {
                    DeviceUtils.featureFlagsReady = true;

                } else if (current instanceof HomeWebFragment) {
                    DeviceUtils.featureFlagsReady = true;
                }

                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(tag, "onResume()+");

        // Reapplied on every resume.
        DeviceUtils.setImmersiveMode(this);

        if (this.imageLoader != null) {
            // Undoes the pause from onPause and restores the loader's state when it reports it
            // needs it.
            this.imageLoader.setPaused(false);

            if (this.imageLoader.needsRestore()) {
                this.imageLoader.restore();
            }
        }

        // Refreshing on resume lets the visible list pick up changes made while the activity was
        // paused, for example in fitting mode.
        final Fragment current = getCurrentFragment();
        if (current != null) {
            if (current instanceof BaseFragment) {
                Log.d(tag, "Refresh fragment.");

                ((BaseFragment) current).refresh();
            }
        }

        // Device data is sent on each resume while features has a device id but no server id.
        if (DeviceUtils.features.serverId == null && DeviceUtils.features.deviceId != null) {
            LogSender.sendDeviceDataAsync(getApplicationContext(), DeviceUtils.features.deviceId);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(tag, "onPause()+");

        // The loader is hidden and paused before its flush, and the native cache is paused too, so
        // no loading continues while the activity is paused.
        if (this.imageLoader != null) {
            this.imageLoader.setVisible(false);
            this.imageLoader.setPaused(true);
            this.imageLoader.flush();
        }

        if (this.imageCache != null) {
            this.imageCache.pause();
        }

        // Dismissed but kept. showDialog and onDestroy handle the stale reference later.
        if (this.messageDialog != null) {
            if (this.messageDialog.isShowing()) {
                this.messageDialog.dismiss();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases in order: dialogs, image loaders, running tasks, brand data, views and
        // listeners, animations, the last tasks, and finally super.onDestroy.
        Log.i(tag, "onDestroy()+");

        this.dismissLoading();

        // A running fitting update is cancelled and the screen flag cleared before the listener is
        // detached, so no callback reaches the dying activity.
        if (this.fittingDialog != null) {
            if (this.fittingDialog.isShowing()) {
                this.setKeepScreenOn(false);
                this.fittingDialog.cancelUpdate();
            }

            this.fittingDialog.setListener((FittingInitDialog.UpdateListener) null);
            this.fittingDialog = null;
        }

        if (this.messageDialog != null) {
            if (this.messageDialog.isShowing()) {
                this.messageDialog.dismiss();
            }

            this.messageDialog = null;
        }

        if (this.imageLoader != null) {
            this.imageLoader.release();
            this.imageLoader = null;
        }

        if (this.imageCache != null) {
            this.imageCache.destroy();
            this.imageCache = null;
        }

        if (this.brandLoadTask != null) {
            this.brandLoadTask.cancelTask();
            this.brandLoadTask = null;
        }

        if (this.brandRequest != null) {
            this.brandRequest.cancelTask();
            this.brandRequest = null;
        }

        // The shared application item map is cleared together with each brand's own items.
        getAppState().setItemsByKey(null);
        if (this.brands != null) {
            final int count = brands.size();
            for (int i = 0; i < count; ++i) {
                brands.get(i).clear();
            }
            this.brands.clear();
            this.brands = null;
        }

        if (this.genderOptions != null) {
            this.genderOptions.clear();
            this.genderOptions = null;
        }

        if (this.mainMenu != null) {
            this.mainMenu.setListener((FNSMainMenu.MenuListener) null);
            this.mainMenu.release();
            this.mainMenu = null;
        }
        // The listener fields are nulled so the anonymous classes, which hold references to the
        // activity, are dropped with it.
        this.menuListener = null;

        if (this.menuBackground != null) {
            this.menuBackground.setOnClickListener(null);
            this.menuBackground = null;
        }

        this.fragmentContainer = null;

        if (this.menuOpenAnimation != null) {
            this.menuOpenAnimation.setAnimationListener(null);
            this.menuOpenAnimation = null;
        }

        this.contentOpenAnimation = null;
        this.contentCloseAnimation = null;
        this.backgroundOpenAnimation = null;
        this.backgroundCloseAnimation = null;
        this.slideInListener = null;

        if (this.availableClothesRequest != null) {
            this.availableClothesRequest.cancelTask();
            this.availableClothesRequest = null;
        }

        // cancel(true) also interrupts the verify task's worker thread if it is running.
        if (this.updateCheckTask != null) {
            this.updateCheckTask.cancel(true);
            this.updateCheckTask = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(tag, "onNewIntent()+");

        // The current fragment is refreshed before the extras are handled, and the reference is
        // reused for the buy_item URL.
        final Fragment current = this.getCurrentFragment();
        if (current != null) {
            if (current instanceof BaseFragment) {
                Log.d(tag, "Refresh fragment.");

                ((BaseFragment) current).refresh();
            }
        }

        // "add_item" maps sex and age to a gender: "early" gives girl or boy, otherwise woman or
        // man. Example: "man" with "early" gives "boy". Missing values keep "woman". Unless interfaceWebHome
        // is set, the first brand, "All" when present, is then shown.
        if (intent != null && intent.hasExtra("extra_to_app_mode")) {
            final String to_app_mode = intent.getStringExtra("extra_to_app_mode");

            Log.i(tag, "To app mode : " + to_app_mode);

            if (to_app_mode != null) {
                if (to_app_mode.equals("add_item")) {
                    if (intent.hasExtra("extra_sex")) {
                        final String extraSex = intent.getStringExtra("extra_sex");
                        final String extraAge = intent.getStringExtra("extra_age");
                        String gender = "woman";

                        Log.i(tag, "ADD_Item gender : " + extraSex + ", age : " + extraAge);
                        // Both extras must be present to change the default. Example: "woman" with
                        // "adult" gives "woman", and an unknown sex such as "kid" keeps "woman".
                        if (extraSex != null && extraAge != null) {
                            if (extraSex.equals("woman")) {
                                gender = (extraAge.equals("early") ? "girl" : "woman");

                            } else if (extraSex.equals("man")) {
                                gender = (extraAge.equals("early") ? "boy" : "man");
                            }
                        }

                        if (!DeviceUtils.features.isInterfaceWebHome()) {
                            this.setGender(gender);
                            if (this.brands != null && !this.brands.isEmpty()) {
                                // Shows the first brand through showBrandItems, so the list opens
                                // with the new gender.
                                this.showBrandItems(this.brands.get(0));
                            }
                        }
                    }

                } else if (to_app_mode.equals("buy_item")) {
                    // The URL is loaded only with interfaceWebHome and only when the InterfaceWebFragment is
                    // on screen.
                    if (DeviceUtils.features.isInterfaceWebHome()) {
                        if (intent.hasExtra("extra_url")) {
                            final String url = intent.getStringExtra("extra_url");
                            if (current instanceof InterfaceWebFragment) {
                                ((InterfaceWebFragment)current).loadUrl(url);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 0 is the camera request from the menu footer. On grant, interfaceWebHome starts add_clothes
        // at once; otherwise the menu closes and then add_video starts. Code 1 is the storage
        // request from onCreate and has no follow-up.
        switch (requestCode) {
            case 0:
                // An empty grant array, as when the request is interrupted, is treated like a
                // denial and does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (DeviceUtils.features.isInterfaceWebHome()) {
                        startFittingMode("add_clothes", null, tag);

                    } else {
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                startFittingMode("add_video", null, "FNSMainMenu");
                            }
                        };

                        LogSender.sendLogAsync("SIDE_MIRROR_CLI", "");
                        closeMenu(runnable);
                    }
                }
                break;

            case 1:
                break;

            default:
                // Codes other than 0 and 1 go to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Only one message dialog exists at a time. The previous one is dismissed and its listener
     * detached first. Touches outside do not cancel it, and the second label is used only for type
     * 2.
     */
    private void showDialog(String title, String msg, int dialogType, String firstLabel, String secondLabel, ConfirmDialog.ConfirmButtonListener listener) {
        if (this.messageDialog != null) {
            if (this.messageDialog.isShowing()) {
                this.messageDialog.dismiss();
            }

            this.messageDialog.setButtonListener((ConfirmDialog.ConfirmButtonListener)null);
            this.messageDialog = null;
        }

        this.messageDialog = new ConfirmDialog(this, dialogType);
        this.messageDialog.setCanceledOnTouchOutside(false);
        this.messageDialog.setTitleText(title);
        this.messageDialog.setMessage(msg);
        this.messageDialog.setFirstButtonText(firstLabel);

        if (dialogType == 2) {
            this.messageDialog.setSecondButtonText(secondLabel);
        }

        this.messageDialog.setButtonListener(listener);
        this.messageDialog.show();
    }

    /**
     * A two-button dialog with retry and cancel labels. The caller's listener decides what each
     * button does.
     */
    public void showNetworkErrorDialog(ConfirmDialog.ConfirmButtonListener listener) {
        final String title = this.getResources().getString(R.string.dialog_title_network_error);
        final String message = this.getResources().getString(R.string.dialog_message_network_error);
        final String label_retry = this.getResources().getString(R.string.dialog_retry);
        final String label_cancel = this.getResources().getString(R.string.dialog_cancel);

        this.showDialog(title, message, 2, label_retry, label_cancel, listener);
    }

    /**
     * The brand request, the wish-list check and BrandItemLoadTask all share this one dialog. A
     * second show reuses the existing instance.
     */
    private void showLoading() {
        if (this.loadingDialog == null) {
            this.loadingDialog = new LoadingDialog(this, 0);
        }
        this.loadingDialog.show();
    }

    /**
     * Dropping the reference means the next showLoading builds a new dialog. Calling this again is
     * harmless.
     */
    private void dismissLoading() {
        if (this.loadingDialog != null) {
            if (this.loadingDialog.isShowing()) {
                this.loadingDialog.dismiss();
            }

            this.loadingDialog = null;
        }
    }

    /**
     * The cast requires the application object to be an ApplicationClass; any other type throws
     * ClassCastException.
     */
    private ApplicationClass getAppState() {
        return (ApplicationClass) this.getApplicationContext();
    }

    /**
     * Fills one brand's items in the background, one fetch per DeviceUtils.sexKeywords entry, then
     * shows the brand. It is started by index from loadBrandById or a menu click.
     */
    private class BrandItemLoadTask extends AsyncTask<Void, Void, BrandPage.Brand> {
        private final int brandIndex;
        private boolean failed = false;

        public BrandItemLoadTask(int brandIndex) {
            this.brandIndex = brandIndex;
        }

        public void cancelTask() {
            this.cancel(true);
        }

        @Override
        protected void onPreExecute() {
            showLoading();
        }

        @Override
        protected BrandPage.Brand doInBackground(Void... params) {
            BrandPage.Brand result = null;

            try {
                if (!isCancelled()) {
                    // Reads the shared brands list from the worker thread by index.
                    BrandPage.Brand brand = brands.get(brandIndex);

                    // Cancellation is checked before each fetch. Example: with four keywords, four
                    // fetches run and each stores its JSON under its key on the brand.
                    for (String key : DeviceUtils.sexKeywords) {
                        if (isCancelled()) {
                            Log.d(tag, "Task cancel.");
                            return result;
                        }

                        brand.putItemsFromJson(key, NetworkTasks.fetchCategoryList(brand.getBrandId(), key));
                    }

                    result = brand;
                }

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                this.failed = true;

            } catch (IOException e) {
                e.printStackTrace();
                this.failed = true;

            } catch (JSONException e) {
                e.printStackTrace();
                this.failed = true;
            }

            return result;
        }

        @Override
        protected void onPostExecute(BrandPage.Brand brand) {
            // AsyncTask skips onPostExecute for a cancelled task, so cancelled loads never change
            // the screen.
            onBrandLoaded(brand);
        }

        protected void onBrandLoaded(BrandPage.Brand brand) {
            dismissLoading();

            if (brand != null) {
                if (FitNShopMainActivity.this.showBrandItems(brand)) {
                    LogSender.sendLogAsync("SIDE_CLI_PRDVIEW_DONE", "");
                }

            } else {
                // On failure, the brand is still shown with whatever items it already has. A null
                // result without failure is only logged.
                if (this.failed) {
                    BrandPage.Brand tempBrand = brands.get(this.brandIndex);
                    if (FitNShopMainActivity.this.showBrandItems(tempBrand)) {
                        LogSender.sendLogAsync("SIDE_CLI_PRDVIEW_DONE", "");
                    }

                } else {
                    Log.e(tag, "Not found brand info.");
                }
            }
        }
    }

    /**
     * The brand load task most recently started. A new load waits until it has FINISHED, and
     * onDestroy cancels it.
     */
    private BrandItemLoadTask brandLoadTask;

    /**
     * Looks up the list index for the id. Unknown ids and an empty list do nothing, and a load
     * already running blocks a new one.
     */
    public void loadBrandById(int brandId) {
        if (this.brands != null && this.brands.size() > 0) {
            int index = -1;

            int count = brands.size();
            for (int i=0; i<count; ++i) {
                BrandPage.Brand brand = brands.get(i);
                if (brand.getBrandId() == brandId) {
                    index = i;
                    break;
                }
            }

            if (index >= 0) {
                if (brandLoadTask != null && brandLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
                    Log.e(tag, "Task running.");

                } else {
                    brandLoadTask = new BrandItemLoadTask(index);
                    brandLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    public boolean isBrandListEmpty() {
        // A null list, as after onDestroy, also counts as empty.
        return (this.brands == null || this.brands.isEmpty());
    }

    /**
     * Immutable pair of an internal gender value and its display label.
     */
    public class GenderOption {
        public final String value;
        public final String label;

        public GenderOption(String value, String label) {
            this.value = value;
            this.label = label;
        }
    }

    // Animation listener for menu slide in.
    private Animation.AnimationListener slideInListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation openAnimation) {
            // The equality check against menuOpenAnimation makes the menu clickable only once its
            // own slide-in has finished.
            if (openAnimation != null && openAnimation.equals(menuOpenAnimation)) {
                setMainMenuEnabled(true);
            }
        }
    };

    /**
     * Each handler acts only when the menu is visible and idle. The follow-up action is wrapped in
     * a runnable that runs after the close animation has hidden the menu.
     */
    private FNSMainMenu.MenuListener menuListener = new FNSMainMenu.MenuListener() {
        @Override
        public boolean onHeaderClick() {
            // The header returns to the home screen by clearing the whole back stack once the menu
            // has closed.
            boolean result = false;

            if (!isMenuAnimating() && isMainMenuVisible()) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Clear fragment stack
                        clearFragmentStack();
                    }
                };

                LogSender.sendLogAsync("SIDE_HOME_CLI", "");
                FitNShopMainActivity.this.closeMenu(runnable);
                result = true;
            }

            return result;
        }

        @Override
        public boolean onItemClick(final int index) {
            boolean result = false;

            if (!isMenuAnimating() && isMainMenuVisible()) {
                Runnable runnable = null;

                // An index past the brands list leaves the runnable null, so the menu just closes.
                // A brand counts as loaded when its key count equals the keyword count. Example:
                // with four keywords and two keys present, a load task runs instead.
                if (index < brands.size()) {
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            BrandPage.Brand brand = brands.get(index);

                            if (brand != null && brand.getItemKeys().length == DeviceUtils.sexKeywords.length) {
                                if (showBrandItems(brand)) {
                                    LogSender.sendLogAsync("SIDE_CLI_PRDVIEW_DONE", "");
                                }

                            } else {
                                if (brandLoadTask != null && brandLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
                                    Log.e(tag, "Task running.");

                                } else {
                                    brandLoadTask = new BrandItemLoadTask(index);
                                    brandLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }
                        }
                    };
                }

                LogSender.sendLogAsync("SIDE_BRAND_CLI", "");
                FitNShopMainActivity.this.closeMenu(runnable);
                result = true;
            }

            return result;
        }

        @Override
        public boolean onFooterClick() {
            if (!isMenuAnimating() && isMainMenuVisible()) {
                // Before API 23, permission counts as granted. From API 23, any status other than
                // DENIED counts.
                boolean hasPermission = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                        (ContextCompat.checkSelfPermission(FitNShopMainActivity.this.getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_DENIED);

                if (hasPermission) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            startFittingMode("add_video", null, "FNSMainMenu");
                        }
                    };

                    LogSender.sendLogAsync("SIDE_MIRROR_CLI", "");
                    FitNShopMainActivity.this.closeMenu(runnable);

                } else {
                    // Asks before requesting the camera. Only the second button requests CAMERA,
                    // with code 0, which onRequestPermissionsResult turns into fitting mode.
                    ConfirmDialog dialog = new ConfirmDialog(FitNShopMainActivity.this, 2);
                    dialog.setTitleText(null);
                    dialog.setMessage(getResources().getString(R.string.camera_access_required));
                    dialog.setFirstButtonText(getResources().getString(R.string.dialog_cancel));
                    dialog.setSecondButtonText(getResources().getString(R.string.dialog_ok));

                    dialog.setButtonListener(new ConfirmDialog.ConfirmButtonListener() {
                        @Override
                        public void onFirstButtonClick(ConfirmDialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onSecondButtonClick(ConfirmDialog dialog) {
                            final String[] permissions = new String[] { Manifest.permission.CAMERA };

                            ActivityCompat.requestPermissions(FitNShopMainActivity.this, permissions, 0);
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            }

            // Always returns false, whichever path ran.
            return false;
        }

        @Override
        public void onReachBottom() {
            Log.d(tag, "OnReachBottom()+");

            // Check network state.
            if (DeviceUtils.isNetworkConnected(getApplicationContext())) {
                // The count of loaded brands excludes "All". Example: "All" plus 20 brands gives
                // 20 loaded; with a total of 45 the next page is requested. In single-brand mode,
                // 1 brand with a total of 1 stops paging.
                int loadedCount = (DeviceUtils.features.singleBrandMode || brands.isEmpty()) ? brands.size() : (brands.size() - 1);
                if (totalItemCount > loadedCount) {
                    requestBrandList(false);
                }
            }
        }

        @Override
        public void onBrandClick() {
            // Only closes the menu; nothing is opened afterwards.
            if (!isMenuAnimating() && isMainMenuVisible()) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                    }
                };

                closeMenu(runnable);
            }
        }

        @Override
        public boolean onLicenseClick() {
            // License opens an InfoFragment of type 0 whose JSON carries only the title, so the
            // result is {"title": ...}. A put failure is logged and an empty object is sent.
            boolean result = false;

            if (!isMenuAnimating() && isMainMenuVisible()) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        String title = FitNShopMainActivity.this.getResources().getString(R.string.side_menu_license);
                        JSONObject json = new JSONObject();

                        try {
                            json.put("title", title);

                        } catch (JSONException e) {
                            Log.e(tag, "[ERROR] :: JSONException, failed to put title");
                            e.printStackTrace();
                        }

                        FitNShopMainActivity.this.openWebFragment(0, json.toString());
                    }
                };

                FitNShopMainActivity.this.closeMenu(runnable);
                result = true;
            }

            return result;
        }
    };
}
