/*
 * Shows clothing items in a horizontal RecyclerView with an add button as a trailing footer row,
 * and tracks each item's download state (0 not downloaded, 1 ready, 2 downloading), selection and
 * edit mode. Taps on a row go to ClothesItemHolder.onClick, which uses the shared downloading
 * flag, edit mode and the item's state to start a download, toggle fitting, cancel, delete or buy,
 * and reports each to the ClothesListener. The host reports download results back through
 * setDownloadProgress, setFittingItem and setNotDownloaded. These find the list entry by id
 * equality and repaint only the row's holder if it is on screen; the last two also clear the
 * downloading flag. Rows bound later get their look from bindHolder, which reads the same item
 * fields.
 */
package net.torlelix.fittingmodenative;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import net.torlelix.cache.AvatarManager.ClothData;
import net.torlelix.res.ResourceIds.ColorRes;
import net.torlelix.res.ResourceIds.DimenRes;
import net.torlelix.res.ResourceIds.DrawableRes;
import net.torlelix.res.ResourceIds.IdRes;
import net.torlelix.res.ResourceIds.LayoutRes;
import net.torlelix.res.ResourceIds.StringRes;
import net.torlelix.fittingmodenative.cache.ImageLoader;
import net.torlelix.fittingmodenative.dialog.ConfirmDialog;

public class ClothesListView extends RelativeLayout {
    private final String tag = ClothesListView.class.getSimpleName();
    /**
     * The value List.indexOf returns when no entry matches; each lookup by item compares against
     * it.
     */
    private final int lastIndex = -1;

    private RecyclerView recyclerView = null;
    private ClothesAdapter adapter = null;
    private ArrayList<ClothesItem> clothesItems = null;
    private ClothesListener listener = null;
    private ImageLoader imageLoader = null;
    /**
     * At most one network error dialog is kept; showNetworkError dismisses any earlier one before
     * building a new one.
     */
    private ConfirmDialog networkErrorDialog;

    /**
     * Set by startDownload and cleared by the cancel paths, setFittingItem and setNotDownloaded.
     * While it is set, the footer's add button is ignored and rows only honour cancel or delete.
     */
    private boolean downloading = false;

    /**
     * One row's data; the list holds these objects themselves, so changes made to them here are
     * visible to whoever else holds them.
     */
    public static class ClothesItem {
        public int category;
        public int id;
        public int version;
        public ClothData info;
        public ArrayList<Integer> optionIds = new ArrayList<Integer>();
        // 0: not downloaded, 1: ready, 2: downloading
        public int state = 0;
        /**
         * Decides whether bindHolder and updateSelection show the buy button and the highlighted
         * background.
         */
        public boolean selected = false;
        /**
         * Only disables the buy button, and only while the item is selected; the row stays
         * clickable.
         */
        public boolean disabled = false;

        @Override
        public boolean equals(Object o) {
            boolean result = false;
            // Two items are equal when their ids match, whatever their version, category or state,
            // so indexOf finds the list entry even for a separate instance with the same id.
            // Anything that isn't a ClothesItem falls back to Object identity.
            if (o instanceof  ClothesItem) {
                ClothesItem temp = (ClothesItem) o;
                result = this.id == temp.id;
            } else {
                result = super.equals(o);
            }
            return result;
        }
    }

    /**
     * Callbacks for the host. After OnDownloadStartClothesData, the host is expected to call back
     * setDownloadProgress and then setFittingItem or setNotDownloaded, which is what clears the
     * downloading flag.
     */
    public interface ClothesListener {
        void OnAddClothes();
        void OnDeleteClothesItem(ClothesItem clothesItem);
        void OnDownloadStartClothesData(ClothesItem clothesItem);
        void OnDownloadCancelClothesData(ClothesItem clothesItem);
        void OnFittingClothesItem(ClothesItem clothesItem);
        void OnBuyClothesItem(ClothesItem clothesItem);
    }

    /**
     * Common base, so the adapter can create and pass footer and item holders through one type.
     */
    private abstract class ClothesHolder extends RecyclerView.ViewHolder {

        public ClothesHolder(View v) {
            super(v);
        }
    }

