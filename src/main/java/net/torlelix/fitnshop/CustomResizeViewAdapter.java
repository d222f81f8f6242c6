/*
 * Feeds an AbsListView with rows. The item data is kept in ResizeItem objects, and getView turns
 * each one into a CustomResizeView, or returns the header and footer views set by the caller at
 * the first and last positions. Rows above the centre position are forced fully expanded and rows
 * below it collapsed, while the row at the centre keeps whatever height its view already has. A
 * recycled row view is reused only when it was built from an item with identical sizing, which a
 * weak map from view to item tracks. Images are requested from the image loader per row. clear()
 * releases the data, after which getCount reports -1.
 */
package net.torlelix.fitnshop;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.fitnshop.fixou.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.WeakHashMap;

import net.torlelix.fitnshop.analytics.BrandPage;
import net.torlelix.fitnshop.cache.ImageLoader2;

public class CustomResizeViewAdapter extends BaseAdapter {

    private final String TAG = "CustomResizeViewListAdpter";

    private ArrayList<ResizeItem> items;
    private View headerView;
    private View footerView;
    private Context context;
    private int centerPosition = 0;
    private ImageLoader2 imageLoader;

    /**
     * Fallback colours cycled by position: position 5 uses the second entry, since 5 % 4 = 1.
     */
    private int[] backgroundColors = new int[] {
            R.color.default_background_color_1,
            R.color.default_background_color_2,
            R.color.default_background_color_3,
            R.color.default_background_color_4,
    };

    private View.OnClickListener clickListener;

    /**
     * Records which item each row view was built from; with weak keys, an entry goes away once its
     * view is no longer referenced elsewhere.
     */
    private final WeakHashMap<View, ResizeItem> builtFrom = new WeakHashMap<View, ResizeItem>();

    /**
     * False when the view has no record (a is null), which forces a new view; the selected flag
     * counts because it fixes a new view's starting height.
     */
    private boolean sameSize(ResizeItem a, ResizeItem b) {
        return a != null && a.getExpandedHeight() == b.getExpandedHeight()
                && a.getCollapsedHeight() == b.getCollapsedHeight()
                && Float.compare(a.getRatio(), b.getRatio()) == 0
                && a.isSelectedFlag() == b.isSelectedFlag();
    }

    public CustomResizeViewAdapter(Context context, ImageLoader2 loader) {

        this.context = context;
        this.imageLoader = loader;
        items = new ArrayList<ResizeItem>();
    }

