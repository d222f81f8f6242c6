/*
 * Shows search results for one keyword as a scrolling clothes list, with a gender filter, a sort
 * filter and a header that slides away as the list scrolls. ClothesPagerLayout loads and pages the
 * items and reports back through clothesListener. That listener logs clicks, edits the wishlist
 * through DataManager, opens fitting or brand screens on FitNShopMainActivity and moves the
 * header. Views are built once in onCreateView. The keyword query is sent by loadClothes after a
 * mode-1 entry animation or a refresh tap, and again by applyFilter. scrollOffset is the shared
 * header position that onScrolled, snapHeader and resetHeader write and apply as the toolbar's Y
 * translation.
 */
package net.torlelix.fitnshop.home;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fitnshop.fixou.R;

import java.text.NumberFormat;

import net.torlelix.fitnshop.ClothesPagerLayout;
import net.torlelix.fitnshop.DeviceUtils;
import net.torlelix.fitnshop.FitNShopMainActivity;
import net.torlelix.fitnshop.FxLog;
import net.torlelix.fitnshop.DataManager;
import net.torlelix.fitnshop.analytics.ItemPage.Item;
import net.torlelix.fitnshop.analytics.LogSender;
import net.torlelix.fitnshop.analytics.NetworkTasks.BannerInfoTask;
import net.torlelix.fitnshop.cache.ImageLoader;
import net.torlelix.fitnshop.dialog.ConfirmDialog;
import net.torlelix.fitnshop.dialog.ListDialog;
import net.torlelix.fitnshop.dialog.LoadingDialog;

/**
 * Also the click listener for every button and filter container in its layout; onClick dispatches
 * on the view id.
 */
