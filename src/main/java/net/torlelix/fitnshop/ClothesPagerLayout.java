/*
 * Shows a two-column list of clothing items fetched over the network, with an optional banner
 * carousel above it, and reports loads, scrolling and clicks to a ClothesListener. Every load goes
 * through requestClothes, which stops any running task, builds a query from the stored category
 * ids, keyword, brand code and filter, and merges the response into the shared items list.
 * ClothesAdapter then packs that list into rows of two. The list's scroll listener asks for 20
 * more items, starting at items.size(), when the last row is fully shown and totalCount says more
 * exist; pull-to-refresh reloads from zero. destroyLayout must be the last call, because it nulls
 * the fields every other method relies on.
 */
package net.torlelix.fitnshop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import com.fitnshop.fixou.R;

import net.torlelix.fitnshop.analytics.ItemPage;
import net.torlelix.fitnshop.analytics.NetworkTasks;
import net.torlelix.fitnshop.analytics.NetworkTasks.BannerInfoTask.BannerItem;
import net.torlelix.fitnshop.analytics.NetworkTasks.ClothesInfoTask;
import net.torlelix.fitnshop.analytics.NetworkTasks.ClothesInfoTask.ClothesInfoState;
import net.torlelix.fitnshop.analytics.NetworkTasks.TaskCallback;
import net.torlelix.fitnshop.cache.ImageLoader;
import net.torlelix.fitnshop.dialog.ConfirmDialog;
import net.torlelix.fitnshop.dialog.ConfirmDialog.ConfirmButtonListener;

public class ClothesPagerLayout extends LinearLayout {
    private final String logTag = ClothesPagerLayout.class.getSimpleName();
    /**
     * Items per row. ClothesAdapter maps row r to item indices 2r and 2r+1 through leftColumn and
     * rightColumn, so row 3 shows items 6 and 7.
     */
    private final int columnCount = 2;
    private final int leftColumn = 0;
    private final int rightColumn = 1;
    /**
     * Tag put on the clickable views of an empty cell. The index range check in itemClickListener
     * rejects it.
     */
    private final int noneValue = -1;
    /**
     * Currency codes that formatPrice compares against each item's currency. Any code other than
     * the first two, and a null currency, gets the dollar format.
     */
    private final String currencyKrw = "KRW";
    private final String currencyCny = "CNY";
    private final String currencyUsd = "UDS";
    /**
     * Won and yuan symbols are written after the number and the dollar symbol before it, because
     * formatPrice passes its arguments to priceFormat in a different order.
     */
    private final String wonSymbol = "원";
    private final String yuanSymbol = "元";
    private final String usdSymbol = "US $";
    private final String priceFormat = "%s%s";
    /**
     * Shown in place of the price, at halfAlpha opacity, for items whose sale type is 1.
     */
    private final String sampleLabel = "sample";
    private final float fullAlpha = 1.0f;
    private final float halfAlpha = 0.5f;

    private Context context = null;
    private ImageLoader imageLoader = null;
    private View spacerView;
    private View bannerHeader;
    /**
     * Both ids start at -2, the value the brand-only constructor passes. The banner header and
     * banner requests only happen when both ids are -1.
     */
    private int categoryId = -2;
    private int subCategoryId = -2;
    /**
     * A non-null keyword turns requestClothes into a name search and picks the no-results message
     * instead of the empty-category message.
     */
    private String searchKeyword = null;
    private String brandCode = null;
    /**
     * Sent to the server as the query's sortType.
     */
    private int filterType = 0;
    private ListView listView = null;
    private ClothesAdapter adapter = null;
    private ScrollTracker scrollTracker = null;
    private LinearLayout footerView = null;
    private TextView emptyView = null;
    private LayoutInflater inflater = null;
    private ClothesListener listener = null;
    /**
     * The running request, or null. While it is set, scroll-triggered paging is held back and
     * isLoading returns true. onResult, stopTask and destroyLayout clear it.
     */
    private ClothesInfoTask currentTask = null;
    private SwipeRefreshLayout refreshLayout = null;

    private int itemWidth;
    private int itemImageHeight;
    /**
     * Flat list of loaded items in server order. Cell positions and view tags are indices into it,
     * so they are only valid until the list is cleared or reloaded.
     */
    private ArrayList<ItemPage.Item> items = null;
    /**
     * Total reported by the last response. Paging continues while it exceeds items.size(), and
     * applyRowMargin compares the two to detect the real last row.
     */
    private int totalCount = 0;
    /**
     * Extra pixels added to initialHeight to give the end point of the refresh spinner's travel.
     */
    private final int LOAD_MORE_OFFSET = 200;

    private RadioGroup bannerRadioGroup;
    private ViewPager bannerPager;
    private BannerPagerAdapter bannerAdapter;
    /**
     * Keeps the banner page indicator in step with the pager whenever a new page settles.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int pos) {
            updateRadioIndex(pos);
        }

        @Override
        public void onPageScrolled(int pos, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int pos) {
        }
    };

    /**
     * Height given to the spacer header. The scroll listener compares it with the spacer's current
     * height to decide whether pull-to-refresh may start.
     */
    private int headerHeight;
    /**
     * Fixed copy of the starting height, used as the refresh spinner's start offset.
     */
    private final int initialHeight;

