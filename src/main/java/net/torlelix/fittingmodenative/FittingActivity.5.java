/*
 * Handles user input on the fitting screen (the two option buttons, the take-off-all-clothes
 * button, the back key and a face-photo notice overlay) and picks each action from the integer
 * mCurrentViewType together with GetCurrentMode. Per gender/age state comes from GetFittingData
 * and is changed in place before being passed to helpers such as SetClothList,
 * ProcessGetScreenShot and the DB update calls, several of which take a Runnable that carries on
 * the flow once their work is done. A non-null mConfirmDialog or mCircleDialog, or
 * IsWorkingFittingView, makes clicks return early, so the listeners given to ShowConfirmDialog
 * dismiss and null mConfirmDialog to unblock input. On API 23 and above, camera permission is
 * checked before the face camera view is opened, and a dialog offers to request it when denied.
 */
package net.torlelix.fittingmodenative;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import net.torlelix.BodySizeData;
import net.torlelix.FittingActivity2;
import net.torlelix.color.ColorUtil;
import net.torlelix.fittingmodenative.dialog.ConfirmDialog;
import net.torlelix.fittingmodenative.dialog.WaitDialog;
import net.torlelix.fittingmodenative.view.AvatarRecyclerHorizontalSettingView;
import net.torlelix.fittingmodenative.view.AvatarSettingModeView;
import net.torlelix.fittingmodenative.view.BodySizeSettingView;
import net.torlelix.fittingmodenative.view.ColorCalibrationSettingView;
import net.torlelix.fittingmodenative.view.FittingMenuView;
import net.torlelix.movie.ColorConverter;
import net.torlelix.res.ResourceIds;