    public void addItem(int itemType, String name, String backgroundUrl, int paddingLeft, int paddingTop, String logoUrl,
                        int logoWidth, int logoHeight, int expandedHeight, int collapsedHeight, float ratio, boolean selected,
                        String title, String subTitle, int sort, int filter) {

        Log.i(TAG, "AddData()");
        items.add(new ResizeItem(itemType, name, backgroundUrl, paddingLeft, paddingTop, logoUrl, logoWidth, logoHeight, expandedHeight, collapsedHeight, ratio,
                selected, title, subTitle, sort, filter));

    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    public void setFooterView(View footerView) {
        this.footerView = footerView;
    }

    public void setItemClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setCenterPosition(int position) {
        this.centerPosition = position;
    }

    @Override
    public int getCount() {
        // Reports -1 once clear() has nulled the list.
        int count = -1;
        if (items == null) {
            Log.e(TAG, "getCount(), DataList is null!");
        } else {
            count = items.size();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        Object object = null;
        if (items == null) {
            Log.e(TAG, "getItem(), DataList is null!");
        } else {
            if (position < 0 || position >= items.size()) {
                Log.e(TAG, "getItem(), index is wrong, position = "
                        + position + ", dataList size = " + items.size());
            } else {
                object = items.get(position);
            }

        }
        return object;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public int getItemViewType(int position) {

        // Position 0 is the header slot and the last position is the footer slot, and both are
        // still backed by entries in items; with 5 items, positions 0, 4 and 1 to 3 give types 0,
        // 1 and 2.
        if (position == 0) {
            return 0;
        } else if (position == getCount() - 1) {
            return 1;
        } else {
            return 2;
        }

    }

    @Override
    public int getViewTypeCount() {
        // Matches the three values getItemViewType returns, so the list keeps separate recycling
        // pools for the header, the footer and ordinary rows.
        return 3;
    }

    // dynamic height setting
    public float getItemMaxHeight(int position) {

        // Unlike the getters below, this accepts position 0; it returns 0 for a bad position or a
        // cleared list.
        float height = 0;
        if (items == null) {
            Log.e(TAG, "GetItemMaxHeight(), DataList is null!");
        } else {
            if (position < 0 || position >= items.size()) {
                Log.e(TAG, "GetItemMaxHeight(), index is wrong, index = "
                        + position + ", dataList size = " + items.size());
            } else {

                height = (float) items.get(position).getExpandedHeight();
            }

        }
        return height;
    }


    public int getItemType(int position) {

        int itemType = -2;

        // Position 0 is excluded, so the header slot reports -2 here, as do out-of-range positions
        // and a cleared list.
        if (items != null && position  > 0 && position < items.size()) {
            itemType =  items.get(position).getViewType();
        }

        return itemType;
    }

    public String getItemName(int position) {

        String name = null;

        // Same bounds as getItemType: null for position 0, for out-of-range positions and after
        // clear().
        if (items != null && position > 0 && position < items.size()) {
            name =  items.get(position).getName();
        }

        return name;
    }

    public String getItemBackgroundUrl(int position) {

        String url = null;

        if (items != null && position > 0 && position < items.size()) {
            url = items.get(position).getBackgroundUrl();
        }

        return url;
    }

    public void setItemCallback(int position, BrandPage.Brand callback) {

        // A null callback is ignored and does not clear an existing one.
        if (callback == null) {
            return;
        }

        if (items != null && position > 0 && position < items.size()) {
            items.get(position).setCallback(callback);
        }
    }

    public BrandPage.Brand getItemCallback(int position) {

        BrandPage.Brand callback = null;

        if (items != null && position > 0 && position < items.size()) {
            callback = items.get(position).getCallback();
        }

        return callback;
    }

    // set Item View
    @Override
    public View getView(int position, View recyclingView, ViewGroup arg2) {

        Log.i(TAG, "getView(), position = " + position);
        View view = null;

        // set adapater view type
        int adapterViewType = getItemViewType(position);


        // A header or footer is used only if one was set; otherwise positions 0 and last fall
        // through and get an ordinary row view.
        if (headerView != null && adapterViewType == 0) { // set header
            view = headerView;
        } else if (footerView != null && adapterViewType == 1) { // set footer
            view = footerView;
            // dynamic height setting

            ResizeItem item = items.get(position);

            // The footer is resized only when it lies below the centre, to twice its item's
            // collapsed height (100 gives 200); its layout params must already be
            // AbsListView.LayoutParams for the cast.
            if (position > centerPosition) {

                AbsListView.LayoutParams param = (AbsListView.LayoutParams) footerView.getLayoutParams();

                param.height = item.getCollapsedHeight() * 2;

                footerView.setLayoutParams(param);
            }
        } else { // set View

            ResizeItem item = items.get(position);

            CustomResizeView resizeView = null;

            // A recycled view is reused only if it was built with the same heights, ratio and
            // selected flag. Only progress, title, insets, listener, tag, colour and images are set again below.
            if (recyclingView != null && recyclingView instanceof CustomResizeView
                    && sameSize(builtFrom.get(recyclingView), item)) {

                Log.i(TAG, "getView(), recycle view");
                resizeView = (CustomResizeView) recyclingView;
                view = resizeView;

            } else {
                Log.i(TAG, "getView(), make new view");
                resizeView = new CustomResizeView(context,
                        item.getExpandedHeight(), item.getCollapsedHeight(),
                        item.getRatio(), item.isSelectedFlag());
                // Records the item so that a later recycle of this view can compare sizes.
                builtFrom.put(resizeView, item);

                view = resizeView;
            }

            // The centre row gets no setProgress here, so a new view keeps the height from its
            // selected flag and a recycled one keeps its current height.
            if (position < centerPosition) {
                resizeView.setProgress(1);
            } else if (position > centerPosition) {
                resizeView.setProgress(0);
            }

            resizeView.setTitle(item.getTitle(), null);

            resizeView.setInsets(item.getPaddingLeft(), item.getPaddingTop(), item.getLogoWidth(),
                    item.getLogoHeight());

            resizeView.setOnClickListener(clickListener);
            // The tag carries the position, so the one shared click listener can tell the rows
            // apart.
            resizeView.setTag(position);
            resizeView.setDefaultColor(context.getResources().getColor(backgroundColors[position % backgroundColors.length]));
            // Both keys match the ones CustomResizeView.setImage accepts, and the loader is handed
            // the view itself.
            HashMap<String, Object> urls = new HashMap<String, Object>();
            urls.put("key_background_url", item.getBackgroundUrl());
            urls.put("key_logo_url", item.getLogoUrl());
            imageLoader.loadImages(urls, resizeView);
        }

        return view;
    }

    public void clear() {

        // Each item is emptied first and then the list is dropped, so after this the adapter must
        // not be asked for rows again.
        if (items != null) {
            int count = items.size();
            for (int i = 0; i < count; i++) {
                items.get(i).clear();
            }
            items.clear();
            items = null;
        }

        if (clickListener != null) {
            clickListener = null;
        }

        if (context != null) {
            context = null;
        }

    }

    /**
     * ResizeItem
     */
    public class ResizeItem {

        /**
         * Set once by the constructor; only the callback changes later, through setCallback.
         */
        private int viewType;
        private String name;
        private String backgroundUrl;
        private int paddingLeft;
        private int paddingTop;
        private String logoUrl;
        private int logoWidth;
        private int logoHeight;
        private int expandedHeight;
        private int collapsedHeight;
        private float ratio;
        private boolean selected;
        private String title;
        private String subtitle;
        private int sortOrder;
        private int flags;

        private BrandPage.Brand callback;

        public ResizeItem(int viewType, String name, String backgroundUrl, int paddingLeft, int paddingTop, String logoUrl, int logoWidth,
                          int logoHeight, int expandedHeight, int collapsedHeight, float ratio, boolean selected, String title, String subtitle, int sortOrder, int flags) {

            this.viewType = viewType;
            this.name = name;
            this.backgroundUrl = backgroundUrl;
            this.paddingLeft = paddingLeft;
            this.paddingTop = paddingTop;
            this.logoUrl = logoUrl;
            this.logoWidth = logoWidth;
            this.logoHeight = logoHeight;
            this.expandedHeight = expandedHeight;
            this.collapsedHeight = collapsedHeight;
            this.ratio = ratio;
            this.selected = selected;
            this.title = title;
            this.subtitle = subtitle;
            this.sortOrder = sortOrder;
            this.flags = flags;
        }

        /**
         * Zeroes or nulls every field except selected.
         */
        public void clear() {
            this.backgroundUrl = null;
            this.paddingLeft = 0;
            this.paddingTop = 0;
            this.logoUrl = null;
            this.logoWidth = 0;
            this.logoHeight = 0;
            this.expandedHeight = 0;
            this.collapsedHeight = 0;
            this.ratio = 0.0f;
            this.title = null;
            this.subtitle = null;
            this.sortOrder = 0;
            this.flags = 0;
            this.viewType = 0;
            this.name = null;
            this.callback = null;
        }

        public int getViewType() {
            return viewType;
        }

        public String getName() {
            return name;
        }

        public String getBackgroundUrl() {
            return backgroundUrl;
        }

        public int getPaddingLeft() {
            return paddingLeft;
        }

        public int getPaddingTop() {
            return paddingTop;
        }

        public String getLogoUrl() {
            return logoUrl;
        }

        public int getLogoWidth() {
            return logoWidth;
        }

        public int getLogoHeight() {
            return logoHeight;
        }

        public int getExpandedHeight() {
            return expandedHeight;
        }

        public int getCollapsedHeight() {
            return collapsedHeight;
        }

        public float getRatio() {
            return ratio;
        }

        public boolean isSelectedFlag() {
            return selected;
        }

        public String getTitle() {
            return title;
        }

        public void setCallback(BrandPage.Brand callback) {
            this.callback = callback;
        }

        public BrandPage.Brand getCallback() {
            return callback;
        }
    }
}
