/*
 * Drives the bottom menu area and action bar of a fitting screen, choosing one of seven bottom
 * views by an integer view type: 0 clothes and categories, 1 avatar setting modes, 2 face, 3 hair,
 * 4 color calibration, 5 body size, 6 fitting menu. SwitchCurrentModeAndUIwithViewType maps a view
 * type to a fitting mode number and rebuilds the UI either at once or in the callback it passes to
 * the inherited SetMode. SwitchCurrentUIView then clears the container and builds the view for
 * mCurrentViewType. The custom face cancel paths restore backed-up face data or fall back to a
 * default head and return to view 1. UpdateResultOfList reads per gender/age selected item ids
 * from JSON, saves them through SetSelectedItemID and applies them with SetModeAndCharacter.
 * GetStringJsonDataInfoForSelectedItems writes the same JSON shape.
 */
package net.torlelix.fittingmodenative;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import net.torlelix.AppUtils;
import net.torlelix.FittingActivity2;
import net.torlelix.cache.AvatarManager;
import net.torlelix.cache.NetworkUtil;
import net.torlelix.fittingmodenative.cache.ImageLoader;
import net.torlelix.fittingmodenative.dialog.ConfirmDialog;
import net.torlelix.fittingmodenative.view.AvatarRecyclerHorizontalSettingView;
import net.torlelix.fittingmodenative.view.AvatarSettingModeView;
import net.torlelix.fittingmodenative.view.BodySizeSettingView;
import net.torlelix.fittingmodenative.view.ColorCalibrationSettingView;
import net.torlelix.fittingmodenative.view.FittingMenuView;
import net.torlelix.movie.ColorConverter;
import net.torlelix.resource.R;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract activity that acts as its own listener for every bottom view it builds, so the
 * callbacks from those views arrive as methods of this class.
 */
