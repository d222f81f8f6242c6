/*
 * Shows a horizontal, scrollable row of avatar choices with cancel and confirm buttons, and tracks
 * one selected item. loadItems builds drawables from AvatarHelper for the requested view type and
 * gives them to the adapter with a starting selection. The view holders and the adapter share the
 * outer selectedIndex: a tap moves the check mark on the visible holders, and binding restores the
 * mark on recycled holders. Item taps report the new index to the listener. Button taps report 0
 * for cancel or 1 for confirm, together with the current selection.
 */
package net.torlelix.fittingmodenative.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.torlelix.AvatarHelper;
import net.torlelix.resource.R;

public class AvatarRecyclerHorizontalSettingView extends RelativeLayout implements View.OnClickListener {

    private final String tag = "AvatarRecyclerHorizontalSettingView";
    private final int noId = -1;
    /**
     * Same value as RecyclerView.NO_POSITION, which getAdapterPosition returns while a holder's
     * position is not known, for example between a data change and the next layout pass.
     */
    private final int noPosition = -1;

    /**
     * Both callbacks carry the view type passed to loadItems, so one listener can serve several
     * rows; buttonId is 0 for cancel and 1 for confirm.
     */
    public interface AvatarRecyclerHorizontalSettingListener {
        public void OnClickAvatarRecyclerHorizontalSettingItem(int viewType, int selectedIndex);
        public void OnClickAvatarRecyclerHorizontalSettingButton(int viewType, int buttonId, int selectedIndex);
    }

    private AvatarRecyclerHorizontalSettingListener listener;

    /**
     * Stays -1 until loadItems runs; only 2 and 3 lead to items being loaded.
     */
    private int viewType = -1;
    private RecyclerView recyclerView;
    private SettingItemAdapter adapter;
    private Button positiveButton;
    private Button negativeButton;
    private int categoryId = 1;


    /**
     * One entry in the row; for type 2 the image is a state list that swaps pictures on the
     * selected state, and for type 3 the label is null.
     */
    private class SettingItem {
        Drawable image;
        String label;
    }

    /**
     * Reads the outer viewType when it is built, so holders must be created after loadItems has
     * set the type, and reads and writes the outer selectedIndex on taps.
     */
    private class SettingItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final String tag = "RecyclerSettingViewHolder";

        private ImageView itemImage, selectedIcon;
        private TextView itemText;

