/*
 * Provides an Android panel for editing avatar body measurements. It offers an easy menu of three
 * checkboxes and a detailed horizontal list, and either one opens a SeekBar for the chosen
 * measurement. Values live in two maps keyed by menu index 0 to 13: allBodySizeInfos keeps what
 * initBodySizeMenu loaded and is reported on cancel, while bodySizeInfos holds copies that the
 * slider edits and confirm reports. selectedKey ties together the checked item, the slider and the
 * refresh after a drag. A host must construct the view, set a listener and call initBodySizeMenu
 * before updates or clicks, because later code reads map entries without checking them.
 */
package net.torlelix.fittingmodenative.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.torlelix.AvatarHelper;
import net.torlelix.BodySizeData;
import net.torlelix.res.ResourceIds;
import net.torlelix.fittingmodenative.FittingModeUtils;

/**
 * Acts as its own click and SeekBar listener, so every checkbox, button and the slider route back
 * into onClick and the three tracking callbacks at the end. The nested adapter and holder read the
 * outer maps, gender, age and selectedKey directly.
 */
public class BodySizeSettingView    extends RelativeLayout
                                    implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    //region [Variable]
    // =============== Easy Body Size Setting Menu ==============
    private RelativeLayout easySettingLayout = null;
    /**
     * Holds the three easy checkboxes as children. updateEasyMenu walks these children and reads
     * each one's integer tag as a map key; any child that is not a CheckBox is skipped.
     */
    private LinearLayout checkboxLayout = null;
    /**
     * Tagged with map key 0 in initialize; that entry also has data key 0.
     */
    private CheckBox tallCheckbox = null;
    /**
     * Tagged with map key 1, whose entry carries data key 5; checking it opens the slider for data
     * key 5.
     */
    private CheckBox upperBodyCheckbox = null;
    /**
     * Tagged with map key 2, whose entry carries data key 6; checking it opens the slider for data
     * key 6.
     */
    private CheckBox lowerBodyCheckbox= null;

    // =============== Detailed Body Size Setting Menu ==============
    private RelativeLayout detailedSettingLayout = null;
    /**
     * Horizontal list for the detailed menu. Its positions are not map keys and are converted
     * through toKeyIndex and toDetailedIndex.
     */
    private RecyclerView recyclerView = null;
    private DetailedBodySizeAdapter detailedAdapter = null;

    // =============== Body Size SeekBar ==============
    private View seekBarLayout = null;
    private TextView titleView = null;
    private SeekBar seekBar = null;
    private TextView minValueView = null;
    private TextView maxValueView = null;
    private TextView middleValueView = null;
    /**
     * Holds the min, middle and max labels under the slider; showBodySizeSeekBar makes it visible
     * only for data keys 5 and 6.
     */
    private LinearLayout seekBarPointLayout = null;
    /**
     * Floating value bubble that updateCurrentValueView positions over the thumb; it is visible
     * only between the start and stop of a touch drag.
     */
    private TextView currentValueView = null;

    // =============== Confirm Buttons ==============
    private Button positiveButton = null;
    private Button negativeButton = null;

    // =============== Global Variables ==============
    private Context context = null;
    /**
     * True while the detailed list is shown. It makes slider labels use centimetre display values
     * instead of size letters, and it decides which menu is refreshed after a change.
     */
    private boolean isDetailedSettingMenu = false;
    /**
     * Values as loaded by initBodySizeMenu, keyed by map index 0 to 13. Only that method writes
     * this map, and cancel reports it unchanged.
     */
    private HashMap<Integer, BodySizeMenuInfo> allBodySizeInfos = null;
    /**
     * Working copies of the same entries. The slider, the threshold clamps and updateBodySizeData
     * change their value fields, and confirm reports them. Key 6 is present only when gender is 1
     * and age is 2.
     */
    private HashMap<Integer, BodySizeMenuInfo> bodySizeInfos = null;
    /**
     * Set by initBodySizeMenu. Together with age it decides whether map key 6 exists, and both are
     * passed to AvatarHelper for ranges and display values.
     */
    private int gender = -1;
    private int age = -1;
    /**
     * Map key, not data key, of the item whose slider is open, or -1 when none is open. It is set
     * by the easy click handler or by setDetailedItemsChecked, and it is cleared whenever the
     * slider is hidden.
     */
    private int selectedKey = -1;
    private BodySizeSettingListener listener = null;

    // =============== Constants ==============
    private final String itemLabelFormat = "%1$s\n(%2$s)";
    private final String centimeterUnit = "cm";
    /**
     * Map keys of the three easy items. They match the checkbox tags and the case labels in
     * onEasyMenuItemClick and onStopTrackingTouch.
     */
    private final int tallMenuKey = 0;
    private final int upperBodyMenuKey = 1;
    private final int lowerBodyMenuKey = 2;
    private final int menuKeyThree = 3;
    private final int menuKeyFour = 4;
    /**
     * menuKeyFive and menuKeySix serve as the data keys of the easy upper and lower items.
     * menuKeySix is also the map key around which the index conversions shift.
     */
    private final int menuKeyFive = 5;
    private final int menuKeySix = 6;
    /**
     * Slider resolution: values are multiplied by one million to become int progress, so a range
     * of 150 to 190 gives a max of 40,000,000. A float range wider than about 2147 would exceed
     * int range and saturate on the cast.
     */
    private final float unitScale = (float)Math.pow(10.0, 6.0);
    //endregion [Variable]

    //region [Class]
    private class DetailedBodySizeAdapter extends RecyclerView.Adapter<BodySizeViewHolder> {
        //region [Variable]
        private final String adapterTag = "DetailedBodySizeSettingRecyclerViewAdapter";
        /**
         * Each list item takes this share of the width left beside the go-to-detailed button.
         */
        private final float widthRatio = 0.33f;

        /**
         * Computed in onCreateViewHolder and reused by onBindViewHolder; it is zero until the
         * first holder is created.
         */
        private float itemWidth = 0;
        //endregion [Variable]

        //region [Work]
        public DetailedBodySizeAdapter() {
            Log.i(adapterTag, "DetailedBodySizeSettingRecyclerViewAdapter()+");
        }

        //endregion [Work]

        //region [Inherited Virtual Function]
        @Override
        public int getItemCount() {
            // Map keys 1 and 2, the easy upper and lower items, are not listed, hence two fewer
            // items than map entries: 12 when key 6 exists, 11 otherwise.
            return (bodySizeInfos != null) ? (bodySizeInfos.size() - 2) : 0;
        }

        /**
         * Inflates one checkbox item and gives it a fixed width from dimension resources. For
         * example, a screen width of 1080 and a button width of 180 give (1080 - 180) * 0.33 = 297
         * pixels.
         */
        @Override
        public BodySizeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(ResourceIds.LayoutRes.layout_body_size_recycler_setting_item_checkbox, parent, false);

            // Resources.getDimension returns pixel values, so the width is in pixels.
            Resources resources = BodySizeSettingView.this.getResources();
            float screenWidth = resources.getDimension(ResourceIds.DimenRes.device_screen_width);
            float goToDetailedSettingMenuBtnWidth = resources.getDimension(ResourceIds.DimenRes.body_size_setting_mode_go_to_detailed_btn_width);
            this.itemWidth = (screenWidth - goToDetailedSettingMenuBtnWidth) * this.widthRatio;

            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams((int)itemWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(layoutParams);

            return new BodySizeViewHolder(view);
        }

        /**
         * Rebinds width, label and checked state for a list position, first mapping the position
         * to a map key. The checked state comes from selectedKey, so rows scrolled back into view
         * show the current selection.
         */
        @Override
        public void onBindViewHolder(BodySizeViewHolder holder, int position) {
            if (holder != null && bodySizeInfos != null) {
                // Adjust width
                ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();

                // The last position, item count minus one, is one pixel narrower: 296 instead of
                // 297 in the example above.
                if (position == ((bodySizeInfos.size() - 2) - 1))
                    params.width = (int)(this.itemWidth - 1f);
                else
                    params.width = (int)this.itemWidth;

                // The params are set again so the width change also applies to recycled views.
                holder.itemView.setLayoutParams(params);

                // Bind value
                int bodySizeMenuKey = toKeyIndex(position);
                BodySizeMenuInfo info = bodySizeInfos.get(bodySizeMenuKey);

                if (info != null) {
                    // The tag stores the map key so setDetailedItemsChecked can find the entry
                    // without recomputing positions.
                    holder.checkBox.setTag(bodySizeMenuKey);
                    String bodysize = String.valueOf(Math.round(info.value));

                    // If head bodysize, set string bodysize. S / M / L
                    if (info.key == 14) {
                        String value = getHeadSizeLabel(info.value);
                        String item = String.format(itemLabelFormat, info.label, value);
                        holder.checkBox.setText(item);
                    } else {
                        // Every other item shows AvatarHelper's display conversion for the current
                        // gender and age, rounded and followed by cm.
                        String value = String.valueOf(Math.round(AvatarHelper.convertToDisplayValue(context, info.value, info.key, gender, age)));    // convert value for display
                        String item = String.format(itemLabelFormat, info.label, value + centimeterUnit);
                        holder.checkBox.setText(item);
                    }

                    // The check follows selectedKey, which holds a map key, so it is compared with
                    // the map key and not with info.key.
                    if (bodySizeMenuKey == selectedKey)
                        holder.checkBox.setChecked(true);
                    else
                        holder.checkBox.setChecked(false);
                }
            }
        }
        //endregion [Inherited Virtual Function]
    }

    /**
     * One measurement entry. key is the data key that selects a BodySizeData field and the
     * AvatarHelper range, while the map key it is stored under is its menu position. value is
     * edited in place, and minValue and maxValue stay as loaded and define the slider scale.
     */
    public static class BodySizeMenuInfo {
        //region [Variable]
        public int key;
        public String label;
        public float value;
        public float minValue;
        public float maxValue;
        //endregion [Variable]

        //region [Work]
        public BodySizeMenuInfo() {
            key = -1;
            label = null;
            value = 0f;
            minValue = 0f;
            maxValue = 0f;
        }

        /**
         * Copies all five fields so bodySizeInfos can be edited without touching allBodySizeInfos.
         * With a null source only an error is logged and the fields keep Java defaults, so key is
         * 0 rather than -1, because the no-argument constructor does not run.
         */
        public BodySizeMenuInfo(BodySizeMenuInfo sourceInfo) {
            if (sourceInfo != null) {
                key = sourceInfo.key;
                label = sourceInfo.label;
                value = sourceInfo.value;
                minValue = sourceInfo.minValue;
                maxValue = sourceInfo.maxValue;
            } else {
                Log.e("BodySizeSettingView", "BodySizeMenuInfo(BodySizeMenuInfo sourceInfo), sourceInfo is null");
            }
        }
        //endregion [Work]
    }

    /**
     * Wraps one detailed checkbox and handles its clicks itself, reading the outer bodySizeInfos
     * and selectedKey.
     */
    private class BodySizeViewHolder extends RecyclerView.ViewHolder     // ViewHolder
                                             implements View.OnClickListener {
        //region [Variable]
        private final String logTag = "BodySizeSettingViewHolder";
        private CheckBox checkBox = null;
        //endregion [Variable]

        //region [Work]
        public BodySizeViewHolder(View itemView) {
            super(itemView);

            if (itemView != null) {
                checkBox = (CheckBox) itemView.findViewById(ResourceIds.IdRes.body_size_setting_item_checkbox);
                checkBox.setOnClickListener(this);
            }
        }

        /**
         * Toggles the selection. Clicking the row that is already selected hides the slider, which
         * also resets selectedKey to -1. Clicking another row checks it among the visible rows,
         * which sets selectedKey, and then opens the slider for its data key.
         */
        @Override
        public void onClick(View v) {
            if (v != null) {
                int id = v.getId();

                if (id == ResourceIds.IdRes.body_size_setting_item_checkbox) {
                    // getAdapterPosition returns NO_POSITION while the holder is not bound to a
                    // current position, and the click is then only logged.
                    int position = getAdapterPosition();

                    if (position != RecyclerView.NO_POSITION) {
                        int bodySizeKey = toKeyIndex(position);
                        BodySizeMenuInfo info = bodySizeInfos.get(bodySizeKey);

                        if (info != null) {
                            if (bodySizeKey == selectedKey) {
                                showBodySizeSeekBar(false, -1);
                            } else {
                                // This call records the row's map key in selectedKey, which the
                                // drag callbacks need to find the entry being edited.
                                setDetailedItemsChecked(info.key);
                                showBodySizeSeekBar(true, info.key);
                            }
                        }
                    } else {
                        Log.e(logTag, "[ERROR] onClick - NO_POSITION");
                    }
                }
            }
        }
        //endregion [Work]
    }

    /**
     * Host callbacks. The two threshold getters bound every slider value. Progress changes stream
     * in-range values while dragging. Stop tracking returns refreshed data that is loaded back
     * into the working map. The button callback receives 0 with the loaded values on cancel, or 1
     * with the edited values on confirm.
     */
    public interface BodySizeSettingListener {
        //region [Work]
        public BodySizeData OnBodySizeSettingStopTracking(int bodySizeMenuKey, float newValue);
        public void OnBodySizeSettingProgressChanged(int bodySizeMenuKey, float newValue);
        public void OnClickBodySizeSettingButton(int buttonType, BodySizeData bodySizeData);
        /**
         * Called only from the go-to-detailed button; its result is loaded after the view has
         * switched to the detailed menu.
         */
        public BodySizeData OnClickGoToDetailedBodySizeSettingMenuButton();
        /**
         * Takes a data key. The result is narrowed to float and used as a lower clamp when the
         * slider opens, during drags and when a drag ends.
         */
        public double GetBodySizeMinThresholdValue(int bodySizeMenuKey);
        public double GetBodySizeMaxThresholdValue(int bodySizeMenuKey);
        //endregion [Work]
    }
    //endregion [Class]

    //region [Work]
    public BodySizeSettingView(Context context) {
        super(context);
        Log.i("BodySizeSettingView", "BodySizeSettingView()+");
        // Builds the view hierarchy only; no values are shown until initBodySizeMenu is called.
        initialize(context);
    }
    //endregion [Work]

    //region [Public]
    public void initialize(Context context) {
        // Inflates the layout into this view, creates empty maps, resets the selection, and finds
        // and wires every child. Gender 1 and age 2 are defaults until initBodySizeMenu replaces
        // them; they select the list layout that includes map key 6.
        Log.i("BodySizeSettingView", "Initialize()+");
        // =============== Initialize member variables ==============
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(this.context);
        // With this view as the root and attached, inflate returns this layout itself, so the
        // lookups below search the inflated children.
        View view = inflater.inflate(ResourceIds.LayoutRes.layout_body_size_setting_view, this);
        allBodySizeInfos = new HashMap<>();
        bodySizeInfos = new HashMap<>();
        selectedKey = -1;
        gender = 1;
        age = 2;

        // =============== Easy menu (body checkbox) ==============
        easySettingLayout = (RelativeLayout)view.findViewById(ResourceIds.IdRes.body_size_setting_menu_easy_setting_layout);
        checkboxLayout = (LinearLayout)view.findViewById(ResourceIds.IdRes.body_size_setting_menu_checkbox_layout);

        // Tall
        tallCheckbox = (CheckBox)view.findViewById(ResourceIds.IdRes.body_size_setting_menu_tall_checkbox);
        // Tags are map keys. onClick casts the tag back to int and passes it to
        // onEasyMenuItemClick.
        tallCheckbox.setTag(tallMenuKey);
        tallCheckbox.setOnClickListener(this);

        // Upper body
        upperBodyCheckbox = (CheckBox)view.findViewById(ResourceIds.IdRes.body_size_setting_menu_upper_body_checkbox);
        upperBodyCheckbox.setTag(upperBodyMenuKey);
        upperBodyCheckbox.setOnClickListener(this);

        // Lower body
        lowerBodyCheckbox = (CheckBox)view.findViewById(ResourceIds.IdRes.body_size_setting_menu_lower_body_checkbox);
        lowerBodyCheckbox.setTag(lowerBodyMenuKey);
        lowerBodyCheckbox.setOnClickListener(this);
        Button gotoDetailedSettingBtn = (Button)view.findViewById(ResourceIds.IdRes.go_to_detailed_body_setting_menu_btn);
        gotoDetailedSettingBtn.setOnClickListener(this);

        // =============== Detailed menu ==============
        detailedSettingLayout = (RelativeLayout)view.findViewById(ResourceIds.IdRes.body_size_setting_menu_detailed_setting_layout);
        // Looked up inside the detailed layout rather than in the whole view.
        Button backToEasySettingMenuBtn = (Button)detailedSettingLayout.findViewById(ResourceIds.IdRes.back_to_easy_body_setting_menu_btn);
        backToEasySettingMenuBtn.setOnClickListener(this);
        recyclerView = (RecyclerView)view.findViewById(ResourceIds.IdRes.body_setting_menu_recycler_view);

        detailedAdapter = new DetailedBodySizeAdapter();
        recyclerView.setAdapter(detailedAdapter);
        // With no item view cache, rows leaving the screen go to the recycled pool and are rebound
        // through onBindViewHolder, which reapplies the current selection.
        recyclerView.setItemViewCacheSize(0);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this.context);
        // 0 is LinearLayoutManager.HORIZONTAL, so rows scroll sideways and the fixed item width
        // set in the adapter decides how many fit.
        layoutManager.setOrientation(0);
        recyclerView.setLayoutManager(layoutManager);

        // =============== Body size seekbar ==============
        // Seekbar layout
        seekBarLayout = (RelativeLayout)view.findViewById(ResourceIds.IdRes.body_size_set_up_seekbar_layout);

        // Title
        titleView = (TextView)view.findViewById(ResourceIds.IdRes.body_size_setting_menu_title);

        // Seekbar
        seekBar = (SeekBar)view.findViewById(ResourceIds.IdRes.body_size_setting_menu_seekbar);
        // This view receives the start, progress and stop events; see the three tracking callbacks
        // at the end.
        seekBar.setOnSeekBarChangeListener(this);

        // Min / middle / max number view
        minValueView = (TextView)view.findViewById(ResourceIds.IdRes.body_size_setting_menu_seekbar_min_tv);
        maxValueView = (TextView)view.findViewById(ResourceIds.IdRes.body_size_setting_menu_seekbar_max_tv);
        middleValueView = (TextView)view.findViewById(ResourceIds.IdRes.body_size_setting_menu_seekbar_middle_tv);

        // Layout including min / middle / max number view
        seekBarPointLayout = (LinearLayout)view.findViewById(ResourceIds.IdRes.body_size_setting_menu_seekbar_point_layout);

        currentValueView = (TextView)view.findViewById(ResourceIds.IdRes.body_size_setting_menu_current_value);

        // =============== 2 buttons (cancel / confirm) ==============
        // Negative button
        negativeButton = (Button)view.findViewById(ResourceIds.IdRes.button_negative);
        negativeButton.setText(getResources().getString(ResourceIds.StringRes.cancel));
        negativeButton.setOnClickListener(this);

        // Positive button
        positiveButton = (Button)view.findViewById(ResourceIds.IdRes.button_positive);
        positiveButton.setText(getResources().getString(ResourceIds.StringRes.confirm));
        positiveButton.setOnClickListener(this);
    }

    /**
     * Detaches the click and SeekBar listeners this view installed and drops its references,
     * including the host listener and the context, so no further host callbacks are made from this
     * view.
     */
    public void release() {
        Log.d("BodySizeSettingView", "Finalize()+");
        if (recyclerView != null) {
            recyclerView.removeAllViews();
            recyclerView = null;
        }
        detailedAdapter = null;

        // Release tall checkbox
        if (tallCheckbox != null) {
            tallCheckbox.setOnClickListener(null);
            tallCheckbox = null;
        }

        // Release uppper body checkbox
        if (upperBodyCheckbox != null) {
            upperBodyCheckbox.setOnClickListener(null);
            upperBodyCheckbox = null;
        }

        // Release lower body checkbox
        if (lowerBodyCheckbox != null) {
            lowerBodyCheckbox.setOnClickListener(null);
            lowerBodyCheckbox = null;
        }

        // Release seekbar
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(null);
            seekBar = null;
        }

        // Release positive/negative button
        if (positiveButton != null) {
            positiveButton.setOnClickListener(null);
            positiveButton = null;
        }

        if (negativeButton != null) {
            negativeButton.setOnClickListener(null);
            negativeButton = null;
        }

        listener = null;
        context = null;
    }

    /**
     * Replaces the host callbacks. With null, slider values are not clamped to host thresholds and
     * no host method is called.
     */
    public void setListener(BodySizeSettingListener newListener) {
        listener = newListener;
    }

    /**
     * Rebuilds both maps from bodySizeData, which must be non-null because its fields are read
     * directly. Each entry pairs a map key, which is also its label index, with a data key that
     * picks the BodySizeData field and the AvatarHelper range: map key 1 holds data key 5, map key
     * 3 holds 14, and map key 13 holds 4. The label array needs at least 14 items.
     */
    public void initBodySizeMenu(int gender, int age, BodySizeData bodySizeData) {
        Log.i("BodySizeSettingView", "InitBodySizeMenu()+, gender: " + gender + ", age: " + age);

        this.gender = gender;
        this.age = age;

        if (this.allBodySizeInfos != null) {
            this.allBodySizeInfos.clear();

            List<String> bodySizeLabels = new ArrayList<>();
            // Labels are taken by map key, so the array order must follow the menu order.
            String[] labels = getResources().getStringArray(ResourceIds.ArrayRes.avatar_body_size_setting_menu);
            bodySizeLabels.addAll(Arrays.asList(labels));

            // Add all bodysize menu info

            // tall
            BodySizeMenuInfo bodysizeHeight = new BodySizeMenuInfo();
            bodysizeHeight.key = 0;
            bodysizeHeight.label = bodySizeLabels.get(0);
            bodysizeHeight.value = bodySizeData.bodySize0;
            bodysizeHeight.minValue = (float)AvatarHelper.getMinValue(this.context, this.gender, this.age, bodysizeHeight.key);
            bodysizeHeight.maxValue = (float)AvatarHelper.getMaxValue(this.context, this.gender, this.age, bodysizeHeight.key);
            allBodySizeInfos.put(0, bodysizeHeight);

            // upper body
            BodySizeMenuInfo bodysizeChest = new BodySizeMenuInfo();
            bodysizeChest.key = 5;
            bodysizeChest.label = bodySizeLabels.get(1);
            bodysizeChest.value = bodySizeData.bodySize5;
            bodysizeChest.minValue = (float)AvatarHelper.getMinValue(this.context, this.gender, this.age, bodysizeChest.key);
            bodysizeChest.maxValue = (float)AvatarHelper.getMaxValue(this.context, this.gender, this.age, bodysizeChest.key);
            allBodySizeInfos.put(1, bodysizeChest);

            // lower body
            BodySizeMenuInfo bodysizeWaist = new BodySizeMenuInfo();
            bodysizeWaist.key = menuKeySix;
            bodysizeWaist.label = bodySizeLabels.get(2);
            bodysizeWaist.value = bodySizeData.bodySize6;
            bodysizeWaist.minValue = (float)AvatarHelper.getMinValue(this.context, this.gender, this.age, bodysizeWaist.key);
            bodysizeWaist.maxValue = (float)AvatarHelper.getMaxValue(this.context, this.gender, this.age, bodysizeWaist.key);
            allBodySizeInfos.put(2, bodysizeWaist);

            BodySizeMenuInfo bodysizeLegLength = new BodySizeMenuInfo();
            bodysizeLegLength.key = 14;
            bodysizeLegLength.label = bodySizeLabels.get(3);
            bodysizeLegLength.value = bodySizeData.bodySize14;
            bodysizeLegLength.minValue = (float)AvatarHelper.getMinValue(this.context, this.gender, this.age, bodysizeLegLength.key);
            bodysizeLegLength.maxValue = (float)AvatarHelper.getMaxValue(this.context, this.gender, this.age, bodysizeLegLength.key);
            allBodySizeInfos.put(3, bodysizeLegLength);

            BodySizeMenuInfo bodysizeShoulderWidth = new BodySizeMenuInfo();
            bodysizeShoulderWidth.key = 1;
            bodysizeShoulderWidth.label = bodySizeLabels.get(4);
            bodysizeShoulderWidth.value = bodySizeData.bodySize1;
            bodysizeShoulderWidth.minValue = (float)AvatarHelper.getMinValue(this.context, this.gender, this.age, bodysizeShoulderWidth.key);
            bodysizeShoulderWidth.maxValue = (float)AvatarHelper.getMaxValue(this.context, this.gender, this.age, bodysizeShoulderWidth.key);
            allBodySizeInfos.put(4, bodysizeShoulderWidth);

            BodySizeMenuInfo bodysizeArmGirth = new BodySizeMenuInfo();
            bodysizeArmGirth.key = 7;
            bodysizeArmGirth.label = bodySizeLabels.get(5);
            bodysizeArmGirth.value = bodySizeData.bodySize7;
            bodysizeArmGirth.minValue = (float)AvatarHelper.getMinValue(this.context, this.gender, this.age, bodysizeArmGirth.key);
            bodysizeArmGirth.maxValue = (float)AvatarHelper.getMaxValue(this.context, this.gender, this.age, bodysizeArmGirth.key);
            allBodySizeInfos.put(5, bodysizeArmGirth);

            // Map key 6, with data key 8 and label index 6, exists only for gender 1 and age 2.
            // The index conversions, updateBodySizeData and toBodySizeData make the same check.
            if (this.gender == 1 && this.age == 2) {
                BodySizeMenuInfo bodysizeChestRibGirth = new BodySizeMenuInfo();
                bodysizeChestRibGirth.key = menuKeySix + 2;
                bodysizeChestRibGirth.label = bodySizeLabels.get(menuKeySix);
                bodysizeChestRibGirth.value = bodySizeData.bodySize8;
                bodysizeChestRibGirth.minValue = (float)AvatarHelper.getMinValue(this.context, this.gender, this.age, bodysizeChestRibGirth.key);
                bodysizeChestRibGirth.maxValue = (float)AvatarHelper.getMaxValue(this.context, this.gender, this.age, bodysizeChestRibGirth.key);
                allBodySizeInfos.put(6, bodysizeChestRibGirth);
            }

            BodySizeMenuInfo bodysizeArmLength = new BodySizeMenuInfo();
            bodysizeArmLength.key = 9;
            bodysizeArmLength.label = bodySizeLabels.get(7);
            bodysizeArmLength.value = bodySizeData.bodySize9;
            bodysizeArmLength.minValue = (float)AvatarHelper.getMinValue(this.context, this.gender, this.age, bodysizeArmLength.key);
            bodysizeArmLength.maxValue = (float)AvatarHelper.getMaxValue(this.context, this.gender, this.age, bodysizeArmLength.key);
            allBodySizeInfos.put(7, bodysizeArmLength);

            BodySizeMenuInfo bodysizeWrist = new BodySizeMenuInfo();
            bodysizeWrist.key = 11;
            bodysizeWrist.label = bodySizeLabels.get(8);
            bodysizeWrist.value = bodySizeData.bodySize11;
            bodysizeWrist.minValue = (float)AvatarHelper.getMinValue(this.context, this.gender, this.age, bodysizeWrist.key);
            bodysizeWrist.maxValue = (float)AvatarHelper.getMaxValue(this.context, this.gender, this.age, bodysizeWrist.key);
            allBodySizeInfos.put(8, bodysizeWrist);

            BodySizeMenuInfo bodySizeBust = new BodySizeMenuInfo();
            bodySizeBust.key = 2;
            bodySizeBust.label = bodySizeLabels.get(9);
            bodySizeBust.value = bodySizeData.bodySize2;
            bodySizeBust.minValue = (float)AvatarHelper.getMinValue(this.context, this.gender, this.age, bodySizeBust.key);
            bodySizeBust.maxValue = (float)AvatarHelper.getMaxValue(this.context, this.gender, this.age, bodySizeBust.key);
            allBodySizeInfos.put(9, bodySizeBust);

            BodySizeMenuInfo bodysizeLegGirth = new BodySizeMenuInfo();
            bodysizeLegGirth.key = 10;
            bodysizeLegGirth.label = bodySizeLabels.get(10);
            bodysizeLegGirth.value = bodySizeData.bodySize10;
            bodysizeLegGirth.minValue = (float)AvatarHelper.getMinValue(this.context, this.gender, this.age, bodysizeLegGirth.key);
            bodysizeLegGirth.maxValue = (float)AvatarHelper.getMaxValue(this.context, this.gender, this.age, bodysizeLegGirth.key);
            allBodySizeInfos.put(10, bodysizeLegGirth);

            BodySizeMenuInfo bodysizeHipGirth = new BodySizeMenuInfo();
            bodysizeHipGirth.key = 3;
            bodysizeHipGirth.label = bodySizeLabels.get(11);
            bodysizeHipGirth.value = bodySizeData.bodySize3;
            bodysizeHipGirth.minValue = (float)AvatarHelper.getMinValue(this.context, this.gender, this.age, bodysizeHipGirth.key);
            bodysizeHipGirth.maxValue = (float)AvatarHelper.getMaxValue(this.context, this.gender, this.age, bodysizeHipGirth.key);
            allBodySizeInfos.put(11, bodysizeHipGirth);

            BodySizeMenuInfo bodysizeNeckGirth = new BodySizeMenuInfo();
            bodysizeNeckGirth.key = 12;
            bodysizeNeckGirth.label = bodySizeLabels.get(12);
            bodysizeNeckGirth.value = bodySizeData.bodySize12;
            bodysizeNeckGirth.minValue = (float)AvatarHelper.getMinValue(this.context, this.gender, this.age, bodysizeNeckGirth.key);
            bodysizeNeckGirth.maxValue = (float)AvatarHelper.getMaxValue(this.context, this.gender, this.age, bodysizeNeckGirth.key);
            allBodySizeInfos.put(12, bodysizeNeckGirth);

            BodySizeMenuInfo bodysizeHeadHeight = new BodySizeMenuInfo();
            bodysizeHeadHeight.key = menuKeyFour;
            bodysizeHeadHeight.label = bodySizeLabels.get(13);
            bodysizeHeadHeight.value = bodySizeData.bodySize4;
            bodysizeHeadHeight.minValue = (float)AvatarHelper.getMinValue(this.context, this.gender, this.age, bodysizeHeadHeight.key);
            bodysizeHeadHeight.maxValue = (float)AvatarHelper.getMaxValue(this.context, this.gender, this.age, bodysizeHeadHeight.key);
            allBodySizeInfos.put(13, bodysizeHeadHeight);

            if (this.bodySizeInfos != null) {
                this.bodySizeInfos.clear();

                // Copies each entry so edits to bodySizeInfos leave allBodySizeInfos as the loaded
                // snapshot that cancel reports.
                for (int key : this.allBodySizeInfos.keySet()) {
                    BodySizeMenuInfo info = new BodySizeMenuInfo(this.allBodySizeInfos.get(key));

                    this.bodySizeInfos.put(key, info);
                }

                // Both menus are refreshed because either one may be visible.
                updateEasyMenu();

                if (detailedAdapter != null) {
                    detailedAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Writes new values into the working entries, using the same map-key to data-key pairing as
     * initBodySizeMenu and leaving ranges and labels as they were, then refreshes whichever menu
     * is visible. initBodySizeMenu must have run first, since entries are fetched without null
     * checks. allBodySizeInfos is not touched, so cancel still reports the loaded values.
     */
    public void updateBodySizeData(BodySizeData bodySizeData) {
        if (bodySizeData != null) {
            if (this.bodySizeInfos != null) {
                this.bodySizeInfos.get(0).value = bodySizeData.bodySize0;
                this.bodySizeInfos.get(1).value = bodySizeData.bodySize5;
                this.bodySizeInfos.get(2).value = bodySizeData.bodySize6;
                this.bodySizeInfos.get(3).value = bodySizeData.bodySize14;
                this.bodySizeInfos.get(4).value = bodySizeData.bodySize1;
                this.bodySizeInfos.get(5).value = bodySizeData.bodySize7;

                // Map key 6 exists only in the gender 1, age 2 layout, so bodySize8 is skipped
                // otherwise.
                if (this.gender == 1 && this.age == 2)
                    this.bodySizeInfos.get(6).value = bodySizeData.bodySize8;

                this.bodySizeInfos.get(7).value = bodySizeData.bodySize9;
                this.bodySizeInfos.get(8).value = bodySizeData.bodySize11;
                this.bodySizeInfos.get(9).value = bodySizeData.bodySize2;
                this.bodySizeInfos.get(10).value = bodySizeData.bodySize10;
                this.bodySizeInfos.get(11).value = bodySizeData.bodySize3;
                this.bodySizeInfos.get(12).value = bodySizeData.bodySize12;
                this.bodySizeInfos.get(13).value = bodySizeData.bodySize4;

                if (isDetailedSettingMenu) {
                    if (detailedAdapter != null) {
                        detailedAdapter.notifyDataSetChanged();
                    }
                } else {
                    updateEasyMenu();
                }
            }
        } else {
            Log.e("BodySizeSettingView", "[ERROR] :: UpdateBodySizeMenuData(), bodySizeData is null");
        }
    }

    /**
     * Shows one menu and hides the other. Either way it clears the selection and hides the slider,
     * so no slider stays open for an item of the other menu.
     */
    public void switchMenu(boolean isDetailedMenu, boolean animated) {
        Log.e("BodySizeSettingView", "SwitchBodySizeSettingMenu()+, isDetailedSettingMenu: " + isDetailedMenu + ", animated: " + animated);

        if (easySettingLayout != null && detailedSettingLayout != null) {
            this.isDetailedSettingMenu = isDetailedMenu;

            if (this.isDetailedSettingMenu) {
                // Deselect all bodysize items
                onEasyMenuItemClick(-1);    // select nothing
                showBodySizeSeekBar(false, -1);     // hide bodysize seekbar

                easySettingLayout.setVisibility(View.INVISIBLE);
                detailedSettingLayout.setVisibility(View.VISIBLE);
            } else {
                // Deselect all bodysize items
                setDetailedItemsChecked(-1);
                showBodySizeSeekBar(false, -1);

                detailedSettingLayout.setVisibility(View.INVISIBLE);
                easySettingLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * With state false, hides the slider and clears selectedKey. With state true, finds the entry
     * whose data key matches bodySizeMenuKey, clamps its stored value into the host thresholds,
     * scales the slider to its range, and fills the title, end labels and value bubble. It does
     * not set selectedKey; callers do that.
     */
    public void showBodySizeSeekBar(boolean state, int bodySizeMenuKey) {
        if (seekBarLayout != null) {
            if (state) {
                seekBarLayout.setVisibility(View.VISIBLE);

                // Set bodysize seekbar pointer layout
                if (seekBarPointLayout != null) {
                    // Only data keys 5 and 6, the easy upper and lower items, show the point
                    // layout; the detailed list never contains them.
                    if (bodySizeMenuKey == menuKeyFive || bodySizeMenuKey == menuKeySix)
                        seekBarPointLayout.setVisibility(View.VISIBLE);
                    else
                        seekBarPointLayout.setVisibility(View.INVISIBLE);
                }

                // Set bodysize seekbar properties
                if (bodySizeInfos != null) {
                    // The search is by data key, so it scans entries. Data keys are unique, and
                    // the loop stops at the first match.
                    for (int key : bodySizeInfos.keySet()) {
                        BodySizeMenuInfo info = bodySizeInfos.get(key);

                        if (info != null) {
                            if (bodySizeMenuKey == info.key) {
                                float minValue, maxValue;

                                if (titleView != null)
                                    titleView.setText(info.label);

                                // 지정된 최소값/최대값을 넘지 않도록 current value 수정
                                if (listener != null) {
                                    minValue = (float)listener.GetBodySizeMinThresholdValue(bodySizeMenuKey);
                                    maxValue = (float)listener.GetBodySizeMaxThresholdValue(bodySizeMenuKey);

                                    // This clamp writes into the working entry, so opening the
                                    // slider can change a stored value even without a drag.
                                    if (info.value < minValue)
                                        info.value = minValue;
                                    else if (info.value > maxValue)
                                        info.value = maxValue;
                                }

                                if (seekBar != null) {
                                    // Example: a range of 150 to 190 with value 162.5 gives max
                                    // 40,000,000 and progress 12,500,000.
                                    seekBar.setMax((int)((info.maxValue - info.minValue) * unitScale));
                                    seekBar.setProgress((int)((info.value - info.minValue) * unitScale));
                                }

                                if (minValueView != null) {
                                    String minValueString;
                                    int value = Math.round(info.minValue);

                                    // End labels: data key 14 uses S, M or L; height and every
                                    // detailed item use centimetres from AvatarHelper; and the
                                    // easy upper and lower items use letters XXS to XXL from the
                                    // rounded range ends.
                                    if (bodySizeMenuKey == 14) {
                                        minValueString = getHeadSizeLabel(value);
                                    } else if (isDetailedSettingMenu || bodySizeMenuKey == 0) {
                                        minValueString = String.valueOf(Math.round(AvatarHelper.convertToDisplayValue(this.context, info.minValue, bodySizeMenuKey, gender, age))) + centimeterUnit;
                                    } else {
                                        minValueString = getSizeLabel(value);
                                    }

                                    minValueView.setText(minValueString);
                                }

                                // The middle label shows M only for data key 14, matching the
                                // three bands of getHeadSizeLabel.
                                if (middleValueView != null && bodySizeMenuKey == 14) {
                                    middleValueView.setVisibility(View.VISIBLE);
                                    middleValueView.setText("M");
                                } else {
                                    middleValueView.setVisibility(View.GONE);
                                }

                                if (maxValueView != null) {
                                    String maxValueString;
                                    int value = Math.round(info.maxValue);

                                    if (bodySizeMenuKey == 14) {
                                        maxValueString = getHeadSizeLabel(value);
                                    } else if (isDetailedSettingMenu || bodySizeMenuKey == 0) {
                                        maxValueString = String.valueOf(Math.round(AvatarHelper.convertToDisplayValue(this.context, info.maxValue, bodySizeMenuKey, gender, age))) + centimeterUnit;
                                    } else {
                                        maxValueString = getSizeLabel(value);
                                    }

                                    maxValueView.setText(maxValueString);
                                }

                                // Set bodysize seekbar current value view
                                updateCurrentValueView(info, info.value);
                                break;
                            }
                        }
                    }
                }
            } else {
                // Hiding always clears the selection, so later drag events fail their selectedKey
                // != -1 checks and do nothing.
                selectedKey = -1;
                seekBarLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Rewrites each easy checkbox's text and checked state from the working map, using its tag as
     * the map key. Height shows its stored value rounded with cm, without the AvatarHelper display
     * conversion used by the slider labels. The other items show a size letter, so a value of 3.4
     * rounds to 3 and shows M.
     */
    private void updateEasyMenu() {
        if (bodySizeInfos != null && checkboxLayout != null) {
            int count = checkboxLayout.getChildCount();

            for (int i = 0; i < count; i++) {
                View view = checkboxLayout.getChildAt(i);

                if (view != null && view instanceof CheckBox) {
                    CheckBox checkBox = (CheckBox)view;
                    Object subViewTag = checkBox.getTag();

                    if (subViewTag != null) {
                        int key = (int)subViewTag;

                        BodySizeMenuInfo info = bodySizeInfos.get(key);

                        if (info != null) {
                            String format;
                            String bodysize = String.valueOf(Math.round(info.value));

                            if (info.key == tallMenuKey)
                                format = bodysize + centimeterUnit;
                            else {
                                bodysize = getSizeLabel(Math.round(info.value));
                                format = bodysize;
                            }

                            String item = String.format(itemLabelFormat, info.label, format);

                            checkBox.setText(item);

                            if (key == selectedKey)
                                checkBox.setChecked(true);
                            else
                                checkBox.setChecked(false);
                        }
                    } else {
                        Log.e("BodySizeSettingView", "UpdateEasySettingBodySizeMenu(), subViewTag is null");
                    }
                }
            }
        }
    }

    /**
     * Moves the value bubble above the slider so its left edge sits at the thumb's horizontal
     * centre, taken from the thumb drawable's bounds. It then sets the text with the same rules as
     * the slider end labels, except that centimetre values carry no cm suffix.
     */
    private void updateCurrentValueView(BodySizeMenuInfo info, float newValue) {
        // Paint current value view on top of thumb image
        if ((currentValueView != null) & (seekBar != null)) {
            Drawable thumbImage = seekBar.getThumb();
            Rect rect = thumbImage.getBounds();
            Resources resources = getResources();

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)resources.getDimension(ResourceIds.DimenRes.body_size_setting_mode_current_size_value_view_width), (int)resources.getDimension(ResourceIds.DimenRes.body_size_setting_mode_current_size_value_view_height));
            layoutParams.addRule(RelativeLayout.ABOVE, ResourceIds.IdRes.body_size_setting_menu_seekbar);
            // New layout params replace the old ones on every call, so the size, the ABOVE rule
            // and the margin are all reapplied each time.
            layoutParams.setMargins(rect.centerX(), 0, 0, 0);

            currentValueView.setLayoutParams(layoutParams);

            int value = Math.round(newValue);
            String text;

            if (info != null && info.key == 14)
                text = getHeadSizeLabel(value);
            else if (info != null && (isDetailedSettingMenu || info.key == 0)) {
                text = String.valueOf(Math.round(AvatarHelper.convertToDisplayValue(context, newValue, info.key, gender, age)));
            } else {
                text = getSizeLabel(value);
            }

            currentValueView.setText(text);
        }
    }
    //endregion [Public]

    //region [Private]
    private String getSizeLabel(int size) {
        // Maps a rounded value from 0 to 6 to XXS, XS, S, M, L, XL or XXL; any other value gives
        // null.
        String label = null;

        switch (size) {
            case 0:
                label = "XXS";
                break;
            case 1:
                label = "XS";
                break;
            case 2:
                label = "S";
                break;
            case 3:
                label = "M";
                break;
            case 4:
                label = "L";
                break;
            case 5:
                label = "XL";
                break;
            case 6:
                label = "XXL";
                break;
        }

        return label;
    }

    /**
     * Splits the range of map key 3, data key 14, into quarters: values up to min plus a quarter
     * are S, values above max minus a quarter are L, and the middle half is M. For a range of 0 to
     * 8 the offset is 2, so 2 gives S, 5 gives M and 7 gives L. bodySizeInfos must be populated,
     * since the entry is read without a check.
     */
    private String getHeadSizeLabel(float value) {
        String sizeLabel = null;
        Log.d("BodySizeSettingView", "GetHeadSizeStringValue " + value);

        BodySizeMenuInfo info = bodySizeInfos.get(3);
        float max = info.maxValue;
        float min = info.minValue;
        float offset = (max - min) / 4.0f;

        if (value <= (min + offset))
            sizeLabel = "S";
        else if (value > (max - offset))
            sizeLabel = "L";
        else
            sizeLabel = "M";

        return sizeLabel;
    }

    /**
     * Checks the visible row whose entry has data key checkedKey, unchecks the rest, and records
     * that row's map key in selectedKey. Only holders between the first and last visible positions
     * are touched; the others take their state from selectedKey when bound. If no visible row
     * matches, selectedKey is left unchanged.
     */
    private void setDetailedItemsChecked(int checkedKey) {
        if (bodySizeInfos != null && recyclerView != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
            int firstIndex = layoutManager.findFirstVisibleItemPosition();
            int lastIndex = layoutManager.findLastVisibleItemPosition();

            // Each view
            for (int i = firstIndex; i <= lastIndex; ++i) {
                RecyclerView.ViewHolder holderView = recyclerView.findViewHolderForAdapterPosition(i);

                if (holderView != null) {
                    BodySizeViewHolder viewHolder = (BodySizeViewHolder)holderView;
                    Object holderTag = viewHolder.checkBox.getTag();

                    if (holderTag != null) {
                        int tag = (int) holderTag;
                        BodySizeMenuInfo info = bodySizeInfos.get(tag);

                        if (info != null && info.key == checkedKey) {
                            selectedKey = tag;
                            viewHolder.checkBox.setChecked(true);
                        } else {
                            viewHolder.checkBox.setChecked(false);
                        }
                    } else {
                        Log.e("BodySizeSettingView", "SetDetailedBodySizeItemCheckBoxChecked(), holderTag is null");
                    }
                }
            }
        }
    }

    /**
     * Inverse of toKeyIndex. Map key 0 stays 0, other keys drop by two, and without map key 6,
     * keys from 6 up drop by one more. With key 6 present, key 13 becomes 11; without it, key 7
     * becomes 4. Map keys 1 and 2 have no list position.
     */
    private int toDetailedIndex(int keyIndex) {
        int index = keyIndex;
        if (keyIndex != tallMenuKey) {
            int offset = 2;

            index = keyIndex - offset;
            if (gender != 1 || age != 2)     // menu item 6 exists only when gender is 1 and age is 2
                if (keyIndex >= menuKeySix)
                    index = index - 1;
        }

        return index;
    }

    /**
     * Maps a list position to a map key. Position 0 is height, other positions jump over map keys
     * 1 and 2 by adding two, and when map key 6 is absent, results reaching 6 skip past it. So
     * position 1 is map key 3, and position 4 is map key 6 for gender 1 and age 2, but map key 7
     * otherwise.
     */
    private int toKeyIndex(int detailedIndex) {
        int index = detailedIndex;
        if (detailedIndex != tallMenuKey) {
            int offset = 2;

            index = detailedIndex + offset;
            if (gender != 1 || age != 2)     // menu item 6 exists only when gender is 1 and age is 2
                if (index >= menuKeySix)
                    index = index + 1;
        }

        return index;
    }

    /**
     * Runs after the clicked checkbox has already toggled itself, so isChecked gives the new
     * state. Unchecking hides the slider; checking selects that item, unchecks the other two and
     * opens the slider. The slider is opened by data key, so tall passes 0 while upper and lower
     * pass 5 and 6. Any other key, such as -1, clears all three boxes and the selection without
     * touching the slider.
     */
    private void onEasyMenuItemClick(int bodySizeKey) {
        Log.d("BodySizeSettingView", "OnEasySettingMenuItemClick, bodySizeMenuKey: " + bodySizeKey);

        if ((tallCheckbox != null) & (upperBodyCheckbox != null) & (lowerBodyCheckbox != null)) {
            switch (bodySizeKey) {
                case tallMenuKey:           // tall
                {
                    // Height reacts only in the easy menu; in the detailed menu the click is
                    // logged and ignored.
                    if (!isDetailedSettingMenu) {
                        if (!tallCheckbox.isChecked()) {
                            showBodySizeSeekBar(false, -1);    // hide body size seekbar
                        } else {
                            // The map key is stored so drag callbacks can find the entry; the
                            // slider is opened by data key, which for height is the same number.
                            selectedKey = tallMenuKey;

                            upperBodyCheckbox.setChecked(false);       // unselect upper body checkbox
                            lowerBodyCheckbox.setChecked(false);       // unselect lower body checkbox

                            showBodySizeSeekBar(true, tallMenuKey);
                        }
                    } else {
                        Log.e("BodySizeSettingView", "[ERROR] It is NOT easy setting menu - tall");
                    }
                }
                break;

                case upperBodyMenuKey:      // upper body
                {
                    if (!upperBodyCheckbox.isChecked()) {
                        showBodySizeSeekBar(false, -1);    // hide body size seekbar
                    } else {
                        selectedKey = upperBodyMenuKey;

                        tallCheckbox.setChecked(false);           // unselect tall checkbox
                        lowerBodyCheckbox.setChecked(false);       // unselect lower body checkbox

                        showBodySizeSeekBar(true, menuKeyFive);
                    }
                }
                break;

                case lowerBodyMenuKey:      // lower body
                {
                    if (!lowerBodyCheckbox.isChecked()) {
                        showBodySizeSeekBar(false, -1);    // hide body size seekbar
                    } else {
                        selectedKey = lowerBodyMenuKey;

                        tallCheckbox.setChecked(false);           // unselect tall checkbox
                        upperBodyCheckbox.setChecked(false);       // unselect upper body checkbox

                        showBodySizeSeekBar(true, menuKeySix);
                    }
                }
                break;

                default:
                    selectedKey = -1;
                    tallCheckbox.setChecked(false);
                    upperBodyCheckbox.setChecked(false);
                    lowerBodyCheckbox.setChecked(false);
                    break;

            }
        }
    }
    //endregion [Private]

    //region [Inherited Virtual Function]
    @Override
    public void onClick(View v) {
        // Dispatches by view id. Cancel reports code 0 with the values as loaded. Confirm first
        // saves which menu is active through FittingModeUtils, then reports code 1 with the edited
        // values. The go-to-detailed button does nothing without a host listener to supply data.
        if (v != null) {
            int id = v.getId();

            if (id == ResourceIds.IdRes.button_negative) {
                // Cancel
                if (listener != null)
                    listener.OnClickBodySizeSettingButton(0, toBodySizeData(allBodySizeInfos));
            } else if (id == ResourceIds.IdRes.button_positive) {
                // Confirm
                FittingModeUtils.setDetailedBodySizeMenu(context, isDetailedSettingMenu);

                if (listener != null)
                    listener.OnClickBodySizeSettingButton(1, toBodySizeData(bodySizeInfos));
            } else if (id == ResourceIds.IdRes.go_to_detailed_body_setting_menu_btn) {
                if (listener != null) {
                    BodySizeData bodySizeData = listener.OnClickGoToDetailedBodySizeSettingMenuButton();

                    // The menu switches before the data is loaded, so updateBodySizeData sees the
                    // detailed flag and refreshes the list rather than the easy boxes.
                    switchMenu(true, true);
                    updateBodySizeData(bodySizeData);
                }
            } else if (id == ResourceIds.IdRes.back_to_easy_body_setting_menu_btn) {
                switchMenu(false, true);
                // switchMenu does not rewrite texts, and updates made while the detailed menu was
                // shown only refreshed the list, so the easy boxes are refreshed here.
                updateEasyMenu();
            } else if (id == ResourceIds.IdRes.body_size_setting_menu_tall_checkbox
                    || id == ResourceIds.IdRes.body_size_setting_menu_upper_body_checkbox
                    || id == ResourceIds.IdRes.body_size_setting_menu_lower_body_checkbox) {
                // The tag set in initialize is the map key 0, 1 or 2.
                onEasyMenuItemClick((int) v.getTag());
            }
        }
    }

    /**
     * Shows the value bubble for the duration of a touch drag; onStopTrackingTouch hides it again.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if ((seekBar != null) & (currentValueView != null))
            currentValueView.setVisibility(View.VISIBLE);
    }

    /**
     * Handles only user drags; programmatic setProgress calls arrive with fromUser false and are
     * ignored, so the snap-back below does not loop. The value is the entry's minimum plus
     * progress divided by one million, for example 150 + 12,500,000 / 1,000,000 = 162.5. Values
     * outside the thresholds snap the thumb back and are not sent to the host. The stored value is
     * not changed here.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar != null) {
            if (fromUser) {
                if (bodySizeInfos != null && selectedKey != -1) {
                    BodySizeMenuInfo currentInfo = bodySizeInfos.get(selectedKey);

                    if (currentInfo != null) {
                        float value = currentInfo.minValue;

                        if (progress > 0) {
                            value += (progress / unitScale);
                        }

                        if (listener != null) {
                            float minValue = (float)listener.GetBodySizeMinThresholdValue(currentInfo.key);
                            float maxValue = (float)listener.GetBodySizeMaxThresholdValue(currentInfo.key);

                            if (value < minValue || value > maxValue) {
                                if (value < minValue) {
                                    // Snap progress is measured from the entry's own minimum, so a
                                    // threshold of 155 on a range of 150 to 190 gives 5,000,000.
                                    progress = (int)((minValue - currentInfo.minValue) * unitScale);
                                    value = minValue;
                                } else if (value > maxValue) {
                                    progress = (int)((maxValue - currentInfo.minValue) * unitScale);
                                    value = maxValue;
                                }

                                // Moves the thumb to the threshold; the progress event this
                                // triggers has fromUser false.
                                seekBar.setProgress(progress);
                            } else {
                                // bodysize value pass to BLL except for min and max value
                                listener.OnBodySizeSettingProgressChanged(currentInfo.key, value);
                            }
                        }

                        // Paint current value view on top of thumb image
                        updateCurrentValueView(currentInfo, value);
                    }
                }
            }
        }
    }

    /**
     * Commits the drag. It recomputes the value from the final progress, clamps it to the host
     * thresholds, stores it in the working entry, and refreshes the matching row or easy checkbox.
     * It then lets the host respond and loads the returned data through updateBodySizeData, which
     * may overwrite every value again.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar != null) {
            if (currentValueView != null)
                currentValueView.setVisibility(View.INVISIBLE);

            // Stop tracking
            if (bodySizeInfos != null && selectedKey != -1) {           // selectedKey에 해당하는 item만 갱신
                BodySizeMenuInfo currentKeyInfo = bodySizeInfos.get(selectedKey);

                if (currentKeyInfo != null) {
                    int progress = seekBar.getProgress();
                    float newValue = currentKeyInfo.minValue;

                    if (progress > 0)
                        newValue = (currentKeyInfo.minValue + (float) progress / unitScale);

                    if (listener != null) {
                        float minValue = (float)listener.GetBodySizeMinThresholdValue(currentKeyInfo.key);
                        float maxValue = (float)listener.GetBodySizeMaxThresholdValue(currentKeyInfo.key);
                        // 지정된 최소 / 최대 값을 넘지 않도록 current value 수정
                        if (newValue < minValue) {
                            newValue = minValue;
                        } else if (newValue > maxValue) {
                            newValue = maxValue;
                        }
                    }

                    // This is the only place a drag changes a stored value; onProgressChanged only
                    // previews it.
                    currentKeyInfo.value = newValue;

                    if (isDetailedSettingMenu && detailedAdapter != null) {
                        // detailed setting menu
                        int detailedIndex = toDetailedIndex(selectedKey);

                        // Only the changed row is rebound; its position comes from the selected
                        // map key through toDetailedIndex.
                        detailedAdapter.notifyItemChanged(detailedIndex);
                    } else {
                        // easy setting menu
                        String format;
                        // Easy texts here use the stored value, so height shows the rounded raw
                        // value with cm, as updateEasyMenu does.
                        int bodysize = Math.round(currentKeyInfo.value);

                        switch (selectedKey) {
                            // 1. tall checkbox
                            case tallMenuKey:
                                format = String.valueOf(bodysize) + centimeterUnit;

                                if (tallCheckbox != null) {
                                    tallCheckbox.setText(String.format(itemLabelFormat, currentKeyInfo.label, format));
                                }
                                break;

                            // 2. upper body checkbox
                            case upperBodyMenuKey:
                                format = getSizeLabel(bodysize);

                                if (upperBodyCheckbox != null)
                                    upperBodyCheckbox.setText(String.format(itemLabelFormat, currentKeyInfo.label, format));
                                break;

                            // 3. lower body checkbox
                            case lowerBodyMenuKey:
                                format = getSizeLabel(bodysize);

                                if (lowerBodyCheckbox != null)
                                    lowerBodyCheckbox.setText(String.format(itemLabelFormat, currentKeyInfo.label, format));
                                break;
                        }
                    }

                    if (listener != null)
                        updateBodySizeData(listener.OnBodySizeSettingStopTracking(currentKeyInfo.key, currentKeyInfo.value));
                }
            }
        }
    }
    //endregion [Inherited Virtual Function]

    private BodySizeData toBodySizeData(HashMap<Integer, BodySizeMenuInfo> collection) {
        // Builds a BodySizeData from either map with the inverse of initBodySizeMenu's pairing,
        // for example map key 1 to bodySize5 and map key 13 to bodySize4. Without map key 6,
        // bodySize8 is filled from AvatarHelper's value for the current gender and age. A null map
        // gives null; every other map key from 0 to 13 must be present.
        BodySizeData bodySizeData = null;

        if (collection != null) {
            bodySizeData = new BodySizeData();
            bodySizeData.bodySize0 = collection.get(0).value;
            bodySizeData.bodySize5 = collection.get(1).value;
            bodySizeData.bodySize6 = collection.get(2).value;
            bodySizeData.bodySize14 = collection.get(3).value;
            bodySizeData.bodySize1 = collection.get(4).value;
            bodySizeData.bodySize7 = collection.get(5).value;

            if (this.gender == 1 && this.age == 2)
                bodySizeData.bodySize8 = collection.get(6).value;
            else
                bodySizeData.bodySize8 = (float)AvatarHelper.getBodySizeValue(this.context, this.gender, this.age, 8);  // set Default value

            bodySizeData.bodySize9 = collection.get(7).value;
            bodySizeData.bodySize11 = collection.get(8).value;
            bodySizeData.bodySize2 = collection.get(9).value;
            bodySizeData.bodySize10 = collection.get(10).value;
            bodySizeData.bodySize3 = collection.get(11).value;
            bodySizeData.bodySize12 = collection.get(12).value;
            bodySizeData.bodySize4 = collection.get(13).value;
        }

        return bodySizeData;
    }
}
