package net.torlelix.fittingmodenative;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.torlelix.FittingActivity2;
import net.torlelix.FittingView;
import net.torlelix.res.R;
import net.torlelix.cache.NetworkUtil;
import net.torlelix.cache.ClothDataTask;
import net.torlelix.fittingmodenative.cache.ImageLoader;
import net.torlelix.fittingmodenative.view.AvatarRecyclerHorizontalSettingView;
import net.torlelix.fittingmodenative.view.AvatarSettingModeView;
import net.torlelix.fittingmodenative.view.BodySizeSettingView;
import net.torlelix.fittingmodenative.view.ColorCalibrationSettingView;
import net.torlelix.fittingmodenative.view.FittingMenuView;
import net.torlelix.fittingmodenative.network.ClothesDataChecker;
import net.torlelix.fittingmodenative.dialog.ConfirmDialog;
import net.torlelix.fittingmodenative.dialog.WaitDialog;

// 피팅모드의 Activity Class
// online/offline mode의 기능을 모두 포함하고 있는 Activity 클래스

@SuppressLint("InflateParams")
public abstract class FittingActivity extends FittingActivity2 implements View.OnClickListener,
																		  CategoryListView.OnCategorySelectListener,
																		  AvatarRecyclerHorizontalSettingView.AvatarRecyclerHorizontalSettingListener,
																		  AvatarSettingModeView.AvatarSettingModeListener,
																		  BodySizeSettingView.BodySizeSettingListener,
																		  ColorCalibrationSettingView.ColorCalibrationListener,
																		  FittingMenuView.FittingMenuListener,
																		  ClothesListView.ClothesListener,
																		  FittingModeActionBar.ActionListener {
	public interface FittingListener {
		void onResult(int code, Object data);
		void onFinished();
	}

	private class ClothDownloadInfo {
		int[] ids = null;
		FittingListener callback = null;
	}

	private final String TAG = FittingActivity.class.getSimpleName();

	public static final int AVATAR_SETTING_VIEW_TYPE_DEFAULT = 0;
	public static final int AVATAR_SETTING_VIEW_TAPE_ADD_AVATAR = 1;
	public static final int SELECTED_ITEM_TYPE_AVATAR = 10;
	public static final int SELECTED_ITEM_TYPE_REAL_VIDEO = 11;


	/**
	 * Static, so the mode outlives this instance; 0 sends "real" to OnEnterToFitRoom and any other
	 * value sends "avatar".
	 */
	private static int sFittingRoomMode = 0;	// 0: real mode, 그 외: avatar mode

	private static int mBackgroundImageIndex = 0;				// 배경 이미지 Index 값
	private int mAvatarSettingViewType = AVATAR_SETTING_VIEW_TYPE_DEFAULT;

	private RelativeLayout mActivityRootView = null;
	private RelativeLayout mFittingViewContainer = null;		// FittingView 영역을 나타냄

	private FittingView mFittingView = null;					// 3D FittingView
	private RelativeLayout mActionBarContainer = null;
	private RelativeLayout mBottomContainer = null;

	private Button mTakeOffAllClothesButton = null;
	private RelativeLayout mOfflineModeContainer = null;
	private Button mFirstOptionButton = null;
	private Button mSecondOptionButton = null;

	private FittingModeActionBar mActionBar = null;
	private ClothesCategoryView mMainClothesAndCategoryListView = null;

	private WaitDialog mCircleDialog = null;	// 진행 상태가 퍼센트로 나오지 않을 경우, 작업 실행 상태를 나타내는 Circle Dialog
	private ConfirmDialog mConfirmDialog = null; // 메세지만 / 확인, 취소 버튼으로 구성된 기본적인 Dailog

	private boolean mIsShowingAllFittingTools;			// filting interface를 모두 보여주는 상태임을 나타냄(노드에 있는 view가 안보이는 상태 == false)
	private TextView mTextFPS = null;	// FPS [Frame Per Second]
	private int mCurrentViewType;							// 현재 Activity의 메뉴바 type을 저장하는 변수
 	private boolean mNeedDisplayFPS = false;

	private CustomFaceRequest mRequestInfoForCustomFace = null;				// face-detecting에 필요한 정보들을 제공함
	private File mFaceBitmapFile = null;
	private Thread mCustomFaceWorker = null;									// customFace setting에 필요한 thread

	private ImageLoader mImageCache = null;										// [이미지 캐싱 처리]
	private boolean mSetCustomFaceWithSkinValue = false;
	private LinearLayout mNoticeToTakeFacePictureLayout = null;					// TakeFacePicture 안내 layout
	private ArrayList<FittingData> mFittingDataList = null;
	private ClothesDataChecker.ClothesDataCheckTask mClothesDataCheckTask = null;
	protected void InitializeFittingDataList() {
		if(mFittingDataList != null) {
			mFittingDataList.clear();
			mFittingDataList = null;
		}

		// Two genders times three ages gives six slots. They are pre-filled with null because
		// ArrayList.set throws for an index at or beyond size().
		final int MAX_CHARACTOR_COUNT = 2 * 3;
		mFittingDataList = new ArrayList<>();
		for(int i = 0; i < MAX_CHARACTOR_COUNT; i++)
			mFittingDataList.add(null);
	}

	/**
	 * Inverse of GetFittingDataListIndexForCharacter: index 4 gives gender 4/3+1 = 2 and age 4%3+1
	 * = 2.
	 */
	protected GenderAgeKey GetCharacterFromFittingDataList(int index) {		// [index 0~5]를 성별/나이 값으로 변환하여 리턴함
		GenderAgeKey key = new GenderAgeKey();
		key.gender = (index / 3) + 1;
		key.age = (index % 3) + 1;
		return key;
	}

	/**
	 * Gender must be 1 or 2 and age 1 to 3. For example, gender 2 and age 2 give (2-1)*3+(2-1) =
	 * 4. A result of 6 or more makes the list access throw.
	 */
	protected int GetFittingDataListIndexForCharacter(int gender, int age) {
		return (gender - 1) * 3 + (age - 1);
	}

	protected void SetFittingDataInfo(FittingData data, int gender, int age) {
		if(mFittingDataList == null) {
			InitializeFittingDataList();
		}

		// A null entry is ignored, so the slot keeps its earlier data. The list is still created
		// first.
		if(data == null)
			return;

		int index = GetFittingDataListIndexForCharacter(gender, age);
		if(index >= 0)
			mFittingDataList.set(index, data);
	}

	/**
	 * Returns null when the list was never built or the slot was never set.
	 */
	protected FittingData GetFittingData(int gender, int age) {
		if(mFittingDataList == null) {
			return null;
		}

		int index = GetFittingDataListIndexForCharacter(gender, age);
		if(index >= 0) {
			FittingData data = mFittingDataList.get(index);
			return data;
		}

		return null;
	}

	private int[] mBackgroundImageResArray = new int[] {
		R.drawable.fitting_room_bg,
		R.drawable.fitting_room_bg_1,
		R.drawable.fitting_room_bg_2,
		R.drawable.fitting_room_bg_3,
		R.drawable.fitting_room_bg_4,
		R.drawable.fitting_room_bg_5
	};

	/**
	 * GetCharacterFromFittingDataList fills gender with 1 or 2 and age with 1 to 3.
	 */
	public class GenderAgeKey {
		int gender = 0;
		int age = 0;
	}

	private class CustomFaceRequest {
		int mode = 1;
		String title = null;
		boolean fromGallery = false;
	}

	private class FittingData {
		public FittingData() { selectedIndex = 0; categories = new ArrayList<>(); clothesByCategory = new LinkedHashMap<>(); avatarData = null; }

		int selectedIndex;
		ArrayList<CategoryListView.CategoryItem> categories;
		LinkedHashMap<Integer, ArrayList<ClothesListView.ClothesItem>> clothesByCategory;
		/**
		 * Five slots, and -1 marks a slot with no item selected.
		 */
		int[] selectedItemIds = { -1, -1, -1, -1, -1 };
		FittingProfile avatarData = null;
	}
	/*
		========================
		Constants && Variables
		========================
	 */
	private final int GRANT_PERMISSION_CAMERA = 0;
	private final int GRANT_PERMISSION_CAMERA_AND_CALL_CAMERA = 1;
	private final int GRANT_PERMISSION_CAMERA_AND_CALL_CAMERA_BY_GALLERY = 2;

	private final int SELECT_CHARACTER_WOMAN_INDEX = 0;
	private final int SELECT_CHARACTER_MAN_INDEX = 1;
	private final int SELECT_CHARACTER_GIRL_INDEX = 2;
	private final int SELECT_CHARACTER_BOY_INDEX = 3;
	private final int SELECT_CHARACTER_GO_TO_LIST_INDEX = 4;

	private final int DELAY_TIME_FPS = 1000;
	private final int DELAY_OFFLINE_TEXT_OFF = 3000;

	private final int MSG_PROCESS_GET_SCREENSHOT = 94;
    private final int MSG_SET_CHARACTER = 95;
	private final int MSG_CREATE_CUSTOM_FILE = 96;
	private final int MSG_OFFLINE_MODE_RENEW = 97;
	private final int MSG_UPDATE_FPS = 98;
	private final int MSG_PUT_ON_CLOTH = 99;

	private final int HANDLER_ARG_OFFLINE_MODE_VIEW_OFF = 0;
	private final int HANDLER_ARG_OFFLINE_MODE_VIEW_ON = 1;

	private FittingActivity2.DownloadTask mDownloadClothDataTask = null;
	private ClothDataTask mClothDataTask = null;

	// FittingView가 작업 중이면 메시지를 다시 큐에 넣어 나중에 처리함
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			if(message.what == MSG_OFFLINE_MODE_RENEW) {
				if(message.arg1 == HANDLER_ARG_OFFLINE_MODE_VIEW_OFF) {
					if(mOfflineModeContainer != null) {
						mOfflineModeContainer.setVisibility(View.GONE);
					}
				}
				else if(mOfflineModeContainer != null) {
					mOfflineModeContainer.setVisibility(View.VISIBLE);
					// Each ON message schedules its own OFF 3000 ms later. An OFF queued by an
					// earlier ON is not removed, so a repeated ON can be hidden by that earlier
					// OFF.
					sendMessageDelayed(obtainMessage(MSG_OFFLINE_MODE_RENEW, HANDLER_ARG_OFFLINE_MODE_VIEW_OFF, 0), DELAY_OFFLINE_TEXT_OFF);
				}
			}
			else if(message.what == MSG_UPDATE_FPS) {
				if(mFittingView != null) {
					UpdateFPS();
					// The FPS loop reschedules itself every 1000 ms and stops once mFittingView is
					// null.
					sendEmptyMessageDelayed(MSG_UPDATE_FPS, DELAY_TIME_FPS);
				}
			}
			else if(message.what == MSG_PUT_ON_CLOTH) {
				if(message.obj != null && message.obj instanceof ClothesListView.ClothesItem) {
					if(IsWorkingFittingView()) {
						obtainMessage(MSG_PUT_ON_CLOTH, message.obj).sendToTarget();
					}
					else if(mFittingView != null) {
						ClothesListView.ClothesItem item = (ClothesListView.ClothesItem) message.obj;
						// Any downloadState other than 1 goes through DownloadClothesData; only
						// state 1 is put on directly with SetClothID.
						if(item.info.downloadState != 1) {
							DownloadClothesData(item);
						} else {
							SetClothID(item.info.clothType, item.info.clothId, null);
						}
					}
				}
			}
			else if(message.what == MSG_CREATE_CUSTOM_FILE) {
				if(IsWorkingFittingView()) {
					obtainMessage(MSG_CREATE_CUSTOM_FILE, message.obj).sendToTarget();
				}
				else if(mFittingView != null) {
					ClothDownloadInfo info = (ClothDownloadInfo) message.obj;
					if(info != null) {
						// The ids field is passed to CreateCustomFaceData as the point array. The
						// callback is told 1 when creation fails and 2 when the file or ids are
						// missing; on success it is not called here.
						if(mFaceBitmapFile != null && info.ids != null) {
							if(!CreateCustomFaceData(mFaceBitmapFile, info.ids, null)) {
								Log.e(TAG, "[ERROR] :: mHandler - MSG_CREATE_CUSTOM_FILE, failed to CreateCustomFaceData");
								if(info.callback != null) {
									info.callback.onResult(1, null);
								}
							}
						}
						else {
							Log.e(TAG, "[ERROR] :: mHandler - MSG_CREATE_CUSTOM_FILE, wrong data for CreateCustomFaceData");
							if(info.callback != null) {
								info.callback.onResult(2, null);
							}
						}
					}
					else {
						Log.e(TAG, "ERROR :: Illegal state");
					}
				}
			}
			else if(message.what == MSG_SET_CHARACTER) {
				if(IsWorkingFittingView()) {
					obtainMessage(MSG_SET_CHARACTER, message.arg1, message.arg2, message.obj).sendToTarget();
				}
				else if(mFittingView != null) {
					int gender = message.arg1;
					int age = message.arg2;
					Runnable callback = (Runnable) message.obj;
					FittingData data = GetFittingData(gender, age);
					// The custom face flag is cleared on the stored FittingData itself when this
					// gender and age has no custom face data, so later SetCharacter calls also
					// skip it. GetFittingData must return an entry here.
					if(data.avatarData.faceOption.useCustomFace && !HasCustomFaceData(gender, age)) {
						data.avatarData.faceOption.useCustomFace = false;
					}
					SetCharacter(gender, age, data.avatarData.characterData, data.avatarData.faceOption.faceType, data.selectedItemIds, callback);
				}
			}
			else if(message.what == MSG_PROCESS_GET_SCREENSHOT) {
				boolean withClothes = message.arg1 == 1;
				Runnable callback = (Runnable) message.obj;
				ProcessGetScreenShot(withClothes, callback);
			}
		}
	};

	/**
	 * While the FittingView is busy this posts MSG_PROCESS_GET_SCREENSHOT, whose handler calls
	 * back into this method, so the screenshot is retried until the view is free.
	 */
	private void ProcessGetScreenShot(boolean withClothes, Runnable callback) {
		if(IsWorkingFittingView()) {
			// Encodes withClothes as arg1; the handler decodes it by comparing arg1 with 1.
			final int value = withClothes ? 1 : 0;
			mHandler.obtainMessage(MSG_PROCESS_GET_SCREENSHOT, value, 0, callback).sendToTarget();
		}
		else {
			if(withClothes) {
				GetScreenShotWithClothes(callback);
			} else {
				GetScreenShot(callback);
			}
		}
	}

	/*
		===========
		Override
		===========
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()+");

		mActivityRootView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.activity_main_fitting_activity, null);
		setContentView(mActivityRootView);

		// get params from OnEnterToFitRoom
		int gender = 1;
		int age = 2;
        String fittingJsonData = OnEnterToFitRoom(sFittingRoomMode == 0 ? "real" : "avatar");
		int fittingId = -1; // clothes id to fit
		String mode = null;
		int[] itemIdList = null;

        try {
            JSONObject jsonData = new JSONObject(fittingJsonData);

            // getString throws when a key is missing, so a missing key jumps to the catch with the
            // defaults and a null itemIdList.
            String sex = jsonData.getString("sex");
            String age_str = jsonData.getString("age");
            // Any value other than "man" gives gender 1. Age becomes 1 for "early" and 2
            // otherwise, so age 3 never comes from this JSON.
            gender = sex != null && sex.equals("man") ? 2 : 1;

            age = age_str != null && age_str.equals("early") ? 1 : 2;

            mode = jsonData.getString("mode");
            if (mode != null && mode.equals("fitting")) {
                JSONArray fittingArray = jsonData.getJSONArray("fitting");
                if (fittingArray != null && fittingArray.length() > 0) {
                    // Only the first entry of the fitting array is used.
                    fittingId = fittingArray.getJSONObject(0).getInt("uuid");
                }
            }

            final String categoryList = GetCategoryList();
            itemIdList = GenerateFittingModeData(categoryList, jsonData.getJSONArray("wishlist"));
			// The check expects GenerateFittingModeData to have filled mFittingDataList.
			if(mFittingDataList == null || mFittingDataList.size() == 0) {
				NetworkUtil.printError("ERROR :: IllegalState - data is wrong.");
			}
        }
        catch (JSONException e) {
            NetworkUtil.printError("ERROR :: fittingJSONData is wrong.");
            e.printStackTrace();
        }

		// There must be an entry for the chosen gender and age, or this dereference throws.
		FittingProfile profile = GetFittingData(gender, age).avatarData;
        InitializeActivity(sFittingRoomMode, gender, age, profile);
        RequestWishList(itemIdList, fittingId, mode);

		mNeedDisplayFPS = GetFPSMode();
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop()+");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestory()+");

		// Task, Thread stop
		if (mCustomFaceWorker != null) {
			mCustomFaceWorker.interrupt();
			mCustomFaceWorker = null;
		}

		// handler 메모리 제거
		if (mHandler != null) {
			// Dropping pending messages stops the FPS and requeue loops from running after
			// teardown.
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}

		// Dialog 관련 메모리 제거
		if (mCircleDialog != null) {
			if (mCircleDialog.isShowing()) {
				mCircleDialog.dismiss();
			}
			mCircleDialog = null;
		}
		if(mConfirmDialog != null) {
			if(mConfirmDialog.isShowing()) {
				mConfirmDialog.dismiss();
			}
			mConfirmDialog = null;
		}

		if(mDownloadClothDataTask != null) {
			mDownloadClothDataTask.stopTaskImmediately();
			mDownloadClothDataTask = null;
		}

		if(mClothDataTask != null) {
			mClothDataTask.cancel();
			mClothDataTask = null;
		}

		if(mClothesDataCheckTask != null) {
			mClothesDataCheckTask.cancel();
			mClothesDataCheckTask = null;
		}

		if (mFittingViewContainer != null) {
			mFittingViewContainer.removeAllViews();
		}
		// With mFittingView null, the handler branches that check it do nothing.
		mFittingView = null;

		if (mActionBarContainer != null) {
			mActionBarContainer.removeAllViews();
			mActionBarContainer = null;
		}

		if (mBottomContainer != null) {
			mBottomContainer.removeAllViews();
			mBottomContainer = null;
		}

		if (mActivityRootView != null) {
			mActivityRootView.removeAllViews();
			mActivityRootView = null;
		}


			if (mFaceBitmapFile != null) {
				if (mFaceBitmapFile.exists()) {
					// The face image file is deleted when the activity is destroyed.
					mFaceBitmapFile.delete();
				}
				mFaceBitmapFile = null;
			}


		// 이미지 캐쉬 메모리 해제
		if (mImageCache != null) {
			mImageCache.destroy();
			mImageCache = null;
		}

		// Call supers
		super.onDestroy();
	}

	/**
	 * face-detecting 결과(이미지 파일 경로, 얼굴 특징점)를 받아 custom face 데이터를 생성한다.
	 * 실패하거나 취소된 경우 오류 dialog 또는 카메라 권한 요청을 처리한다.
	 */

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult()+, requestCode: " + requestCode + ", resultCode: " + resultCode);
		boolean isPassedNormalCheck = (resultCode == RESULT_OK);
		if(!isPassedNormalCheck) {
			Log.e(TAG, "resultCode != RESULT_OK");

			// 사진 중 하나선택에 대한 결과 값을 처리하는 callBack / faceImageSelectMenu
			if (requestCode == 3 && !FittingConfig.Option.isSimpleMode) {
				boolean fromGallery = false;
				// The gallery flag from the result overwrites the one stored in the request info.
				if(data != null) {
					if(mRequestInfoForCustomFace != null)
						mRequestInfoForCustomFace.fromGallery = data.getBooleanExtra("bool_face_image_from_gallery", false);
				}

				if(mRequestInfoForCustomFace != null)
					fromGallery = mRequestInfoForCustomFace.fromGallery;

				// 취소된 경우 카메라 권한을 확인한다
				if( resultCode == RESULT_CANCELED ) {
					// Before API 23 there is no runtime permission, so the camera view opens
					// directly. Otherwise only an explicit PERMISSION_DENIED shows the prompt.
					if( android.os.Build.VERSION.SDK_INT <  android.os.Build.VERSION_CODES.M
						|| ContextCompat.checkSelfPermission( getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_DENIED) {

						OnShowAvatarFaceCameraView(fromGallery);
					}
					else {
						// 카메라 접근 권한 처리 부탁한다는 메세지 표시
						int permission;
						// The request code records whether the flow came from the gallery, so the
						// permission result can reopen the right source.
						if(mRequestInfoForCustomFace != null && mRequestInfoForCustomFace.fromGallery)
							permission = GRANT_PERMISSION_CAMERA_AND_CALL_CAMERA_BY_GALLERY;
						else
							permission = GRANT_PERMISSION_CAMERA_AND_CALL_CAMERA;

						final int permissionRequestCode = permission;
						ConfirmDialog dialog = new ConfirmDialog(this, 2);
						dialog.setTitleText( (String) null );
						dialog.setMessage( getResources().getString( R.string.camera_access_required ) );
						dialog.setPositiveButtonText( getResources().getString( R.string.confirm ) );
						dialog.setNegativeButtonText( getResources().getString( R.string.cancel ) );
						dialog.setButtonListener(new ConfirmDialog.ButtonListener() {
							@Override
							public void onPositiveClick(ConfirmDialog dialog) {
								ActivityCompat.requestPermissions(FittingActivity.this, new String[]{Manifest.permission.CAMERA}, permissionRequestCode);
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
				else {
					// Any non-cancel failure abandons the custom face change before showing its
					// dialog.
					CancelToChangeCustomFace();					// 커스텀 페이스 변경을 취소함

					// 메모리 부족
					if( resultCode == 5 ) {
						// 메모리 부족했을 때에, 메모리 부족 안내 dialog 작업을 진행한다.
						long needSpaceSize = 0;
						// When the extra is absent, the needed size stays 0.
						if(data != null)
							needSpaceSize = data.getLongExtra("detecting_face_need_space_size", 0);

						ShowNoSpaceErrorDialog(needSpaceSize, new ConfirmDialog.ButtonListener() {
							@Override
							public void onPositiveClick(ConfirmDialog dialog) {
								// dialog를 닫는다.
								if(mConfirmDialog != null) {
									mConfirmDialog.dismiss();
									mConfirmDialog = null;
								}
							}

							@Override
							public void onNegativeClick(ConfirmDialog dialog) {
								// none 처리
							}
						});

						mRequestInfoForCustomFace = null;
					}
					else {
						final boolean fromGalleryForCallback = fromGallery;
						ShowErrorDialogToDectectFacePoint(fromGallery,  new ConfirmDialog.ButtonListener() {
							@Override
							public void onPositiveClick(ConfirmDialog dialog) {
								// 다이얼로그 닫는다.
								dialog.dismiss();
								// In view type 6 the request info is kept after the dialog closes;
								// otherwise it is discarded.
								if(mCurrentViewType != 6)
									mRequestInfoForCustomFace = null;
							}

							@Override
							public void onNegativeClick(ConfirmDialog dialog) {
								dialog.dismiss();

								// The negative button retries, reopening the camera or gallery
								// view that was used before.
								OnShowAvatarFaceCameraView(fromGalleryForCallback);
							}
						});
					}
				}
			}
		}
		else {
			if (requestCode == 3) {
				String faceImageFilePath = null;
				int[] faceDetectPoints = null;
				if(data != null) {
					// The gallery flag is refreshed only outside simple mode.
					if(!FittingConfig.Option.isSimpleMode && mRequestInfoForCustomFace != null)
						mRequestInfoForCustomFace.fromGallery = data.getBooleanExtra("bool_face_image_from_gallery", false);
					faceImageFilePath = data.getStringExtra("detecting_face_file_path");
					faceDetectPoints = data.getIntArrayExtra("detecting_face_points");
				}
				Log.d(TAG, "faceImageFilePath: " + faceImageFilePath + ", faceDetectPoints: " + faceDetectPoints);
				boolean createResult = false;

				if(faceImageFilePath  == null || faceDetectPoints == null )
					Log.e(TAG, "[ERROR] :: faceImageFilePath or faceDetectPoints is null");
				else {
					File bitmapFile = new File(faceImageFilePath);				// 전달된 file이 사용가능한 file 인지 확인
					if(bitmapFile.exists() && bitmapFile.isFile()) {
						if(FittingConfig.Option.isSimpleMode == false) {
							// 커스텀페이스 적용 전 이미 있던 커스텀페이스가 있다면 백업해둔다
							final int gender = GetCurrentGender();
							final int age = GetCurrentAge();
							// The existing custom face is backed up before CreateCustomFaceData
							// replaces it. Its uuid is kept in the request title, and a failed
							// backup is only logged before creation goes on.
							if( HasCustomFace(gender, age) ) {
								final String uuid = GetRuntimeCustomFaceDataUUID(gender, age);
								// 백업해야 할 커스팀페이스 uuid를 저장해둠
								if(mRequestInfoForCustomFace != null)
									mRequestInfoForCustomFace.title = uuid;

								if (BackupCurrentCustomFaceData(getApplicationContext(), uuid) == false) {
									// 데이터가 백업이 실패 상태이다.
									Log.e(TAG, "[JE] Failed to back up current custom face data!");
								}
							}
						}

						createResult = CreateCustomFaceData(bitmapFile, faceDetectPoints, null);
					}
					else {
						Log.e(TAG, "[ERROR] :: custom face image file is wrong");
					}
				}

				// createResult stays false for missing extras, a missing or non-regular file, or a
				// failed creation.
				if(!createResult) {
					// In view type 6 the change is not cancelled, unlike other view types.
					if(mCurrentViewType != 6)
						CancelToChangeCustomFace();					// 커스텀 페이스 변경을 취소함

					boolean fromGallery = false;
					if(mRequestInfoForCustomFace != null)
						fromGallery = mRequestInfoForCustomFace.fromGallery;
					final boolean fromGalleryForCallback = fromGallery;
					ShowErrorDialogToDectectFacePoint(fromGallery,  new ConfirmDialog.ButtonListener() {
						@Override
						public void onPositiveClick(ConfirmDialog dialog) {
							// 다이얼로그 닫는다.
							dialog.dismiss();
							if(mCurrentViewType != 6)
								mRequestInfoForCustomFace = null;
						}

						@Override
						public void onNegativeClick(ConfirmDialog dialog) {
							dialog.dismiss();

							OnShowAvatarFaceCameraView(fromGalleryForCallback);
						}
					});
				}
			}
			// Only the RESULT_OK path reaches FittingActivity2.onActivityResult, so non-OK results
			// are never passed to the superclass.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