        public SettingItemViewHolder(View view) {
            super(view);

            if (view != null) {
                Resources resources = getResources();

                // The check-mark icon is added in code on top of the inflated layout and pinned to
                // the top right corner; the cast below needs the item root to be a ViewGroup, and
                // the alignment rule only applies if that root is a RelativeLayout.
                selectedIcon = new ImageView(view.getContext());
                int selectedIconSize = (int) resources.getDimension(R.dimen.avatar_recycler_horizontal_setting_mode_selected_icon_width);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(selectedIconSize, selectedIconSize);
                int margins = (int) resources.getDimension(R.dimen.avatar_recycler_horizontal_setting_mode_selected_icon_margin);
                params.setMargins(0, margins, margins, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                selectedIcon.setLayoutParams(params);
                selectedIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_selected));
                ((ViewGroup)view).addView(selectedIcon);

                itemImage = view.findViewById(R.id.avatar_setting_item_image_view);
                // Only the image listens for clicks, so taps on the label or the margins do not
                // change the selection.
                itemImage.setOnClickListener(this);

                // For other types itemText stays null, which is why onBindViewHolder touches the
                // text only for type 2.
                if (viewType == 2) {
                    itemText = view.findViewById(R.id.avatar_setting_item_text_view);
                    itemText.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onClick(View v) {
            if (v != null) {
                if (listener != null) {
                    int id = v.getId();
                    if (id == R.id.avatar_setting_item_image_view) {
                        int position = getAdapterPosition();
                        if (position != noPosition) {
                            // Keeps the old index so only two holders are updated directly instead
                            // of rebinding the list; going from 1 to 4 hides the mark on item 1
                            // and shows it on item 4.
                            int prevSelectedIndex = selectedIndex;
                            selectedIndex = position;

                            if (recyclerView != null) {
                                // Returns null for items that are off screen; those get the right
                                // state from onBindViewHolder later, because selectedIndex is
                                // already updated.
                                AvatarRecyclerHorizontalSettingView.SettingItemViewHolder vHolder = (AvatarRecyclerHorizontalSettingView.SettingItemViewHolder)recyclerView.findViewHolderForAdapterPosition(prevSelectedIndex);
                                if (vHolder != null) {
                                    vHolder.selectedIcon.setVisibility(View.INVISIBLE);
                                    vHolder.itemImage.setSelected(false);
                                }

                                // When the already selected item is tapped again, both lookups
                                // find the same holder, which is cleared and then set again, so it
                                // ends up selected.
                                vHolder = (AvatarRecyclerHorizontalSettingView.SettingItemViewHolder)recyclerView.findViewHolderForAdapterPosition(selectedIndex);
                                if (vHolder != null) {
                                    vHolder.selectedIcon.setVisibility(View.VISIBLE);
                                    vHolder.itemImage.setSelected(true);
                                }
                            }
                            // The listener is called on every valid tap, including a repeat tap on
                            // the item that is already selected.
                            if (listener != null)
                                listener.OnClickAvatarRecyclerHorizontalSettingItem(viewType, selectedIndex);
                        } else
                            Log.e(tag, "[ERROR] onClick - NO_POSITION");
                    }
                }
            }
        }
    }

    private class SettingItemAdapter extends RecyclerView.Adapter<AvatarRecyclerHorizontalSettingView.SettingItemViewHolder> {

        private final String tag = "RecyclerHorizontalSettingViewAdapter";

        /**
         * Rows with more than three items take the right-hand spacing from a different dimension
         * than shorter rows.
         */
        private final int marginThreshold = 3;
        private ArrayList<SettingItem> items = null;

        public SettingItemAdapter() {
            super();

            Log.i(tag, "RecyclerHorizontalSettingViewAdapter()+");
        }

        /**
         * A null list is ignored and the previous items stay shown; otherwise the list is stored
         * as given and the index becomes both the initial and the current selection.
         */
        public void setItems(ArrayList<SettingItem> settingItems, int initialSelectedIndex) {
            if (settingItems != null) {
                items = settingItems;
                initialSelection = initialSelectedIndex;
                selectedIndex = initialSelectedIndex;

                // Rebinds every visible holder so the check mark follows the new index.
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            return (items != null) ? items.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Every position reports the same type, which is the outer view's type.
            return AvatarRecyclerHorizontalSettingView.this.viewType;
        }

        @Override
        public void onBindViewHolder(AvatarRecyclerHorizontalSettingView.SettingItemViewHolder vHolder, int position) {
            if (vHolder != null && items != null) {
                Resources resources = getResources();

                if (viewType == 2) {
                    vHolder.itemImage.setImageDrawable(items.get(position).image);
                    vHolder.itemText.setText(items.get(position).label);
                } else {
                    vHolder.itemImage.setImageDrawable(items.get(position).image);
                }

                // With 5 items, position 0 gets the left edge margin plus normal spacing,
                // positions 1 to 3 get only spacing on the right, and position 4 gets no left
                // margin and the right edge margin. With a single item the first branch wins, so
                // the right edge margin is never used.
                if (vHolder.itemView != null) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            (int)resources.getDimension(R.dimen.avatar_recycler_horizontal_setting_mode_item_width),
                            (int)resources.getDimension(R.dimen.avatar_recycler_horizontal_setting_mode_item_height));
                    int marginLeft = 0;
                    int margin = (items != null && items.size() > AvatarRecyclerHorizontalSettingView.SettingItemAdapter.this.marginThreshold) ? (int)resources.getDimension(R.dimen.avatar_man_hair_item_margin) : (int)resources.getDimension(R.dimen.avatar_recycler_horizontal_setting_mode_item_margin);

                    if (position == 0) {
                        marginLeft = (int)resources.getDimension(R.dimen.avatar_recycler_horizontal_setting_mode_item_edge_of_left_margin);
                    } else if (position == (items.size() - 1)) {
                        marginLeft = 0;
                        margin = (int)resources.getDimension(R.dimen.avatar_recycler_horizontal_setting_mode_item_edge_of_right_margin);
                    }
                    params.setMargins(marginLeft, 0, margin, 0);
                    vHolder.itemView.setLayoutParams(params);
                }

                // Both states are set in each branch because a recycled holder still shows
                // whatever state it had for its previous position.
                if (position == selectedIndex) {
                    vHolder.selectedIcon.setVisibility(View.VISIBLE);
                    vHolder.itemImage.setSelected(true);
                } else {
                    vHolder.selectedIcon.setVisibility(View.INVISIBLE);
                    vHolder.itemImage.setSelected(false);
                }
            }
        }

        @Override
        public SettingItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            View view = null;
            // The outer view's type decides the layout. getItemViewType reports the same type, so
            // holders made for one type are not reused for another.
            if(AvatarRecyclerHorizontalSettingView.this.viewType == 2)
                view = inflater.inflate(R.layout.layout_avatar_recycler_setting_item_image_with_text, parent, false);
            else   view = inflater.inflate(R.layout.layout_avatar_recycler_setting_item_image, parent, false);

            return new AvatarRecyclerHorizontalSettingView.SettingItemViewHolder(view);
        }
    }

    /**
     * Shared by the holders, the adapter and onClick; setItems replaces the starting value.
     */
    private int selectedIndex = 0;
    private int initialSelection = 0;

    public AvatarRecyclerHorizontalSettingView(Context context) {
        super(context);

        Log.d(tag, "AvatarRecyclerHorizontalSettingView()+");
        initialize(context);
    }

    /**
     * Builds the view tree; it must run before loadItems or any click can do anything.
     */
    private void initialize(Context context) {
        Log.i(tag, "Initialize()+");

        // Passing this as the root attaches the layout to this view, so the lookups below search
        // its own children.
        View rootView = inflate(getContext(), R.layout.layout_avatar_recycler_horizontal_setting_view, this);
        recyclerView = rootView.findViewById(R.id.setting_menu_recycler_view);

        adapter = new SettingItemAdapter();
        recyclerView.setAdapter(adapter);
        // With no cache, views that scroll away go to the recycled pool and are rebound when they
        // return, so the selection drawn in onBindViewHolder always matches selectedIndex.
        recyclerView.setItemViewCacheSize(0);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        negativeButton = rootView.findViewById(R.id.button_negative);
        negativeButton.setText(getResources().getString(R.string.cancel));
        negativeButton.setOnClickListener(this);

        positiveButton = rootView.findViewById(R.id.button_positive);
        positiveButton.setText(getResources().getString(R.string.confirm));
        positiveButton.setOnClickListener(this);
    }

    /**
     * mode and categoryId are passed to AvatarHelper, and subId becomes the initial selection. An
     * unknown viewType is logged and returns before the adapter is touched, but this.viewType
     * already holds the new value.
     */
    public void loadItems(int viewType, int mode, int categoryId, int subId) {
        this.viewType = viewType;
        this.categoryId = mode;

        ArrayList<SettingItem> items = new ArrayList<>();
        // Type 2 shows labeled items with a selected-state image, type 3 shows image-only items
        switch (this.viewType) {
            case 2:
                ArrayList<AvatarHelper.AvatarItem> hairItems = AvatarHelper.getSelectableItems(getContext(), mode, categoryId);

                for (int i = 0; i < hairItems.size(); i++) {
                     AvatarHelper.AvatarItem faceItem = hairItems.get(i);
                    // The first image is drawn while state_selected is off and the second while
                    // itemImage.setSelected(true) is in effect.
                    StateListDrawable selector = new StateListDrawable();
                    // BitmapFactory.decodeFile returns null when the file cannot be decoded, and a
                    // BitmapDrawable with no bitmap draws nothing.
                    selector.addState(new int[]{-android.R.attr.state_selected}, new BitmapDrawable(getResources(), BitmapFactory.decodeFile(faceItem.imagePath)));
                    selector.addState(new int[]{android.R.attr.state_selected}, new BitmapDrawable(getResources(), BitmapFactory.decodeFile(faceItem.selectedImagePath)));

                    SettingItem item = new SettingItem();
                    item.image = selector;
                    item.label = faceItem.name;
                    items.add(item);
                }
                break;

            case 3:
                ArrayList<AvatarHelper.AvatarItem> clothingItems = AvatarHelper.getImageItems(getContext(), mode, categoryId);
                for (int i = 0; i < clothingItems.size(); i++) {
                    AvatarHelper.AvatarItem clothingItem = clothingItems.get(i);

                    SettingItem item = new SettingItem();
                    item.image = new BitmapDrawable(getResources(), BitmapFactory.decodeFile(clothingItem.imagePath));
                    item.label = null;
                    items.add(item);
                }
                break;

            default:
                Log.e(tag, "[ERROR] :: viewType is wrong, viewType: " + viewType);
                return;
        }

        // After release the adapter is null, so the items are built but not shown.
        if (adapter != null)
            adapter.setItems(items, subId);
    }

    /**
     * After this the button listeners are removed, and item taps find a null listener and report
     * nothing; loadItems no longer shows anything.
     */
    public void release() {
        Log.d(tag, "Finalize()+");
        if (recyclerView != null) {
            recyclerView.removeAllViews();
            recyclerView = null;
        }

        adapter = null;

        if (positiveButton != null) {
            positiveButton.setOnClickListener(null);
            positiveButton = null;
        }

        if (negativeButton != null) {
            negativeButton.setOnClickListener(null);
            negativeButton = null;
        }

        listener = null;
    }

    /**
     * Only the two buttons are handled. The selection passed on is the one from setItems unless an
     * item was tapped since.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int index = -1;
            int id = v.getId();

            if (id == R.id.button_negative)
                index = 0;
            else if (id == R.id.button_positive)
                index = 1;
            else {
                Log.e(tag, "wrong click");
                return;
            }

            if (listener != null)
                listener.OnClickAvatarRecyclerHorizontalSettingButton(viewType, index, selectedIndex);
        }
    }

    public void setListener(AvatarRecyclerHorizontalSettingListener settingListener) {
        listener = settingListener;
    }
}