public class SearchResultFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = SearchResultFragment.class.getSimpleName();
    private RelativeLayout containerActionbar;
    private RelativeLayout containerFilter;
    private RelativeLayout containerFilterGender;
    private RelativeLayout containerFilterSortBy;
    private LinearLayout containerToolbar;
    private ImageView btnMenu;
    private ImageView btnFit;
    private TextView wishlistCount;
    private ImageView btnSearch;
    private TextView textFilterGender;
    private TextView textFilterSortBy;
    private TextView textKeyword;
    private TextView actionTitle;
    private Button btnTop;
    private LinearLayout layoutDisconnect;
    private Button btnDisconnectRefresh;

    /**
     * Built in onCreateView with headerHeight and searchData; every load, reload, scroll stop and
     * teardown goes through it, so most handlers check it for null after onDestroy.
     */
    private ClothesPagerLayout clothesList;
    /**
     * Given only by the two-argument constructor; the no-argument constructor leaves it and
     * keyword null.
     */
    private ImageLoader searchData;
    /**
     * Created lazily when a request starts and dropped after the total count arrives, so each
     * request gets a fresh dialog.
     */
    private LoadingDialog loadingDialog;

    private String keyword;
    /**
     * Gender filter value sent with each reload; it starts as "woman" unless the activity supplies
     * one in onCreate.
     */
    private String gender;
    /**
     * Labels from R.array.sort_by_list; sortIndex indexes into it, so the index the activity
     * supplies must be in range.
     */
    private String[] sortByItems;
    private int sortIndex;
    /**
     * Header Y translation in pixels, kept between -headerHeight (fully hidden) and 0 (fully
     * shown).
     */
    private int scrollOffset = 0;
    /**
     * Sum of the action bar, keyword title and filter bar heights, set in onCreateView; the full
     * height the header can slide up.
     */
    private int headerHeight = 0;

    /**
     * Callbacks from ClothesPagerLayout; onDestroy nulls this field after destroying the list.
     */
    private ClothesPagerLayout.ClothesListener clothesListener = new ClothesPagerLayout.ClothesListener() {
        // Adds or removes the item in the wishlist and returns false only when DataManager reports
        // failure. The log value is a gender prefix plus the item id, e.g. gender "man" and id 123
        // give "m123"; any other gender keeps "w".
        @Override
        public boolean onWishlistToggle(final Item item, boolean shouldAdd) {
            FxLog.logError(TAG, "OnClickClothesInWishList() brandID : " + item.getBrandId() + ", brand : " + item.getBrandName() + ", wishlist : " + shouldAdd);
            boolean ret = false;
            String category = "w";
            if (getActivity() instanceof FitNShopMainActivity){
                String gender = ((FitNShopMainActivity)getActivity()).getGender();
                if (gender.equals("man")) {
                    category = "m";
                } else if (gender.equals("girl")) {
                    category = "kw";
                } else if (gender.equals("boy")) {
                    category = "km";
                }
            }

            if (shouldAdd) {
                LogSender.sendLogAsync("SEARCH_WISH_ADD_CLI", category + item.getId());
                DataManager wishlistMgr = DataManager.getInstance(getActivity().getApplicationContext());
                // Mode picks the steps: zero only trims and then refreshes the list; a positive
                // mode trims, adds and refreshes; a negative mode adds without trimming and
                // without refreshing.
                final int fittingType = DeviceUtils.AppConfig.getWishlistMode();
                if (fittingType >= 0) {
                    wishlistMgr.trimOldItems(); // negative modes keep old items
                    // ret records that a trim happened, so the visible items are refreshed further
                    // down.
                    ret = true;
                }
                if (fittingType != 0) {
                    final boolean isSample = item.getSaleType() == 1;
                    final boolean isSuccess;
                    if (!DeviceUtils.AppConfig.isSimpleWishlist()) {
                        // Sex code is 1 for "woman", 2 for "man", 3 for anything else; age code is
                        // 1 for kids items, 2 otherwise.
                        int sex = item.getItemSex().equals("woman") ? 1 : item.getItemSex().equals("man") ? 2 : 3;
                        int age = item.isItemKids() ? 1 : 2;
                        isSuccess = wishlistMgr.addItemWithDetails(String.valueOf(item.getId()), item.getTdList(), item.getCategoryList(), isSample, sex, age);
                    } else {
                        isSuccess = wishlistMgr.addItem(String.valueOf(item.getId()), item.getTdList(), item.getCategoryList(), isSample);
                    }
                    if (!isSuccess) {
                        Log.e(TAG, "ERROR :: add item fail.");
                        return false;
                    }
                }
            } else {
                LogSender.sendLogAsync("SEARCH_WISH_REM_CLI", category + item.getId());
                DataManager wishlistMgr = DataManager.getInstance(getActivity().getApplicationContext());
                // Removal neither trims nor sets ret, so the list is not refreshed, but the badge
                // below still updates.
                if (!wishlistMgr.deleteItem(String.valueOf(item.getId()))) {
                    Log.e(TAG, "ERROR :: remove item fail.");
                    return false;
                }
            }
            // Reached on every success path, so the badge count follows each add or remove.
            updateWishlistBadge();
            if (ret)
                refreshClothesList();

            return true;
        }

        // Puts the item in the wishlist if it is not there yet, then opens fitting mode with it.
        // Returns true only after fitting mode starts, and false when the host is not
        // FitNShopMainActivity or the add fails.
        @Override
        public boolean onThumbnailClick(Item item) {
            FxLog.logError(TAG, "OnClickClothesImage() product_code : " + item.getId());
            boolean ret = false;
            if (getActivity() instanceof FitNShopMainActivity) {
                FitNShopMainActivity activity = ((FitNShopMainActivity)getActivity());
                String category = "w";
                // Uses this fragment's filter gender field, where the other handlers ask the
                // activity for its gender.
                if (gender.equals("man")) {
                    category = "m";
                } else if (gender.equals("girl")) {
                    category = "kw";
                } else if (gender.equals("boy")) {
                    category = "km";
                }

                LogSender.sendLogAsync("SEARCH_PRD_THUMBNAIL_CLI", category + item.getId());
                String do_item_id = String.valueOf(item.getId());
                DataManager wishlistMgr = DataManager.getInstance(activity);
                if (!wishlistMgr.containsItem(do_item_id)) {
                    // Trimming runs before the add so room is made only when a new id goes in; an
                    // item already present is not re-added.
                    wishlistMgr.trimOldItems();
                    final boolean isSample = item.getSaleType() == 1;
                    final boolean isSuccess;
                    if (!DeviceUtils.AppConfig.isSimpleWishlist()) {
                        int sex = item.getItemSex().equals("woman") ? 1 : item.getItemSex().equals("man") ? 2 : 3;
                        int age = item.isItemKids() ? 1 : 2;
                        isSuccess = wishlistMgr.addItemWithDetails(do_item_id, item.getTdList(), item.getCategoryList(), isSample, sex, age);
                    } else {
                        isSuccess = wishlistMgr.addItem(do_item_id, item.getTdList(), item.getCategoryList(), isSample);
                    }
                    if (!isSuccess) {
                        Log.e(TAG, "ERROR :: add item fail.");
                        return ret;
                    }
                }
                updateWishlistBadge();
                // Fitting starts with the filter gender and this item's id; the TAG tells the
                // activity which screen opened it.
                activity.startFittingModeWithCharacter("fitting", gender, do_item_id, TAG);
                ret = true;
            }
            return ret;
        }

        // Logs the click, opens the purchase URL in the brand screen and sends a second log of
        // "SUC" or "NETERR" from openBrandFragment's boolean result.
        @Override
        public void onDescriptionClick(Item item) {
            FxLog.logError(TAG, "OnClickClothesDescription() item_url : " + item.getPurchaseUrl());
            if (getActivity() instanceof FitNShopMainActivity) {
                FitNShopMainActivity activity = ((FitNShopMainActivity)getActivity());
                String gender = activity.getGender();
                String category = "w";
                if (gender.equals("man")) {
                    category = "m";
                } else if (gender.equals("girl")) {
                    category = "kw";
                } else if (gender.equals("boy")) {
                    category = "km";
                }

                LogSender.sendLogAsync("SEARCH_PRD_DETAIL_CLI", category + item.getId());
                boolean isSave = false;
                if (activity.openBrandFragment(item.getPurchaseUrl(), isSave))
                    LogSender.sendLogAsync("SEARCH_PRD_DETAIL_CLI_STATUS", "SUC");
                else
                    LogSender.sendLogAsync("SEARCH_PRD_DETAIL_CLI_STATUS", "NETERR");
            }
        }

        // Opens the banner's data in the brand screen, doing nothing for a null banner.
        @Override
        public void onBannerClick(BannerInfoTask.BannerItem item) {
            if (item != null && getActivity() instanceof FitNShopMainActivity) {
                FitNShopMainActivity activity = ((FitNShopMainActivity)getActivity());
                activity.openBrandFragment(item.data, false);
            }
        }

        // Reuses a dialog that is still alive; otherwise builds one, so repeated starts never
        // stack dialogs.
        @Override
        public void onRequestStart() {
            // Show loading dialog.
            if (loadingDialog == null)
                loadingDialog = new LoadingDialog(getActivity(), 0);
            loadingDialog.show();
        }

        // Ends the loading state and writes the title as the upper-cased keyword plus the count.
        // Counts above 9999 are capped, e.g. keyword "shirt" with 12345 results reads "SHIRT
        // (9,999+)" in a locale that groups with commas.
        @Override
        public void onTotalCountChanged(int totalCount) {
            // Dismiss loading dialog.
            if (loadingDialog != null) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                loadingDialog = null;
            }
            String total_count = totalCount > 9999 ? NumberFormat.getInstance().format(9999) + "+" : NumberFormat.getInstance().format(totalCount);
            // A null keyword (no-argument constructor) becomes an empty title, so only the count
            // is shown.
            String title = keyword != null ? keyword : "";
            String description = title.toUpperCase() + " (" + total_count + ")";
            SpannableString txt = new SpannableString(description);
            // First span colours the keyword part and the second colours the rest, from the space
            // before the bracket to the end; both spans use title.length() as the split point.
            txt.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.search_keyword_title_text_color)), 0, title.length(), 0);
            txt.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.search_keyword_count_text_color)), title.length(), description.length(), 0);
            textKeyword.setText(txt);
        }

        // Status -1 and -2 are ignored and leave the current views alone; any other status swaps
        // the list and filters for the disconnect layout.
        @Override
        public void onRequestError(int status) {
            if (status == -2 || status == -1) {
                return;
            }
            // Show "network connect fail" layout.
            layoutDisconnect.setVisibility(View.VISIBLE);
            containerFilter.setVisibility(View.GONE);
            clothesList.setVisibility(View.GONE);
        }

        // Moves the header with the list and keeps scrollOffset in [-headerHeight, 0]. With
        // headerHeight 300 and offset -250, a dy of -80 would give -330, so it is clamped to -300.
        // With offset -100, dy 40 gives -60 and dy 150 clamps to 0.
        @Override
        public void onScrolled(ListView view, int firstVisibleItem, int dy) {
            if (dy < 0){ // down
                //this is scroll down
                if (scrollOffset > -headerHeight){
                    if (scrollOffset+dy < -headerHeight){
                        scrollOffset = (int) -headerHeight;
                    }else{
                        scrollOffset += dy;
                    }
                }else if (scrollOffset < -headerHeight){
                    scrollOffset = (int) -headerHeight;
                }
            }else if (dy > 0){ // up
                //scroll up
                if (firstVisibleItem > 0){
                    // A positive dy only brings the header back while the first row is visible;
                    // this early return also skips the top button and translation updates below.
                    return;
                }
                if (scrollOffset < 0){
                    if (scrollOffset+dy >= 0){
                        scrollOffset = 0;
                    }else{
                        scrollOffset += dy;
                    }
                }else if (scrollOffset >= 0){
                    scrollOffset = 0;
                }
            }

            // Show/Hide top Button
            if (firstVisibleItem == 0) {
                // The top button is hidden once the first row sits at 0 or exactly at the header
                // offset; it shows whenever the first visible row is past row 0.
                int top = view.getChildAt(0).getTop();
                if (top == 0 || top == scrollOffset) {
                    if (btnTop != null) {
                        if (btnTop.getVisibility() != View.GONE) {
                            btnTop.setVisibility(View.GONE);
                        }
                    }
                }
            } else {
                if (btnTop != null) {
                    if (btnTop.getVisibility() != View.VISIBLE) {
                        btnTop.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Apply new y coord to header.
            if (containerToolbar != null) {
                // The toolbar is translated, not resized, so the list under it keeps its layout.
                containerToolbar.setTranslationY(scrollOffset);
            }
        }

        // Reacts only to state changes from this fragment's own list.
        @Override
        public void onListScrollStateChanged(ClothesPagerLayout clothesLayout, int scrollState) {
            if (clothesList.equals(clothesLayout)) {
                // 0: scrolling has stopped, snap the header
                if (scrollState == 0) {
                    snapHeader(clothesList.getListView());
                }
            }
        }
    };

    /**
     * Leaves keyword and searchData null; the title then falls back to an empty string.
     */
    public SearchResultFragment() {
    }

    public SearchResultFragment(ImageLoader data, String keyword) {
        searchData = data;
        this.keyword = keyword;
    }

    /**
     * Starts with sort index 0 and gender "woman", replaced by the activity's values when the host
     * is FitNShopMainActivity; onCreateView uses both to label the filters and build the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate()+");
        sortIndex = 0;
        gender = "woman";
        if (getActivity() instanceof FitNShopMainActivity) {
            sortIndex = ((FitNShopMainActivity) getActivity()).getSelectedIndex();
            gender = ((FitNShopMainActivity) getActivity()).getGender();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()+");
        // rootView persists across view recreations, so views, listeners and the list are set up
        // once and later calls return the same tree.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_search_result, container, false);
            containerActionbar = (RelativeLayout)rootView.findViewById(R.id.container_actionbar);
            containerToolbar = (LinearLayout) rootView.findViewById(R.id.container_toolbar);
            containerFilter = (RelativeLayout) rootView.findViewById(R.id.container_filter);
            containerFilterGender = (RelativeLayout) rootView.findViewById(R.id.container_filter_gender);
            containerFilterSortBy = (RelativeLayout) rootView.findViewById(R.id.container_filter_sort_by);
            containerFilterGender.setOnClickListener(this);
            containerFilterSortBy.setOnClickListener(this);

            // The filter layout is inflated straight into each container, so the returned view is
            // the container and the label is found inside it.
            View btnGender = inflater.inflate(R.layout.layout_clothes_filter, containerFilterGender);
            textFilterGender = (TextView) btnGender.findViewById(R.id.textview_filter);
            textFilterGender.setText(getGenderLabel(gender));
            sortByItems = getResources().getStringArray(R.array.sort_by_list);
            View btnSortBy = inflater.inflate(R.layout.layout_clothes_filter, containerFilterSortBy);
            textFilterSortBy = (TextView) btnSortBy.findViewById(R.id.textview_filter);
            // sortIndex from the activity picks the initial sort label directly, with no bounds
            // check.
            textFilterSortBy.setText(sortByItems[sortIndex]);
            textKeyword = (TextView) rootView.findViewById(R.id.textview_keyword);
            textKeyword.setText(keyword);

            btnMenu = (ImageView)rootView.findViewById(R.id.action_btn_menu);
            btnFit = (ImageView)rootView.findViewById(R.id.action_btn_fit);
            wishlistCount = (TextView)rootView.findViewById(R.id.action_btn_wishlist_count);
            actionTitle = (TextView)rootView.findViewById(R.id.action_title);
            btnSearch = (ImageView)rootView.findViewById(R.id.action_btn_search);
            rootView.findViewById(R.id.action_logo).setVisibility(View.GONE);
            btnMenu.setOnClickListener(this);
            btnFit.setOnClickListener(this);
            wishlistCount.setOnClickListener(this);
            btnSearch.setOnClickListener(this);
            actionTitle.setText(getResources().getString(R.string.search_result_title));

            if (DeviceUtils.AppConfig.isMenuHidden()) {
                btnMenu.setVisibility(View.GONE);
            } else {
                btnMenu.setVisibility(View.VISIBLE);
            }

            layoutDisconnect = (LinearLayout) rootView.findViewById(R.id.layout_disconnect);
            btnDisconnectRefresh = (Button) rootView.findViewById(R.id.btn_disconnect_refresh);
            btnDisconnectRefresh.setOnClickListener(this);

            Resources res = getResources();
            // E.g. heights of 56, 40 and 48 px give a headerHeight of 144, the distance onScrolled
            // and snapHeader let the header slide.
            headerHeight = res.getDimensionPixelSize(R.dimen.actionbar_height ) + res.getDimensionPixelSize(R.dimen.search_keyword_title_height);
            headerHeight += res.getDimensionPixelSize(R.dimen.clothes_filter_height);
            scrollOffset = 0;

            // With the menu hidden, the list is built with DeviceUtils.singleBrandId and -2.
            if (DeviceUtils.AppConfig.isMenuHidden()) {
                // This constructor also receives DeviceUtils.singleBrandId; the other branch
                // passes only the search data, gender and sort index.
                clothesList = new ClothesPagerLayout(getActivity(), headerHeight, searchData, DeviceUtils.singleBrandId, -2, gender, sortIndex);
            } else {
                clothesList = new ClothesPagerLayout(getActivity(), headerHeight, searchData, gender, sortIndex);
            }
            // The listener must be set before the list is attached so no callback is missed once
            // loading starts.
            clothesList.setListener(clothesListener);
            RelativeLayout containerResultList = (RelativeLayout) rootView.findViewById(R.id.container_result);
            containerResultList.addView(clothesList, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            Button backButton = (Button) rootView.findViewById(R.id.btn_back);
            backButton.setOnClickListener(this);

            btnTop = (Button) rootView.findViewById(R.id.btn_top);
            btnTop.setOnClickListener(this);
            // Starts hidden; onScrolled shows it once the list is past its first row.
            btnTop.setVisibility(View.GONE);

            // Sets the wishlist count when the views are first built; later changes come from the
            // listener, onHiddenChanged and onEnter.
            updateWishlistBadge();
        }
        return rootView;
    }

    /**
     * On becoming visible again the badge and current items are refreshed, since wishlist changes
     * may have happened on other screens.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.i(TAG, "onHiddenChanged()+ " + hidden);

        if (!hidden) {
            updateWishlistBadge();
            refreshClothesList();
        }

        super.onHiddenChanged(hidden);
    }

    /**
     * displayMode 0 keeps the default transition. Any other mode builds a slide animator and
     * resets displayMode to 0 so only this transition is custom. After a mode-1 slide ends, the
     * search is loaded, so the request starts once the screen is in place.
     */
    @Override
    public Animator onCreateAnimator(int transit, final boolean enter, int nextAnim) {
        Log.e(TAG, "onCreateAnimator()+ enter : " + enter + ", state : " + displayMode);
        Animator slideAnimator = null;
        if (displayMode == 0) {
            slideAnimator = super.onCreateAnimator(transit, enter, nextAnim);
        } else {
            // Copied before displayMode is reset, because the end listener runs later and needs
            // the mode this animation was built for.
            final int mode = displayMode;
            slideAnimator = createSlideAnimator(displayMode);
            displayMode = 0;

            if (slideAnimator != null) {
                slideAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Removing itself keeps a reused animator from loading the keyword again.
                        animator.removeListener(this);
                        if (mode == 1)
                            loadClothes(keyword);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
            }
        }
        return slideAnimator;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume()+");
    }

    /**
     * Stops the list's scrolling and its running task so no callback reaches this fragment while
     * paused.
     */
    @Override
    public void onPause() {
        Log.i(TAG, "onPause()+");
        super.onPause();
        if (clothesList != null) {
            clothesList.stopScroll();
            clothesList.stopTask();
        }
    }

    /**
     * Dismisses the loading dialog, detaches every click listener and destroys the list before the
     * base class runs. Fields are nulled, so handlers that check for null do nothing if called
     * afterwards.
     */
    @Override
    public void onDestroy() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }

        containerActionbar = null;

        if (containerFilterGender != null) {
            containerFilterGender.setOnClickListener(null);
            containerFilterGender = null;
        }

        if (containerFilterSortBy != null) {
            containerFilterSortBy.setOnClickListener(null);
            containerFilterSortBy = null;
        }

        containerFilter = null;

        textFilterGender = null;
        textFilterSortBy = null;

        if (btnMenu != null) {
            btnMenu.setOnClickListener(null);
            btnMenu = null;
        }

        if (btnFit != null) {
            btnFit.setOnClickListener(null);
            btnFit = null;
        }

        if (wishlistCount != null) {
            wishlistCount.setOnClickListener(null);
            wishlistCount = null;
        }

        if (btnSearch != null) {
            btnSearch.setOnClickListener(null);
            btnSearch = null;
        }

        actionTitle = null;
        textKeyword = null;

        if (btnTop != null) {
            btnTop.setOnClickListener(null);
            btnTop = null;
        }

        if (btnDisconnectRefresh != null) {
            btnDisconnectRefresh.setOnClickListener(null);
            btnDisconnectRefresh = null;
        }

        layoutDisconnect = null;

        if (clothesList != null) {
            clothesList.destroyLayout();
            clothesList = null;
        }

        clothesListener = null;

        keyword = null;
        searchData = null;

        super.onDestroy();
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    /**
     * Marks this screen for mode 4 and sets the ClothesListFragment in the back stack to mode 3,
     * so both transitions animate as a return; false is returned after that.
     */
    @Override
    public boolean onBackPressed() {
        displayMode = 4;
        if (getActivity() instanceof FitNShopMainActivity) {
            ClothesListFragment frag = (ClothesListFragment)((FitNShopMainActivity)getActivity()).findBackStackFragment(ClothesListFragment.TAG);
            frag.setDisplayMode(3);
        }
        return false;
    }

    @Override
    public void onEnter() {
        refreshClothesList();
        updateWishlistBadge();
    }

    /**
     * Leaves the disconnect layout shown and the list and filters hidden; loadClothes or
     * applyFilter restore them.
     */
    @Override
    public void onExit() {
        layoutDisconnect.setVisibility(View.VISIBLE);
        containerFilter.setVisibility(View.GONE);
        clothesList.setVisibility(View.GONE);
    }

    /**
     * Checks the network first. When connected, the list and filters are shown and reloaded with
     * the current gender and sort index; otherwise only the disconnect layout is visible.
     */
    private void loadClothes(String keyword) {
        if (DeviceUtils.isNetworkConnected(getActivity().getApplicationContext())) {
            layoutDisconnect.setVisibility(View.GONE);
            containerFilter.setVisibility(View.VISIBLE);
            clothesList.setVisibility(View.VISIBLE);
            clothesList.reloadWith(keyword, gender, sortIndex);
        } else {
            layoutDisconnect.setVisibility(View.VISIBLE);
            containerFilter.setVisibility(View.GONE);
            clothesList.setVisibility(View.GONE);
        }
    }

    //filterType 0: gender 1: sortby
    private void showFilterDialog(final int filterType) {
        if (getActivity() instanceof FitNShopMainActivity) {
            final ListDialog dialog = new ListDialog(getActivity());
            if (filterType == 0) {
                String genderLabel = getGenderLabel(gender);
                String [] genderItems = getResources().getStringArray(R.array.search_filter_list);
                int selection = 0;
                for (int i = 0; i < genderItems.length; i++) {
                    if (genderItems[i].equals(genderLabel)) {
                        selection = i;
                        break;
                    }
                }
                dialog.setTitleText(getActivity().getResources().getString(R.string.filter_title_clothing_category));
                dialog.setItems(genderItems, selection);
            } else {
                dialog.setTitleText(getActivity().getResources().getString(R.string.dialog_title_sort));
                dialog.setItems(sortByItems, sortIndex);
            }

            dialog.setSelectionListener(new ListDialog.SelectionListener() {
                @Override
                public void onItemSelected(int index, String selItem) {
                    // The log name tells sort from gender; the dialog is dismissed before the
                    // filter applies, so a retry prompt does not open over it.
                    LogSender.sendLogAsync(filterType != 0 ? "SEARCH_SORT_CLI" : "SEARCH_SEX_CLI", "");
                    dialog.dismiss();
                    applyFilter(filterType, index, selItem);
                }
            });

            dialog.show();
        }
    }

    /**
     * Applies a chosen filter and reloads from the first page. When offline it shows the network
     * error dialog; its first button calls this method again with the same arguments, repeating
     * the check until connected or cancelled.
     */
    private void applyFilter(final int filterType, final int index, final String selItem) {
        if (getActivity() instanceof FitNShopMainActivity) {
            FitNShopMainActivity activity = (FitNShopMainActivity)getActivity();
            boolean isConnected = DeviceUtils.isNetworkConnected(activity.getApplicationContext());
            if (isConnected) {
                // If the disconnect layout was showing, the list and filters are brought back
                // before the reload.
                if (layoutDisconnect.getVisibility() != View.GONE) {
                    layoutDisconnect.setVisibility(View.GONE);
                    if (containerFilter.getVisibility() != View.VISIBLE) {
                        containerFilter.setVisibility(View.VISIBLE);
                    }
                    if (clothesList.getVisibility() != View.VISIBLE) {
                        clothesList.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                ensureConnected(new Runnable() {
                    @Override
                    public void run() {
                        applyFilter(filterType, index, selItem);
                    }
                });
                return;
            }

            if (filterType == 0) {
                // The dialog gives a label, so the activity maps it back to the gender value sent
                // with the request.
                gender = activity.getGenderValue(selItem);
                textFilterGender.setText(getGenderLabel(gender));
            } else {
                sortIndex = index;
                textFilterSortBy.setText(selItem);
            }
            // Items are cleared first so results of the old filter are not kept when the reload
            // arrives.
            clothesList.clearItems();
            clothesList.reloadWith(keyword, gender, sortIndex);
        }
    }

    /**
     * Falls back to the first entry of R.array.gender_list when the host is not
     * FitNShopMainActivity.
     */
    private String getGenderLabel(String genderVal) {
        String label = getResources().getStringArray(R.array.gender_list)[0];

        if (getActivity() instanceof FitNShopMainActivity) {
            FitNShopMainActivity activity = (FitNShopMainActivity)getActivity();
            label = activity.getGenderLabel(genderVal);
        }
        return label;
    }

    /**
     * Shows the activity's network error dialog; the first button dismisses it and runs action,
     * the second only dismisses it.
     */
    private void ensureConnected(final Runnable action) {
        if (getActivity() instanceof FitNShopMainActivity) {
            ((FitNShopMainActivity) getActivity()).showNetworkErrorDialog(new ConfirmDialog.ConfirmButtonListener() {
                @Override
                public void onFirstButtonClick(ConfirmDialog dialog) {
                    dialog.dismiss();
                    if (action != null)
                        action.run();
                }

                @Override
                public void onSecondButtonClick(ConfirmDialog dialog) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Skipped before onCreateView and after onDestroy, when the badge view is null.
     */
    private void updateWishlistBadge() {
        if (wishlistCount != null)
            DeviceUtils.updateFittingCountBadge(getActivity(), wishlistCount);
    }

    private void refreshClothesList() {
        if (clothesList != null) {
            clothesList.refreshCurrentItems();
        }
    }

    /**
     * Slides the header from its current offset back to 0 over 250 ms, paired with goToTop so the
     * header is fully shown at the top of the list.
     */
    private void resetHeader() {
        ValueAnimator headerAnimator = ValueAnimator.ofInt(scrollOffset, 0);
        headerAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        headerAnimator.setDuration(250);
        headerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                scrollOffset = ((Integer) valueAnimator.getAnimatedValue()).intValue();
                if (containerToolbar != null) {
                    containerToolbar.setTranslationY(scrollOffset);
                }
            }
        });
        headerAnimator.start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_disconnect_refresh:
                loadClothes(keyword);
                break;
            case R.id.container_filter_gender:
                showFilterDialog(0);
                break;
            case R.id.container_filter_sort_by:
                showFilterDialog(1);
                break;
            case R.id.btn_back:
                displayMode = 4;
                if (getActivity() instanceof FitNShopMainActivity) {
                    FitNShopMainActivity activity = (FitNShopMainActivity) getActivity();
                    ClothesListFragment frag = (ClothesListFragment) activity.findBackStackFragment(ClothesListFragment.TAG);
                    frag.setDisplayMode(3);
                    activity.closeFragment(TAG);
                }
                break;
            case R.id.btn_top:
                if (clothesList != null) {
                    clothesList.goToTop();
                    resetHeader();
                }
                break;
            case R.id.action_btn_menu:
                if (getActivity() instanceof FitNShopMainActivity) {
                    FitNShopMainActivity activity = (FitNShopMainActivity) getActivity();
                    activity.openMenu();
                }
                break;
            case R.id.action_btn_search:
                if (clothesList != null) {
                    clothesList.stopScroll();
                    // Opening the start screen is skipped while the list is still loading; the
                    // scroll is stopped either way.
                    if (!clothesList.isLoading()) {
                        displayMode = 0;
                        if (getActivity() instanceof FitNShopMainActivity) {
                            FitNShopMainActivity activity = (FitNShopMainActivity) getActivity();
                            activity.openStartFragment();
                            LogSender.sendLogAsync("SEARCH_BTN_CLI", "");
                        }
                    }
                }
                break;
            // The badge and the fit button share one handler that opens fitting mode on the
            // wishlist, with no item id.
            case R.id.action_btn_wishlist_count:
            case R.id.action_btn_fit:
                if (getActivity() instanceof FitNShopMainActivity) {
                    FitNShopMainActivity activity = (FitNShopMainActivity) getActivity();
                    activity.startFittingModeWithCharacter("wishlist", gender, null, TAG);
                    LogSender.sendLogAsync("FITBTN_CLI", "");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called when scrolling stops. A header hidden by less than half returns to 0, otherwise it
     * goes to -headerHeight. With headerHeight 300, an offset of -100 snaps to 0 and -200 snaps to
     * -300. Two 500 ms animators run together, one on the toolbar translation and one on the first
     * visible row's top, so both end at the same point.
     */
    private void snapHeader(final ListView list) {
        // Snap a partly shown header to fully shown or fully hidden.
        int topOffset = 0;
        int scrollAmt = 0;
        // Offsets already at 0 or -headerHeight are left alone, so a settled header does not
        // animate.
        if (scrollOffset != -headerHeight && scrollOffset != 0) {
            // headerHeight / 2 is integer division; an odd 301 splits at 150.
            if (-scrollOffset < (headerHeight / 2)) {
                //update the header position and listview position
                topOffset = list.getChildAt(0).getTop();
                scrollAmt = 0;
            } else {
                topOffset = list.getChildAt(0).getTop();
                scrollAmt = -headerHeight;
                //update the header position and listview position
            }

            int oldTopOffset = scrollOffset;
            // create animator
            ValueAnimator topOffsetAnimator = createHeaderAnimator(oldTopOffset, scrollAmt, 500, new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    scrollOffset = (int) valueAnimator.getAnimatedValue();
                    // apply header offset
                    if (containerToolbar != null) {
                        containerToolbar.setTranslationY(scrollOffset);
                    }
                }
            });
            topOffsetAnimator.start();

            // Read once before animating, so every frame places the same row at the animated top.
            final int firstVisibleItem = list.getFirstVisiblePosition();

            // create animator
            ValueAnimator clothesListAnimator = createHeaderAnimator(topOffset, scrollAmt, 500, new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int topOffset = (int) valueAnimator.getAnimatedValue();
                    list.setSelectionFromTop(firstVisibleItem, topOffset);
                }
            });
            clothesListAnimator.start();
        }
    }

    /**
     * Builds an eased animator from begin to end and leaves starting it to the caller.
     */
    private ValueAnimator createHeaderAnimator(int begin, int end, int duration, ValueAnimator.AnimatorUpdateListener updateListener) {
        ValueAnimator headerAnimator = ValueAnimator.ofInt(begin, end);
        headerAnimator.addUpdateListener(updateListener);
        headerAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        headerAnimator.setDuration(duration);
        return headerAnimator;
    }
}