    private class ClothesItemHolder extends ClothesHolder implements View.OnClickListener, View.OnLongClickListener {
        /**
         * The progress bar's maximum, so values given to setDownloadProgress are on a 0–100 scale;
         * 50 fills half the bar.
         */
        private final int maxProgress = 100;
        private final float enabledAlpha = 1.0f;
        /**
         * Thumbnails are drawn at half opacity until the item is ready, then at full opacity.
         */
        private final float dimAlpha = 0.5f;
        private RelativeLayout rootLayout;
        private ImageView defaultImage;
        private Button downloadButton;
        private ImageView thumbnail;
        private RelativeLayout downloadProgressContainer;
        private Button cancelDownloadButton;
        private ProgressBar progressBar;
        private Button deleteButton;
        private Button buyButton;

        public ClothesItemHolder(View view) {
            super(view);
            rootLayout = null;
            defaultImage = null;
            downloadButton = null;
            thumbnail = null;
            downloadProgressContainer = null;
            cancelDownloadButton = null;
            progressBar = null;
            deleteButton = null;
            buyButton = null;

            // With a null view every widget field stays null, and any later show call on this
            // holder would throw.
            if (view != null) {
                rootLayout = (RelativeLayout)view.findViewById(IdRes.clothes_list_item_root);
                defaultImage = (ImageView)view.findViewById(IdRes.clothes_list_item_default_image);
                downloadButton = (Button)view.findViewById(IdRes.clothes_list_item_btn_download_datas);
                thumbnail = (ImageView)view.findViewById(IdRes.clothes_list_item_clothes_thumbnial);
                downloadProgressContainer = (RelativeLayout)view.findViewById(IdRes.clothes_list_item_container_download_data_progress);
                cancelDownloadButton = (Button)view.findViewById(IdRes.clothes_list_item_btn_cancel_download_data);
                progressBar = (ProgressBar)view.findViewById(IdRes.clothes_list_item_progress_download_data);
                deleteButton = (Button)view.findViewById(IdRes.clothes_list_item_btn_delete_clothes);
                buyButton = (Button)view.findViewById(IdRes.clothes_list_item_btn_buy);

                progressBar.setMax(maxProgress);

                // One listener serves the root and all four buttons; onClick tells them apart by
                // view id.
                rootLayout.setOnClickListener(this);
                rootLayout.setOnLongClickListener(this);
                downloadButton.setOnClickListener(this);
                cancelDownloadButton.setOnClickListener(this);
                deleteButton.setOnClickListener(this);
                buyButton.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // The position is -1 when the holder has no current adapter position; such clicks are
            // dropped, as are positions outside the list.
            int pos = getAdapterPosition();
            if (pos < 0 || pos >= clothesItems.size()) {
                return;
            }

            ClothesItem clothesItem = clothesItems.get(pos);

            if (clothesItem == null) return;

            // During a download, only the downloading item's cancel or delete button cancels it,
            // and other items can only be deleted. The cancelled item's state is not reset here.
            if (downloading) {
                if (clothesItem.state == 2) { // downloading
                    if (id == IdRes.clothes_list_item_btn_cancel_download_data ||
                            id == IdRes.clothes_list_item_btn_delete_clothes) {
                        if (listener != null) {
                            listener.OnDownloadCancelClothesData(clothesItem);
                        }
                        // Clearing the flag lets the next row tap start another download.
                        downloading = false;
                    }
                } else {
                    if (id == IdRes.clothes_list_item_btn_delete_clothes) {
                        if (listener != null) {
                            listener.OnDeleteClothesItem(clothesItem);
                        }
                        if (clothesItems != null) {
                            // Removing by position shifts later items down by one;
                            // notifyDataSetChanged rebinds every row so positions and the footer
                            // stay aligned.
                            clothesItems.remove(pos);
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else {
                // In edit mode, a tap anywhere except a delete button only leaves edit mode, so
                // the first tap after a long-press never triggers an action.
                if (adapter != null && adapter.isEditMode() && id != IdRes.clothes_list_item_btn_delete_clothes) {
                    adapter.setEditMode(false);
                } else if (id == IdRes.clothes_list_item_root) {
                    if (clothesItem != null) {
                        // A root tap on a downloading item (state 2) falls through and does
                        // nothing.
                        switch (clothesItem.state) {
                            case 0: // not downloaded
                                startDownload(clothesItem);
                                break;

                            case 1: // ready
                                // Only the flag is flipped and reported; the row's buy button and
                                // background are not repainted here but follow on the next bind,
                                // updateSelection or clearSelection.
                                clothesItem.selected = !clothesItem.selected;
                                if (listener != null) {
                                    listener.OnFittingClothesItem(clothesItem);
                                }
                                break;
                        }
                    }
                } else if (id == IdRes.clothes_list_item_btn_download_datas) {
                    startDownload(clothesItem);
                } else if (id == IdRes.clothes_list_item_btn_cancel_download_data) {
                    // A ready item ignores cancel. Otherwise the state goes back to 0 and this row
                    // is redrawn at once with the download button showing.
                    if (clothesItem != null && clothesItem.state != 1) {
                        clothesItem.state = 0;
                        if (listener != null) {
                            listener.OnDownloadCancelClothesData(clothesItem);
                        }
                        showNotDownloaded();
                        downloading = false;
                    }
                } else if (id == IdRes.clothes_list_item_btn_delete_clothes) {
                    if (listener != null) {
                        listener.OnDeleteClothesItem(clothesItem);
                    }
                    if (clothesItems != null) {
                        clothesItems.remove(pos);
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (id == IdRes.clothes_list_item_btn_buy) {
                    if (listener != null && clothesItem != null) {
                        listener.OnBuyClothesItem(clothesItem);
                    }
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // A long-press on the root only turns edit mode on; it never turns it off.
            int pos = getAdapterPosition();
            if (pos < 0 || pos >= clothesItems.size()) {
                return false;
            }

            if (v.getId() == IdRes.clothes_list_item_root) {
                if (adapter != null) {
                    if (!adapter.isEditMode()) {
                        adapter.setEditMode(true);
                    }
                }
                // Returning true consumes the long-press, so the root's click handler does not
                // also fire.
                return true;
            }

            return false;
        }

        /**
         * The thumbnail stays hidden behind the default image until the loader's callback runs. A
         * row whose image never loads keeps the default image, and so does an item without info (its
         * data not loaded yet).
         */
        private void showNotDownloaded() {
            // Reads the item at this holder's current adapter position, so callers must invoke it
            // only while the holder is bound to a valid position.
            ClothesItem item = clothesItems.get(getAdapterPosition());
            if (item != null) {
                defaultImage.setVisibility(View.VISIBLE);
                downloadButton.setVisibility(View.VISIBLE);
                thumbnail.setVisibility(View.GONE);
                // Alpha is set before the image loads, so the thumbnail appears already dimmed
                // when the callback shows it.
                thumbnail.setAlpha(dimAlpha);

                if (item.info != null && item.info.thumbnailPath != null && imageLoader != null) {
                    imageLoader.display(thumbnail, clothesItems.get(getAdapterPosition()).info.thumbnailPath, new Runnable() {
                        @Override
                        public void run() {
                            defaultImage.setVisibility(View.GONE);
                            thumbnail.setVisibility(View.VISIBLE);
                        }
                    });
                }

                downloadProgressContainer.setVisibility(View.GONE);
            }
        }

        /**
         * Same image handling as showNotDownloaded, but shows the progress container and resets
         * the bar to 0. setDownloadProgress calls this only while the container is hidden, so
         * later updates don't reset the bar.
         */
        private void showDownloading() {
            ClothesItem item = clothesItems.get(getAdapterPosition());
            if (item != null) {
                defaultImage.setVisibility(View.VISIBLE);
                downloadButton.setVisibility(View.GONE);
                thumbnail.setVisibility(View.GONE);
                thumbnail.setAlpha(dimAlpha);

                if (item.info != null && item.info.thumbnailPath != null && imageLoader != null) {
                    imageLoader.display(thumbnail, clothesItems.get(getAdapterPosition()).info.thumbnailPath, new Runnable() {
                        @Override
                        public void run() {
                            defaultImage.setVisibility(View.GONE);
                            thumbnail.setVisibility(View.VISIBLE);
                        }
                    });
                }

                downloadProgressContainer.setVisibility(View.VISIBLE);
                cancelDownloadButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
            }
        }

        /**
         * Like the other show methods, but at full opacity with the download button and progress
         * hidden, so a ready row offers only its tap-to-fit action.
         */
        private void showReady() {
            ClothesItem item = clothesItems.get(getAdapterPosition());
            if (item != null) {
                defaultImage.setVisibility(View.VISIBLE);
                downloadButton.setVisibility(View.GONE);
                thumbnail.setVisibility(View.GONE);
                thumbnail.setAlpha(enabledAlpha);

                if (item.info != null && item.info.thumbnailPath != null && imageLoader != null) {
                    imageLoader.display(thumbnail, clothesItems.get(getAdapterPosition()).info.thumbnailPath, new Runnable() {
                        @Override
                        public void run() {
                            defaultImage.setVisibility(View.GONE);
                            thumbnail.setVisibility(View.VISIBLE);
                        }
                    });
                }

                downloadProgressContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds the add button at the end of the strip; taps are ignored while a download is running.
     */
    private class ClothesFooterHolder extends ClothesHolder implements View.OnClickListener {
        private Button addButton;

        public ClothesFooterHolder(View view) {
            super(view);

            if (view != null) {
                addButton = (Button)view.findViewById(IdRes.clothes_list_header_btn_add);

                addButton.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            if (downloading) return;

            int id = view.getId();
            if (id == IdRes.clothes_list_header_btn_add) {
                if (listener != null) {
                    listener.OnAddClothes();
                }
            }
        }
    }

    /**
     * Positions 0 to size-1 are items, and position size is the footer.
     */
    private class ClothesAdapter extends RecyclerView.Adapter {
        private boolean editMode = false;

        public ClothesAdapter() {
        }

        @Override
        public int getItemViewType(int position) {
            // With 3 items, positions 0–2 return type 2 (item) and position 3 returns type 1
            // (footer). With no list, the single position 0 is the footer.
            if (clothesItems == null || position == clothesItems.size()) {
                return 1; // footer
            } else {
                return 2;
            }
        }

        @Override
        public int getItemCount() {
            if (clothesItems != null) {
                // One extra position for the footer.
                return clothesItems.size() + 1;
            }

            return 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createHolder(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
            bindHolder((ClothesHolder)vh, position);
        }

        public void bindHolder(ClothesHolder holder, int position) {
            // Footer positions (position >= size) return here, so the cast below only ever sees
            // item holders. An empty or null list also binds nothing.
            if (holder == null || clothesItems == null || clothesItems.isEmpty() || position >= clothesItems.size()) return;

            Resources res = getResources();

            if (holder.itemView != null) {
                // Every row gets a fixed width and the height that leaves room for the buy button.
                // Only the first row gets a left margin, so with margin m the strip reads m, item,
                // m, item, m…
                RelativeLayout.LayoutParams lp = new LayoutParams(
                        (int)res.getDimension(DimenRes.clothes_horizontal_item_width),
                        (int)res.getDimension(DimenRes.clothes_horizontal_item_with_buy_btn_height));
                int margin = (int)res.getDimension(DimenRes.clothes_horizontal_item_margin);
                int leftMargin = 0;
                if (position == 0) {
                    leftMargin = (int)res.getDimension(DimenRes.clothes_horizontal_item_margin);
                }
                lp.setMargins(leftMargin, 0, margin, 0);
                holder.itemView.setLayoutParams(lp);
            }

            ClothesItemHolder cih = (ClothesItemHolder)holder;
            ClothesItem clothesItem = clothesItems.get(position);
            // A state other than 0–2 leaves the recycled row showing whatever it showed last.
            switch (clothesItem.state) {
                case 0: // not downloaded
                    cih.showNotDownloaded();
                    break;

                case 1: // ready
                    cih.showReady();
                    break;

                case 2: // downloading
                    cih.showDownloading();
                    break;
            }

            // The same selection painting is repeated in updateSelection and clearSelection for
            // rows that are already on screen.
            if (clothesItem.selected) {
                cih.buyButton.setVisibility(View.VISIBLE);
                cih.buyButton.setEnabled(!clothesItem.disabled);
                cih.rootLayout.setBackgroundColor(res.getColor(ColorRes.color_white_opacity_65));
            } else {
                cih.buyButton.setVisibility(View.GONE);
                cih.rootLayout.setBackgroundResource(DrawableRes.clothes_item_selection_bg);
            }

            // Rows bound after an edit-mode change read the flag here; rows already visible were
            // repainted by setDeleteButtonsVisible.
            if (editMode) {
                cih.deleteButton.setVisibility(View.VISIBLE);
            } else {
                cih.deleteButton.setVisibility(View.GONE);
            }
        }

        /**
         * View type 1 inflates the footer layout, and any other type inflates an item row.
         */
        public ClothesHolder createHolder(ViewGroup parent, int viewType) {
            ClothesHolder holder = null;

            LayoutInflater inflater = LayoutInflater.from(getContext());
            View v;

            if (viewType == 1) { // footer
                v = inflater.inflate(LayoutRes.layout_clothes_list_footer, parent, false);
                holder = new ClothesFooterHolder(v);
            } else { // item
                v = inflater.inflate(LayoutRes.layout_clothes_list_item, parent, false);
                holder = new ClothesItemHolder(v);
            }

            return holder;
        }

        /**
         * Acts only on a real change and repaints visible rows directly instead of rebinding the
         * whole list.
         */
        private void setEditMode(boolean isEdit) {
            boolean isChanged = (editMode != isEdit);
            if (isChanged) {
                editMode = isEdit;

                setDeleteButtonsVisible(isEdit);
            }
        }

        private boolean isEditMode() {
            return this.editMode;
        }
    }

    /**
     * The only constructor. Thumbnails load through the given loader; with a null loader every row
     * keeps its default image.
     */
    public ClothesListView(Context context, ImageLoader loader) {
        super(context);
        imageLoader = loader;
        init();
    }

    private void init() {
        inflate(getContext(), LayoutRes.layout_clothes_horizontal_list_view, this);

        recyclerView = (RecyclerView)findViewById(IdRes.clothes_horizontal_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(null);
        // With no view cache, rows scrolled back into view are rebound through bindHolder and pick
        // up state changed while they were off screen.
        recyclerView.setItemViewCacheSize(0);

        // The casts to LinearLayoutManager in scrollToItemById and setDeleteButtonsVisible rely on
        // this being the layout manager.
        LinearLayoutManager lm = new LinearLayoutManager(getContext());
        lm.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(lm);

        adapter = new ClothesAdapter();
        recyclerView.setAdapter(adapter);
    }

    public void setClothesListener(ClothesListener clothesListener) {
        listener = clothesListener;
    }

    /**
     * A null argument leaves the current list untouched. Otherwise the references are copied into
     * a new list, so the caller's later adds or removes don't affect it, but the item objects are
     * shared.
     */
    public void setItems(ArrayList<ClothesItem> items) {
        if (items == null) return;

        if (clothesItems != null) {
            clothesItems.clear();
            clothesItems = null;
        }

        clothesItems = new ArrayList<>();
        clothesItems.addAll(items);

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Matches on info.id, not on ClothesItem.id, so items without info always end up unselected.
     * Every item's flag is updated, but only rows currently on screen are repainted here.
     */
    public void updateSelection(int[] selectedItemIds) {
        if (clothesItems == null || recyclerView == null) return;

        int size = clothesItems.size();
        for (int i = 0; i < size; i++) {
            ClothesItem item = clothesItems.get(i);
            if (item == null) continue;

            boolean selected = false;
            for (int j = 0; j < selectedItemIds.length; j++) {
                if (item.info != null && item.info.id == selectedItemIds[j]) {
                    selected = true;
                    break;
                }
            }

            item.selected = selected;

            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);

            if (holder == null || !(holder instanceof ClothesItemHolder)) continue;

            ClothesItemHolder cih = (ClothesItemHolder)holder;

            if (item.selected) {
                cih.buyButton.setVisibility(View.VISIBLE);
                cih.buyButton.setEnabled(!item.disabled);
                cih.rootLayout.setBackgroundColor(getResources().getColor(ColorRes.color_white_opacity_65));
            } else {
                cih.buyButton.setVisibility(View.GONE);
                cih.rootLayout.setBackgroundResource(DrawableRes.clothes_item_selection_bg);
            }
        }
    }

    /**
     * Only items that were selected are changed. Positions below size always hold item holders,
     * which is why the cast here is to ClothesItemHolder.
     */
    public void clearSelection() {
        if (clothesItems == null) return;

        for (int i = 0, size = clothesItems.size(); i < size; i++) {
            ClothesItem item = clothesItems.get(i);
            if (item.selected) {
                item.selected = false;

                if (recyclerView != null) {
                    ClothesItemHolder cih = (ClothesItemHolder)recyclerView.findViewHolderForAdapterPosition(i);
                    if (cih != null) {
                        cih.buyButton.setVisibility(View.GONE);
                        cih.rootLayout.setBackgroundResource(DrawableRes.clothes_item_selection_bg);
                    }
                }
            }
        }
    }

    /**
     * Marks the matching list entry ready and selected, repaints its row if visible, and reports
     * it for fitting. The listener call sits inside the recyclerView check, which init always
     * satisfies.
     */
    public void setFittingItem(ClothesItem clothesItem) {
        if (clothesItem != null && clothesItems != null) {
            int itemIndex = clothesItems.indexOf(clothesItem);
            if (itemIndex != lastIndex) {
                ClothesItem entry = clothesItems.get(itemIndex);
                // The listener reads info, which the download set on the caller's copy.
                if (entry.info == null) entry.info = clothesItem.info;
                clothesItem = entry;
                clothesItem.state = 1; // ready
                clothesItem.selected = true;

                if (recyclerView != null) {
                    ClothesItemHolder holder = (ClothesItemHolder)recyclerView.findViewHolderForAdapterPosition(itemIndex);
                    if (holder != null) {
                        holder.showReady();
                    }

                    if (listener != null) {
                        listener.OnFittingClothesItem(clothesItem);
                    }
                }
            } else {
                Log.e(tag, "[ERROR]: itemIndex is Not founded");
            }
        }
        // Cleared even when the item isn't found, so a lost item cannot leave the list stuck in
        // download mode.
        downloading = false;
    }

    /**
     * Has no effect on items scrolled off screen; they show the download UI only after being
     * rebound with state 2.
     */
    public void setDownloadProgress(ClothesItem clothesItem, int progress) {
        if (clothesItem != null && clothesItems != null) {
            int itemIndex = clothesItems.indexOf(clothesItem);
            if (itemIndex != lastIndex) {
                if (recyclerView != null) {
                    ClothesItemHolder holder = (ClothesItemHolder)recyclerView.findViewHolderForAdapterPosition(itemIndex);
                    if (holder != null) {
                        if (holder.downloadProgressContainer.getVisibility() != View.VISIBLE) {
                            holder.showDownloading();
                        }

                        // Progress uses the 0–100 scale set by maxProgress.
                        holder.progressBar.setProgress(progress);
                    }
                }
            } else {
                Log.e(tag, "[ERROR]: itemIndex is Not founded");
            }
        }
    }

    /**
     * Resets the matching entry to state 0, redraws its row if visible and ends download mode;
     * used when a download fails or is abandoned.
     */
    public void setNotDownloaded(ClothesItem clothesItem) {
        if (clothesItem != null && clothesItems != null) {
            int itemIndex = clothesItems.indexOf(clothesItem);
            if (itemIndex != lastIndex) {
                clothesItem = clothesItems.get(itemIndex);
                clothesItem.state = 0; // not downloaded

                if (recyclerView != null) {
                    ClothesItemHolder holder = (ClothesItemHolder)recyclerView.findViewHolderForAdapterPosition(itemIndex);
                    if (holder != null) {
                        holder.showNotDownloaded();
                    }
                }
            } else {
                Log.e(tag, "[ERROR]: itemIndex is Not founded");
            }
        }
        downloading = false;
    }

    /**
     * Scrolls to the first item whose info.id matches, placing it at the start edge with offset 0.
     * Items without info never match.
     */
    public void scrollToItemById(int id) {
        if (clothesItems == null) return;

        for (int i = 0, size = clothesItems.size(); i < size; i++) {
            ClothesItem item = clothesItems.get(i);
            if (item != null && item.info != null && item.info.id == id) {
                if (recyclerView != null) {
                    LinearLayoutManager lm = (LinearLayoutManager)recyclerView.getLayoutManager();
                    lm.scrollToPositionWithOffset(i, 0);
                }
                break;
            }
        }
    }

    public boolean isEditMode() {
        return adapter != null ? adapter.isEditMode() : false;
    }

    public void setEditMode(boolean isEdit) {
        if (adapter != null) {
            adapter.setEditMode(isEdit);
        }
    }

    /**
     * The local lastIndex shadows the field and here means the last visible position. Only
     * on-screen rows are touched; others follow editMode in bindHolder.
     */
    private void setDeleteButtonsVisible(boolean visible) {
        if (recyclerView != null) {
            LinearLayoutManager lm = (LinearLayoutManager)recyclerView.getLayoutManager();
            if (lm != null) {
                int firstIndex = lm.findFirstVisibleItemPosition();
                int lastIndex = lm.findLastVisibleItemPosition();
                for (int i = firstIndex; i <= lastIndex; i++) {
                    RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(i);
                    if (vh != null) {
                        if (vh instanceof ClothesItemHolder) {
                            ClothesItemHolder holder = (ClothesItemHolder)vh;


                            if (visible) {
                                holder.deleteButton.setVisibility(View.VISIBLE);
                            } else {
                                holder.deleteButton.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * getContext() must be an Activity because of the cast. Touches outside the dialog don't close
     * it, so the user must choose retry or cancel.
     */
    public void showNetworkError(ConfirmDialog.ButtonListener listener) {
        if (networkErrorDialog != null) {
            if (networkErrorDialog.isShowing()) {
                networkErrorDialog.dismiss();
            }
            networkErrorDialog = null;
        }

        Resources res = getResources();
        networkErrorDialog = new ConfirmDialog((Activity)getContext(), 2);
        networkErrorDialog.setCanceledOnTouchOutside(false);
        networkErrorDialog.setTitleText(res.getString(StringRes.network_error_title));
        networkErrorDialog.setMessage(res.getString(StringRes.network_error_message));
        networkErrorDialog.setPositiveButtonText(res.getString(StringRes.retry));
        networkErrorDialog.setNegativeButtonText(res.getString(StringRes.cancel));

        networkErrorDialog.setButtonListener(listener);
        networkErrorDialog.show();
    }

    /**
     * With no network, nothing changes and a dialog is shown instead; retry calls this method
     * again, which shows a new dialog if the network is still down. The item must be in the list.
     * The row is not repainted here; it switches to the progress view when setDownloadProgress
     * first arrives.
     */
    private void startDownload(final ClothesItem clothesItem) {
        if (FittingModeUtils.isNetworkAvailable(getContext())) {
            if (clothesItem != null) {
                if (clothesItems != null) {
                    int itemIndex = clothesItems.indexOf(clothesItem);
                    if (itemIndex != lastIndex) {
                        clothesItem.state = 2; // downloading
                        downloading = true;
                        if (listener != null) {
                            listener.OnDownloadStartClothesData(clothesItem);
                        }
                    }
                }
            } else {
                Log.e(tag, "DownloadClothesData(), [ERROR] :: clothesItem is null");
            }
        } else {
            showNetworkError(new ConfirmDialog.ButtonListener() {
                @Override
                public void onPositiveClick(ConfirmDialog dialog) {
                    // The field is cleared before retrying so that a retry which fails again
                    // starts from no dialog.
                    if (networkErrorDialog != null) {
                        networkErrorDialog.dismiss();
                        networkErrorDialog = null;
                        startDownload(clothesItem);
                    }
                }

                @Override
                public void onNegativeClick(ConfirmDialog dialog) {
                    if (networkErrorDialog != null) {
                        networkErrorDialog.dismiss();
                        networkErrorDialog = null;
                    }
                }
            });
        }
    }

}