    /**
     * Stores the query settings before inflating, because initViews reads categoryId,
     * subCategoryId and initialHeight to decide on the banner header and the spinner offsets.
     */
    public ClothesPagerLayout(Context context, int currentHeight, ImageLoader imageLoader, int categoryId,
            int subCategoryId, String brandCode, int filterType) {
        super(context);

        this.context = context;
        this.imageLoader = imageLoader;
        this.categoryId = categoryId;
        this.subCategoryId = subCategoryId;
        this.brandCode = brandCode;
        this.filterType = filterType;

        headerHeight = currentHeight;
        initialHeight = currentHeight;

        // Inflation has to come before initViews, which looks up the refresh layout, the list and
        // the empty view in the inflated tree.
        inflate(this.context, R.layout.clothes_pager_item, this);
        initViews();
    }

    public ClothesPagerLayout(Context context, int currentHeight, ImageLoader imageLoader, String brandCode,
            int filterType) {
        // Brand-only variant. Passing -2 for both ids means no banner header is built and no
        // banners are requested.
        this(context, currentHeight, imageLoader, -2, -2, brandCode, filterType);
    }

    public void setListener(ClothesListener listener) {
        this.listener = listener;
    }

    @SuppressLint("ResourceAsColor")
    private void initViews() {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        itemWidth = getResources().getDimensionPixelSize(R.dimen.listview_item_width);
        itemImageHeight = getResources().getDimensionPixelSize(R.dimen.listview_item_clothes_image_height);
        items = new ArrayList<ItemPage.Item>();

        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.swiperefreshlayout);
        refreshLayout.setColorSchemeResources(R.color.refresh_color_scheme);
        refreshLayout.setProgressBackgroundColor(R.color.refresh_progress_background_color);
        // The spinner travels from initialHeight down to initialHeight + 200; for a 150-pixel
        // header that is 150 to 350.
        refreshLayout.setProgressViewOffset(true, initialHeight, initialHeight + LOAD_MORE_OFFSET);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);

                // refreshItems requests as many items as are already loaded, so a refresh does not
                // shrink the list to the first page.
                refreshItems();
            }
        });

        listView = (ListView)findViewById(R.id.page_item_listview);
        // Measures the pixel movement between scroll callbacks, which is then reported through
        // onScrolled.
        scrollTracker = new ScrollTracker(listView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (listener != null) {
                    listener.onListScrollStateChanged(ClothesPagerLayout.this, scrollState);
                }

                // Refresh is enabled only when three things hold: the list is idle, the spacer's
                // top is at 0 (the list is at its very top), and the spacer is still headerHeight
                // tall. In every other state it is disabled, so a downward drag in mid-list
                // scrolls instead of refreshing.
                if (refreshLayout != null && spacerView != null) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                            && spacerView.getTop() == 0
                            && spacerView.getLayoutParams().height == headerHeight) {
                        refreshLayout.setEnabled(true);
                    } else {
                        refreshLayout.setEnabled(false);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (scrollTracker != null && listener != null) {
                    // computeScrollDelta returns how far a row seen in both this callback and the
                    // previous one has moved.
                    int pixelsScrolled = scrollTracker.computeScrollDelta(firstVisibleItem, visibleItemCount);
                    listener.onScrolled(listView, firstVisibleItem, pixelsScrolled);
                }

                // Load the next page once the last row is fully shown and more items remain
                if (totalItemCount > 0 && totalCount > items.size()) {
                    // Example: with 10 list positions, first visible 6 and 4 visible, the last
                    // position is on screen. Its bottom must also equal the list height, so a
                    // partly clipped last row does not trigger a load.
                    if (firstVisibleItem + visibleItemCount == totalItemCount
                            && listView.getChildAt(visibleItemCount - 1).getBottom() == listView.getHeight()) {
                        // A running task blocks new page requests. Without this check,
                        // requestClothes would stop and restart it on every scroll callback.
                        if (currentTask == null) {
                            if (DeviceUtils.isNetworkConnected(context)) {
                                // The next page starts at the current item count; with 40 items
                                // loaded it asks for items 40 to 59.
                                requestClothes(items.size(), 20, brandCode, filterType);
                            } else {
                                showRetryDialog();
                            }
                        }
                    }
                }
            }
        });

        // The spacer is added as the first header, so it sits above the banner and the rows.
        spacerView = new View(context);
        AbsListView.LayoutParams spacerLp = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, headerHeight);
        spacerView.setLayoutParams(spacerLp);
        listView.addHeaderView(spacerView);

        // Uses the same condition requestClothes applies to first-page requests when deciding to
        // ask for banners.
        if (DeviceUtils.features.isBannerEnabled() && categoryId == -1 && subCategoryId == -1) {
            bannerHeader = LayoutInflater.from(getContext()).inflate(R.layout.list_banner_header, null);
            bannerRadioGroup = (RadioGroup)bannerHeader.findViewById(R.id.radio_group_page_count);
            bannerPager = (ViewPager)bannerHeader.findViewById(R.id.viewPager);
            bannerPager.addOnPageChangeListener(pageChangeListener);

            // While a finger is on the banner, neither the list nor the refresh layout may take
            // the gesture, so horizontal swipes reach the pager. Lifting or cancelling gives both
            // back. Returning false leaves the event to the pager.
            bannerPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                            listView.requestDisallowInterceptTouchEvent(true);

                            refreshLayout.setEnabled(false);
                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            listView.requestDisallowInterceptTouchEvent(false);

                            refreshLayout.setEnabled(true);
                            break;
                    }

                    return false;
                }
            });

            bannerAdapter = new BannerPagerAdapter();
            bannerPager.setAdapter(bannerAdapter);

            // The header row takes the pager's layout height. The header needs
            // AbsListView.LayoutParams to be placed in the list.
            int bannerHeight = bannerPager.getLayoutParams().height;
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, bannerHeight);
            bannerHeader.setLayoutParams(lp);
            listView.addHeaderView(bannerHeader);
        }

        // Headers are added before the adapter is set, because older platform versions of ListView
        // reject addHeaderView after setAdapter.
        adapter = new ClothesAdapter();
        listView.setAdapter(adapter);

        // Stays hidden until a response comes back with no items.
        emptyView = (TextView)findViewById(R.id.page_item_list_empty);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Buttons are created with their index as id in onResult, so page pos maps to button pos. The
     * bounds check covers moments when pages exist but the buttons were removed by refreshItems or
     * not yet built.
     */
    private void updateRadioIndex(int pos) {
        Log.d(logTag, "SetViewPageRadioIndex()+, index : " + pos);

        if (bannerRadioGroup != null && pos < bannerRadioGroup.getChildCount() && pos >= 0) {
            int id = bannerRadioGroup.getChildAt(pos).getId();
            if (id != RadioGroup.NO_ID) {
                bannerRadioGroup.check(id);
            }
        }
    }

    /**
     * Does nothing unless the context is FitNShopMainActivity. The first button retries the next
     * page from items.size() and reopens the dialog if still offline. The second button only
     * dismisses the dialog.
     */
    private void showRetryDialog() {
        if (context instanceof FitNShopMainActivity) {
            FitNShopMainActivity activity = (FitNShopMainActivity)context;
            activity.showNetworkErrorDialog(new ConfirmButtonListener() {
                @Override
                public void onFirstButtonClick(ConfirmDialog dialog) {
                    dialog.dismiss();

                    if (DeviceUtils.isNetworkConnected(context)) {
                        requestClothes(items.size(), 20, brandCode, filterType);
                    } else {
                        showRetryDialog();
                    }
                }

                @Override
                public void onSecondButtonClick(ConfirmDialog dialog) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Empties the list and redraws it. totalCount is left unchanged until the next response.
     */
    public void clearItems() {
        Log.d(logTag, "ClearClothesItem()+");

        if (items != null) {
            items.clear();
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Casts the context without checking, so this requires FitNShopMainActivity. The activity's
     * gender fills the brand code argument and its selected index fills the filter. The keyword is
     * reset to null.
     */
    public void requestItems() {
        Log.d(logTag, "RequestClothesItem()+");

        FitNShopMainActivity activity = (FitNShopMainActivity)context;
        reloadWith(null, activity.getGender(), activity.getSelectedIndex());
    }

    /**
     * Old items stay on screen until the response arrives; a response for start 0 clears them
     * before appending.
     */
    public void reloadWith(String searchKeyword, String brandCode, int filterType) {
        Log.d(logTag, "RequestClothesItem()+");

        this.searchKeyword = searchKeyword;
        this.brandCode = brandCode;
        this.filterType = filterType;

        // Always asks for the first 20 items from position 0.
        requestClothes(0, 20, this.brandCode, this.filterType);
    }

    /**
     * Clears the banners and their indicator, then reloads as many items as were shown: 60 loaded
     * means a request for items 0 to 59, and an empty list means the default 20. The list is
     * cleared first, so the rows disappear until the response arrives.
     */
    public void refreshItems() {
        if (bannerAdapter != null) {
            bannerAdapter.clearBanners();
        }

        if (bannerRadioGroup != null) {
            bannerRadioGroup.removeAllViews();
        }

        if (items != null) {
            int requestCount = 20;
            if (!items.isEmpty()) {
                requestCount = items.size();
                items.clear();
                adapter.notifyDataSetChanged();
            }

            requestClothes(0, requestCount, brandCode, filterType);
        }
    }

    /**
     * Rebinds thumbnails and wishlist state of the cells currently on screen without
     * notifyDataSetChanged. Each cell's item is found through holder.position, which bindItem set.
     * Hidden cells and out-of-range positions are skipped.
     */
    public void refreshCurrentItems() {
        Log.d(logTag, "RefreshCurrentItems()+");

        if (listView != null) {
            int childCount = listView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = listView.getChildAt(i);
                RowHolder rowHolder = (RowHolder)child.getTag();
                if (rowHolder != null) {
                    for (int j = 0; j < columnCount; j++) {
                        ItemHolder itemHolder = rowHolder.itemHolders[j];
                        if (itemHolder != null) {
                            int visibility = itemHolder.container.getVisibility();
                            if (visibility == View.VISIBLE) {
                                int index = itemHolder.position;
                                if (index >= 0 && index < items.size()) {
                                    ItemPage.Item item = items.get(index);
                                    // The placeholder background stays visible until the loader's
                                    // completion callback hides it.
                                    RelativeLayout background = itemHolder.thumbnailLayout.getBackgroundView();

                                    background.setVisibility(View.VISIBLE);
                                    String url = item.getThumbnailUrl();

                                    ImageView imageView = itemHolder.thumbnailLayout.getImageView();
                                    if (url != null && imageLoader != null) {
                                        imageView.setVisibility(View.VISIBLE);
                                        imageLoader.loadImageSized(imageView, url, itemWidth, itemImageHeight,
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        background.setVisibility(View.INVISIBLE);
                                                    }
                                                });
                                    } else {
                                        imageView.setVisibility(View.INVISIBLE);
                                    }

                                    DataManager dataManager = DataManager.getInstance(context);
                                    // Wishlist membership is looked up by the item id as a string.
                                    boolean checked = dataManager.containsItem(String.valueOf(item.getId()));
                                    itemHolder.wishlistCheck.setChecked(checked);

                                    if (checked) {
                                        FxLog.logError(logTag, "[L] RefreshCurrentItemWishlist : current item product id : " + item.getId());
                                    }
                                } else {
                                    Log.e(logTag, "ERROR :: index out.");
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops any fling first so it does not carry the list away after setSelection. Re-enables
     * refresh, because the list is now at its top.
     */
    public void goToTop() {
        Log.d(logTag, "GoToTheTopOfList()");

        if (listView != null) {
            stopScroll();
            listView.setSelection(0);
        }

        if (refreshLayout != null) {
            refreshLayout.setEnabled(true);
        }
    }

    public void stopScroll() {
        Log.d(logTag, "StopScroll()");

        if (listView != null) {
            // A zero-distance smooth scroll replaces and so ends any fling in progress.
            listView.smoothScrollBy(0, 0);
        }
    }

    public void stopTask() {
        Log.d(logTag, "StopTask()");

        if (currentTask != null) {
            currentTask.stopTask();
            currentTask = null;
        }
    }

    public boolean isLoading() {
        return currentTask != null;
    }

    /**
     * Only one request runs at a time: starting a new one stops the previous one. The sex argument
     * fills query.sex; callers pass the stored brand code there.
     */
    private void requestClothes(final int start, final int count, String sex, final int sortType) {
        Log.d(logTag, "RequestClothesItem()+, start : " + start + ", count : " + count);

        if (currentTask != null) {
            currentTask.stopTask();
            currentTask = null;
        }

        ClothesInfoTask.ClothesQuery query = new ClothesInfoTask.ClothesQuery();
        query.start = start;
        query.count = count;
        query.sex = sex;
        query.sortType = sortType;

        // A keyword search sends the name, and also the category id only when the brand filter
        // feature is on. A browse request sends both category ids.
        if (searchKeyword != null) {
            query.name = searchKeyword;

            if (DeviceUtils.features.isBrandFilterEnabled()) {
                query.brandId = categoryId;
            }
        } else {
            query.brandId = categoryId;
            query.cateId = subCategoryId;
        }

        // Banners are asked for only with the first page, under the same condition that built the
        // banner header.
        if (DeviceUtils.features.isBannerEnabled() && categoryId == -1 && subCategoryId == -1 && start == 0) {
            query.needBanners = true;
        }

        currentTask = NetworkTasks.startClothes(query, new TaskCallback() {
            @Override
            public void onStart() {
                if (listener != null) {
                    listener.onRequestStart();
                }
            }

            @Override
            public void onResult(int resultCode, Object data) {
                boolean isError = false;

                Log.d(logTag, "onFinishNetworkWorking()+");
                // Items is null only after destroyLayout, so the result is dropped.
                if (items == null) {
                    Log.e(logTag, "ERROR :: Layout destroy.");
                    return;
                }

                // Clearing the task before processing lets scroll paging and retries start again.
                currentTask = null;
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }

                // Only code -2 carries data to parse. Code -1 is neither parsed nor treated as an
                // error; every other code counts as an error.
                if (resultCode == -2) {
                    if (data != null && data instanceof ClothesInfoState) {
                        ClothesInfoState result = (ClothesInfoState)data;
                        ItemPage response = result.result;

                        // A response for position 0 replaces the list instead of extending it, and
                        // it is also the only one that updates banners.
                        if (result.query.start == 0) {
                            if (!items.isEmpty()) {
                                items.clear();
                            }

                            if (DeviceUtils.features.isBannerEnabled() && result.bannerList != null) {
                                BannerItem[] bannerItems = result.bannerList.result;
                                if (bannerItems != null && bannerItems.length > 0) {
                                    bannerAdapter.setBanners(bannerItems);
                                    if (bannerRadioGroup != null) {
                                        int radioCount = bannerRadioGroup.getChildCount();
                                        // The indicator is rebuilt only when the banner count
                                        // changes; otherwise the existing buttons are kept.
                                        if (bannerItems.length != radioCount) {
                                            if (radioCount > 0) {
                                                bannerRadioGroup.removeAllViews();
                                            }

                                            Resources res = getResources();
                                            int rbWidth = res.getDimensionPixelSize(R.dimen.banner_radio_btn_size);
                                            int rbHeight = res.getDimensionPixelSize(R.dimen.banner_radio_btn_size);
                                            int leftMargin = res.getDimensionPixelSize(R.dimen.banner_radio_btn_margin);
                                            int rightMargin = res.getDimensionPixelSize(R.dimen.banner_radio_btn_margin);

                                            // One LayoutParams instance is shared by every button,
                                            // all square at the radio button size.
                                            RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(rbWidth, rbHeight);
                                            lp.leftMargin = leftMargin;
                                            lp.rightMargin = rightMargin;

                                            for (int i = 0; i < bannerItems.length; i++) {
                                                RadioButton rb = new RadioButton(context);
                                                rb.setBackgroundResource(R.drawable.radio_ad);
                                                rb.setButtonDrawable(null);
                                                // The buttons only display the page; they take no
                                                // clicks or focus.
                                                rb.setClickable(false);
                                                rb.setFocusable(false);
                                                rb.setId(i);

                                                bannerRadioGroup.addView(rb, lp);
                                            }
                                        }

                                        // Selects the button for the page the pager is already
                                        // showing.
                                        updateRadioIndex(bannerPager.getCurrentItem());
                                    }
                                }
                            }
                        }

                        if (response != null) {
                            ItemPage.Item[] itemInfos = response.items;
                            // The server total is taken from every response. Appending in order
                            // keeps each item's index equal to its server position when pages
                            // arrive in sequence.
                            totalCount = response.total;
                            if (itemInfos != null) {
                                for (int i = 0; i < itemInfos.length; i++) {
                                    items.add(itemInfos[i]);
                                }
                            }

                            // An empty result hides the whole refreshable list and shows a
                            // message, chosen by whether a keyword search was made.
                            if (items.isEmpty()) {
                                if (searchKeyword == null) {
                                    emptyView.setText(getResources().getString(R.string.no_clothes));
                                } else {
                                    emptyView.setText(getResources().getString(R.string.search_no_result_msg));
                                }

                                refreshLayout.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            } else {
                                refreshLayout.setVisibility(View.VISIBLE);
                                emptyView.setVisibility(View.GONE);
                            }

                            adapter.notifyDataSetChanged();
                        } else {
                            Log.e(logTag, "ERROR :: clothesInfo data null.");
                            isError = true;
                        }
                    } else {
                        Log.e(logTag, "ERROR :: invalid data");
                        isError = true;
                    }
                } else {
                    if (resultCode != -1) {
                        Log.e(logTag, "ERROR :: network error, code : " + resultCode);
                        isError = true;
                    }
                }

                // An error with nothing loaded goes to the listener. With items already shown, the
                // retry dialog offers to fetch the next page.
                if (isError) {
                    if (items == null || items.isEmpty()) {
                        if (listener != null) {
                            listener.onRequestError(resultCode);
                        }
                    } else {
                        showRetryDialog();
                    }
                }

                // Reported after every result, including errors and code -1.
                if (listener != null) {
                    listener.onTotalCountChanged(totalCount);
                }
            }
        });
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Stops the task first; a result that still arrives finds items null and returns. It then
     * detaches the headers and footer, drops the click listeners on every on-screen cell, unhooks
     * the adapter, and nulls the shared fields. No other method should be called after this.
     */
    public void destroyLayout() {
        Log.d(logTag, "FNSPagerLayout DestroyLayout() +");

        if (currentTask != null) {
            currentTask.stopTask();
            currentTask = null;
        }

        if (scrollTracker != null) {
            scrollTracker.release();
            scrollTracker = null;
        }

        if (bannerRadioGroup != null) {
            bannerRadioGroup.removeAllViews();
            bannerRadioGroup = null;
        }

        if (bannerAdapter != null) {
            bannerAdapter.releaseBanners();
            bannerAdapter = null;
        }

        if (bannerPager != null) {
            bannerPager.removeOnPageChangeListener(pageChangeListener);
            bannerPager = null;
        }

        if (listView != null) {
            if (bannerHeader != null) {
                listView.removeHeaderView(bannerHeader);
                bannerHeader = null;
            }

            if (spacerView != null) {
                listView.removeHeaderView(spacerView);
                spacerView = null;
            }

            if (footerView != null) {
                listView.removeFooterView(footerView);
                footerView = null;
            }

            int childCount = listView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = listView.getChildAt(i);
                RowHolder rowHolder = (RowHolder)child.getTag();
                if (rowHolder != null) {
                    if (rowHolder.itemHolders != null) {
                        for (int j = 0; j < columnCount; j++) {
                            ItemHolder itemHolder = rowHolder.itemHolders[j];
                            itemHolder.container = null;
                            itemHolder.thumbnailLayout.setOnClickListener(null);
                            itemHolder.wishlistCheck.setOnClickListener(null);
                            itemHolder.descriptionLayout.setOnClickListener(null);
                        }
                    }
                }

                // Clearing the tag drops the row's references to its holders.
                child.setTag(null);
            }

            listView.setAdapter(null);
            listView.setOnTouchListener(null);
            listView = null;
        }

        removeAllViews();

        if (items != null) {
            items.clear();
            items = null;
        }

        context = null;
        imageLoader = null;
        inflater = null;
        listener = null;
        refreshLayout = null;
        adapter = null;
        emptyView = null;
        itemClickListener = null;
    }

    // Each list row shows two items side by side
    private class ClothesAdapter extends BaseAdapter {
        public ClothesAdapter() {
        }

        /**
         * Rows are items divided by two, rounded up: 5 items give 3 rows, and the last row has
         * only a left item.
         */
        @Override
        public int getCount() {
            int count = 0;

            if (items != null) {
                count = items.size();
                if (count % 2 == 0) {
                    count = count / columnCount;
                } else {
                    count = (count / columnCount) + 1;
                }
            }

            return count;
        }

        /**
         * Returns the pair for a row. For row 2 of 5 items, index 5 is not below 5, so the left is
         * item 4 and the right is null.
         */
        @Override
        public Object getItem(int position) {
            ItemPage.Item[] itemInfos = null;

            if (items != null) {
                itemInfos = new ItemPage.Item[columnCount];
                if ((columnCount * position) + rightColumn < items.size()) {
                    itemInfos[leftColumn] = items.get((columnCount * position) + leftColumn);
                    itemInfos[rightColumn] = items.get((columnCount * position) + rightColumn);
                } else {
                    itemInfos[leftColumn] = items.get((columnCount * position) + leftColumn);
                    itemInfos[rightColumn] = null;
                }
            }

            return itemInfos;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Positions here count rows only; the ListView keeps its headers outside this adapter. A
         * new row inflates one item layout into each half and caches the holders in its tag; a
         * recycled row reuses them. Margins are reapplied on every bind.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int leftIndex = (position * columnCount) + leftColumn;
            int rightIndex = (position * columnCount) + rightColumn;

            RowHolder rowHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout_clothes_listview_row, parent, false);

                rowHolder = new RowHolder();
                rowHolder.itemHolders = new ItemHolder[columnCount];
                rowHolder.itemHolders[leftColumn] = new ItemHolder();
                rowHolder.itemHolders[rightColumn] = new ItemHolder();
                rowHolder.rowContainer = (LinearLayout)convertView.findViewById(R.id.item_container);

                LinearLayout leftItemLayout = (LinearLayout)convertView.findViewById(R.id.layout_listview_row_left);
                LinearLayout rightItemLayout = (LinearLayout)convertView.findViewById(R.id.layout_listview_row_right);
                inflater.inflate(R.layout.layout_clothes_item, leftItemLayout, true);
                inflater.inflate(R.layout.layout_clothes_item, rightItemLayout, true);

                initHolder(rowHolder.itemHolders[leftColumn], leftItemLayout);
                initHolder(rowHolder.itemHolders[rightColumn], rightItemLayout);

                convertView.setTag(rowHolder);
            } else {
                rowHolder = (RowHolder)convertView.getTag();
            }

            if (rowHolder != null) {
                applyRowMargin(rowHolder.rowContainer, position);
                bindItem(rowHolder.itemHolders[leftColumn], leftIndex);
                bindItem(rowHolder.itemHolders[rightColumn], rightIndex);
            }

            return convertView;
        }

        /**
         * Every cell shares itemClickListener, which tells the three views apart by id. The touch
         * listener mirrors the press state onto the description image, since the surrounding
         * layout is what receives the touch. It returns false so the click still fires.
         */
        private void initHolder(final ItemHolder holder, View view) {
            holder.container = (LinearLayout)view;
            holder.thumbnailLayout = (ThumbnailLayout)view.findViewById(R.id.thumbnail_layout);
            holder.wishlistCheck = (CheckBox)view.findViewById(R.id.add_wishlist);
            holder.descriptionLayout = (RelativeLayout)view.findViewById(R.id.layout_descripton);
            holder.descriptionImage = (ImageView)view.findViewById(R.id.description);

            holder.thumbnailLayout.setOnClickListener(itemClickListener);
            holder.wishlistCheck.setOnClickListener(itemClickListener);
            holder.descriptionLayout.setOnClickListener(itemClickListener);
            holder.descriptionLayout.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            holder.descriptionImage.setPressed(true);

                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                            holder.descriptionImage.setPressed(false);

                            break;

                    }

                    return false;
                }
            });

            holder.brandText = (TextView)view.findViewById(R.id.item_brand);
            holder.nameText = (TextView)view.findViewById(R.id.item_name);
            holder.priceText = (TextView)view.findViewById(R.id.item_price);
        }

        /**
         * An index past the list marks the cell empty. Every view field is overwritten in both
         * branches, so a recycled cell shows nothing from its earlier item.
         */
        private void bindItem(ItemHolder holder, int index) {
            if (index < items.size()) {
                holder.container.setVisibility(View.VISIBLE);

                ItemPage.Item item = items.get(index);
                // Read back by refreshCurrentItems to rebind this cell.
                holder.position = index;

                String url = item.getThumbnailUrl();
                final RelativeLayout background = holder.thumbnailLayout.getBackgroundView();
                background.setVisibility(View.VISIBLE);

                ImageView imageView = holder.thumbnailLayout.getImageView();
                if (url != null && imageLoader != null) {
                    imageView.setVisibility(View.VISIBLE);
                    imageLoader.loadImageSized(imageView, url, itemWidth, itemImageHeight, new Runnable() {
                        @Override
                        public void run() {
                            background.setVisibility(View.INVISIBLE);
                        }
                    });
                } else {
                    imageView.setVisibility(View.INVISIBLE);
                }

                DataManager dataManager = DataManager.getInstance(context);
                boolean checked = dataManager.containsItem(String.valueOf(item.getId()));
                holder.wishlistCheck.setChecked(checked);

                if (checked) {
                    FxLog.logError(logTag, "[L] SetDataInView(), product id : " + item.getId());
                }

                // itemClickListener reads these index tags to find the clicked item.
                holder.thumbnailLayout.setTag(index);
                holder.wishlistCheck.setTag(index);
                holder.descriptionLayout.setTag(index);

                // Sale type 1 shows the sample label at half opacity and disables the description
                // button.
                if (item.getSaleType() == 1) {
                    holder.descriptionLayout.setEnabled(false);
                    holder.descriptionImage.setVisibility(View.INVISIBLE);
                    holder.priceText.setText(sampleLabel);
                    holder.priceText.setAlpha(halfAlpha);
                } else {
                    holder.descriptionLayout.setEnabled(true);
                    holder.descriptionImage.setVisibility(View.VISIBLE);
                    holder.priceText.setText(formatPrice(item.getCurrency(), item.getItemPrice()));
                    holder.priceText.setAlpha(fullAlpha);
                }

                holder.brandText.setText(item.getBrandName().toUpperCase());
                holder.nameText.setText(item.getName());
            } else {
                // INVISIBLE rather than GONE, so the empty cell still takes up its half of the
                // row.
                holder.container.setVisibility(View.INVISIBLE);
                holder.position = -1;

                ImageView imageView = holder.thumbnailLayout.getImageView();
                imageView.setVisibility(View.INVISIBLE);
                if (imageLoader != null) {
                    imageLoader.loadImage(imageView, null, null);
                }

                holder.thumbnailLayout.setTag(noneValue);
                holder.wishlistCheck.setTag(noneValue);
                holder.descriptionLayout.setTag(noneValue);
                holder.descriptionLayout.setEnabled(false);
                holder.descriptionImage.setVisibility(View.INVISIBLE);
                holder.brandText.setText("");
                holder.nameText.setText("");
                holder.priceText.setText("");
            }
        }

        /**
         * Examples: KRW 12500 becomes "12,500원", CNY 99.5 becomes "99.50元", and any other currency
         * at 19.9 becomes "US $19.90". DecimalFormat uses the default locale's grouping and
         * decimal characters.
         */
        private String formatPrice(String currency, double price) {
            if (currency == null) {
                currency = currencyUsd;
            }

            String priceString;
            if (currency.equals(currencyKrw)) {
                java.text.DecimalFormat formatter = new java.text.DecimalFormat("#,##0");
                priceString = String.format(priceFormat, formatter.format(price), wonSymbol);
            } else if (currency.equals(currencyCny)) {
                java.text.DecimalFormat formatter = new java.text.DecimalFormat("#,##0.00");
                priceString = String.format(priceFormat, formatter.format(price), yuanSymbol);
            } else {
                java.text.DecimalFormat formatter = new java.text.DecimalFormat("#,##0.00");
                priceString = String.format(priceFormat, usdSymbol, formatter.format(price));
            }

            return priceString;
        }

        /**
         * The first row gets a top margin. The last row gets a bottom margin only once every item
         * is loaded, so a row that is last only while more pages wait gets none. Both margins are
         * set on every call so that recycled rows lose old margins. The cast requires the row
         * container to sit in a RelativeLayout.
         */
        private void applyRowMargin(View view, int position) {
            int topMargin = 0;
            int bottomMargin = 0;

            if (position == 0) {
                topMargin = getResources().getDimensionPixelSize(R.dimen.listview_margin_top);
            } else if (totalCount == items.size() && position == getCount() - 1) {
                bottomMargin = getResources().getDimensionPixelSize(R.dimen.listview_margin_bottom);
            }

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)view.getLayoutParams();
            lp.topMargin = topMargin;
            lp.bottomMargin = bottomMargin;
            view.setLayoutParams(lp);
        }
    }

    /**
     * Stored as each row view's tag, holding one ItemHolder per column.
     */
    private class RowHolder {
        ItemHolder[] itemHolders;
        LinearLayout rowContainer;
    }

    /**
     * position is the item index shown, or -1 for an empty cell.
     */
    private class ItemHolder {
        int position;
        LinearLayout container;
        ThumbnailLayout thumbnailLayout;
        CheckBox wishlistCheck;
        RelativeLayout descriptionLayout;
        ImageView descriptionImage;
        TextView brandText;
        TextView nameText;
        TextView priceText;
    }

    /**
     * The banner list is created on the first setBanners call. getItemPosition returns
     * POSITION_NONE, so every change rebuilds all pages instead of keeping stale ones.
     */
    private class BannerPagerAdapter extends PagerAdapter {
        private final String tagName = "ViewPagerAdapter";
        private ArrayList<BannerItem> banners;

        public void clearBanners() {
            if (banners != null) {
                banners.clear();
            }

            notifyDataSetChanged();
        }

        /**
         * Null or empty arrays are ignored, so the current banners stay.
         */
        private void setBanners(BannerItem[] bannerArray) {
            if (bannerArray != null && bannerArray.length > 0) {
                if (banners == null) {
                    banners = new ArrayList<BannerItem>();
                } else {
                    banners.clear();
                }

                for (int i = 0; i < bannerArray.length; i++) {
                    banners.add(bannerArray[i]);
                }

                notifyDataSetChanged();
            }
        }

        /**
         * The click listener captures the page position and checks it against the list when
         * clicked, because the list may have been cleared since the page was built.
         */
        @Override
        public Object instantiateItem(View container, final int position) {
            LayoutInflater inflater = (LayoutInflater)container.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.home_pager_item, null);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener != null && banners != null && position < banners.size()) {
                        listener.onBannerClick(banners.get(position));
                    }
                }

            });

            if (banners != null && position < banners.size()) {
                ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
                imageView.setBackgroundColor(Color.WHITE);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                BannerItem bannerItem = banners.get(position);
                imageLoader.loadImage(imageView, bannerItem.image, null);
            }

            ((ViewPager)container).addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            ((ViewPager)container).removeView((View)view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public int getCount() {
            return banners != null ? banners.size() : 0;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        public void releaseBanners() {
            if (banners != null) {
                banners.clear();
                banners = null;
            }
        }
    }

    /**
     * Each branch reads the item index from the view's tag and ignores -1 or any index no longer
     * in the list. A thumbnail click that the listener accepts also ticks the sibling wishlist
     * checkbox. For the checkbox itself, the state has already flipped when onClick runs, so a
     * false result from the listener flips it back.
     */
    private OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.thumbnail_layout:
                    if (listener != null) {
                        int index = (Integer)view.getTag();
                        if (index >= 0 && index < items.size()) {
                            ItemPage.Item item = items.get(index);
                            boolean start = listener.onThumbnailClick(item);
                            if (start) {
                                ViewGroup parent = (ViewGroup)view.getParent();
                                for (int i = 0; i < parent.getChildCount(); i++) {
                                    View child = parent.getChildAt(i);
                                    if (child.getId() == R.id.add_wishlist) {
                                        CheckBox checkBox = (CheckBox)child;
                                        checkBox.setChecked(true);

                                        break;
                                    }
                                }
                            }
                        }
                    }
                    break;

                case R.id.add_wishlist:
                    if (listener != null) {
                        int index = (Integer)view.getTag();
                        if (index >= 0 && index < items.size()) {
                            ItemPage.Item item = items.get(index);
                            CheckBox checkBox = (CheckBox)view;
                            boolean result = listener.onWishlistToggle(item, checkBox.isChecked());
                            if (!result) {
                                checkBox.setChecked(!checkBox.isChecked());
                            }
                        }
                    }
                    break;

                case R.id.layout_descripton:
                    if (listener != null) {
                        int index = (Integer)view.getTag();
                        if (index >= 0 && index < items.size()) {
                            ItemPage.Item item = items.get(index);
                            listener.onDescriptionClick(item);
                        }
                    }
                    break;
            }
        }
    };

    @SuppressLint("UseSparseArrays")
    private class ScrollTracker {
        private SparseArray<Integer> previousTops;
        private AbsListView listView;

        public ScrollTracker(AbsListView listview) {
            listView = listview;
        }

        // Returns how far the first row visible in both the previous and the current pass has moved
        public int computeScrollDelta(int firstVisibleItem, int visibleItemCount) {
            int pixelsScrolled = 0;

            // Example: the previous pass saw positions 3 to 6 and this one sees 4 to 7. Keys are
            // checked in ascending order, so 4 is the first shared key; a top that moved from 100
            // to 40 returns -60. The result is 0 on the first call or when no position is shared,
            // as after a fast jump.
            final SparseArray<Integer> oldTops = previousTops;
            previousTops = new SparseArray<>();

            for (int i = 0; i < visibleItemCount; i++) {
                // Child indices and firstVisibleItem both count header views, so keys stay
                // consistent with the list's own positions.
                int firstTop = listView.getChildAt(i).getTop();
                previousTops.put(firstVisibleItem + i, Integer.valueOf(firstTop));
            }

            if (oldTops != null) {
                for (int i = 0; i < oldTops.size(); i++) {
                    int index = oldTops.keyAt(i);
                    int firstTop = oldTops.get(index).intValue();
                    Integer secondTop = previousTops.get(index);
                    if (secondTop != null) {
                        pixelsScrolled = secondTop.intValue() - firstTop;
                        return pixelsScrolled;
                    }
                }
            }

            return pixelsScrolled;
        }

        /**
         * Drops the stored tops and the list reference; computeScrollDelta cannot be used
         * afterwards.
         */
        public void release() {
            if (previousTops != null) {
                previousTops.clear();
                previousTops = null;
            }

            listView = null;
        }
    }

    /**
     * Callbacks from the layout. onThumbnailClick returning true ticks the item's wishlist box.
     * onWishlistToggle returning false reverts the box to its state before the click.
     */
    public interface ClothesListener {
        public void onRequestStart();

        public void onRequestError(int errorCode);

        public void onTotalCountChanged(int totalCount);

        public void onScrolled(ListView listView, int firstVisibleItem, int pixelsScrolled);

        public void onListScrollStateChanged(ClothesPagerLayout layout, int scrollState);

        public boolean onThumbnailClick(ItemPage.Item item);

        public boolean onWishlistToggle(ItemPage.Item item, boolean checked);

        public void onDescriptionClick(ItemPage.Item item);

        public void onBannerClick(BannerItem bannerItem);
    }
}