@SuppressLint("InflateParams")
public abstract class FittingActivity extends FittingActivity2 implements
        View.OnClickListener,
        CategoryListView.OnCategorySelectListener,
        AvatarRecyclerHorizontalSettingView.AvatarRecyclerHorizontalSettingListener,
        AvatarSettingModeView.AvatarSettingModeListener,
        BodySizeSettingView.BodySizeSettingListener,
        ColorCalibrationSettingView.ColorCalibrationListener,
        FittingMenuView.FittingMenuListener,
        ClothesListView.ClothesListener,
        FittingModeActionBar.ActionListener {
    /**
     * Log tag used by every log call in this class.
     */
    private final String TAG = FittingActivity.class.getSimpleName();

    /**
     * Also used as a "still alive" check: the mode-switch callbacks skip the UI rebuild when it is
     * null.
     */
    private RelativeLayout mActivityRootView;
    /**
     * Holds at most the one bottom view added by the last SwitchCurrentUIView;
     * RemoveBottomMenuView empties it before each rebuild.
     */
    private RelativeLayout mBottomContainer;
    private FittingModeActionBar mActionBar;
    /**
     * Read by the error dialog's positive button in UpdateResultOfList, which dismisses it and
     * sets it to null.
     */
    private ConfirmDialog mConfirmDialog;

    // model data
    private ImageLoader mImageCache;
    /**
     * Built once, on the first switch to view type 0, then kept and added back on later switches
     * instead of being rebuilt.
     */
    private ClothesCategoryView mMainClothesAndCategoryListView;

    /**
     * Static, so the value is shared by every instance of the activity; in the code shown it is
     * only ever reset to 0, in SwitchToRealFittingTools.
     */
    private static int sFittingRoomMode = 0;    // default view mode is real fitting mode

    private int mAvatarSettingViewType = 0;
    /**
     * Current bottom view type, 0 to 6 as listed in the switch of SwitchCurrentUIView; it is
     * updated before the rebuild that reads it.
     */
    private int mCurrentViewType;
    /**
     * Pending custom face request; null when none is active. Its title selects which backup
     * CancelToChangeCustomFace restores, and its fromGallery flag picks the image source.
     */
    private CustomFaceRequest mRequestInfoForCustomFace;

    // callback with a plain and a coded result
    public interface ResultCallback {
        void onCancel();

        void onResult(int code, Object result);
    }

    private class RequestEntry {
        int[] values;
        ResultCallback callback;
    }

    public class IntPair {
        int first = 0;
        int second = 0;
    }

    /**
     * Rebuilds the action bar and bottom container for mCurrentViewType. The switch sets the
     * bottom view, title and action bar flags; the shared code after it applies them. A view type
     * outside 0 to 6 leaves bottomView null and the action bar shown with the defaults below.
     */
    private void SwitchCurrentUIView() {
        Log.d(TAG, "SwitchCurrentUIView(), mCurrentViewType :" + mCurrentViewType);

        // Defaults: action bar shown, home-as-up mode 1, no title, tabs hidden (0), no confirm
        // button. Each case overrides the ones it needs.
        boolean setNeedConfirmButton = false;
        String titleText = null;
        int actionHomeAsUpMode = 1;
        int actionVisibility = 1;
        int actionTabVisibility = 0;

        // The old bottom view must go first, because the container is meant to hold only the view
        // added at the end of this method.
        RemoveBottomMenuView();
        View bottomView = null;

        Resources resources = getResources();

        switch (mCurrentViewType) {
            case 0: {
                // Categories are set only when the cached view is first created; later switches
                // back to view 0 reuse it as it is.
                if (mMainClothesAndCategoryListView == null) {
                    mMainClothesAndCategoryListView = new ClothesCategoryView(this, mImageCache);
                    mMainClothesAndCategoryListView.setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            (int)getResources().getDimension(R.dimen.main_clothes_and_category_horizontal_list_view_height)));
                    mMainClothesAndCategoryListView.setCategorySelectedListener(this);
                    mMainClothesAndCategoryListView.setClothesListener(this);

                    // If no FittingData exists for the current gender and age, the list is kept
                    // but gets no categories.
                    FittingData fittingData = GetFittingData(GetCurrentGender(), GetCurrentAge());
                    if (fittingData != null) {
                        mMainClothesAndCategoryListView.setCategories(fittingData.categories, fittingData.selectedIndex);
                    }
                }

                bottomView = mMainClothesAndCategoryListView;
                setNeedConfirmButton = true;
                actionHomeAsUpMode = 1;
                actionVisibility = 1;
                actionTabVisibility = 1;
                break;
            }
            // The fitting menu is the only case that hides the action bar (actionVisibility 0).
            case 6: {   // fitting menu
                FittingMenuView fittingMenuView = new FittingMenuView(this);
                fittingMenuView.setLayoutParams(
                        new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                (int) resources.getDimension(
                                        R.dimen.avatar_setting_mode_menu_height)));
                fittingMenuView.setListener(this);
                // Without a pending custom face request the menu is told the image did not come
                // from the gallery.
                fittingMenuView.setFromGallery((mRequestInfoForCustomFace != null) ? mRequestInfoForCustomFace.fromGallery : false);
                bottomView = fittingMenuView;

                setNeedConfirmButton = false;
                actionHomeAsUpMode = 1;
                actionVisibility = 0;
                actionTabVisibility = 0;
                break;

            }
            case 1: {   // avatar setting mode
                titleText = resources.getString(R.string.avatar_setting_title);

                AvatarSettingModeView avatarSettingView = new AvatarSettingModeView(this);
                avatarSettingView.setLayoutParams(
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                (int) resources.getDimension(R.dimen.avatar_setting_mode_menu_height)));
                avatarSettingView.setListener(this);

                // The avatar data is dereferenced directly here, so a FittingData with avatarData
                // set must exist for the current gender and age.
                FittingProfile fittingProfile = GetFittingData(GetCurrentGender(), GetCurrentAge()).avatarData;

                // The mode labels come from a string array resource; the avatar's isCustomized
                // flag is passed along with them.
                ArrayList<String> settingModeStrings = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.avatar_setting_mode_view)));
                avatarSettingView.setModes(settingModeStrings, fittingProfile.avatar.isCustomized);

                setNeedConfirmButton = false;
                actionHomeAsUpMode = 1;
                actionVisibility = 1;
                actionTabVisibility = 2;
                bottomView = avatarSettingView;
                break;
            }
            case 2: {   // avatar setting(face)
                titleText = resources.getString(R.string.face_config_face_shape);

                AvatarRecyclerHorizontalSettingView avatarHorizontalSettingView = new AvatarRecyclerHorizontalSettingView(this);
                avatarHorizontalSettingView.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        (int) resources.getDimension(R.dimen.avatar_recycler_horizontal_setting_mode_menu_height)));
                avatarHorizontalSettingView.setListener(this);

                FittingProfile fittingData = GetFittingData(GetCurrentGender(), GetCurrentAge()).avatarData;
                // A customized avatar selects the list index of its stored head type; otherwise
                // the default head index for the profile's gender and age is selected.
                int selectedItemId = fittingData.avatar.isCustomized
                        ? GetHeadIndexByType(fittingData.avatar.headType,
                        fittingData.gender, fittingData.age)
                        : GetDefaultHeadTypeIndex(fittingData.gender, fittingData.age);
                // The view type itself is passed to the horizontal list, so view 2 loads face
                // items and view 3 hair items from the same view class.
                avatarHorizontalSettingView.loadItems(mCurrentViewType, GetCurrentGender(), GetCurrentAge(), selectedItemId);

                // Sub-pickers (views 2 to 5) use home-as-up mode 0, unlike the top-level views,
                // which use 1.
                actionHomeAsUpMode = 0;
                actionVisibility = 1;
                actionTabVisibility = 0;
                bottomView = avatarHorizontalSettingView;
                break;
            }
            case 3: {   // avatar setting(hair)
                titleText = resources.getString(R.string.face_config_hair);

                AvatarRecyclerHorizontalSettingView avatarHorizontalSettingView = new AvatarRecyclerHorizontalSettingView(this);
                avatarHorizontalSettingView.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        (int) resources.getDimension(R.dimen.avatar_recycler_horizontal_setting_mode_menu_height)));
                avatarHorizontalSettingView.setListener(this);

                FittingProfile fittingData = GetFittingData(GetCurrentGender(), GetCurrentAge()).avatarData;
                // The selected hair index is always looked up from the stored hair type, with no
                // default-index branch as in the face case.
                int selectedItemId = GetHairIndexByType(fittingData.avatar.hairType, GetCurrentGender(), GetCurrentAge());
                avatarHorizontalSettingView.loadItems(mCurrentViewType, GetCurrentGender(), GetCurrentAge(), selectedItemId);

                actionHomeAsUpMode = 0;
                actionVisibility = 1;
                actionTabVisibility = 0;
                bottomView = avatarHorizontalSettingView;
                break;
            }
            case 4: {   // avatar setting(Color)
                titleText = resources.getString(R.string.face_config_correction);

                ColorCalibrationSettingView colorSettingView = new ColorCalibrationSettingView(this);
                colorSettingView.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        (int) resources.getDimension(R.dimen.color_calibration_setting_mode_menu_height)));
                colorSettingView.setListener(this);

                FittingProfile fittingData = GetFittingData(GetCurrentGender(), GetCurrentAge()).avatarData;
                // set color seekbar progress
                float whiteEyeSeekbarProgress = 0.5F;
                float whiteTeethSeekbarProgress = ColorCalibrationSettingView.whiteHue;
                if (fittingData.avatar.isCustomized) {
                    whiteEyeSeekbarProgress = fittingData.avatar.whiteHue;
                    whiteTeethSeekbarProgress = ColorConverter.toHue(new float[]{
                            NetworkUtil.getRed(fittingData.avatar.hueColor),
                            NetworkUtil.getGreen(fittingData.avatar.hueColor),
                            NetworkUtil.getBlue(fittingData.avatar.hueColor)
                    });
                }
                // Seek bar ids 10 and 11 are the two bars this view exposes; both are set before
                // the view is added.
                colorSettingView.setSeekBarProgress(10, whiteEyeSeekbarProgress);
                colorSettingView.setSeekBarProgress(11, whiteTeethSeekbarProgress);

                setNeedConfirmButton = false;
                actionHomeAsUpMode = 0;
                actionVisibility = 1;
                actionTabVisibility = 0;
                bottomView = colorSettingView;
                break;
            }
            case 5: {   // avatar setting(body size)
                titleText = resources.getString(R.string.avatar_body_size);

                BodySizeSettingView bodySizeSettingView = new BodySizeSettingView(this);
                bodySizeSettingView.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        (int) resources.getDimension(R.dimen.body_size_setting_mode_menu_height)));
                bodySizeSettingView.setListener(this);

                FittingProfile fittingData = GetFittingData(GetCurrentGender(), GetCurrentAge()).avatarData;
                bodySizeSettingView.initBodySizeMenu(GetCurrentGender(), GetCurrentAge(), fittingData.avatar.bodySizeData);
                // Opens the body size menu of the type FittingUtils returns for this context,
                // passing false as the second argument.
                bodySizeSettingView.switchMenu(FittingUtils.getBodySizeMenuType(this), false);

                setNeedConfirmButton = false;
                actionHomeAsUpMode = 0;
                actionVisibility = 1;
                actionTabVisibility = 0;
                bottomView = bodySizeSettingView;
                break;
            }
        }

        // set action bar properties
        if (mActionBar != null) {
            // When the action bar is shown, one setActionState call applies all four flags. The
            // clothes view also gets the avatar fitting flag (true for any mode other than 0) and
            // the man flag (true when the gender code is 2).
            if (actionVisibility != 0) {
                mActionBar.setVisibility(View.VISIBLE);
                mActionBar.setActionState(actionHomeAsUpMode, titleText, actionTabVisibility, setNeedConfirmButton);

                if (mCurrentViewType == 0) {
                    mActionBar.setAvatarFittingMode((GetCurrentMode() != 0));
                    mActionBar.setFittingModeForMan((GetCurrentGender() == 2));
                }
            } else {
                mActionBar.setVisibility(View.GONE);
            }
        }

        // add bottom view
        if (bottomView != null && mBottomContainer != null) {
            // The container is shown if it was hidden, but it is never hidden here, so an empty
            // switch leaves its visibility as it was.
            if (mBottomContainer.getVisibility() != View.VISIBLE) {
                mBottomContainer.setVisibility(View.VISIBLE);
            }
            mBottomContainer.addView(bottomView);
        }
        // Called after every rebuild, including one for an unknown view type, so the right option
        // button can follow the new state.
        SetRightOptionButtonVisibility();
    }

    /**
     * Example: in mode 3 (hair) a request for view 0 maps to mode 1, and since 3 differs from 1
     * the rebuild waits for SetMode's callback. In mode 0 a request for view 0 keeps mode 0 and
     * rebuilds at once. Views 1 and 5 both map to mode 2, so moving between them skips SetMode.
     * The optional runnable runs only after the UI has been rebuilt.
     */
    private void SwitchCurrentModeAndUIwithViewType(int viewType, Runnable runnable) {
        Log.d(TAG, "SwitchCurrentModeAndUIwithViewType()+, viewType : " + viewType + ", has runnable : " + (runnable != null));

        int fittingMode = GetCurrentMode();
        int newMode = fittingMode;
        switch (viewType) {
            case 0:    // clothes and category
                newMode = (fittingMode != 0) ? 1 : fittingMode;
                break;
            case 1:    // avatar setting mode
                newMode = 2;
                break;
            case 2:    // avatar setting(face)
                newMode = 4;
                break;
            case 3:    // avatar setting(hair)
                newMode = 3;
                break;
            case 4:    // avatar setting(Color)
                newMode = 5;
                break;
            case 5:    // avatar setting(body size)
                newMode = 2;
                break;
            case 6:    // fitting menu
                newMode = 6;
                break;
        }

        // If SetMode returns false, only a warning is logged, and this method neither changes
        // mCurrentViewType nor rebuilds the UI itself.
        if (fittingMode != newMode) {
            if (!SetMode(newMode, new Runnable() {
                @Override
                public void run() {
                    // The view type is committed inside the callback, so the UI changes only once
                    // the new mode is in place.
                    mCurrentViewType = viewType;
                    if (mActivityRootView != null) {    // check activity destroyed
                        SwitchCurrentUIView();
                        if (runnable != null) {
                            runnable.run();
                        }
                    } else {
                        Log.w(TAG, "Activity may be destroyed.");
                    }
                }
            })) {
                Log.w(TAG, "Fail SetMode().");
            }
        } else {
            // Same mode: the view type and UI change at once, with the same destroyed-activity
            // check as the callback path.
            mCurrentViewType = viewType;
            if (mActivityRootView != null) {    // check activity destroyed
                SwitchCurrentUIView();
                if (runnable != null) {
                    runnable.run();
                }
            } else {
                Log.w(TAG, "Activity may be destroyed.");
            }
        }
    }

    /**
     * The release call is picked by each child's own class, so it does not depend on
     * mCurrentViewType. Every non-null child is removed from the container either
     * way. The callers shown set the new view type before SwitchCurrentUIView calls this.
     */
    private void RemoveBottomMenuView() {
        if (mBottomContainer != null) {
            int childCount = mBottomContainer.getChildCount();
            for (int index = 0; index < childCount; ++index) {
                View childView = mBottomContainer.getChildAt(index);
                if (childView != null) {
                    // ClothesCategoryView gets no release call, so the cached instance in
                    // mMainClothesAndCategoryListView can be added again later.
                    if (childView instanceof ClothesCategoryView) {
                    } else if (childView instanceof AvatarSettingModeView) {
                        ((AvatarSettingModeView) childView).release();
                    } else if (childView instanceof AvatarRecyclerHorizontalSettingView) {
                        ((AvatarRecyclerHorizontalSettingView) childView).release();
                    } else if (childView instanceof ColorCalibrationSettingView) {
                        ((ColorCalibrationSettingView)childView).release();
                    } else if (childView instanceof BodySizeSettingView) {
                        ((BodySizeSettingView)childView).release();
                    }
                    mBottomContainer.removeView(childView);
                }
            }
        }
    }

    /**
     * Acts only while the clothes view (type 0) is shown in mode 0; otherwise it logs an error and
     * returns. It resets the shared room mode to 0, sets the action bar to real fitting (man flag
     * when gender is 2) and refreshes the list. The age argument is not read.
     */
    protected void SwitchToRealFittingTools(int gender, int age) {
        int currentMode = GetCurrentMode();
        if (mCurrentViewType != 0 || currentMode != 0) {
            Log.e(TAG, "[ERROR] : current view is NOT real fitting mode view, currentViewType: " + mCurrentViewType + ", currentMode: " + currentMode);
            return;
        }

        if (sFittingRoomMode != 0) {
            sFittingRoomMode = 0;
        }

        if (mActionBar != null) {
            mActionBar.setAvatarFittingMode(false);
            mActionBar.setFittingModeForMan((gender == 2));
        }

        UpdateClothesAndCategoryList();
    }

    // implements for custom face
    private class CustomFaceRequest {
        int mode = 1;
        String title = null;
        boolean fromGallery = false;
    }

    /**
     * With showErrorDialog the face is reverted (unless the fitting menu, view 6, is shown), the
     * gallery flag is stored on the request, and a dialog offers to retry. Its positive button
     * drops the request outside view 6; its negative button reopens the capture view with the same
     * source. Without the dialog the face is reverted and the request dropped at once.
     */
    protected void CancelToChangeCustomFace(boolean showErrorDialog, boolean fromGallery) {
        if (showErrorDialog) {
            if (mCurrentViewType != 6) {
                CancelToChangeCustomFace();
            }

            // The flag is stored only when a request exists; with no request, the retry below uses
            // false.
            if (mRequestInfoForCustomFace != null) mRequestInfoForCustomFace.fromGallery = fromGallery;

            // Final copy so the dialog's anonymous listener can read it after this method returns.
            final boolean useGallery = (mRequestInfoForCustomFace != null) ? mRequestInfoForCustomFace.fromGallery : false;
            ShowErrorDialogToDetectFacePoint(useGallery, new ConfirmDialog.ButtonListener() {
                @Override
                public void onPositiveClick(ConfirmDialog dialog) {
                    dialog.dismiss();
                    if (mCurrentViewType != 6) {
                        mRequestInfoForCustomFace = null;
                    }
                }

                @Override
                public void onNegativeClick(ConfirmDialog dialog) {
                    dialog.dismiss();
                    OnShowAvatarFaceCameraView(useGallery);
                }
            });

        } else {
            CancelToChangeCustomFace();
            mRequestInfoForCustomFace = null;
        }
    }

    /**
     * Undoes a custom face change and returns to view 1. If the profile has a custom face and a
     * backup exists under the request title, the files are cleared and the backup restored. If the
     * restore fails, the default head is applied through a mode change whose callback shows view
     * 1. With no custom face, the default head is applied only while custom faces are enabled and
     * view 6 is shown. Every other case just switches to view 1 if it is not already shown.
     */
    private void CancelToChangeCustomFace() {
        Context context = getApplicationContext();

        int gender = GetCurrentGender();
        int age = GetCurrentAge();

        if (HasCustomFace(gender, age)) {
            String requestTitle = (mRequestInfoForCustomFace != null) ? mRequestInfoForCustomFace.title : null;
            if (HasBackupCustomFaceData(context, requestTitle)) {
                ClearCustomFaceFiles();
                if (!RestoreBackupCustomFaceData(context, requestTitle)) {
                    Log.e(TAG, "[JE] Failed to restore backup custom face data!");

                    // The runnable sets the view type itself and calls SwitchCurrentUIView
                    // directly, without going through SwitchCurrentModeAndUIwithViewType.
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            mCurrentViewType = 1;
                            SwitchCurrentUIView();
                        }
                    };
                    // If the head type call returns false, the runnable is run directly, so the UI
                    // still reaches view 1 even though the default head may not have been applied.
                    if (SetAvatarHeadTypeWithChangeAvatarMode(2, GetDefaultHeadTypeIndex(gender, age), false, runnable) != true) {
                        Log.e(TAG, "failed to set avatar head type without custom face.");
                        runnable.run();
                    }
                } else {
                    if (mCurrentViewType != 1) {
                        SwitchCurrentModeAndUIwithViewType(1, null);
                    }
                }
            }
            else {
                if (mCurrentViewType != 1) {
                    SwitchCurrentModeAndUIwithViewType(1, null);
                }
            }

        } else {
            if (FittingUtils.AppConfig.customFaceEnabled) {
                if (mCurrentViewType == 6) {
                    ClearCustomFaceFiles();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            mCurrentViewType = 1;
                            SwitchCurrentUIView();
                        }
                    };
                    if (SetAvatarHeadTypeWithChangeAvatarMode(2, GetDefaultHeadTypeIndex(gender, age), false, runnable) != true) {
                        Log.e(TAG, "failed to set avatar head type without custom face.");
                        runnable.run();
                    }
                } else {
                    if (mCurrentViewType != 1) {
                        SwitchCurrentModeAndUIwithViewType(1, null);
                    }
                }
            } else {
                if (mCurrentViewType != 1) {
                    SwitchCurrentModeAndUIwithViewType(1, null);
                }
            }
        }

        // Runs after every branch: any remaining backups, under any title, are deleted, so a later
        // cancel finds none to restore.
        if (HasBackupCustomFaceData(context)) {
            if (!DeleteAllBackupCustomFaceData(context)) {
                Log.e(TAG, "[JE] Failed to delete all backup custom face data!");
            }
        }
    }

    /**
     * Handles a result from the avatar or video list screen. The mode picks which id type the JSON
     * carries: 1 or 7 give avatar ids (10), anything else gives real video ids (11). Ids for all
     * four gender/age pairs are stored, then SetModeAndCharacter applies the gender and age read
     * from the JSON. A null string or a false return reverts the view type and shows an error
     * dialog.
     */
    protected void UpdateResultOfList(final int mode, String jsonDataInfo) {
        Log.i(TAG, "UpdateResultOfAvatarList()+, mode: " + mode + ", jsonDataInfo: " + jsonDataInfo);

        int previousViewType = mCurrentViewType;
        boolean isResultSuccess = true;

        if (jsonDataInfo != null) {
            // Fallback pair 1/2, the pair stored under "woman_item_id", used if parsing fails
            // before these fields are read.
            int gender = 1;
            int age = 2;
            try {
                JSONObject jsonObject = new JSONObject(jsonDataInfo);

                // A JSONException after gender and age are read keeps the parsed values, and any
                // ids already stored stay stored.
                gender = jsonObject.getInt("gender");
                age = jsonObject.getInt("age");
                JSONObject jsonItemIds = jsonObject.getJSONObject("selected_items_id");
                int selectedItemType = (mode == 1 || mode == 7) ? 10 : 11;
                // The argument order is (type, gender, age, id): gender 1/2 with age 2 are
                // woman/man, with age 1 girl/boy, matching the JSON keys.
                SetSelectedItemID(selectedItemType, 1, 2, jsonItemIds.getInt("woman_item_id"));
                SetSelectedItemID(selectedItemType, 2, 2, jsonItemIds.getInt("man_item_id"));
                SetSelectedItemID(selectedItemType, 1, 1, jsonItemIds.getInt("girl_item_id"));
                SetSelectedItemID(selectedItemType, 2, 1, jsonItemIds.getInt("boy_item_id"));
            } catch (JSONException e) {
                Log.e(TAG, "[ERROR] :: UpdateResultOfAvatarList(), JSONException");
                e.printStackTrace();
            }

            // any mode other than 1 and 7 is set as mode 0
            int newMode = 0;
            // Mode 7 sets both view type fields to 1 and opens the add-avatar view before the mode
            // change is requested. This is why the failure path below compares against
            // previousViewType.
            if (mode == 7) {
                mAvatarSettingViewType = 1;
                mCurrentViewType = 1;
                GoToAddAvatarView();
                newMode = mode;
            } else if (mode == 1) {
                newMode = 1;
            }

            final int finalMode = newMode;
            // Runs after the mode change: modes 0 and 1 rebuild view 0 and refresh its list, and
            // mode 7 clears the custom face files.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (finalMode == 1 || finalMode == 0) {
                        mCurrentViewType = 0;
                        SwitchCurrentUIView();
                        UpdateClothesAndCategoryList();
                    } else if (finalMode == 7) {
                        ClearCustomFaceFiles();
                    }
                }
            };

            FittingData fittingData = GetFittingData(gender, age);
            FittingProfile fittingProfile = fittingData.avatarData;
            // FittingData for the parsed gender and age must exist with avatarData set; its
            // realId, characterId and selected ids are passed unchanged.
            isResultSuccess = SetModeAndCharacter(newMode, gender, age, fittingProfile.realId, fittingProfile.avatar.characterId, fittingData.selectedItemIds, runnable);
            if (isResultSuccess == false) {
                Log.e(TAG, "[ERROR] :: UpdateResultOfList(), failed to set mode and charcter, mode: " + newMode);
            }
        } else {
            Log.e(TAG, "[ERROR] :: UpdateResultOfList(), jsonDataInfo is null");
            isResultSuccess = false;
        }

        if (isResultSuccess == false) {
            // The view type only differs here after a mode 7 result, which sets it to 1 above.
            if (mCurrentViewType != previousViewType) {
                SwitchCurrentModeAndUIwithViewType(previousViewType, null);
            }
            // One-button error dialog. The positive button closes whatever dialog mConfirmDialog
            // holds and clears the field; the negative handler is left empty.
            ShowConfirmDialog(null, getResources().getString(R.string.occurred_error_message), 1, getResources().getString(R.string.confirm), null, new ConfirmDialog.ButtonListener() {
                @Override
                public void onPositiveClick(ConfirmDialog dialog) {
                    if (mConfirmDialog != null) {
                        mConfirmDialog.dismiss();
                        mConfirmDialog = null;
                    }
                }

                @Override
                public void onNegativeClick(ConfirmDialog dialog) {

                }
            });
        }
    }

    /**
     * Builds the JSON read by UpdateResultOfList, plus a from_home flag. List type 20 writes
     * avatar ids (type 10); 21 and 22 write real video ids (type 11). Any other type, or a
     * JSONException, returns null. Example for a man adult opened from home:
     * {"gender":2,"age":2,"selected_items_id":{...four ids...},"from_home":true}.
     */
    private String GetStringJsonDataInfoForSelectedItems(int mode, boolean fromHome) {
        String jsonDataInfo = null;

        try {
            JSONObject jsonObject = new JSONObject();

            int selectedItemType = 0;
            // set selected item type
            switch (mode) {
                case 20:
                    selectedItemType = 10;
                    break;
                case 21: case 22:
                    selectedItemType = 11;
                    break;
                default:
                    Log.e(TAG, "[ERROR] :: wrong listType: " + mode);
                    return jsonDataInfo;
            }

            // create json data string
            JSONObject jsonItemIds = new JSONObject();
            jsonItemIds.put("woman_item_id", GetSelectedItemID(selectedItemType, 1, 2));
            jsonItemIds.put("man_item_id", GetSelectedItemID(selectedItemType, 2, 2));
            jsonItemIds.put("girl_item_id", GetSelectedItemID(selectedItemType, 1, 1));
            jsonItemIds.put("boy_item_id", GetSelectedItemID(selectedItemType, 2, 1));

            jsonObject.put("gender", GetCurrentGender());
            jsonObject.put("age", GetCurrentAge());
            jsonObject.put("selected_items_id", jsonItemIds);
            jsonObject.put("from_home", fromHome);

            // The full JSON string is logged at error level on every successful call.
            Log.e(TAG, "GetStringJsonDataInfoForSelectedItems(), jsonString: " + jsonObject.toString());
            jsonDataInfo = jsonObject.toString();
        } catch (JSONException e) {
            Log.e(TAG, "[ERROR] :: GetStringJsonDataInfoForSelectedItems(), JSONException");
            e.printStackTrace();
        }

        return jsonDataInfo;
    }

    /**
     * Stores one selected id in the profile for a gender/age pair and saves that profile to the
     * avatar storage file named for the pair. Type 10 selects an avatar by id, type 11 sets
     * realId. Ids AvatarManager does not know are reported through NetworkUtil but still stored
     * and saved. Any other type returns before anything is written.
     */
    private void SetSelectedItemID(int selectedItemType, int gender, int age, int selectedId) {

        Log.d(TAG, "SetSelectedItemID()+, selectedItemType: " + selectedItemType + ", gender: " + gender + ", age: " + age + ", selectedID: " + selectedId);

        Context context = getApplicationContext();

        // Dereferenced directly, so a FittingData with avatarData must exist for every gender/age
        // pair passed in.
        FittingProfile fittingData = GetFittingData(gender, age).avatarData;
        switch (selectedItemType) {
            case 10: {  // avatar id
                if (AvatarManager.getInstance(context).getAvatarData(selectedId) == null) {
                    NetworkUtil.reportError("[NullException] :: avatarData is null, (selectedId: " + selectedId + ", gender: " + gender + ", age: " + age + ")");
                }
                fittingData.selectAvatar(this, selectedId);

                break;
            }
            case 11: {  // real video id
                if (AvatarManager.getInstance(context).hasRealVideo(selectedId) == false) {
                    NetworkUtil.reportError("[InvalidException] :: real video id is invalid, (selectedId: " + selectedId + ", gender: " + gender + ", age: " + age + ")");
                }
                fittingData.realId = selectedId;
                break;
            }
            default: {
                Log.e(TAG, "wrong item type: " + selectedItemType);
                return;
            }
        }

        File avatarStorage = AppUtils.getAvatarStorageDir(context);
        String fileName = AppUtils.getAvatarFileName(gender, age);
        fittingData.saveAvatarFile(this, new File(avatarStorage, fileName));

    }

    /**
     * Fitting state kept for one gender/age pair, read here through GetFittingData.
     */
    private class FittingData {
        int selectedIndex;  // 카테고리 index, 기본값은 0
        ArrayList<CategoryListView.CategoryItem> categories;
        LinkedHashMap<Integer, ArrayList<ClothesListView.ClothesItem>> clothesByCategory;   //옷장 리스트
        int[] selectedItemIds;
        FittingProfile avatarData;  // 아바타 관련 데이터 entity

        /**
         * Starts with an empty category list and clothes map, five selected item ids all set to
         * -1, and no avatar data. Callers in this class dereference avatarData, so it must be set
         * elsewhere before they run.
         */
        public FittingData() {
            selectedIndex = 0;
            categories = new ArrayList<CategoryListView.CategoryItem>();
            clothesByCategory = new LinkedHashMap<Integer, ArrayList<ClothesListView.ClothesItem>>();
            selectedItemIds = new int[]{-1, -1, -1, -1, -1};
            avatarData = null;
        }
    }

}