// 피팅모드 페이지입니다.
@SuppressLint("InflateParams")
public abstract class FittingActivity extends FittingActivity2 implements View.OnClickListener,
        CategoryListView.OnCategorySelectListener, AvatarRecyclerHorizontalSettingView.AvatarRecyclerHorizontalSettingListener,
        AvatarSettingModeView.AvatarSettingModeListener,
        BodySizeSettingView.BodySizeSettingListener,
        ColorCalibrationSettingView.ColorCalibrationListener,
        FittingMenuView.FittingMenuListener,
        ClothesListView.ClothesListener, FittingModeActionBar.ActionListener {
    /**
     * Log tag shared by every log call in this class.
     */
    private final String TAG = FittingActivity.class.getSimpleName();

    /**
     * Root layout that the face-picture notice overlay is added to and removed from; when it is
     * null the overlay is built but never attached.
     */
    private RelativeLayout mActivityRootView;

    /**
     * Reset through resetClothes after the take-off-all request finishes; the callback checks it
     * for null first.
     */
    private ClothesCategoryView mMainClothesAndCategoryListView;

    /**
     * Fitting state kept per gender/age pair and returned by GetFittingData; the handlers here
     * write into its fields directly rather than replacing the object.
     */
    private class FittingData {
        int selectedIndex = 0;   // 현재 선택된 카테고리 인덱스.
        ArrayList<CategoryListView.CategoryItem> categories = new ArrayList<>();
        LinkedHashMap<Integer, ArrayList<ClothesListView.ClothesItem>> clothesByCategory = new LinkedHashMap<>(); // 카테고리별 아이템 리스트.
        /**
         * Five slots, with -1 marking an empty slot; the take-off-all handler writes -1 into every
         * slot and then passes this same array to SetClothList.
         */
        int[] selectedItemIds = {-1, -1, -1, -1, -1};    // 사용자가 선택한 아이템 번호 리스트.
        /**
         * The back-key and avatar-list paths read avatarData.avatar without a null check, so this
         * must be filled before those paths run.
         */
        FittingProfile avatarData = null;

        public FittingData() {
        }
    }

    // 의상 번호 배열과 결과를 받을 리스너.
    private class ClothRequest {
        /**
         * Cloth ids to request, paired with the listener that receives the result.
         */
        int[] clothIds;
        FittingListener listener;
    }

    /**
     * When it is 1, leaving face setting (view type 1) opens item list 20 instead of switching to
     * view type 0; both back paths reset it to 0 afterwards.
     */
    private int mAvatarSettingViewType = 0;

    public class GenderAgeKey {
        int gender = 0;
        int age = 0;
    }

    /**
     * Holds the pending custom-face request: mode is copied from the notice's opMode, and
     * fromGallery later picks the permission request code on the back key.
     */
    private class CustomFaceRequest {
        int mode = 1;
        String title = null;
        boolean fromGallery = false;
    }

    /**
     * Stays null until the notice's OK button is pressed with camera permission granted;
     * onBackPressed treats null as fromGallery false.
     */
    private CustomFaceRequest mRequestInfoForCustomFace = null;

    /**
     * Holds the setting views; the reset handlers scan its children for a BodySizeSettingView or a
     * ColorCalibrationSettingView instead of keeping references to them.
     */
    private RelativeLayout mBottomContainer;    // 바텀 컨테이너.
    // Fitting Tool.
    private boolean mIsShowingAllFittingTools = false;    // 피팅 도구들을 화면에 보여줄지에 대한 여부
    /**
     * Shown only in view type 0, where it opens the mirror video list in mode 0 and the avatar
     * list otherwise; in view types 5, 1 and 4 its click resets body size, face or skin tone.
     */
    private Button mFirstOptionButton;  // 피팅 도구. 첫번째 옵션 버튼.
    private Button mSecondOptionButton; // 피팅 도구. 두번째 옵션 버튼.
    private Button mTakeOffAllClothesButton;   // 모든 옷을 벗긴다.

    /**
     * Values acted on here: 0 main, 1 face setting, 2 to 5 avatar setting menus cancelled on back
     * (4 skin tone, 5 body size), 6 the camera-related view reopened on back.
     */
    private int mCurrentViewType; // 현재 보여지고 있는 컨테이너의 타입.

    /**
     * Callback pair for a fitting request: onResult carries a result code and payload, and
     * onFinished signals completion.
     */
    public interface FittingListener {
        public void onResult(int resultCode, Object info);

        public void onFinished();
    }

    /**
     * While non-null, onClick and onBackPressed ignore input.
     */
    private WaitDialog mCircleDialog;
    /**
     * While this task's status is RUNNING, onClick ignores input.
     */
    private FittingActivity2.DownloadTask mDownloadClothDataTask;

    /**
     * Built lazily by ShowNoticeToTakeFacePicture and set back to null whenever it is removed, so
     * the next call inflates a fresh layout.
     */
    private LinearLayout mNoticeToTakeFacePictureLayout;

    // 배경에 의상 번호 지정.
    protected int[] GetFittingClothesArray(int gender, int age) {
        // Returns the live array, not a copy, so a caller's writes change the stored selection for
        // that gender/age.
        return GetFittingData(gender, age).selectedItemIds;
    }

    private ConfirmDialog mConfirmDialog;

    @Override
    public void onClick(View view) {
        // Guards run before the view id is read: an open dialog, a busy fitting view, a running
        // cloth download or a null view each drop the click.
        if (mConfirmDialog != null || mCircleDialog != null || IsWorkingFittingView()) {
            Log.e(TAG, "onClick - FittingView is working");
            return;
        }

        if (mDownloadClothDataTask != null && mDownloadClothDataTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        if (view == null) {
            return;
        }

        int viewId = view.getId();

        // The second option only acts in view type 0 with mode 1, where it switches to view type 1
        // (face setting) with no completion callback.
        if (viewId == ResourceIds.IdRes.fitting_room_second_option_button) {
            // 세컨옵션 버튼 동작.
            switch (mCurrentViewType) {
                case 0:
                    if (GetCurrentMode() == 1) {
                        SwitchCurrentModeAndUIwithViewType(1, null);
                    }
                    break;
                default:
                    break;
            }
        } else if (viewId == ResourceIds.IdRes.fitting_room_first_option_button) {
            // 첫번째 옵션 버튼 동작.
            switch (mCurrentViewType) {
                case 0:
                    // Mode 0 leads to the mirror video list, which needs the network; any other
                    // mode leads to the avatar list, which may take a thumbnail first.
                    if (GetCurrentMode() == 0) {
                        // 동영상 리스트를 보여준다.
                        GoToMirrorVideoList();
                    } else {
                        // 아바타 리스트를 보여준다.
                        GoToAvatarList();
                    }
                    break;
                case 5:  // 신체 설정 모드.
                    // 초기화 버튼을 눌렀을 때 액션.
                    Log.d(TAG, "onClick - Reset body size");
                    // 아바타 데이터값 리셋.
                    // 바텀컨테이너에 바디사이즈 뷰가 있다면, 데이터를 리셋한다.
                    int childCount = mBottomContainer.getChildCount();
                    // Finds the body size view among the bottom container's children; the reset
                    // does nothing when none is present.
                    for (int i = 0; i < childCount; i++) {
                        View childView = mBottomContainer.getChildAt(i);
                        if (childView != null) {
                            if (childView instanceof BodySizeSettingView) {
                                // 데이터 리셋!
                                BodySizeData defaultBodySizeData = GetDefaultBodySizeData(GetCurrentGender(), GetCurrentAge());
                                // The view is refreshed only if SetBodySizeAll accepts the data;
                                // it is then given back what GetCurrentBodySizeAll reports, with
                                // the seek bar hidden through showBodySizeSeekBar(false, -1).
                                if (SetBodySizeAll(defaultBodySizeData, null)) {
                                    BodySizeSettingView settingView = (BodySizeSettingView) childView;
                                    settingView.showBodySizeSeekBar(false, -1);
                                    settingView.updateBodySizeData(GetCurrentBodySizeAll());
                                }
                                // This break leaves only the child loop, so at most the first
                                // BodySizeSettingView is reset.
                                break;
                            }
                        }
                    }
                    break;
                case 1:   // 얼굴 설정 모드.
                    // The face reset runs only after the user confirms the two-button dialog; both
                    // buttons dismiss and clear mConfirmDialog first so input is unblocked.
                    ConfirmDialog.ButtonListener buttonListener = new ConfirmDialog.ButtonListener() {
                        @Override
                        public void onPositiveClick(ConfirmDialog dialog) {
                            if (mConfirmDialog != null) {
                                mConfirmDialog.dismiss();
                                mConfirmDialog = null;
                            }

                            final int avatarGenderType = GetCurrentGender();
                            final int avatarAgeType = GetCurrentAge();
                            // Gender, age and the default head index are captured now, so the
                            // later screenshot callback resets the same avatar even if the current
                            // selection changes meanwhile.
                            final int tmpHeadTypeIdx = GetDefaultHeadTypeIndex(avatarGenderType, avatarAgeType); // 기본 헤드타입을 가져온다.
                            // Hue built from the channels of color -1 through ColorConverter; it
                            // is passed with skin value 0 when the default head is applied.
                            final float whiteHue = ColorConverter.convertColor(new float[]{ColorUtil.getRed(-1), ColorUtil.getGreen(-1), ColorUtil.getBlue(-1)});

                            // Runs once the head type has been applied: it hides the first option
                            // button, takes a screenshot, then removes the custom face files and
                            // rewrites the avatar fields.
                            Runnable screenShotRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    mFirstOptionButton.setVisibility(View.GONE);    // 얼굴설정상태에선 보이지 않아야함.
                                    ProcessGetScreenShot(false, new Runnable() {
                                        @Override
                                        public void run() {
                                            // 커스텀 얼굴 데이터 제거.
                                            ClearCustomFaceFiles();
                                            // Fetched again inside the callback through the
                                            // captured gender/age rather than held from before the
                                            // asynchronous steps.
                                            FittingProfile avatarData = GetFittingData(avatarGenderType, avatarAgeType).avatarData;
                                            avatarData.avatar.useCustomFace = false;    // 커스텀 헤드는 사용하지 않는다.
                                            avatarData.avatar.headType = GetHeadTypeByIndex(tmpHeadTypeIdx, avatarData.gender, avatarData.age); // 디폴트 얼굴형으로 지정.
                                            avatarData.avatar.skinValue = 0.0f;
                                            avatarData.avatar.faceId = -1;
                                            // A failed file clear or DB update is only logged; the
                                            // in-memory avatar fields stay reset.
                                            if (!ClearAllAvatarDataFilesAndUpdateDB(avatarData.avatar)) {
                                                Log.e(TAG, "[ERROR] :: onClick - init custom face, ClearAllAvatarDataFilesAndUpdateDB");
                                            }
                                        }
                                    });
                                }
                            };

                            // 디폴트 헤드타입으로 지정.
                            if (!SetAvatarHeadTypeWithSkinValue(tmpHeadTypeIdx, false, 0.0f, whiteHue, screenShotRunnable)) {
                                // Reached when the head type could not be set with skin value 0
                                // and custom face off.
                                Log.e(TAG, "failed to set avatar head type without custom face.");
                            }
                        }

                        @Override
                        public void onNegativeClick(ConfirmDialog dialog) {
                            if (mConfirmDialog != null) {
                                mConfirmDialog.dismiss();
                                mConfirmDialog = null;
                            }
                        }
                    };

                    Resources res = getResources();
                    // Dialog type 2 is used with both button texts here; the single-button calls
                    // elsewhere pass type 1 and a null cancel text.
                    ShowConfirmDialog(null, res.getString(ResourceIds.StringRes.face_config_alert_initialize),
                            2,
                            res.getString(ResourceIds.StringRes.confirm),
                            res.getString(ResourceIds.StringRes.cancel),
                            buttonListener);
                    break;
                case 4: {
                    Log.d(TAG, "onClick - Reset skin tone");
                    // 원래 색상으로 복원시킨다.
                    int bottomChildCount = mBottomContainer.getChildCount();
                    // No break in this loop, so every ColorCalibrationSettingView child gets the
                    // reset.
                    for (int i = 0; i < bottomChildCount; i++) {
                        View childView = mBottomContainer.getChildAt(i);
                        if (childView != null) {
                            if (childView instanceof ColorCalibrationSettingView) {
                                // Restores skin tone to whiteHue with value 0.5, then moves seek
                                // bars 10 and 11 to the same two values so the controls match the
                                // avatar.
                                SetAvatarSkinToneWithAuto(ColorCalibrationSettingView.whiteHue,
                                        0.5f, true, null);

                                {
                                    ColorCalibrationSettingView cvsv = (ColorCalibrationSettingView) childView;
                                    cvsv.setSeekBarProgress(10, 0.5f);
                                    cvsv.setSeekBarProgress(11, ColorCalibrationSettingView.whiteHue);
                                }
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        } else if (viewId == ResourceIds.IdRes.fitting_room_take_off_all_clothes_button) {
            // 모든 옷 리셋 버튼 눌렸을 때 액션.
            // 아바타에게 입혀진 모든 옷을 제거한다.
            int[] selectedIds = GetFittingData(GetCurrentGender(), GetCurrentAge()).selectedItemIds;
            // 리셋!
            for (int i = 0; i < selectedIds.length; i++) {
                // Clears the selection in place; the stored FittingData array is this same array.
                selectedIds[i] = -1;
            }
            // The category list is reset only in the callback, after SetClothList has run.
            SetClothList(selectedIds, new Runnable() {
                @Override
                public void run() {
                    // 카테고리별 옷 초기화.
                    if (mMainClothesAndCategoryListView == null) {
                        return;
                    }
                    mMainClothesAndCategoryListView.resetClothes();
                }
            });
        }
    }

    /**
     * With isShow true, the first option and take-off buttons show only in view type 0, and the
     * second option shows only in view type 0 with mode 1; with isShow false all three and the
     * bottom container are hidden.
     */
    private void ShowAllFittingTools(boolean isShow) {
        if (isShow) {
            {
                if (mFirstOptionButton != null) {
                    switch (mCurrentViewType) {
                        case 0:
                            mFirstOptionButton.setVisibility(View.VISIBLE);
                            break;
                        default:
                            mFirstOptionButton.setVisibility(View.GONE);
                            break;
                    }
                }
            }
            {
                if (mSecondOptionButton != null) {
                    switch (mCurrentViewType) {
                        case 0: {
                            if (GetCurrentMode() == 1) {
                                mSecondOptionButton.setVisibility(View.VISIBLE);
                            } else {
                                mSecondOptionButton.setVisibility(View.GONE);
                            }
                            break;
                        }
                        default:
                            mSecondOptionButton.setVisibility(View.GONE);
                            break;
                    }
                }
            }
            {
                if (mTakeOffAllClothesButton != null) {
                    switch (mCurrentViewType) {
                        case 0:
                            mTakeOffAllClothesButton.setVisibility(View.VISIBLE);
                            break;
                        default:
                            mTakeOffAllClothesButton.setVisibility(View.GONE);
                            break;
                    }
                }
            }
            if (mBottomContainer != null) {
                mBottomContainer.setVisibility(View.VISIBLE);
            }
            // Records the shown state of the tools.
            mIsShowingAllFittingTools = true;
        } else {
            // 하단 툴 버튼을 모두 숨긴다.
            if (mFirstOptionButton != null) {
                mFirstOptionButton.setVisibility(View.GONE);
            }
            if (mSecondOptionButton != null) {
                mSecondOptionButton.setVisibility(View.GONE);
            }

            // 옷 초기화 버튼.
            if (mTakeOffAllClothesButton != null) {
                mTakeOffAllClothesButton.setVisibility(View.GONE);
            }
            if (mBottomContainer != null) {
                mBottomContainer.setVisibility(View.GONE);
            }
            mIsShowingAllFittingTools = false;
        }
    }

    /**
     * Inflates and wires the overlay only the first time, then sets its text from opMode and adds
     * it to the root on every call.
     */
    private void ShowNoticeToTakeFacePicture(final int opMode) {
        Log.d(TAG, "ShowNoticeToTakeFacePicture()+");

        if (mNoticeToTakeFacePictureLayout == null) {
            // 안내 레이아웃 생성.
            mNoticeToTakeFacePictureLayout = (LinearLayout) LayoutInflater.from(this).inflate(ResourceIds.LayoutRes.layout_need_to_take_face_picture, null);
            // Both buttons are looked up in the inflated overlay, not in the activity layout.
            Button cancelBtn = (Button) mNoticeToTakeFacePictureLayout.findViewById(ResourceIds.IdRes.cancel_to_take_pic_btn);
            Button okBtn = (Button) mNoticeToTakeFacePictureLayout.findViewById(ResourceIds.IdRes.ok_to_take_pic_btn);
            // Cancel removes the overlay and clears the field so a later call inflates a new one.
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mNoticeToTakeFacePictureLayout == null) {
                        return;
                    }
                    if (mActivityRootView != null) {
                        mActivityRootView.removeView(mNoticeToTakeFacePictureLayout);
                    }
                    mNoticeToTakeFacePictureLayout = null;
                }
            });
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 권한 체크.
                    boolean bIsCameraPermission = true;
                    // Below API 23 the permission is treated as granted, so only newer versions
                    // are checked at runtime.
                    if (Build.VERSION.SDK_INT >= 23) {
                        int result = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
                        if (result == PackageManager.PERMISSION_DENIED) {
                            bIsCameraPermission = false;
                        } else {
                            bIsCameraPermission = true;
                        }
                    }

                    // With permission, the overlay is removed first, then the request is recorded
                    // and the camera view opened.
                    if (bIsCameraPermission) {
                        // 카메라 권한이 있다.
                        if (mNoticeToTakeFacePictureLayout != null) {
                            if (mActivityRootView != null) {
                                mActivityRootView.removeView(mNoticeToTakeFacePictureLayout);
                            }
                            mNoticeToTakeFacePictureLayout = null;
                        }
                        // 정보 요청!
                        mRequestInfoForCustomFace = new CustomFaceRequest();
                        // Saved in the field so a later back press from view type 6 can reopen the
                        // view with the same fromGallery value.
                        mRequestInfoForCustomFace.mode = opMode;
                        mRequestInfoForCustomFace.fromGallery = false;
                        OnShowAvatarFaceCameraView(mRequestInfoForCustomFace.fromGallery);
                    } else {
                        // Without permission, the UI switches to view type 1 and the overlay is
                        // removed in the switch callback, then the permission dialog is shown.
                        SwitchCurrentModeAndUIwithViewType(1, new Runnable() {
                            @Override
                            public void run() {
                                if (mNoticeToTakeFacePictureLayout == null) {
                                    return;
                                }
                                if (mActivityRootView != null) {
                                    mActivityRootView.removeView(mNoticeToTakeFacePictureLayout);
                                }
                                mNoticeToTakeFacePictureLayout = null;
                            }
                        });

                        // 카메라 권한 요청 다이얼로그.
                        ConfirmDialog dialog = new ConfirmDialog(FittingActivity.this, 2);
                        // This permission dialog is local and never stored in mConfirmDialog, so
                        // it does not take part in the onClick guard.
                        dialog.setTitleText(null);
                        dialog.setMessage(getResources().getString(ResourceIds.StringRes.camera_access_required));
                        dialog.setPositiveButtonText(getResources().getString(ResourceIds.StringRes.confirm));
                        dialog.setNegativeButtonText(getResources().getString(ResourceIds.StringRes.cancel));
                        dialog.setButtonListener(new ConfirmDialog.ButtonListener() {
                            @Override
                            public void onPositiveClick(ConfirmDialog dialog) {
                                //Request camera permission
                                ActivityCompat.requestPermissions(FittingActivity.this,
                                        new String[]{Manifest.permission.CAMERA},
                                        0);

                                // Request code 0 here, unlike the 1 or 2 used on the back-key
                                // path.
                                dialog.dismiss();
                            }

                            @Override
                            public void onNegativeClick(ConfirmDialog dialog) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                }
            });
        }

        // 텍스트 설정
        String howToTakePicture = null;
        // opMode 2 selects the shape text and 4 the skin text; any other mode leaves the text
        // null.
        String str = null;
        switch (opMode) {
            case 2: {
                str = getResources().getString(ResourceIds.StringRes.face_config_before_change_shape);
                break;
            }
            case 4: {
                str = getResources().getString(ResourceIds.StringRes.face_config_before_change_skin);
                break;
            }
            default: {
                break;
            }
        }
        if (str != null) {
            howToTakePicture = str;
        }

        // Safe to dereference here because the block above inflates the layout whenever the field
        // is null.
        TextView firstTextView = (TextView) mNoticeToTakeFacePictureLayout.findViewById(ResourceIds.IdRes.need_to_take_face_pic_first_text_view);
        firstTextView.setText(howToTakePicture);

        if (mActivityRootView != null) {
            // MATCH_PARENT makes the overlay cover the whole root view.
            mNoticeToTakeFacePictureLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mActivityRootView.addView(mNoticeToTakeFacePictureLayout);
        }
    }

    /**
     * Only mCircleDialog and a busy fitting view block the back key; an open mConfirmDialog does
     * not.
     */
    @Override
    public void onBackPressed() {
        if (mCircleDialog != null || IsWorkingFittingView()) {
            Log.e(TAG, "onBackPressed - FittingView is working");
            return;
        }

        // Setting menus 2 to 5 are cancelled through CancelAvatarSettingMenuItem with the current
        // type.
        if (mCurrentViewType == 2
                || mCurrentViewType == 3
                || mCurrentViewType == 4
                || mCurrentViewType == 5) {
            CancelAvatarSettingMenuItem(mCurrentViewType);
        } else if (mCurrentViewType == 6) {
            // Defaults to the camera source when no custom-face request has been recorded.
            boolean fromGallery = false;
            if (mRequestInfoForCustomFace != null) {
                fromGallery = mRequestInfoForCustomFace.fromGallery;
            }
            // 권한 체크.
            boolean bIsCameraPermission = true;
            if (Build.VERSION.SDK_INT >= 23) {
                int result = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
                if (result == PackageManager.PERMISSION_DENIED) {
                    bIsCameraPermission = false;
                } else {
                    bIsCameraPermission = true;
                }
            }

            if (bIsCameraPermission) {
                // 카메라 권한이 있다.
                OnShowAvatarFaceCameraView(fromGallery);
            } else {
                // 카메라 권한 요청 다이얼로그.
                final int requestCode = (fromGallery) ? 2 : 1;
                // Request code depends on the source: fromGallery true gives 2, false gives 1.
                ConfirmDialog dialog = new ConfirmDialog(FittingActivity.this, 2);
                dialog.setTitleText(null);
                dialog.setMessage(getResources().getString(ResourceIds.StringRes.camera_access_required));
                dialog.setPositiveButtonText(getResources().getString(ResourceIds.StringRes.confirm));
                dialog.setNegativeButtonText(getResources().getString(ResourceIds.StringRes.cancel));
                dialog.setButtonListener(new ConfirmDialog.ButtonListener() {
                    @Override
                    public void onPositiveClick(ConfirmDialog dialog) {
                        //Request camera permission
                        ActivityCompat.requestPermissions(FittingActivity.this,
                                new String[]{Manifest.permission.CAMERA},
                                requestCode);

                        dialog.dismiss();
                    }

                    @Override
                    public void onNegativeClick(ConfirmDialog dialog) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }

        } else if (mCurrentViewType == 1) {
            // Leaving face setting ensures the avatar has a thumbnail first, capturing one if the
            // file is missing.
            final int gender = GetCurrentGender();
            final int age = GetCurrentAge();
            FittingProfile avatarData = GetFittingData(gender, age).avatarData;

            if (!HasAvatarThumbnailFile(avatarData.avatar.id)) {
                // 썸네일이 없다. --> 스크린샷을 먼저 요청하자.
                Runnable screenShotRunnable = new Runnable() {
                    // Runs after the screenshot; the avatar is fetched again through the captured
                    // gender and age.
                    @Override
                    public void run() {
                        // 스크린샷 촬영 완료 후 데이터 변경.
                        FittingProfile avatarData = GetFittingData(gender, age).avatarData;
                        // On a successful save, mAvatarSettingViewType 1 returns to avatar list
                        // 20; otherwise the UI switches to view type 0; either way it is reset to
                        // 0.
                        if (SaveAvatarThumbnailFileAndUpdateDB(avatarData.avatar)) {
                            // 저장.
                            if (mAvatarSettingViewType == 1) {
                                String jsonStr = GetStringJsonDataInfoForSelectedItems(20, false);
                                OnShowItemList(20, jsonStr);
                                mAvatarSettingViewType = 0;
                            } else {
                                SwitchCurrentModeAndUIwithViewType(0, null);
                                mAvatarSettingViewType = 0;
                            }
                        } else {
                            // On failure the UI stays in place and a one-button error dialog is
                            // shown.
                            Log.e(TAG, "[ERROR] :: onBackPressed, SaveAvatarThumbnailFileAndUpdateDB");
                            ShowConfirmDialog(null,
                                    getResources().getString(ResourceIds.StringRes.occurred_error_message),
                                    1,
                                    getResources().getString(ResourceIds.StringRes.confirm),
                                    null,
                                    new ConfirmDialog.ButtonListener() {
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
                };

                // The screenshot is taken before anything is saved; the callback does the rest.
                ProcessGetScreenShot(false, screenShotRunnable);
            } else {
                // Thumbnail already present: same routing as the success branch, without a
                // screenshot.
                if (mAvatarSettingViewType == 1) {
                    String jsonStr = GetStringJsonDataInfoForSelectedItems(20, false);
                    OnShowItemList(20, jsonStr);
                    mAvatarSettingViewType = 0;
                } else {
                    SwitchCurrentModeAndUIwithViewType(0, null);
                    mAvatarSettingViewType = 0;
                }
            }
        } else {
            // Any other view type falls through to the normal back handling.
            super.onBackPressed();
        }
    }

    /**
     * Opens item list 21 (mirror videos) only when the network is available; otherwise shows a
     * one-button network error dialog.
     */
    private void GoToMirrorVideoList() {
        // 네트워크가 연결되어 있는지 체크.
        boolean ret = AppUtils.isNetworkAvailable(getApplicationContext());
        if (ret) {
            String mirrorVideoListJsonStr = GetStringJsonDataInfoForSelectedItems(21, false);
            OnShowItemList(21, mirrorVideoListJsonStr);

        } else {
            // Both button callbacks dismiss and clear mConfirmDialog so later clicks are not
            // blocked.
            ShowConfirmDialog(
                    getResources().getString(ResourceIds.StringRes.network_error_title),
                    getResources().getString(ResourceIds.StringRes.network_error_message),
                    1,
                    getResources().getString(ResourceIds.StringRes.confirm),
                    null,
                    new ConfirmDialog.ButtonListener() {
                        @Override
                        public void onPositiveClick(ConfirmDialog dialog) {
                            if (mConfirmDialog != null) {
                                mConfirmDialog.dismiss();
                                mConfirmDialog = null;
                            }
                        }

                        @Override
                        public void onNegativeClick(ConfirmDialog dialog) {
                            if (mConfirmDialog != null) {
                                mConfirmDialog.dismiss();
                                mConfirmDialog = null;
                            }
                        }
                    }
            );
        }
    }

    /**
     * Opens item list 20 (avatars), taking and saving a thumbnail first when the avatar has none;
     * unlike the back-key path it does not touch mAvatarSettingViewType.
     */
    private void GoToAvatarList() {
        final int gender = GetCurrentGender();
        final int age = GetCurrentAge();
        FittingProfile pData = GetFittingData(gender, age).avatarData;

        if (!HasAvatarThumbnailFile(pData.avatar.id)) {
            // 썸네일이 없다. --> 스크린샷을 먼저 요청하자.
            Runnable screenShotRunnable = new Runnable() {
                @Override
                public void run() {
                    // 스크린샷 촬영 완료 후 데이터 변경.
                    FittingProfile pData = GetFittingData(gender, age).avatarData;
                    // The list opens only if the thumbnail and DB update succeed; otherwise an
                    // error dialog is shown.
                    if (SaveAvatarThumbnailFileAndUpdateDB(pData.avatar)) {
                        // 저장.
                        String jsonStr = GetStringJsonDataInfoForSelectedItems(20, false);
                        OnShowItemList(20, jsonStr);
                    } else {
                        Log.e(TAG, "[ERROR] :: GoToAvatarList, SaveAvatarThumbnailFileAndUpdateDB");
                        ShowConfirmDialog(null,
                                getResources().getString(ResourceIds.StringRes.occurred_error_message),
                                1,
                                getResources().getString(ResourceIds.StringRes.confirm),
                                null,
                                new ConfirmDialog.ButtonListener() {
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
            };

            ProcessGetScreenShot(false, screenShotRunnable);
        } else {
            // Thumbnail exists, so the list opens at once.
            String jsonStr = GetStringJsonDataInfoForSelectedItems(20, false);
            OnShowItemList(20, jsonStr);
        }
    }

    /**
     * Builds default body sizes for a gender and age by asking AvatarHelper for each index 0 to 12
     * and casting each value to float; the assignment order has no effect.
     */
    private BodySizeData GetDefaultBodySizeData(final int gender, final int age) {
        BodySizeData bodySizeData = new BodySizeData();
        bodySizeData.sizeAt0 = (float) net.torlelix.AvatarHelper.getBodySizeValue(this, gender, age, 0);
        bodySizeData.sizeAt5 = (float) net.torlelix.AvatarHelper.getBodySizeValue(this, gender, age, 5);
        bodySizeData.sizeAt6 = (float) net.torlelix.AvatarHelper.getBodySizeValue(this, gender, age, 6);
        bodySizeData.sizeAt1 = (float) net.torlelix.AvatarHelper.getBodySizeValue(this, gender, age, 1);
        bodySizeData.sizeAt7 = (float) net.torlelix.AvatarHelper.getBodySizeValue(this, gender, age, 7);
        bodySizeData.sizeAt8 = (float) net.torlelix.AvatarHelper.getBodySizeValue(this, gender, age, 8);
        bodySizeData.sizeAt9 = (float) net.torlelix.AvatarHelper.getBodySizeValue(this, gender, age, 9);
        bodySizeData.sizeAt11 = (float) net.torlelix.AvatarHelper.getBodySizeValue(this, gender, age, 11);
        bodySizeData.sizeAt2 = (float) net.torlelix.AvatarHelper.getBodySizeValue(this, gender, age, 2);
        bodySizeData.sizeAt10 = (float) net.torlelix.AvatarHelper.getBodySizeValue(this, gender, age, 10);
        bodySizeData.sizeAt3 = (float) net.torlelix.AvatarHelper.getBodySizeValue(this, gender, age, 3);
        bodySizeData.sizeAt12 = (float) net.torlelix.AvatarHelper.getBodySizeValue(this, gender, age, 12);
        bodySizeData.sizeAt4 = (float) net.torlelix.AvatarHelper.getBodySizeValue(this, gender, age, 4);
        // fixedSize is a constant 20.0 for every gender and age rather than coming from
        // AvatarHelper.
        bodySizeData.fixedSize = 20.0f;

        return bodySizeData;
    }

}
