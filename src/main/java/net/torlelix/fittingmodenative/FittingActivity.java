/*
 * Runs the fitting room screen for four characters, keyed by gender (1–2) and age (1–2). onCreate
 * takes the JSON returned by the subclass's OnEnterToFitRoom and turns the category list and wish
 * list into one FittingData slot per character in mFittingDataList. It then builds the FittingView
 * and the UI, and requests cloth metadata through RequestWishList. mCurrentViewType (0–6) picks
 * which bottom menu SwitchCurrentUIView builds. SwitchCurrentModeAndUIwithViewType first moves the
 * FittingView to the matching mode through SetMode. Work that meets a busy FittingView is reposted
 * through mHandler until IsWorkingFittingView is false, and the custom-face flow backs up,
 * creates, applies or restores face data around the camera, gallery and AvatarFaceSettingActivity
 * steps.
 */
package net.torlelix.fittingmodenative;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.torlelix.AppUtils;
import net.torlelix.AppUtils.TaskResult;
import net.torlelix.AvatarHelper;
import net.torlelix.BodySizeData;
import net.torlelix.FittingActivity2;
import net.torlelix.FittingView;
import net.torlelix.res.R;
import net.torlelix.res.ResourceIds;
import net.torlelix.res.ResourceIds.StringRes;
import net.torlelix.cache.AvatarManager;
import net.torlelix.cache.AvatarManager.ClothData;
import net.torlelix.cache.AvatarManager.ClothDataCallback;
import net.torlelix.cache.NetworkUtil;
import net.torlelix.cache.AvatarManager.ClothDataTask;
import net.torlelix.movie.ColorConverter;
import net.torlelix.fittingmodenative.CategoryListView.CategoryItem;
import net.torlelix.fittingmodenative.ClothesListView.ClothesItem;
import net.torlelix.fittingmodenative.cache.DiskCache;
import net.torlelix.fittingmodenative.cache.ImageLoader;
import net.torlelix.fittingmodenative.view.AvatarRecyclerHorizontalSettingView;
import net.torlelix.fittingmodenative.view.AvatarSettingModeView;
import net.torlelix.fittingmodenative.view.BodySizeSettingView;
import net.torlelix.fittingmodenative.view.ColorCalibrationSettingView;
import net.torlelix.fittingmodenative.view.FittingMenuView;
import net.torlelix.fittingmodenative.network.ClothesDataChecker;
import net.torlelix.fittingmodenative.network.ClothesDataChecker.ClothesDataCheckTask;
import net.torlelix.fittingmodenative.network.ClothesDataChecker.ClothesDataResult;
import net.torlelix.fittingmodenative.network.RemoteLogger;
import net.torlelix.fittingmodenative.dialog.ConfirmDialog;
import net.torlelix.fittingmodenative.dialog.ConfirmDialog.ButtonListener;
import net.torlelix.fittingmodenative.dialog.ModeListDialog;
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
	/**
	 * Callback for AsyncProcessToChangeCustomFace. onFinished is called synchronously just before
	 * the worker thread starts. onResult receives a numeric outcome code, plus a Long shortfall in
	 * bytes for code 5, either on the main thread or from the MSG_CREATE_CUSTOM_FILE handler
	 * branch.
	 */
	public interface FittingListener {
		void onResult(int code, Object data);
		void onFinished();
	}

	/**
	 * Carries the face point array (ids) and the caller's FittingListener from the face worker
	 * thread to the MSG_CREATE_CUSTOM_FILE branch of mHandler, as one Message.obj.
	 */
	private class ClothDownloadInfo {
		int[] ids = null;
		FittingListener callback = null;
	}

	private final String TAG = FittingActivity.class.getSimpleName();

	/**
	 * Values for mAvatarSettingViewType. ADD_AVATAR is set when UpdateResultOfList gets mode 7.
	 * Leaving avatar setting (view type 1) then opens item list 20 instead of returning to view
	 * type 0, and the field is set back to DEFAULT.
	 */
	public static final int AVATAR_SETTING_VIEW_TYPE_DEFAULT = 0;
	public static final int AVATAR_SETTING_VIEW_TYPE_ADD_AVATAR = 1;
	/**
	 * Selectors for GetSelectedItemID and SetSelectedItemID: AVATAR reads or writes the profile's
	 * avatar id, REAL_VIDEO its realId.
	 */
	public static final int SELECTED_ITEM_TYPE_AVATAR = 10;
	public static final int SELECTED_ITEM_TYPE_REAL_VIDEO = 11;


	/**
	 * Static, so the choice outlives this activity instance. onCreate sends "real" for 0 and
	 * "avatar" otherwise to OnEnterToFitRoom. OnClickFittingModeButton writes 0 or 1, and
	 * SwitchToRealFittingTools writes 0.
	 */
	private static int sFittingRoomMode = 0;	// 0: real mode, 그 외: avatar mode

	/**
	 * Static index into mBackgroundImageResArray. OnOneClick advances it modulo the array length,
	 * and InitializeActivity reuses it when background images are enabled, so a recreated activity
	 * keeps the last background.
	 */
	private static int mBackgroundImageIndex = 0;				// 배경 이미지 Index 값
	/**
	 * Reset to DEFAULT each time the avatar setting view is left through back, navigation or
	 * thumbnail save.
	 */
	private int mAvatarSettingViewType = AVATAR_SETTING_VIEW_TYPE_DEFAULT;

	/**
	 * Inflated in onCreate and set to null in onDestroy. Deferred callbacks (SetMode runnables,
	 * OnFinishAsyncWork) test it for null to skip work after the activity is destroyed.
	 */
	private RelativeLayout mActivityRootView = null;
	private RelativeLayout mFittingViewContainer = null;		// FittingView 영역을 나타냄

	/**
	 * Obtained from GetFittingView in InitializeActivity and set to null in onDestroy. The handler
	 * branches do nothing when it is null, which drops reposted messages after teardown.
	 */
	private FittingView mFittingView = null;					// 3D FittingView
	private RelativeLayout mActionBarContainer = null;
	private RelativeLayout mBottomContainer = null;

	private Button mTakeOffAllClothesButton = null;
	private RelativeLayout mOfflineModeContainer = null;
	private Button mFirstOptionButton = null;
	private Button mSecondOptionButton = null;

	/**
	 * Created in InitializeActivity. This activity is its listener for the navigation and option
	 * buttons and the real/avatar toggle.
	 */
	private FittingModeActionBar mActionBar = null;
	/**
	 * Created lazily by the view type 0 branch of SwitchCurrentUIView and kept for the activity's
	 * life. UpdateClothesAndCategoryList and SetClothesListViewItems call it without a null check,
	 * so they depend on SwitchCurrentUIView having run first, as InitializeActivity arranges.
	 */
	private ClothesCategoryView mMainClothesAndCategoryListView = null;

	/**
	 * Many input handlers return early while this is non-null, so every dismiss path also sets it
	 * to null (see DismissCircleDialog).
	 */
	private WaitDialog mCircleDialog = null;	// 진행 상태가 퍼센트로 나오지 않을 경우, 작업 실행 상태를 나타내는 Circle Dialog
	/**
	 * Holds only the dialog opened through ShowConfirmDialog. onClick and
	 * OnClickActionOptionButton refuse input while it is non-null, so each listener dismisses it
	 * and sets it back to null.
	 */
	private ConfirmDialog mConfirmDialog = null; // 메세지만 / 확인, 취소 버튼으로 구성된 기본적인 Dailog

	/**
	 * Flipped by ShowAllFittingTools. OnOneClick in view type 0 toggles the tools by passing its
	 * inverse.
	 */
	private boolean mIsShowingAllFittingTools;			// filting interface를 모두 보여주는 상태임을 나타냄(노드에 있는 view가 안보이는 상태 == false)
	private TextView mTextFPS = null;	// FPS [Frame Per Second]
	/**
	 * Values follow the case labels in SwitchCurrentUIView: 0 clothes list, 1 avatar setting menu,
	 * 2 face shape, 3 hair, 4 color, 5 body size, 6 fitting menu after custom face detection.
	 * Every switch path writes it before calling SwitchCurrentUIView.
	 */
	private int mCurrentViewType;							// 현재 Activity의 메뉴바 type을 저장하는 변수
 	/**
 	 * Read from the subclass's GetFPSMode at the end of onCreate. When false, onResume never
 	 * schedules MSG_UPDATE_FPS and UpdateFPS draws nothing.
 	 */
 	private boolean mNeedDisplayFPS = false;

	/**
	 * Created when a camera or gallery request starts. mode is the view type to return to after
	 * applying the face, title is the UUID of the custom face that was backed up, and fromGallery
	 * chooses camera or gallery for retries. It is set to null after a final success or failure,
	 * but kept while view type 6 waits for a retry.
	 */
	private CustomFaceRequest mRequestInfoForCustomFace = null;				// face-detecting에 필요한 정보들을 제공함
	/**
	 * The full-size BMP written by the face worker thread and read by the MSG_CREATE_CUSTOM_FILE
	 * branch. It is deleted and set to null on worker failure, handler failure, onDestroy and at
	 * the end of OnResultCustomFace.
	 */
	private File mFaceBitmapFile = null;
	/**
	 * Non-null while a face job is running. AsyncProcessToChangeCustomFace rejects new jobs with
	 * code 7 until the worker's own exit path, the handler's failure branch or OnResultCustomFace
	 * sets it back to null.
	 */
	private Thread mCustomFaceWorker = null;									// customFace setting에 필요한 thread

	/**
	 * Memory and disk image cache built in InitializeActivity and given to ClothesCategoryView.
	 * onPause pauses it and onDestroy destroys it. onResume only refreshes the list when it
	 * exists, so the refresh is skipped before initialization.
	 */
	private ImageLoader mImageCache = null;										// [이미지 캐싱 처리]
	/**
	 * Set by OnResultCustomFace when the avatar had no custom face yet. Applying the face then
	 * also resets the head type to the default and the skin to tone 0.5 with a white hue; both
	 * apply paths clear the flag afterwards.
	 */
	private boolean mSetCustomFaceWithSkinValue = false;
	/**
	 * Overlay asking the user to take a face photo. Non-null exactly while
	 * ShowNoticeToTakeFacePicture has it attached to the root view; every path that removes it
	 * sets it to null.
	 */
	private LinearLayout mNoticeToTakeFacePictureLayout = null;					// TakeFacePicture 안내 layout
	/**
	 * Six slots addressed by GetFittingDataListIndexForCharacter. The shown code fills only the
	 * four slots for ages 1 and 2; the others stay null.
	 */
	private ArrayList<FittingData> mFittingDataList = null;
	/**
	 * QR code item lookup. RequestClothesDataFromQRCode refuses a new lookup while this task
	 * reports RUNNING, and the callback sets it to null when done.
	 */
	private ClothesDataChecker.ClothesDataCheckTask mClothesDataCheckTask = null;
	/**
	 * Drops any previous list and builds six null slots, which SetFittingDataInfo fills. Until a
	 * slot is filled, GetFittingData returns null for that character.
	 */
	protected void InitializeFittingDataList() {
		if(mFittingDataList != null) {
			mFittingDataList.clear();
			mFittingDataList = null;
		}

		// Two genders times three ages, so the index formula (gender - 1) * 3 + (age - 1) fits
		// indexes 0 to 5.
		final int MAX_CHARACTER_COUNT = 2 * 3;
		mFittingDataList = new ArrayList<>();
		for(int i = 0; i < MAX_CHARACTER_COUNT; i++)
			mFittingDataList.add(null);
	}

	/**
	 * Inverse of the index formula: for example index 4 gives gender 4 / 3 + 1 = 2 and age 4 % 3 +
	 * 1 = 2.
	 */
	protected GenderAgeKey GetCharacterFromFittingDataList(int index) {		// [index 0~5]를 성별/나이 값으로 변환하여 리턴함
		GenderAgeKey key = new GenderAgeKey();
		key.gender = (index / 3) + 1;
		key.age = (index % 3) + 1;
		return key;
	}

	/**
	 * Example: gender 2, age 1 gives 1 * 3 + 0 = 3. Callers reject only negative results; an index
	 * above 5 reaches ArrayList.get or set, which throws IndexOutOfBoundsException.
	 */
	protected int GetFittingDataListIndexForCharacter(int gender, int age) {
		return (gender - 1) * 3 + (age - 1);
	}

	/**
	 * Stores a finished FittingData in its slot. It creates the list on first use, so an early
	 * call does not fail, and ignores null data so a slot is never cleared through this path.
	 */
	protected void SetFittingDataInfo(FittingData data, int gender, int age) {
		if(mFittingDataList == null) {
			InitializeFittingDataList();
		}

		if(data == null)
			return;

		int index = GetFittingDataListIndexForCharacter(gender, age);
		if(index >= 0)
			mFittingDataList.set(index, data);
	}

	/**
	 * Returns null when the list was never built or the slot is still empty. Many callers
	 * dereference .avatarData at once, so the current character's slot must be filled before the
	 * UI runs.
	 */
	protected FittingData GetFittingData(int gender, int age) {
		if(mFittingDataList == null) {
			return null;
		}

		int index = GetFittingDataListIndexForCharacter(gender, age);
		if(index >= 0) {
			return mFittingDataList.get(index);
		}

		return null;
	}

	/**
	 * Backgrounds cycled by OnOneClick. InitializeActivity uses the entry at
	 * mBackgroundImageIndex, or the first one when background images are disabled.
	 */
	private int[] mBackgroundImageResArray = new int[] {
		R.drawable.fitting_room_bg,
		R.drawable.fitting_room_bg_1,
		R.drawable.fitting_room_bg_2,
		R.drawable.fitting_room_bg_3,
		R.drawable.fitting_room_bg_4,
		R.drawable.fitting_room_bg_5
	};

	/**
	 * Gender and age pair produced by GetCharacterFromFittingDataList and used in the character
	 * selection dialog.
	 */
	public class GenderAgeKey {
		int gender = 0;
		int age = 0;
	}

	/**
	 * State of one custom face request. mode defaults to 1 (the avatar setting view) and is
	 * overwritten with the caller's view type when the request is created.
	 */
	private class CustomFaceRequest {
		int mode = 1;
		String title = null;
		boolean fromGallery = false;
	}

	/**
	 * Per-character state. categories starts with the "all" entry (id -1) once SetFittingDataInfo
	 * has built it, and selectedIndex is a position in that list. clothesByCategory maps category
	 * id to items, with key -1 holding the whole wish list. selectedItemIds has one worn-cloth id
	 * per part, -1 meaning none, and avatarData is the saved profile.
	 */
	private class FittingData {
		public FittingData() { selectedIndex = 0; categories = new ArrayList<>(); clothesByCategory = new LinkedHashMap<>(); avatarData = null; }

		int selectedIndex;
		ArrayList<CategoryListView.CategoryItem> categories;
		LinkedHashMap<Integer, ArrayList<ClothesListView.ClothesItem>> clothesByCategory;
		/**
		 * Indexed by ClothData.category in OnDeleteClothesItem and DeleteClothID, and overwritten
		 * element by element in OnClothChange. GetFittingClothesArray hands out this same array
		 * object, so writes through it change the stored selection.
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
	/**
	 * Permission request codes. onRequestPermissionsResult uses them to choose camera or gallery
	 * when no CustomFaceRequest is stored: codes 0 and 1 mean camera, code 2 means gallery.
	 */
	private final int GRANT_PERMISSION_CAMERA_AND_CALL_CAMERA = 1;
	private final int GRANT_PERMISSION_CAMERA_AND_CALL_CAMERA_BY_GALLERY = 2;

	/**
	 * Positions in the character dialog, in the same order as the mModes array in
	 * ShowSelectCharacterDialog: woman, man, girl, boy.
	 */
	private final int SELECT_CHARACTER_WOMAN_INDEX = 0;
	private final int SELECT_CHARACTER_MAN_INDEX = 1;
	private final int SELECT_CHARACTER_GIRL_INDEX = 2;
	private final int SELECT_CHARACTER_BOY_INDEX = 3;
	private final int SELECT_CHARACTER_GO_TO_LIST_INDEX = 4;

	/**
	 * Refresh period in milliseconds for the FPS text; MSG_UPDATE_FPS re-sends itself with this
	 * delay.
	 */
	private final int DELAY_TIME_FPS = 1000;
	/**
	 * How long the offline banner stays visible before the handler hides it, in milliseconds.
	 */
	private final int DELAY_OFFLINE_TEXT_OFF = 3000;

	/**
	 * Message codes for mHandler. The cloth, custom file, character and screenshot messages are
	 * reposted while the FittingView is busy; the FPS and offline messages are not.
	 */
	private final int MSG_PROCESS_GET_SCREENSHOT = 94;
    private final int MSG_SET_CHARACTER = 95;
	private final int MSG_CREATE_CUSTOM_FILE = 96;
	private final int MSG_OFFLINE_MODE_RENEW = 97;
	private final int MSG_UPDATE_FPS = 98;
	private final int MSG_PUT_ON_CLOTH = 99;

	/**
	 * arg1 values for MSG_OFFLINE_MODE_RENEW: OFF hides the banner, ON shows it and schedules an
	 * OFF.
	 */
	private final int HANDLER_ARG_OFFLINE_MODE_VIEW_OFF = 0;
	private final int HANDLER_ARG_OFFLINE_MODE_VIEW_ON = 1;

	/**
	 * Cloth file download in progress. While it reports RUNNING, onClick,
	 * OnClickActionOptionButton, OnClickFittingModeButton, OnSelectCategory and new downloads do
	 * nothing; the download listener sets it to null when finished.
	 */
	private FittingActivity2.DownloadTask mDownloadClothDataTask = null;
	/**
	 * Cloth metadata request in progress. RequestWishList refuses a second request while it is
	 * non-null, and OnFinishAsyncWork leaves the wait dialog showing until it is null again.
	 */
	private ClothDataTask mClothDataTask = null;

	// FittingView가 작업 중이면 메시지를 다시 큐에 넣어 나중에 처리함
	private Handler mHandler = new Handler() {
		// Runs on the thread that created the activity. A repost through
		// obtainMessage(...).sendToTarget() goes to the back of the queue at once, so a busy
		// FittingView makes a message come back repeatedly until IsWorkingFittingView turns false.
		@Override
		public void handleMessage(Message message) {
			if(message.what == MSG_OFFLINE_MODE_RENEW) {
				// The ON case shows the banner and schedules its own OFF after
				// DELAY_OFFLINE_TEXT_OFF, so one request shows the banner for 3000 ms.
				if(message.arg1 == HANDLER_ARG_OFFLINE_MODE_VIEW_OFF) {
					if(mOfflineModeContainer != null) {
						mOfflineModeContainer.setVisibility(View.GONE);
					}
				}
				else if(mOfflineModeContainer != null) {
					mOfflineModeContainer.setVisibility(View.VISIBLE);
					sendMessageDelayed(obtainMessage(MSG_OFFLINE_MODE_RENEW, HANDLER_ARG_OFFLINE_MODE_VIEW_OFF, 0), DELAY_OFFLINE_TEXT_OFF);
				}
			}
			else if(message.what == MSG_UPDATE_FPS) {
				// Re-arms itself every DELAY_TIME_FPS ms while the FittingView exists. onPause
				// removes pending copies and onResume starts the chain again.
				if(mFittingView != null) {
					UpdateFPS();
					sendEmptyMessageDelayed(MSG_UPDATE_FPS, DELAY_TIME_FPS);
				}
			}
			else if(message.what == MSG_PUT_ON_CLOTH) {
				// obj is the ClothesItem to put on. While the view is busy the same item is
				// reposted; after that it is downloaded or worn through the same state test used
				// in RequestWishList and InsertWishListAndDownloadClothes.
				if(message.obj != null && message.obj instanceof ClothesListView.ClothesItem) {
					if(IsWorkingFittingView()) {
						obtainMessage(MSG_PUT_ON_CLOTH, message.obj).sendToTarget();
					}
					else if(mFittingView != null) {
						ClothesListView.ClothesItem item = (ClothesListView.ClothesItem) message.obj;
						// Any state other than 1 goes through DownloadClothesData; only
						// state 1 is put on directly with SetClothID.
						if(item.info.state != 1) {
							DownloadClothesData(item);
						} else {
							SetClothID(item.info.category, item.info.id, null);
						}
					}
				}
			}
			else if(message.what == MSG_CREATE_CUSTOM_FILE) {
				// obj is the ClothDownloadInfo posted by the face worker. CreateCustomFaceData
				// then runs on this thread with the saved bitmap and the detected points.
				if(IsWorkingFittingView()) {
					obtainMessage(MSG_CREATE_CUSTOM_FILE, message.obj).sendToTarget();
				}
				else if(mFittingView != null) {
					ClothDownloadInfo info = (ClothDownloadInfo) message.obj;
					if(info != null) {
						if(mFaceBitmapFile != null && info.ids != null) {
							// On failure the temp bitmap is deleted and mCustomFaceWorker is
							// cleared so a new job can start, and the caller receives code 1. On
							// success both are left for OnResultCustomFace to clear.
							if(!CreateCustomFaceData(mFaceBitmapFile, info.ids, null)) {
								Log.e(TAG, "[ERROR] :: mHandler - MSG_CREATE_CUSTOM_FILE, failed to CreateCustomFaceData");
								if(mFaceBitmapFile.exists()) {
									mFaceBitmapFile.delete();
								}
								mFaceBitmapFile = null;
								mCustomFaceWorker = null;
								if(info.callback != null) {
									info.callback.onResult(1, null);
								}
							}
						}
						else {
							// No bitmap file or no points: the caller receives code 2, and the
							// temp file and worker reference are left as they are.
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
				// arg1 and arg2 carry gender and age because Message only has two int arguments;
				// obj is the follow-up Runnable passed on to SetCharacter.
				if(IsWorkingFittingView()) {
					obtainMessage(MSG_SET_CHARACTER, message.arg1, message.arg2, message.obj).sendToTarget();
				}
				else if(mFittingView != null) {
					int gender = message.arg1;
					int age = message.arg2;
					Runnable callback = (Runnable) message.obj;
					FittingData data = GetFittingData(gender, age);
					// A profile flagged for a custom face without face data on disk is switched
					// back to the normal head before the character is loaded. data must be
					// non-null, so the character's slot has to be filled.
					if(data.avatarData.avatar.useCustomFace && !HasCustomFaceData(gender, age)) {
						data.avatarData.avatar.useCustomFace = false;
					}
					SetCharacter(gender, age, data.avatarData.realId, data.avatarData.avatar.id, data.selectedItemIds, callback);
				}
			}
			else if(message.what == MSG_PROCESS_GET_SCREENSHOT) {
				// arg1 == 1 means with clothes. ProcessGetScreenShot checks the busy state again
				// itself, so this branch does not test it first.
				boolean withClothes = message.arg1 == 1;
				Runnable callback = (Runnable) message.obj;
				ProcessGetScreenShot(withClothes, callback);
			}
		}
	};

	/**
	 * Single entry for every thumbnail capture in this class. If the view is busy, withClothes is
	 * packed into arg1 (1 or 0) and the request is queued on mHandler. Otherwise
	 * GetScreenShotWithClothes or GetScreenShot runs now and is given callback to run after the
	 * capture.
	 */
	private void ProcessGetScreenShot(boolean withClothes, Runnable callback) {
		if(IsWorkingFittingView()) {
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
		// Order matters: parse the entry JSON, build the per-character data, initialize the view
		// for the chosen character, and only then request cloth metadata, whose callback updates
		// the list view created during initialization.
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()+");

		mActivityRootView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.activity_main_fitting_activity, null);
		setContentView(mActivityRootView);

		// get params from OnEnterToFitRoom
		int gender = 1;
		// Defaults of gender 1 and age 2 stay in effect when the JSON cannot be read.
		int age = 2;
        // The subclass returns the entry JSON. The real or avatar string comes from the static
        // sFittingRoomMode, so it reflects the last mode chosen in any instance.
        String fittingJsonData = OnEnterToFitRoom(sFittingRoomMode == 0 ? "real" : "avatar");
		// Stays -1 unless mode is "fitting"; -1 tells RequestWishList not to put anything on.
		int fittingId = -1; // clothes id to fit
		String mode = null;
		int[] itemIdList = null;

        try {
            JSONObject jsonData = new JSONObject(fittingJsonData);

            String sex = jsonData.getString("sex");
            String age_str = jsonData.getString("age");
            // Only "man" maps to gender 2; any other value, including "woman", maps to 1.
            gender = sex != null && sex.equals("man") ? 2 : 1;

            // Only "early" maps to age 1; every other value maps to 2, so this path never produces
            // age 3.
            age = age_str != null && age_str.equals("early") ? 1 : 2;

            mode = jsonData.getString("mode");
            if (mode != null && mode.equals("fitting")) {
                JSONArray fittingArray = jsonData.getJSONArray("fitting");
                if (fittingArray != null && fittingArray.length() > 0) {
                    // Only the first entry of the "fitting" array is used; its uuid is the cloth
                    // put on once metadata arrives.
                    fittingId = fittingArray.getJSONObject(0).getInt("uuid");
                }
            }

            final String categoryList = GetCategoryList();
            // Builds all per-character data from the category JSON and registers the wish list,
            // returning its uuids for the metadata request.
            itemIdList = GenerateFittingModeData(categoryList, jsonData.getJSONArray("wishlist"));
			// A report goes out when no character data was created, but startup continues.
			if(mFittingDataList == null || mFittingDataList.size() == 0) {
				NetworkUtil.reportError("ERROR :: IllegalState - data is wrong.");
			}
        }
        catch (JSONException e) {
            NetworkUtil.reportError("ERROR :: fittingJSONData is wrong.");
            e.printStackTrace();
            // The fallback runs only when the failure happened before any data was built. It
            // builds categories without a wish list, so itemIdList becomes null.
            if (mFittingDataList == null) {
                itemIdList = GenerateFittingModeData(GetCategoryList(), null);
            }
        }

		// Assumes the slot for this gender and age was filled above; an empty slot makes this line
		// throw NullPointerException.
		FittingProfile profile = GetFittingData(gender, age).avatarData;
        InitializeActivity(sFittingRoomMode, gender, age, profile);
        // Requested after InitializeActivity because the result callback writes into
        // mMainClothesAndCategoryListView.
        RequestWishList(itemIdList, fittingId, mode);

		// Read after initialization; onResume, which runs after onCreate, is the first place that
		// uses it.
		mNeedDisplayFPS = GetFPSMode();
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop()+");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Teardown order: stop background work, drop queued handler messages, close dialogs, stop
		// tasks, then detach views. Setting mActivityRootView to null marks the activity as gone
		// for callbacks that arrive later.
		Log.d(TAG, "onDestory()+");

		// Task, Thread stop
		if (mCustomFaceWorker != null) {
			// interrupt only sets the thread's flag. The worker checks isInterrupted at its own
			// checkpoints and stops there.
			mCustomFaceWorker.interrupt();
			mCustomFaceWorker = null;
		}

		// handler 메모리 제거
		if (mHandler != null) {
			// Removes reposted busy-loop messages and the delayed FPS and offline messages. With
			// mHandler null, the face worker and ShowOfflineModeView's callers have no handler
			// left to post to.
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

		// stopTaskImmediately is used for the file download, while the metadata task below is
		// cancelled through AsyncTask.cancel(true).
		if(mDownloadClothDataTask != null) {
			mDownloadClothDataTask.stopTaskImmediately();
			mDownloadClothDataTask = null;
		}

		if(mClothDataTask != null) {
			mClothDataTask.cancel(true);
			mClothDataTask = null;
		}

		if(mClothesDataCheckTask != null) {
			mClothesDataCheckTask.stop();
			mClothesDataCheckTask = null;
		}

		// The FittingView is removed from its container but not released here; the superclass's
		// onDestroy, called last, is left to handle it.
		if (mFittingViewContainer != null) {
			mFittingViewContainer.removeAllViews();
		}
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


			// Deletes the temporary face bitmap left by a custom face job that never reached
			// OnResultCustomFace.
			if (mFaceBitmapFile != null) {
				if (mFaceBitmapFile.exists()) {
					mFaceBitmapFile.delete();
				}
				mFaceBitmapFile = null;
			}


		// 이미지 캐쉬 메모리 해제
		if (mImageCache != null) {
			// The cache is destroyed after the views that use it have been detached.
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
		// Request code 3 is AvatarFaceSettingActivity. It is started from
		// ProcessToChangeCustomFace with useConfirmFlow false (the screen detects the face points)
		// and from OnClickCustomFaceDetailSettingButton with useConfirmFlow true (it confirms
		// given points).
		Log.d(TAG, "onActivityResult()+, requestCode: " + requestCode + ", resultCode: " + resultCode);
		// Any result code other than RESULT_OK follows the failure path; RESULT_CANCELED is
		// handled apart from custom failure codes such as 5.
		boolean isPassedNormalCheck = (resultCode == RESULT_OK);
		if(!isPassedNormalCheck) {
			Log.e(TAG, "resultCode != RESULT_OK");

			// 사진 중 하나선택에 대한 결과 값을 처리하는 callBack / faceImageSelectMenu
			if (requestCode == 3 && !FittingModeUtils.settings.useConfirmFlow) {
				boolean fromGallery = false;
				// The returned intent may report whether the image came from the gallery; that
				// updates the stored request, which later retries read.
				if(data != null) {
					if(mRequestInfoForCustomFace != null)
						mRequestInfoForCustomFace.fromGallery = data.getBooleanExtra("bool_face_image_from_gallery", false);
				}

				if(mRequestInfoForCustomFace != null)
					fromGallery = mRequestInfoForCustomFace.fromGallery;

				// 취소된 경우 카메라 권한을 확인한다
				if( resultCode == RESULT_CANCELED ) {
					// Before Android M there are no runtime permissions, so the camera or gallery
					// opens again at once; on M and later it opens again only when the permission
					// is not denied.
					if( android.os.Build.VERSION.SDK_INT <  android.os.Build.VERSION_CODES.M
						|| ContextCompat.checkSelfPermission( getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_DENIED) {

						OnShowAvatarFaceCameraView(fromGallery);
					}
					else {
						// 카메라 접근 권한 처리 부탁한다는 메세지 표시
						int permission;
						// The request code tells onRequestPermissionsResult whether to reopen the
						// gallery or the camera if the stored request is gone by the time the user
						// answers.
						if(mRequestInfoForCustomFace != null && mRequestInfoForCustomFace.fromGallery)
							permission = GRANT_PERMISSION_CAMERA_AND_CALL_CAMERA_BY_GALLERY;
						else
							permission = GRANT_PERMISSION_CAMERA_AND_CALL_CAMERA;

						final int permissionRequestCode = permission;
						// Two-button dialog built directly rather than through ShowConfirmDialog,
						// so mConfirmDialog is not set and the confirm-dialog guards do not see
						// it.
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
					// Any non-cancel failure first rolls the custom face back to its backup or the
					// default head.
					CancelToChangeCustomFace();					// 커스텀 페이스 변경을 취소함

					// 메모리 부족
					if( resultCode == 5 ) {
						// 메모리 부족했을 때에, 메모리 부족 안내 dialog 작업을 진행한다.
						long needSpaceSize = 0;
						// Result code 5 carries the bytes still needed in the
						// "detecting_face_need_space_size" extra; 0 is shown when the intent is
						// absent.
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

						// After a space failure the request is dropped, so no retry source is
						// kept.
						mRequestInfoForCustomFace = null;
					}
					else {
						// The negative callback reopens the same source because
						// ShowErrorDialogToDetectFacePoint puts the retry text on the negative
						// button; the positive callback only closes the dialog.
						final boolean fromGalleryForCallback = fromGallery;
						ShowErrorDialogToDetectFacePoint(fromGallery,  new ConfirmDialog.ButtonListener() {
							@Override
							public void onPositiveClick(ConfirmDialog dialog) {
								// 다이얼로그 닫는다.
								dialog.dismiss();
								// In view type 6 the request is kept, so the fitting menu's retry
								// button still knows the source.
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
			}
		}
		else {
			// On success the screen returns the image path and the detected face points.
			if (requestCode == 3) {
				String faceImageFilePath = null;
				int[] faceDetectPoints = null;
				if(data != null) {
					// Only the detect-points flow reports a gallery flag back; in the confirm flow
					// the stored source stays as it was.
					if(!FittingModeUtils.settings.useConfirmFlow && mRequestInfoForCustomFace != null)
						mRequestInfoForCustomFace.fromGallery = data.getBooleanExtra("bool_face_image_from_gallery", false);
					faceImageFilePath = data.getStringExtra("detecting_face_file_path");
					faceDetectPoints = data.getIntArrayExtra("detecting_face_points");
				}
				Log.d(TAG, "faceImageFilePath: " + faceImageFilePath + ", faceDetectPoints: " + faceDetectPoints);
				boolean createResult = false;

				// Without a path or points createResult stays false and the failure dialog below
				// is shown.
				if(faceImageFilePath  == null || faceDetectPoints == null )
					Log.e(TAG, "[ERROR] :: faceImageFilePath or faceDetectPoints is null");
				else {
					// The returned path must name an existing regular file before face data is
					// created from it.
					File bitmapFile = new File(faceImageFilePath);				// 전달된 file이 사용가능한 file 인지 확인
					if(bitmapFile.exists() && bitmapFile.isFile()) {
						// In the detect-points flow, a custom face already in use is backed up
						// first, and its UUID is stored in the request title so
						// CancelToChangeCustomFace can restore exactly that face.
						if(FittingModeUtils.settings.useConfirmFlow == false) {
							// 커스텀페이스 적용 전 이미 있던 커스텀페이스가 있다면 백업해둔다
							final int gender = GetCurrentGender();
							final int age = GetCurrentAge();
							if( HasCustomFace(gender, age) ) {
								final String uuid = GetRuntimeCustomFaceDataUUID(gender, age);
								// 백업해야 할 커스팀페이스 uuid를 저장해둠
								if(mRequestInfoForCustomFace != null)
									mRequestInfoForCustomFace.title = uuid;

								// A failed backup is only logged; creation goes ahead anyway, so a
								// later cancel may have nothing to restore.
								if (BackupCurrentCustomFaceData(getApplicationContext(), uuid) == false) {
									// 데이터가 백업이 실패 상태이다.
									Log.e(TAG, "[JE] Failed to back up current custom face data!");
								}
							}
						}

						// CreateCustomFaceData gets the full image and the face points; a false
						// return takes the failure path below.
						createResult = CreateCustomFaceData(bitmapFile, faceDetectPoints, null);
					}
					else {
						Log.e(TAG, "[ERROR] :: custom face image file is wrong");
					}
				}

				if(!createResult) {
					// Outside view type 6 the change is rolled back at once; in view type 6 the
					// fitting menu stays open for a retry.
					if(mCurrentViewType != 6)
						CancelToChangeCustomFace();					// 커스텀 페이스 변경을 취소함

					boolean fromGallery = false;
					if(mRequestInfoForCustomFace != null)
						fromGallery = mRequestInfoForCustomFace.fromGallery;
					final boolean fromGalleryForCallback = fromGallery;
					ShowErrorDialogToDetectFacePoint(fromGallery,  new ConfirmDialog.ButtonListener() {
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
			// super.onActivityResult is reached only for RESULT_OK, so other request codes that
			// fail never reach the superclass.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Builds the screen in a fixed order: obtain the FittingView and set its background,
	 * initialize it for the character's real and avatar ids, attach it, add the action bar and
	 * buttons, create the image cache, and finally build the bottom menu through
	 * SwitchCurrentUIView.
	 */
	private void InitializeActivity(int mode, int gender, int age, FittingProfile fittingData) {
		Log.d(TAG, "InitializeActivity()+");

		// View type 0 is the clothes list, which SwitchCurrentUIView builds at the end of this
		// method.
		mCurrentViewType = 0;

		// Obtained from the superclass, then attached to the container below.
		mFittingView = (FittingView)GetFittingView();
		// With background images enabled the saved static index picks the drawable; otherwise the
		// first background is used.
		if (FittingModeUtils.settings.useBackgroundImages) {
			SetBackgroundBGBitmap(BitmapFactory.decodeResource(
					getResources(), mBackgroundImageResArray[mBackgroundImageIndex]));
		} else {
			SetBackgroundBGBitmap(BitmapFactory.decodeResource(
					getResources(), R.drawable.fitting_room_bg));
		}

		// Starts the view in the requested mode for this character using the profile's real video
		// and avatar ids.
		InitFittingView(mode, gender, age, fittingData.realId, fittingData.avatarId, null, null);

		mFittingViewContainer = (RelativeLayout)findViewById(R.id.fitting_room_fitting_view_container);
		mFittingViewContainer.addView(mFittingView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		mActionBarContainer = (RelativeLayout)findViewById(R.id.fitting_room_action_bar_container);
		// The action bar reports its buttons back to this activity through
		// FittingModeActionBar.ActionListener.
		mActionBar = new FittingModeActionBar(this);
		mActionBar.setListener(this);
		mActionBarContainer.addView(mActionBar, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.actionBar_height)));

		mFirstOptionButton = (Button) findViewById(R.id.fitting_room_first_option_button);
		mFirstOptionButton.setOnClickListener(this);
		mSecondOptionButton = (Button) findViewById(R.id.fitting_room_second_option_button);
		mSecondOptionButton.setOnClickListener(this);
		mTakeOffAllClothesButton = (Button) findViewById(R.id.fitting_room_take_off_all_clothes_button);
		mTakeOffAllClothesButton.setOnClickListener(this);

		mBottomContainer = (RelativeLayout) findViewById(R.id.main_container_bottom);
		mTextFPS = (TextView) findViewById(R.id.tv_fps);
		mOfflineModeContainer = (RelativeLayout) findViewById(R.id.fitting_room_offline_mode_container);

		// The cache has to exist before SwitchCurrentUIView creates ClothesCategoryView, which
		// receives it.
		ImageLoader.ImageLoaderConfig config = new ImageLoader.ImageLoaderConfig();
		config.maxCount = 30;
		// Memory cap is 15% of the maximum heap: a 256 MB heap gives 256 * 0.15 = 38.4 MB. The
		// disk cap below is 10 * 1024 * 1024 = 10,485,760 bytes.
		config.maxMemory = Math.round(Runtime.getRuntime().maxMemory() * 0.15f);
		config.diskConfig = new DiskCache.DiskCacheConfig();
		config.diskConfig.directoryName = "FITTING_MODE_DISK_CACHE";
		config.diskConfig.maxSize = 10*1024*1024;

		mImageCache = new ImageLoader(this, "FITTING_MODE", config);

		// Shows the tools and sets their visibility for view type 0 before the bottom menu is
		// built.
		ShowAllFittingTools(true);
		SwitchCurrentUIView();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Without a network the offline banner is shown. The mHandler test matters because
		// ShowOfflineModeView posts through it.
		if (!FittingModeUtils.isNetworkAvailable(getApplicationContext())) {
			if (mHandler != null) {
				ShowOfflineModeView();
			}
		}

		if (mImageCache != null) {
			// Refreshes the list only when an item in the shown category has no cloth info yet or
			// a loadState of -1; that refresh fetches those items' metadata again.
			if (HasClothesItemForRequest()) {
				UpdateClothesAndCategoryList();
			}
		}

		// Starts the FPS chain once per resume; the handler then re-schedules it itself.
		if (mNeedDisplayFPS && mHandler != null) {
			// MSG_UPDATE_FPS drives the FPS display. onPause removes it so no updates run while
			// paused.
			mHandler.obtainMessage(MSG_UPDATE_FPS).sendToTarget();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stops the FPS chain so no redraws happen while paused.
		if (mNeedDisplayFPS && mHandler != null) {
			mHandler.removeMessages(MSG_UPDATE_FPS);
		}

		// Pauses cache work while the screen is hidden.
		if (mImageCache != null) {
			mImageCache.pause();
		}
	}

	/**
	 * Makes the FPS text visible on first use and writes the view's rate with two decimals, for
	 * example 59.9 becomes "FPS :: 59.90".
	 */
	private void UpdateFPS() {
		if (mNeedDisplayFPS && mTextFPS != null) {
			if (mFittingView != null) {
				if (mTextFPS.getVisibility() != View.VISIBLE) {
					mTextFPS.setVisibility(View.VISIBLE);
				}

				mTextFPS.setText(String.format("FPS :: %.2f", mFittingView.getFps()));
			}
		}
	}

	/**
	 * Loads metadata for the wish list once. onStart shows the wait dialog. onLoaded binds the
	 * data to every character, refreshes the list, optionally puts on newClothID, runs nextAction,
	 * and closes the dialog unless the FittingView is still busy.
	 */
	private void RequestWishList(int[] wishIds, final int newClothID, final String nextAction) {
		Log.d(TAG, "RequestWishList()+");

		// Only one request may run; a second call while mClothDataTask is set only logs.
		if (mClothDataTask != null) {
			Log.e(TAG, "Exist cloth list working");
		} else {
			mClothDataTask = RequestClothDataList(wishIds, new ClothDataCallback() {

				@Override
				public void onStart() {
					ShowCircleDialog();
				}

				@Override
				public void onLoaded(ArrayList<ClothData> clothDataList) {
					// Set when the put-on was handed to the handler, so the wait dialog stays open
					// while the reposted message waits.
					boolean isWorkingFittingView = false;
					int gender = GetCurrentGender();
					int age = GetCurrentAge();

					// A non-null list attaches cloth info to every item and removes items the
					// server did not return.
					if (clothDataList != null) {
						BindClothesStructure(clothDataList);

						UpdateClothesAndCategoryList();

						FittingData fittingData = GetFittingData(gender, age);
						// 새로운 옷이 차입되는 경우 dialog가 사라지는 시점을 다르게 적용함.
						if (newClothID != -1 && fittingData != null) {
							int categoryId = fittingData.categories.get(fittingData.selectedIndex).id;
							ArrayList<ClothesItem> clothesItemList = fittingData.clothesByCategory.get(categoryId);
							if (clothesItemList != null) {
								ClothesItem targetClothes = null;
								for (ClothesItem item : clothesItemList) {
									if (newClothID == item.info.id) {
										targetClothes = item;
										break;
									}
								}

								if (targetClothes != null) {
									if (mMainClothesAndCategoryListView != null) {
										mMainClothesAndCategoryListView.selectCategory(newClothID);
									}

									// A busy view gets the item through MSG_PUT_ON_CLOTH.
									// Otherwise state 1 is worn at once and any other state is
									// downloaded first.
									if (IsWorkingFittingView()) {
										isWorkingFittingView = true;
										mHandler.obtainMessage(MSG_PUT_ON_CLOTH, targetClothes).sendToTarget();
									} else {
										if (targetClothes.info.state != 1) {
											DownloadClothesData(targetClothes);
										} else {
											SetClothID(targetClothes.info.category, targetClothes.info.id, null);
										}
									}
								}
							} else {
								Log.e(TAG, "ERROR :: Unkown categoryID");
							}
						}
					} else {
						// A null result leaves every category list of every character empty, so no
						// item without metadata is shown.
						for (FittingData fittingData : mFittingDataList) {
							if (fittingData != null) {
								ArrayList<CategoryItem> categoryList = fittingData.categories;
								for (int i = 0; i < categoryList.size(); i++) {
									CategoryItem category = categoryList.get(i);
									fittingData.clothesByCategory.get(category.id).clear();
								}
							}
						}
					}

					// "add_video" opens list 22 with the real-video selections from the home
					// screen; "add_clothes" opens list 23 with no data.
					if (nextAction != null) {
						if (nextAction.equals("add_video")) {
							String sizeInfo = GetStringJsonDataInfoForSelectedItems(22, true);
							OnShowItemList(22, sizeInfo);
						} else if (nextAction.equals("add_clothes")) {
							OnShowItemList(23, null);
						}
					}

					// Both the local flag and a fresh busy check must be false before the wait
					// dialog closes.
					if (!isWorkingFittingView && !IsWorkingFittingView()) {
						DismissCircleDialog();
					}

					// Set to null last, so OnFinishAsyncWork and the next RequestWishList call see
					// the request as finished.
					mClothDataTask = null;
				}
			});
		}
	}

	/**
	 * Turns wish list JSON into ClothesItems and places each one at the head of the category lists
	 * of its target characters and of their -1 list. version holds the gender (1 woman, 2 man, 3
	 * both), category holds the age (1 early, 2 middle). Returns the uuids in input order.
	 */
	private int[] GenerateWishItems(JSONArray itemList) {
		Log.d(TAG, "GenerateWishItems()+");

		int[] wishItems = null;
		// A null or empty array returns null, and RequestWishList then passes null ids.
		if (itemList != null && itemList.length() > 0) {
			wishItems = new int[itemList.length()];
			String fitGender, fitAge;
			ClothesItem item = null;
			JSONObject jItem;

			// Slots are read once; a null slot skips that character later.
			FittingData manMiddleItems = GetFittingData(2, 2);
			FittingData womanMiddleItems = GetFittingData(1, 2);
			FittingData womanEarlyItems = GetFittingData(1, 1);
			FittingData manEarlyItems = GetFittingData(2, 1);
			ArrayList<FittingData> neededItemList = new ArrayList<>();

			// Example: {"uuid":7,"sample":0,"gender":"man","age":"early","category_id":[3]} gives
			// an item with version 2 and category 1, placed first in boy data's category 3 list
			// and -1 list, with wishItems[i] = 7.
			for (int i = 0; i < itemList.length(); i++) {
				try {
					jItem = itemList.getJSONObject(i);
					item = new ClothesItem();

					// When a required key is absent the catch below skips the entry, leaving 0 in
					// its wishItems slot.
					item.id = jItem.getInt("uuid");
					// A "sample" value of 1 marks the item as disabled.
					item.disabled = jItem.getInt("sample") == 1;

					// Only "man" and "woman" are single-gender; any other value is treated as both
					// genders.
					fitGender = jItem.getString("gender");
					if (fitGender.equals("man")) {
						item.version = 2;
						fitAge = jItem.getString("age");

						if (fitAge.equals("early")) {
							item.category = 1;
							neededItemList.add(manEarlyItems);
						} else if (fitAge.equals("middle")) {
							item.category = 2;
							neededItemList.add(manMiddleItems);
						}
					} else if (fitGender.equals("woman")) {
						item.version = 1;
						fitAge = jItem.getString("age");

						if (fitAge.equals("early")) {
							item.category = 1;
							neededItemList.add(womanEarlyItems);
						} else if (fitAge.equals("middle")) {
							item.category = 2;
							neededItemList.add(womanMiddleItems);
						}
					} else {
						// A both-genders item is placed only for early age, in both the girl and
						// the boy data; middle age adds no target and ends in the reportError
						// branch.
						item.version = 3;
						fitAge = jItem.getString("age");

						if (fitAge.equals("early")) {
							item.category = 1;
							neededItemList.add(womanEarlyItems);
							neededItemList.add(manEarlyItems);
                        } else if (fitAge.equals("middle")) {
							Log.e(TAG, "ERROR :: IllegalState - unisex only kids.");
                        }
					}

					if (!neededItemList.isEmpty()) {
						for (FittingData fittingData : neededItemList) {
							if (fittingData != null) {
								// Each category id is appended to optionIds once per target
								// character, so a both-genders item lists every id twice. The
								// removal code checks contains before removing, so the duplicates
								// do no harm there.
								JSONArray ccs = jItem.getJSONArray("category_id");
								for (int j=0; j<ccs.length(); j++) {
									int categoryId = ccs.getInt(j);

									item.optionIds.add(categoryId);

									// Only categories this character knows receive the item; a
									// category id the character lacks is skipped for that
									// character.
									if (fittingData.clothesByCategory.containsKey(categoryId)) {
										if (!fittingData.clothesByCategory.get(categoryId).contains(item)) {
											fittingData.clothesByCategory.get(categoryId).add(0, item);
										}
									}

									// Key -1 exists for every character because
									// GenerateFittingModeData creates a list for the shared "all"
									// category.
									if (!fittingData.clothesByCategory.get(-1).contains(item)) {
										fittingData.clothesByCategory.get(-1).add(0, item);
									}
								}
							}
						}

						// Cleared per entry, and in the catch as well, so the next entry starts
						// with no targets.
						neededItemList.clear();
					} else {
						NetworkUtil.reportError("ERROR :: wrong json data.");
					}

					// The uuid is recorded even when the entry had no target character.
					wishItems[i] = item.id; // for requesting clothes data list.
				} catch (JSONException e) {
					e.printStackTrace();
					neededItemList.clear();
					continue;
				}
			}

		}

		return wishItems;
	}

	/**
	 * Builds four category lists that each start with the shared "all" item (id -1), fills them
	 * from the category JSON, creates one FittingData per character with an empty item list per
	 * category, then hands the wish list to GenerateWishItems.
	 */
	private int[] GenerateFittingModeData(String categoryInfo0, JSONArray itemList) {
		Log.d(TAG, "GenerateFittingModeData()+");

		String errorMessage = null;

		// A null wish list is reported at the end, but the category data is still built.
		if (itemList == null) {
			errorMessage = "ERROR :: param error.";
		}

		ArrayList<CategoryItem> categoryManMiddleList = new ArrayList<>();
		ArrayList<CategoryItem> categoryWomanMiddleList = new ArrayList<>();
		ArrayList<CategoryItem> categoryWomanEarlyList = new ArrayList<>();
		ArrayList<CategoryItem> categoryManEarlyList = new ArrayList<>();

		// One CategoryItem instance is shared by all four lists, so a change to it shows in every
		// character.
		CategoryItem allItem = new CategoryItem();
		allItem.id = -1;
		allItem.title = getResources().getString(R.string.category_name_all);

		categoryManMiddleList.add(allItem);
		categoryWomanMiddleList.add(allItem);
		categoryWomanEarlyList.add(allItem);
		categoryManEarlyList.add(allItem);

		FittingCategoryStore fcs  = FittingCategoryStore.getInstance(this);
		// Fresh non-empty category JSON is saved to the store; null or empty input falls back to
		// the last stored copy.
		if (categoryInfo0 != null && !categoryInfo0.isEmpty()) {
			fcs.syncCategories(categoryInfo0);
		} else {
			categoryInfo0 = fcs.getCategories();
		}

		if (categoryInfo0 != null) {
			try {
				JSONArray jCategoryArray = new JSONArray(categoryInfo0);
				for (int i = 0; i < jCategoryArray.length(); i++) {
					JSONObject item = (JSONObject) jCategoryArray.get(i);

					String gender = item.getString("gender");
					String age = item.getString("age");

					CategoryItem categoryData = new CategoryItem();
					// category_id arrives as a string and is parsed; a non-numeric value throws
					// NumberFormatException, which the JSONException catch below does not handle.
					categoryData.id = Integer.parseInt(item.getString("category_id"));
					categoryData.title = item.getString("category_name");

					// Only "man" goes to the male lists; any other gender goes to the female
					// lists. Within each, only "early" counts as the child list.
					if (gender.equals("man")) {
						if (age.equals("early")) {
							categoryManEarlyList.add(categoryData);
							continue;
						}

						categoryManMiddleList.add(categoryData);
					} else {
						if (age.equals("early")) {
							categoryWomanEarlyList.add(categoryData);
							continue;
						}

						categoryWomanMiddleList.add(categoryData);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				errorMessage = "ERROR :: wrong json data.";
			}
		} else {
			Log.e(TAG, "Category json string is null.");
		}

		// Each list already holds the "all" item, so this branch runs on every call and all four
		// characters get data.
		if (!categoryManMiddleList.isEmpty() || !categoryWomanMiddleList.isEmpty() || !categoryWomanEarlyList.isEmpty() || !categoryManEarlyList.isEmpty()) {
			// Rebuilding replaces earlier FittingData, and any wish items attached to it, with new
			// objects.
			InitializeFittingDataList();

			if (!categoryWomanMiddleList.isEmpty()) {
				SetFittingDataInfo(categoryWomanMiddleList, 1, 2);
			} else {
				Log.d(TAG, "WARNING :: woman category data empty");
			}
			if (!categoryManMiddleList.isEmpty()) {
				SetFittingDataInfo(categoryManMiddleList, 2, 2);
			} else {
				Log.d(TAG, "WARNING :: man category data empty");
			}
			if (!categoryWomanEarlyList.isEmpty()) {
				SetFittingDataInfo(categoryWomanEarlyList, 1, 1);
			} else {
				Log.d(TAG, "WARNING :: girl category data empty");
			}
			if (!categoryManEarlyList.isEmpty()) {
				SetFittingDataInfo(categoryManEarlyList, 2, 1);
			} else {
				Log.d(TAG, "WARNING :: boy category data empty");
			}

			// A new empty list per category id; GenerateWishItems then fills these and the -1
			// list.
			for (FittingData fittingData : mFittingDataList) {
				if (fittingData != null) {
					ArrayList<CategoryItem> categoryList = fittingData.categories;
					for (int i = 0; i < categoryList.size(); i++) {
						CategoryItem category = categoryList.get(i);
						fittingData.clothesByCategory.put(category.id, new ArrayList<ClothesItem>());
					}
				}
			}
		}

		if (errorMessage != null) {
			NetworkUtil.reportError(errorMessage);
		}

		return GenerateWishItems(itemList);
	}

	/**
	 * Loads the character's profile file or creates a default one, replaces invalid avatar, real
	 * video, hair or head entries with defaults, then builds the character's FittingData with the
	 * "all" category first.
	 */
	private void SetFittingDataInfo(ArrayList<CategoryItem> clothesCategory, int gender, int age) {
		FittingData newPieceOfClothesOption = new FittingData();
		// Profiles are stored one file per gender and age in the app's character data directory.
		File directory = AppUtils.getCharacterDataDir(getApplicationContext());
		String profileName = AppUtils.getCharacterDataFileName(gender, age);

		FittingProfile profile = null;
		profile = FittingProfile.loadAvatarFile(this, new File(directory, profileName));
		// No readable file: a default profile with the default video and avatar is created and
		// saved at once.
		if (profile == null) {
			profile = new FittingProfile();
			profile.gender = gender;
			profile.age = age;
			profile.realId = GetDefaultMirrorVideoID(gender, age);
			profile.avatarId = GetDefaultAvatarID(gender, age);
			profile.avatar = AvatarManager.getInstance(this).getAvatar(profile.avatarId);
			if (profile.avatar == null) {
				NetworkUtil.reportError("Not exist default avatar data.(gender : " + gender + ", age : " + age + ")");
			}

			profile.saveAvatarFile(this, new File(directory, profileName));
		} else {
			// Each repair sets isNeedSave, so the avatar DB and the file are written only when
			// something changed.
			boolean isNeedSave = false;

			AvatarManager am = AvatarManager.getInstance(getApplicationContext());
			// An avatar id unknown to AvatarManager is replaced with the default avatar for this
			// character.
			if (am.getAvatar(profile.avatarId) == null) {
				profile.avatarId = GetDefaultAvatarID(gender, age);
				profile.avatar = AvatarManager.getInstance(this).getAvatar(profile.avatarId);
				if (profile.avatar == null) {
					NetworkUtil.reportError("Not exist default avatar data.(gender : " + gender + ", age : " + age + ")");
				}

				isNeedSave = true;
			}

			// An unknown real video id falls back to the default mirror video.
			if (!am.hasRealVideo(profile.realId)) {
				profile.realId = GetDefaultMirrorVideoID(profile.gender, profile.age);
				isNeedSave = true;
			}

			// An invalid hair type falls back to the type at index 0; an absent head type falls
			// back to GetDefaultHeadTypeID.
			if (!AvatarHelper.isValidHairType(this, profile.avatar.hairType, profile.gender, profile.age)) {
				profile.avatar.hairType = GetHairTypeByIndex(0, profile.gender, profile.age);
				isNeedSave = true;
			}
			if (!AvatarHelper.hasHeadType(this, profile.avatar.headType, profile.gender, profile.age)) {
				int headTypeID = GetDefaultHeadTypeID(profile.gender, profile.age);
				profile.avatar.headType = headTypeID;
				isNeedSave = true;
			}

			// The DB record and the profile file are both written, so the two stay in step.
			if (isNeedSave) {
				am.updateAvatar(profile.avatar);
				profile.saveAvatarFile(this, new File(directory, profileName));
			}
		}
		newPieceOfClothesOption.avatarData = profile;

		// Moves the id -1 entry to the front. The loop breaks right after removing from the
		// caller's list, so the removal does not disturb the iteration.
		for (int i = 0; i < clothesCategory.size(); i++) {
			CategoryItem item = clothesCategory.get(i);
			if (item.id == -1) { // "all" category goes first
				newPieceOfClothesOption.categories.add(0, item);
				clothesCategory.remove(item);
				break;
			}
		}
		// The remaining categories keep their JSON order after "all".
		newPieceOfClothesOption.categories.addAll(clothesCategory);
		newPieceOfClothesOption.selectedIndex = 0;

		SetFittingDataInfo(newPieceOfClothesOption, gender, age);
	}

	/**
	 * Linear search returning the first entry whose id matches; a null list or no match gives
	 * null.
	 */
	private ClothData FindClothesData(ArrayList<ClothData> list, int id) {
		if (list != null) {
			for (ClothData item : list) {
				if (item != null && item.id == id) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Attaches loaded ClothData to every item in every category list of every character, and
	 * removes items the server did not return.
	 */
	private void BindClothesStructure(ArrayList<ClothData> clothList) {
		Log.d(TAG, "BindClothesStructure()+");

		if (clothList == null) {
			Log.e(TAG, "ERROR :: param is wrong.");
		} else {
			// Assumes mFittingDataList exists; GenerateFittingModeData creates it before this
			// runs.
			for (FittingData fittingData : mFittingDataList) {
				if (fittingData != null) {
					ArrayList<CategoryItem> categoryList = fittingData.categories;

					for (int i = 0; i < categoryList.size(); i++) {
						CategoryItem category = categoryList.get(i);
						ArrayList<ClothesItem> clothesItemList = fittingData.clothesByCategory.get(category.id);

						if (clothesItemList != null) {
							// j advances only when an item is kept, because remove shifts the
							// later items down. For [A, B, C] with B unknown, C moves to index 1
							// and is checked next with j still 1.
							for (int j = 0; j < clothesItemList.size();) {
								ClothesItem cloth = clothesItemList.get(j);

								// The same item object can sit in several lists, so info may be
								// set more than once with the same result.
								cloth.info = FindClothesData(clothList, cloth.id);

								if (cloth.info == null) {
									Log.e(TAG, "ERROR :: Not found cloth id.");

									clothesItemList.remove(cloth);
									continue;
								}

								// The item's state copies whether info.state is 1; every other
								// server state becomes 0.
								if (cloth.info.state == 1) {
									cloth.state = 1;
								} else {
									cloth.state = 0;
								}
								j++;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Sets the right-side buttons for the current view type. View 0 shows a video-settings button
	 * in real mode, or avatar list plus avatar setting buttons in avatar mode, along with
	 * take-off-all. Views 4 and 5 show a reset button, view 1 shows reset only for resettable
	 * avatars, and any other view hides all three.
	 */
	private void SetRightOptionButtonVisibility() {
		if (mFirstOptionButton != null && mSecondOptionButton != null) {
			// Both option buttons must exist; take-off-all is not tested for null here.
			if (mCurrentViewType == 0) {
				mFirstOptionButton.setVisibility(View.VISIBLE);
				mSecondOptionButton.setVisibility(View.GONE);
				// Mode 0 is real mode, matching the meaning of sFittingRoomMode.
				if (GetCurrentMode() == 0) {
					mFirstOptionButton.setBackgroundResource(R.drawable.right_top_video_setting_btn);
				} else {
					mFirstOptionButton.setBackgroundResource(R.drawable.right_top_avatar_list_btn);
					mSecondOptionButton.setVisibility(View.VISIBLE);
					mSecondOptionButton.setBackgroundResource(R.drawable.right_top_avatar_setting_btn);
				}

				mTakeOffAllClothesButton.setVisibility(View.VISIBLE);
			} else if (mCurrentViewType == 4) {
				// Views 4 and 5 share the same reset button layout.
				mFirstOptionButton.setVisibility(View.VISIBLE);
				mFirstOptionButton.setBackgroundResource(R.drawable.right_top_reset_btn);
				mSecondOptionButton.setVisibility(View.GONE);
				mTakeOffAllClothesButton.setVisibility(View.GONE);
			} else if (mCurrentViewType == 5) {
				mFirstOptionButton.setVisibility(View.VISIBLE);
				mFirstOptionButton.setBackgroundResource(R.drawable.right_top_reset_btn);
				mSecondOptionButton.setVisibility(View.GONE);
				mTakeOffAllClothesButton.setVisibility(View.GONE);
			} else if (mCurrentViewType == 1) {
				// Needs the current character's slot; the reset button is shown only when the
				// avatar is marked resettable.
				FittingProfile fd = GetFittingData(GetCurrentGender(), GetCurrentAge()).avatarData;

				if (fd.avatar.resettable) {
					mFirstOptionButton.setVisibility(View.VISIBLE);
					mFirstOptionButton.setBackgroundResource(R.drawable.right_top_reset_btn);
				} else {
					mFirstOptionButton.setVisibility(View.GONE);
				}
				mSecondOptionButton.setVisibility(View.GONE);
				mTakeOffAllClothesButton.setVisibility(View.GONE);
			} else {
				mFirstOptionButton.setVisibility(View.GONE);
				mSecondOptionButton.setVisibility(View.GONE);
				mTakeOffAllClothesButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows the avatar setting menu for the add-avatar flow of UpdateResultOfList without going
	 * through SwitchCurrentUIView. The caller has already set mCurrentViewType to 1.
	 */
	private void GoToAddAvatarView() {
		RemoveBottomMenuView();

		Resources res = getResources();

		if (mActionBar != null) {
			mActionBar.setVisibility(View.VISIBLE);
			mActionBar.setActionState(1,
					res.getString(R.string.avatar_setting_title),
					2, false);
		}

		// A new menu each time; the RemoveBottomMenuView call above released and detached the old
		// one.
		AvatarSettingModeView view = new AvatarSettingModeView(this);
		view.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, (int)res.getDimension(R.dimen.avatar_setting_mode_menu_height)));
		view.setListener(this);
		// The custom-face flag is passed as false here, whereas SwitchCurrentUIView passes the
		// profile's useCustomFace.
		view.setModes(new ArrayList<String>(
				Arrays.asList(getResources().getStringArray(R.array.avatar_setting_mode_view))), false);

		if (view != null && mBottomContainer != null) {
			if (mBottomContainer.getVisibility() != View.VISIBLE) {
				mBottomContainer.setVisibility(View.VISIBLE);
			}

			mBottomContainer.addView(view);
		}

		// All three right buttons are hidden while adding an avatar.
		mFirstOptionButton.setVisibility(View.GONE);
		mSecondOptionButton.setVisibility(View.GONE);
		mTakeOffAllClothesButton.setVisibility(View.GONE);
	}

    /**
     * Rebuilds the bottom menu for mCurrentViewType, then sets the action bar and right buttons.
     * Callers must set mCurrentViewType before calling.
     */
    private void SwitchCurrentUIView() {
        Log.d(TAG, "SwitchCurrentUIView(), mCurrentViewType :" + mCurrentViewType);

        // Defaults for view types without their own values: action bar shown, home mode 1, no
        // title, no confirm button, no tabs.
        boolean setNeedConfirmButton = false;
        String titleText = null;
        int actionHomeAsUpMode = 1;
        int actionVisibility = 1;
        int actionTabVisibility = 0;

        // Releases and detaches the current bottom view first, so only one menu is attached.
        RemoveBottomMenuView();
        View bottomView = null;

        Resources resources = getResources();

        switch (mCurrentViewType) {
            case 0: {
                // The clothes view is created once. Later returns to view 0 reuse it, and
                // UpdateClothesAndCategoryList refreshes its content.
                if (mMainClothesAndCategoryListView == null) {
                    mMainClothesAndCategoryListView = new ClothesCategoryView(this, mImageCache);
                    mMainClothesAndCategoryListView.setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            (int)getResources().getDimension(R.dimen.main_clothes_and_category_horizontal_list_view_height)));
                    mMainClothesAndCategoryListView.setCategorySelectedListener(this);
                    mMainClothesAndCategoryListView.setClothesListener(this);

                    // Categories are set only at creation; a null slot leaves the view empty.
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
            case 6: {   // fitting menu
                // The fitting menu hides the action bar (actionVisibility 0) and offers retry,
                // detail setting and apply for the custom face.
                FittingMenuView fittingMenuView = new FittingMenuView(this);
                fittingMenuView.setLayoutParams(
                        new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                (int) resources.getDimension(
                                        R.dimen.avatar_setting_mode_menu_height)));
                fittingMenuView.setListener(this);
                // The retry button text depends on whether the image came from the gallery, read
                // from the pending request or taken as camera when there is none.
                fittingMenuView.setRetryText((mRequestInfoForCustomFace != null) ? mRequestInfoForCustomFace.fromGallery : false);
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

                // Needs the current character's slot; its useCustomFace flag is passed with the
                // mode names.
                FittingProfile fittingProfile = GetFittingData(GetCurrentGender(), GetCurrentAge()).avatarData;

                ArrayList<String> settingModeStrings = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.avatar_setting_mode_view)));
                avatarSettingView.setModes(settingModeStrings, fittingProfile.avatar.useCustomFace);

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
                // With a custom face the stored head type's index is preselected; without one the
                // default head index is.
                int selectedItemId = fittingData.avatar.useCustomFace
                        ? GetHeadIndexByType(fittingData.avatar.headType,
                        fittingData.gender, fittingData.age)
                        : GetDefaultHeadTypeIndex(fittingData.gender, fittingData.age);
                avatarHorizontalSettingView.loadItems(mCurrentViewType, GetCurrentGender(), GetCurrentAge(), selectedItemId);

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
                // The stored hair type is converted to its list index for preselection.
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

                // Needs the current character's slot for the stored color values.
                FittingProfile fittingData = GetFittingData(GetCurrentGender(), GetCurrentAge()).avatarData;
                // set color seekbar progress
                float whiteEyeSeekbarProgress = 0.5F;
                // Without a custom face the seekbars start at 0.5 and the view's white hue. With
                // one they start at the stored skin tone and the hue of the stored RGB color.
                float whiteTeethSeekbarProgress = ColorCalibrationSettingView.whiteHue;
                if (fittingData.avatar.useCustomFace) {
                    whiteEyeSeekbarProgress = fittingData.avatar.skinTone;
                    whiteTeethSeekbarProgress = ColorConverter.rgbToHue(new float[]{
                            NetworkUtil.getRed(fittingData.avatar.hueRgbColor),
                            NetworkUtil.getGreen(fittingData.avatar.hueRgbColor),
                            NetworkUtil.getBlue(fittingData.avatar.hueRgbColor)
                    });
                }
                // Seekbar 10 is the auto/skin-tone bar and 11 the hue bar, matching the cases in
                // OnColorCalibrationProgressChanged and OnColorCalibrationStopTracking.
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
                bodySizeSettingView.initBodySizeMenu(GetCurrentGender(), GetCurrentAge(), fittingData.avatar.bodySize);
                // Shows the detailed or the simple body size menu according to the stored
                // preference.
                bodySizeSettingView.switchMenu(FittingModeUtils.isDetailedBodySizeMenu(this), false);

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
            // With actionVisibility 0 the action bar is hidden; this only happens in view type 6.
            if (actionVisibility != 0) {
                mActionBar.setVisibility(View.VISIBLE);
                mActionBar.setActionState(actionHomeAsUpMode, titleText, actionTabVisibility, setNeedConfirmButton);

                // View type 0 also syncs the action bar's avatar/real toggle and the man flag with
                // the FittingView's current mode and gender.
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
            // ShowAllFittingTools(false) may have hidden the container, so it is made visible
            // before the new menu is added.
            if (mBottomContainer.getVisibility() != View.VISIBLE) {
                mBottomContainer.setVisibility(View.VISIBLE);
            }
            mBottomContainer.addView(bottomView);
        }
        // Runs after the bottom view is added so the right buttons match the new view type.
        SetRightOptionButtonVisibility();
    }

    /**
     * Maps a view type to a FittingView mode. When the mode already matches, the UI switches at
     * once; otherwise it switches inside SetMode's completion callback. runnable runs after the UI
     * switch.
     */
    private void SwitchCurrentModeAndUIwithViewType(int viewType, Runnable runnable) {
        Log.d(TAG, "SwitchCurrentModeAndUIwithViewType()+, viewType : " + viewType + ", has runnable : " + (runnable != null));

        // Example: view type 2 gives mode 4, and view type 0 keeps mode 0 but turns any other mode
        // into 1.
        int fittingMode = GetCurrentMode();
        int newMode = fittingMode;
        switch (viewType) {
            case 0:    // clothes and category
                // Leaving an avatar editing mode such as 4 returns to avatar fitting mode 1; real
                // mode 0 stays 0.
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

        // When SetMode returns false, mCurrentViewType is not changed and runnable never runs.
        if (fittingMode != newMode) {
            if (!SetMode(newMode, new Runnable() {
                @Override
                public void run() {
                    mCurrentViewType = viewType;
                    // The SetMode callback can arrive after onDestroy, so the UI is touched only
                    // while the root view still exists.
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
            // Same steps as the callback, run synchronously because no mode change is needed.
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
                    // ClothesCategoryView is detached without release so SwitchCurrentUIView can
                    // attach the same instance again.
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
     * Switches the toolbar to real fitting for the given gender and refreshes the list. It is
     * allowed only in view type 0 while the FittingView is in real mode 0.
     */
    protected void SwitchToRealFittingTools(int gender, int age) {
        int currentMode = GetCurrentMode();
        if (mCurrentViewType != 0 || currentMode != 0) {
            Log.e(TAG, "[ERROR] : current view is NOT real fitting mode view, currentViewType: " + mCurrentViewType + ", currentMode: " + currentMode);
            return;
        }

        // Also resets the static room mode, so the next onCreate asks OnEnterToFitRoom for "real".
        if (sFittingRoomMode != 0) {
            sFittingRoomMode = 0;
        }

        if (mActionBar != null) {
            mActionBar.setAvatarFittingMode(false);
            mActionBar.setFittingModeForMan((gender == 2));
        }

        // Reloads categories and items for the current character.
        UpdateClothesAndCategoryList();
    }

    /**
     * With showErrorDialog the face is rolled back (unless in view 6), the source is stored and a
     * retry dialog appears. Without it the face is rolled back and the request dropped.
     */
    protected void CancelToChangeCustomFace(boolean showErrorDialog, boolean fromGallery) {
        if (showErrorDialog) {
            // In view type 6 the rollback is skipped so the fitting menu can still retry.
            if (mCurrentViewType != 6) {
                CancelToChangeCustomFace();
            }

            // Storing the source first lets the dialog and later retries open the right screen.
            if (mRequestInfoForCustomFace != null) mRequestInfoForCustomFace.fromGallery = fromGallery;

            final boolean useGallery = (mRequestInfoForCustomFace != null) ? mRequestInfoForCustomFace.fromGallery : false;
            // onNegativeClick reopens the camera or gallery because the retry text is on the
            // negative button; onPositiveClick closes the dialog.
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
     * Undoes a pending custom face change. If the character used a custom face, its backup is
     * restored. In view 6 with custom faces enabled the new face files are cleared and the default
     * head is set. Otherwise the UI returns to view 1. Any backups left are deleted at the end.
     */
    private void CancelToChangeCustomFace() {
        Context context = getApplicationContext();

        int gender = GetCurrentGender();
        int age = GetCurrentAge();

        // HasCustomFace reads the profile flag, which still describes the face that was in use
        // before the change.
        if (HasCustomFace(gender, age)) {
            String requestTitle = (mRequestInfoForCustomFace != null) ? mRequestInfoForCustomFace.title : null;
            // The backup is looked up under the UUID saved in the request title; a null title is
            // passed through as it is.
            if (HasBackupCustomFaceData(context, requestTitle)) {
                // Current face files are cleared before the backup is restored, so no new face
                // data stays behind.
                ClearCustomFaceFiles();
                if (!RestoreBackupCustomFaceData(context, requestTitle)) {
                    Log.e(TAG, "[JE] Failed to restore backup custom face data!");

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            mCurrentViewType = 1;
                            SwitchCurrentUIView();
                        }
                    };
                    // When the head change cannot start, the runnable runs directly so the UI
                    // still returns to view 1.
                    if (SetAvatarHeadTypeWithChangeAvatarMode(2, GetDefaultHeadTypeIndex(gender, age), false, runnable) != true) {
                        Log.e(TAG, "failed to set avatar head type without custom face.");
                        runnable.run();
                    }
                } else {
                    // A successful restore only needs the UI back in the avatar setting menu.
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
            if (FittingModeUtils.settings.customFaceEnabled) {
                // In view 6 the freshly detected face is discarded and the default head shown,
                // ending in view 1 by the same runnable pattern as above.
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

        // Backups are removed whatever the branch above did, so later changes start without one.
        if (HasBackupCustomFaceData(context)) {
            if (!DeleteAllBackupCustomFaceData(context)) {
                Log.e(TAG, "[JE] Failed to delete all backup custom face data!");
            }
        }
    }

    /**
     * Applies the JSON returned by an item list screen. Each character's selected avatar or video
     * id is written and saved, then the FittingView switches mode and character. On failure the
     * previous view type returns and an error dialog is shown.
     */
    protected void UpdateResultOfList(final int mode, String jsonDataInfo) {
        Log.i(TAG, "UpdateResultOfAvatarList()+, mode: " + mode + ", jsonDataInfo: " + jsonDataInfo);

        // Remembered so a failure can go back to it, because mode 7 changes the view type before
        // the switch is attempted.
        int previousViewType = mCurrentViewType;
        boolean isResultSuccess = true;

        if (jsonDataInfo != null) {
            int gender = 1;
            int age = 2;
            try {
                // Expected shape:
                // {"gender":1,"age":2,"selected_items_id":{"woman_item_id":..,"man_item_id":..,"girl_item_id":..,"boy_item_id":..}}.
                // A parse error keeps gender 1 and age 2 and skips the remaining updates.
                JSONObject jsonObject = new JSONObject(jsonDataInfo);

                gender = jsonObject.getInt("gender");
                age = jsonObject.getInt("age");
                JSONObject jsonItemIds = jsonObject.getJSONObject("selected_items_id");
                // Modes 1 and 7 carry avatar ids; every other mode carries real video ids.
                int selectedItemType = (mode == 1 || mode == 7) ? SELECTED_ITEM_TYPE_AVATAR : SELECTED_ITEM_TYPE_REAL_VIDEO;
                // Each call saves that character's profile file, so all four selections persist
                // even if the mode switch fails.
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
            // Mode 7 opens the add-avatar menu right away; afterwards, leaving the avatar setting
            // view opens item list 20.
            if (mode == 7) {
                mAvatarSettingViewType = AVATAR_SETTING_VIEW_TYPE_ADD_AVATAR;
                mCurrentViewType = 1;
                GoToAddAvatarView();
                newMode = mode;
            } else if (mode == 1) {
                // The comment above gives the fallback for other modes.
                newMode = 1;
            }

            // Copied into a final local so the anonymous Runnable can read it.
            final int finalMode = newMode;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Modes 0 and 1 return to the clothes list for the new character; mode 7
                    // clears leftover custom face files instead.
                    if (finalMode == 1 || finalMode == 0) {
                        mCurrentViewType = 0;
                        SwitchCurrentUIView();
                        UpdateClothesAndCategoryList();
                    } else if (finalMode == 7) {
                        ClearCustomFaceFiles();
                    }
                }
            };

            // Needs the character's slot; the ids come from the profile just updated by
            // SetSelectedItemID.
            FittingData fittingData = GetFittingData(gender, age);
            FittingProfile fittingProfile = fittingData.avatarData;
            isResultSuccess = SetModeAndCharacter(newMode, gender, age, fittingProfile.realId, fittingProfile.avatar.id, fittingData.selectedItemIds, runnable);
            if (isResultSuccess == false) {
                Log.e(TAG, "[ERROR] :: UpdateResultOfList(), failed to set mode and charcter, mode: " + newMode);
            }
        } else {
            Log.e(TAG, "[ERROR] :: UpdateResultOfList(), jsonDataInfo is null");
            isResultSuccess = false;
        }

        if (isResultSuccess == false) {
            // Only mode 7 changes the view type early, so only that case needs restoring.
            if (mCurrentViewType != previousViewType) {
                SwitchCurrentModeAndUIwithViewType(previousViewType, null);
            }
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
     * Builds the JSON an item list screen receives. List 20 reports avatar ids and lists 21 and 22
     * report real video ids. Example: {"woman_item_id":5,...} under "selected_items_id", plus the
     * current gender and age and the from_home flag. Unknown list types return null.
     */
    private String GetStringJsonDataInfoForSelectedItems(int mode, boolean fromHome) {
        String jsonDataInfo = null;

        try {
            JSONObject jsonObject = new JSONObject();

            // 0 is only a placeholder; the default case below returns before it is read.
            int selectedItemType = 0;
            // set selected item type
            switch (mode) {
                case 20:
                    selectedItemType = SELECTED_ITEM_TYPE_AVATAR;
                    break;
                case 21: case 22:
                    selectedItemType = SELECTED_ITEM_TYPE_REAL_VIDEO;
                    break;
                default:
                    Log.e(TAG, "[ERROR] :: wrong listType: " + mode);
                    return jsonDataInfo;
            }

            // create json data string
            JSONObject jsonItemIds = new JSONObject();
            // Each lookup needs all four character slots to be filled.
            jsonItemIds.put("woman_item_id", GetSelectedItemID(selectedItemType, 1, 2));
            jsonItemIds.put("man_item_id", GetSelectedItemID(selectedItemType, 2, 2));
            jsonItemIds.put("girl_item_id", GetSelectedItemID(selectedItemType, 1, 1));
            jsonItemIds.put("boy_item_id", GetSelectedItemID(selectedItemType, 2, 1));

            jsonObject.put("gender", GetCurrentGender());
            jsonObject.put("age", GetCurrentAge());
            jsonObject.put("selected_items_id", jsonItemIds);
            jsonObject.put("from_home", fromHome);

            Log.e(TAG, "GetStringJsonDataInfoForSelectedItems(), jsonString: " + jsonObject.toString());
            // Stays null when a JSONException occurs while building.
            jsonDataInfo = jsonObject.toString();
        } catch (JSONException e) {
            Log.e(TAG, "[ERROR] :: GetStringJsonDataInfoForSelectedItems(), JSONException");
            e.printStackTrace();
        }

        return jsonDataInfo;
    }

    /**
     * Writes one character's selected avatar or real video id and saves its profile file. Invalid
     * ids are reported but still applied.
     */
    private void SetSelectedItemID(int selectedItemType, int gender, int age, int selectedId) {

        Log.d(TAG, "SetSelectedItemID()+, selectedItemType: " + selectedItemType + ", gender: " + gender + ", age: " + age + ", selectedID: " + selectedId);

        Context context = getApplicationContext();

        // Needs the slot for the given gender and age.
        FittingProfile fittingData = GetFittingData(gender, age).avatarData;
        switch (selectedItemType) {
            case SELECTED_ITEM_TYPE_AVATAR: {
                // An unknown avatar id is reported, and selectAvatar still runs with it.
                if (AvatarManager.getInstance(context).getAvatar(selectedId) == null) {
                    NetworkUtil.reportError("[NullException] :: avatarData is null, (selectedId: " + selectedId + ", gender: " + gender + ", age: " + age + ")");
                }
                fittingData.selectAvatar(this, selectedId);

                break;
            }
            case SELECTED_ITEM_TYPE_REAL_VIDEO: {
                // An unknown video id is reported and still stored as realId.
                if (AvatarManager.getInstance(context).hasRealVideo(selectedId) == false) {
                    NetworkUtil.reportError("[InvalidException] :: real video id is invalid, (selectedId: " + selectedId + ", gender: " + gender + ", age: " + age + ")");
                }
                fittingData.realId = selectedId;
                break;
            }
            default: {
                // An unknown type returns before the save, so the profile file is not written.
                Log.e(TAG, "wrong item type: " + selectedItemType);
                return;
            }
        }

        // The same directory and file name as SetFittingDataInfo, so the next start loads this
        // selection.
        File avatarStorage = AppUtils.getCharacterDataDir(context);
        String fileName = AppUtils.getCharacterDataFileName(gender, age);
        fittingData.saveAvatarFile(this, new File(avatarStorage, fileName));

    }

	protected int GetCurrentUIViewType()
	{
		return mCurrentViewType;
	}

	/**
	 * Reads the value SetSelectedItemID writes; an unknown type returns -1.
	 */
	private int GetSelectedItemID(int itemType, int gender, int age)
	{
		int result = -1;
		switch (itemType)
		{
			case SELECTED_ITEM_TYPE_AVATAR:
				result = GetFittingData(gender, age).avatarData.avatar.id;
				break;

			case SELECTED_ITEM_TYPE_REAL_VIDEO:
				result = GetFittingData(gender, age).avatarData.realId;
				break;

			default:
				Log.e(TAG, "wrong item type: " + itemType);
				break;
		}
		return result;
	}

	/**
	 * Runs face detection on a background thread. It decodes and rotates the image, checks free
	 * space, finds the face on a copy scaled down to at most 1024 pixels, saves the full image as
	 * BMP and refines the face in that region. It then hands the points to mHandler. Codes: 1 no
	 * handler, 2 no path, 3 BMP save failed, 4 detection failed, 5 not enough space, 6 out of
	 * memory, 7 already busy.
	 */
	protected void AsyncProcessToChangeCustomFace(final String imagePath, final int imageOrientation, final FittingListener callback) {
		Log.d(TAG, "AsyncProcessToChangeCustomFace()+");

		// One job at a time: a running worker makes the call return code 7 without starting
		// anything.
		if (mCustomFaceWorker != null) {
			if (callback != null) {
				callback.onResult(7, null);
			}
			return;
		}

		// Gender and age are captured on the calling thread so detection uses the character shown
		// at start.
		final int gender = GetCurrentGender();
		final int age = GetCurrentAge();
		// The thread is created here, and started at the end after onFinished and the wait dialog.
		mCustomFaceWorker = new Thread(new Runnable() {

			@Override
			public void run() {
				// Starts as 4, so a null detection result falls through as code 4.
				int resultCode = 4;
				Object obj = null;
				if (imagePath != null) {
					Bitmap imageBmp = null;
					try {
						// A nonzero orientation rotates the decoded image first, so detection sees
						// it upright.
						if (0 != imageOrientation) {
							imageBmp = FittingModeUtils.rotateBitmap(BitmapFactory.decodeFile(imagePath),
									imageOrientation);
						} else {
							imageBmp = BitmapFactory.decodeFile(imagePath);
						}
			
						// Temporary files go to a "FACE_TEMP" folder in external storage, created
						// when absent.
						File faceDir = new File(Environment.getExternalStorageDirectory(), "FACE_TEMP");
						if (!faceDir.exists()) {
							faceDir.mkdirs();
						}
		
						BmpWriter bmpWriter = new BmpWriter();
				        long availableSize = FittingModeUtils.getAvailableBytes(faceDir.getAbsoluteFile());
				        // The BMP size of the full image is compared with the free bytes of that
				        // folder before anything is written.
				        int neededSize = bmpWriter.calculateFileSize(imageBmp);
				        if (neededSize <= availableSize) {
							//STEP[1] resize to lessThen 'maxSide' of 1024. and Call detect face
							File resizedFile = null;
							// Width and height stay 0 when decoding returned null.
							int resized_width = 0;
							int resized_height = 0;
							int maxSide = 1024;
							int ratio = 0;
							Bitmap resizedBmp = null;
							if (imageBmp != null) {
								resized_width = imageBmp.getWidth();
								resized_height = imageBmp.getHeight();
							}
							// ratio is an integer divisor; values of 1 or less skip the coarse
							// pass.
							ratio = NetworkUtil.calculateScaleRatio(resized_width, resized_height, maxSide, maxSide);
							int[] facepos = null;
							if (ratio > 1) {
								try {
									// Example: with ratio 4, a 4000×3000 image becomes 1000×750
									// for the coarse detection.
									resized_width = resized_width/ratio;
									resized_height = resized_height/ratio;
									resizedBmp = Bitmap.createScaledBitmap(imageBmp, resized_width, resized_height, true);
									resizedFile = new File(faceDir, "FACE_TEMP");
									if (resizedFile.exists()) {
										resizedFile.delete();
									}
			
									// The coarse detection reads from a saved file, so the scaled
									// bitmap is written to disk first.
									if (bmpWriter.saveBitmap(resizedBmp, resizedFile.getAbsolutePath())) {
										facepos = NetworkUtil.detectFacePositions(FittingActivity.this, resizedFile, gender, age);
									} else {
										Log.e(TAG, "[ERROR] :: mCustomFaceWorker - fail to save resized bitmap");
									}
								} catch (Exception e) {
									Log.e(TAG, "[ERROR] :: mCustomFaceWorker - resize image exception");
									e.printStackTrace();
								} finally {
									if (resizedBmp != null && !resizedBmp.isRecycled()) {
										resizedBmp.recycle();
									}
									if (resizedFile != null) {
										if (resizedFile.exists()) {
											resizedFile.delete();
										}
									}
								}
							}
			
							//STEP[2] detect Face point with original
							mFaceBitmapFile = new File(faceDir, "temp_bitmap.bmp");
							// Leftover BMP from an earlier job is removed before the new one is
							// written.
							if (mFaceBitmapFile.exists()) {
								mFaceBitmapFile.delete();
							}
			
							// do/while(false) runs the body once so break can skip the cleanup
							// below when the job is handed off.
							do {
								// First cancel checkpoint: onDestroy's interrupt stops the job
								// before the large BMP is written.
								if (Thread.currentThread().isInterrupted()) {
									Log.d(TAG, "customFaceWorker cancel");
									return;
								}
			
								if (bmpWriter.saveBitmap(imageBmp, mFaceBitmapFile.getAbsolutePath())) {
									//STEP[3] detect face
									if (facepos != null) {
										// The first four coarse values are multiplied back to
										// full-size coordinates; with ratio 4, 250 becomes 1000.
										// facepos needs at least four entries.
										for(int i=0; i<4; i++) {
											facepos[i] = facepos[i] * ratio;
										}
									}
									// Full-image detection is narrowed to the coarse region, or
									// runs without one when facepos is null.
									facepos = NetworkUtil.detectFacePositionsInRegion(FittingActivity.this, mFaceBitmapFile, gender, age, facepos);
									// Second cancel checkpoint, after the slow detection; the BMP
									// is deleted because no handler step will use it.
									if (Thread.currentThread().isInterrupted()) {
										Log.d(TAG, "customFaceWorker cancel");
										if (mFaceBitmapFile != null) {
											if (mFaceBitmapFile.exists()) {
												mFaceBitmapFile.delete();
											}
											mFaceBitmapFile = null;
										}
										return;
									}
			
									if (facepos != null) {
										// Read once into a local because onDestroy can set
										// mHandler to null from the main thread.
										final Handler handler = mHandler;
										if (handler != null) {
											ClothDownloadInfo info = new ClothDownloadInfo();
											info.ids = facepos;
											info.callback = callback;
											handler.obtainMessage(MSG_CREATE_CUSTOM_FILE, info).sendToTarget();
											// -1 means handed off: the BMP and mCustomFaceWorker
											// stay set for the handler branch and
											// OnResultCustomFace.
											resultCode = -1;
											break;
										}
										// Without a handler there is nowhere to send the points,
										// so the job ends with code 1 and the BMP is removed
										// below.
										resultCode = 1;
									} else {
										Log.e(TAG, "[ERROR] :: face detect error.");
									}
								} else {
									// A failed BMP write ends with code 3.
									Log.e(TAG, "[ERROR] :: fail to save bitmap file.");
									resultCode = 3;
								}
			
								// Every outcome except the hand-off deletes the BMP.
								if (resultCode != -1 && mFaceBitmapFile != null) {
									if (mFaceBitmapFile.exists()) {
										mFaceBitmapFile.delete();
									}
									mFaceBitmapFile = null;
								}
							} while (false);
						} else {
							// Nothing is written when space is short; obj carries the shortfall.
							Log.e(TAG, "[ERROR] :: There is No enough space for saving.");
							resultCode = 5;
							// Example: 36,000,054 bytes needed with 20,000,000 free gives
							// 16,000,054.
							obj = (long) neededSize - availableSize;
						}
					} catch (OutOfMemoryError e) {
						// A decode or scale that runs out of memory ends with code 6; the bitmap
						// below is still recycled.
						Log.e(TAG, "[ERRPR] :: OutOfMemoryError");
						e.printStackTrace();
						resultCode = 6;
					}
					// The decoded source bitmap is recycled once the full-size BMP exists or the
					// job failed.
					if(imageBmp != null && !imageBmp.isRecycled()){
						imageBmp.recycle();
					}
					
				} else {
					// A null path ends with code 2 without decoding anything.
					Log.e(TAG, "[ERROR] :: Not found imageFile.");
					resultCode = 2;
				}

				// Every result except the hand-off is delivered on the main thread, and the worker
				// reference is cleared from this thread.
				if (resultCode != -1) {
					// Without a handler the result is dropped and only the worker reference is
					// cleared.
					final Handler handler = mHandler;
					if (handler != null) {
						final int finalCode = resultCode;
						final Object finalObj = obj;
						// Posted so the dialog and callback run on the main thread.
						handler.post(new Runnable() {

							@Override
							public void run() {
								DismissCircleDialog();
								// Inside the posted Runnable, Thread.currentThread() is the
								// handler's thread, not the worker.
								if (callback != null && !Thread.currentThread().isInterrupted()) {
									callback.onResult(finalCode, finalObj);
								}
							}
						});
					}
					// Cleared here from the worker thread, so a new job may start even before the
					// posted result runs.
					mCustomFaceWorker = null;
				}
			}
		});

		// onFinished is called right away, before the thread runs, not when detection ends.
		if (callback != null) {
			callback.onFinished();
		}

		// The wait dialog is shown before start; the posted result or OnResultCustomFace closes it
		// later.
		ShowCircleDialog();
		mCustomFaceWorker.start();
	}

	/**
	 * Starts a face change from an image path. It records the source, then either runs
	 * AsyncProcessToChangeCustomFace with a listener that handles failures, or opens
	 * AvatarFaceSettingActivity with request code 3.
	 */
	protected void ProcessToChangeCustomFace(boolean fromGallery, String imageFilePath, int imageOrientation) {
		Log.i(TAG, "ProcessToChangeCustomFace()+, fromGallery: " + fromGallery + ", imageFilePath: " + imageFilePath
				+ ", imageOrientation: " + imageOrientation);

		// Stays false when no request exists, which also makes later retries use the camera.
		boolean callFromGallery = false;
		if (mRequestInfoForCustomFace != null) {
			mRequestInfoForCustomFace.fromGallery = fromGallery;
		} else {
			Log.e(TAG, "[ERROR] :: ProcessToChangeCustomFace(), mRequestInfoForCustomFace is null");
		}

		if (mRequestInfoForCustomFace != null) {
			callFromGallery = mRequestInfoForCustomFace.fromGallery;
		}

		// The async path backs up any existing face data first so a failure can restore it.
		if (FittingModeUtils.settings.asyncFaceDetection == true) {
			final int gender = GetCurrentGender();
			final int age = GetCurrentAge();
			// The backup exists only when this character already has face data on disk.
			if (HasCustomFaceData(gender, age)) {
				final String curTitle = GetRuntimeCustomFaceDataUUID(gender, age);
				if (HasCustomFace(gender, age) && mRequestInfoForCustomFace != null) {
					// Only the first backup's UUID is kept in the request, so repeated retries
					// restore the original face.
					if (mRequestInfoForCustomFace.title == null) {
						mRequestInfoForCustomFace.title = curTitle;
					}
				}
				if (BackupCurrentCustomFaceData(getApplicationContext(), curTitle) == false) {
					Log.e(TAG, "[JE] Failed to back up current custom face data!");
				}
			}

			// The listener needs the source. setFromGallery stores it in a field of the anonymous
			// class and returns the same object, since an anonymous class has no constructor.
			AsyncProcessToChangeCustomFace(imageFilePath, imageOrientation, new FittingListener() {

				boolean callFromGallery;

				@Override
				public void onResult(int errorCode, Object obj) {
					// The listener handles failures only; the successful path continues through
					// MSG_CREATE_CUSTOM_FILE.
					if (errorCode != -1) {
						// Outside view 6 the face is rolled back; in view 6 the fitting menu's
						// retry text is updated so the user can try again.
						if (mCurrentViewType != 6) {
							CancelToChangeCustomFace();
						} else if (mBottomContainer != null) {
							int childCount = mBottomContainer.getChildCount();
							for (int i = 0; i < childCount; i++) {
								View child = mBottomContainer.getChildAt(i);
								if (child != null && child instanceof FittingMenuView) {
									FittingMenuView view = (FittingMenuView) child;
									view.setRetryText(callFromGallery);
									break;
								}
							}
						}

						// Code 5 carries the shortfall as a Long, shown formatted in the space
						// dialog.
						if (errorCode == 5) {
							long neededSpace = 0;
							if (obj != null && obj instanceof Long) {
								neededSpace = (long) obj;
							}
							ShowNoSpaceErrorDialog(neededSpace, new ButtonListener() {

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
							// Outside view 6 the request is dropped after a space failure.
							if (mCurrentViewType != 6) {
								mRequestInfoForCustomFace = null;
							}                            
                        } else {
                            // Every other failure code shows the detection failure dialog; its
                            // negative button reopens the same source.
                            ShowErrorDialogToDetectFacePoint(callFromGallery, new ButtonListener() {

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
									OnShowAvatarFaceCameraView(callFromGallery);
								}
							});
						}
					}
				}

				@Override
				public void onFinished() {

				}

				private FittingListener setFromGallery(boolean isFromGallery) {
					callFromGallery = isFromGallery;
					return this;
				}
			}.setFromGallery(callFromGallery));
		} else {
			// The settings screen detects points itself; its result comes back in onActivityResult
			// with request code 3.
			if (imageFilePath != null) {
				Intent intent = new Intent(FittingActivity.this, AvatarFaceSettingActivity.class);
				intent.putExtra("bool_face_image_from_gallery", callFromGallery);
				intent.putExtra("detecting_face_file_path", imageFilePath);
				intent.putExtra("detecting_face_file_orientation", imageOrientation);
				int gender = GetCurrentGender();
				int age = GetCurrentAge();
				intent.putExtra("detecting_face_gender", gender);
				intent.putExtra("detecting_face_age", age);

				// False tells onActivityResult to take the detect-points branch, including the
				// backup step.
				FittingModeUtils.settings.useConfirmFlow = false; // a photo: the screen detects its points
				startActivityForResult(intent, 3);
			} else {
				// Without an image, the change is rolled back and a retry dialog offered.
				Log.e(TAG, "[ERROR] :: imageFile is NOT found.");
				CancelToChangeCustomFace();
				ShowErrorDialogToDetectFacePoint(callFromGallery, new ButtonListener() {

					// This listener's own field, set through setFromGallery, hides the outer
					// callFromGallery local inside its methods.
					boolean callFromGallery;

					@Override
					public void onPositiveClick(ConfirmDialog dialog) {
						dialog.dismiss();
						mRequestInfoForCustomFace = null;
					}

					@Override
					public void onNegativeClick(ConfirmDialog dialog) {
						dialog.dismiss();
						OnShowAvatarFaceCameraView(callFromGallery);
					}

					private ButtonListener setFromGallery(boolean isFromGallery) {
						callFromGallery = isFromGallery;
						return this;
					}
				}.setFromGallery(callFromGallery));
			}
		}
	}

	/**
	 * Builds the out-of-space message by putting the formatted size into the resource format
	 * string; one confirm button, handled by the given listener.
	 */
	private void ShowNoSpaceErrorDialog(long neededSpace, ButtonListener buttonLister) {
		Resources res = getResources();
		String title = res.getString(ResourceIds.StringRes.out_of_memory_title);
		
		// The byte count is formatted by FittingModeUtils.formatSize for the message.
		String neededStr = FittingModeUtils.formatSize(neededSpace);
		String messageFormat = getResources().getString(ResourceIds.StringRes.out_of_memory_message);
		String message = String.format(messageFormat, neededStr);
		
		String positive = res.getString(ResourceIds.StringRes.confirm);
		ShowConfirmDialog(title, message, 1, positive, null, buttonLister);
	}

	/**
	 * Shows the face detection failure dialog. Gallery images ask the user to pick again and
	 * camera images to take a new photo.
	 */
	private void ShowErrorDialogToDetectFacePoint(boolean isFromGallery, ConfirmDialog.ButtonListener callback) {
	    ConfirmDialog confirmDialog = new ConfirmDialog(this, 2);
		
	    String message = null;
        String positive = null;
        Resources res = getResources();
        if (isFromGallery) {
            message = res.getString(ResourceIds.StringRes.face_config_recog_failed_reselect);
            positive = res.getString(ResourceIds.StringRes.face_config_select_again);
        } else {
            message = res.getString(ResourceIds.StringRes.face_config_recog_failed_retake_photo);
            positive = res.getString(ResourceIds.StringRes.face_config_take_photo_again);
        }
        String negative = res.getString(ResourceIds.StringRes.cancel);
        // Not stored in mConfirmDialog, so the dialog guards in onClick do not see it.
        confirmDialog.setFocusableFlag(false);
        confirmDialog.setMessage(message);
        // The retry text goes on the negative button and the cancel text on the positive one, so
        // callers put the retry action in onNegativeClick.
        confirmDialog.setNegativeButtonText(positive);
        confirmDialog.setPositiveButtonText(negative);
        confirmDialog.setButtonListener(callback);
        confirmDialog.show();
    }

	/**
	 * True when an item in the current category (the whole wish list for selectedIndex 0) has no
	 * cloth info or a loadState of -1.
	 */
	private boolean HasClothesItemForRequest() {
		boolean hasClothesItemForRequest = false;
		Log.d(TAG, "HasClothesItemForRequest()+");
		if (mFittingDataList != null) {
			int gender = GetCurrentGender();
			int age = GetCurrentAge();
			FittingData fittingData = GetFittingData(gender, age);

			if (fittingData != null) {
				ArrayList<ClothesItem> itemList = null;
				// Position 0 is the "all" entry, so its items come from key -1.
				if (fittingData.selectedIndex == 0) {
					itemList = fittingData.clothesByCategory.get(-1);
				} else {
					int categoryId = fittingData.categories.get(fittingData.selectedIndex).id;
					itemList = fittingData.clothesByCategory.get(categoryId);
				}

				// Assumes the category has a list; GenerateFittingModeData creates one for each
				// category id.
				for (int i = 0; i < itemList.size(); i++) {
					ClothesItem item = itemList.get(i);
					// The first item without loaded info is enough, so the loop stops there.
					if (item.info == null || item.info.loadState == -1) {
						hasClothesItemForRequest = true;
						break;
					}
				}
			}
		}
		return hasClothesItemForRequest;
	}

	/**
	 * Pushes the current character's categories and the selected category's items to the list
	 * view, with worn items marked.
	 */
	private void UpdateClothesAndCategoryList() {
		if (mFittingDataList != null) {
			int gender = GetCurrentGender();
			int age = GetCurrentAge();

			// A null slot only logs, leaving the view unchanged.
			FittingData fittingData = GetFittingData(gender, age);

			if (fittingData != null) {
				// 스피너와 카테고리를 Update함.
				mMainClothesAndCategoryListView.setCategories(fittingData.categories, fittingData.selectedIndex);

				// For selectedIndex 0 the id is already -1; the branch below sets it explicitly.
				int categoryId = fittingData.categories.get(fittingData.selectedIndex).id;
				ArrayList<ClothesItem> clothesList = null;
				if (fittingData.selectedIndex == 0) {
					categoryId = -1;
					clothesList = fittingData.clothesByCategory.get(categoryId);
				} else {
					clothesList = fittingData.clothesByCategory.get(categoryId);
				}

				// 의상 목록을 갱신함.
				SetClothesListViewItems(clothesList, fittingData.selectedItemIds);
			} else {
				Log.e(TAG, "ERROR :: Not found fittingData.");
			}
		}
	}

	/**
	 * Marks each item selected when its id is worn. Online, metadata is fetched for items without
	 * info before the view is updated; offline the list is shown as it is.
	 */
	private void SetClothesListViewItems(final ArrayList<ClothesItem> clothesList, final int[] selectedIds) {
		if (null != clothesList) {
			for (int i = 0; i < clothesList.size(); i++) {
				ClothesItem item = clothesList.get(i);
				if (item != null) {
					boolean isSelected = false;
					// A null selection array leaves every item unselected.
					if (null != selectedIds)
						for (int j = 0; j < selectedIds.length; j++) {
							if (item.id == selectedIds[j]) {
								isSelected = true;
								break;
							}
						}
					// Written for every item, so earlier selections are cleared as well.
					item.selected = isSelected;
				}
			}

			// Items without loaded info are refreshed from the server only when a network is
			// available.
			if (FittingModeUtils.isNetworkAvailable(getApplicationContext())) { // 서버에서 정보를 읽을 수 없는 의상에 대해서
																				// 서버에서 받아와서
																				// 갱신해야 함.
				// clothes ids to download.
				ArrayList<Integer> clothDownloadIdList = new ArrayList<Integer>();
				// Collects the ids of items with no info or a loadState of -1.
				for (int i = 0; i < clothesList.size(); i++) {
					ClothesItem clothesItem = clothesList.get(i);
					if (clothesItem.info == null || clothesItem.info.loadState == -1) {
						clothDownloadIdList.add(clothesItem.id);
					}
				}

				// Copies the boxed ids into the int array the request API takes.
				if (!clothDownloadIdList.isEmpty()) {
					int[] ids = new int[clothDownloadIdList.size()];
					for (int idx = 0; idx < clothDownloadIdList.size(); idx++) {
						ids[idx] = clothDownloadIdList.get(idx);
					}

					// Called directly rather than through RequestClothData, so it is not stored in
					// mClothDataTask.
					RequestClothDataList(ids, new ClothDataCallback() {

						@Override
						public void onStart() {
							// Shows the wait dialog, creating it when needed.
							if (mCircleDialog == null) {
								mCircleDialog = new WaitDialog(FittingActivity.this, 0);
							}

							if (mCircleDialog != null) {
								mCircleDialog.show();
							}
						}

						@Override
						public void onLoaded(ArrayList<ClothData> updateList) {
							if (mCircleDialog != null) {
								if (mCircleDialog.isShowing()) {
									mCircleDialog.dismiss();
								}
								mCircleDialog = null;
							}

							// Only items still without info get the new data; an id absent from
							// the response leaves info null.
							for (int i = 0; i < clothesList.size(); i++) {
								ClothesItem clothesItem = clothesList.get(i);
								if (clothesItem.info == null || clothesItem.info.loadState == -1) {
									clothesItem.info = FindClothesData(updateList, clothesItem.id);
								}
							}

							// The view is updated after the metadata arrives, so it shows the
							// refreshed entries.
							mMainClothesAndCategoryListView.setClothes(clothesList);
						}
					});
				} else {
					// Nothing to fetch, so the list is shown at once.
					mMainClothesAndCategoryListView.setClothes(clothesList);
				}
			} else {
				mMainClothesAndCategoryListView.setClothes(clothesList);
			}
		} else {
			Log.e(TAG, "SetClothesList(), [ERROR] :: clothesList is null");
		}
	}

    // 배경에 의상 번호 지정.
    protected int[] GetFittingClothesArray(int gender, int age) {
        // Returns the stored array object itself, so callers that write into it change the
        // character's selection.
        return GetFittingData(gender, age).selectedItemIds;
    }

    @Override
    public void onClick(View view) {
        // Buttons do nothing while a dialog is showing, the wait dialog is up or the view is busy.
        if (mConfirmDialog != null || mCircleDialog != null || IsWorkingFittingView()) {
            Log.e(TAG, "onClick - FittingView is working");
            return;
        }

        // A running file download also blocks the buttons.
        if (mDownloadClothDataTask != null && mDownloadClothDataTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        if (view == null) {
            return;
        }

        int viewId = view.getId();

        // The second button works only in view 0 during avatar fitting (mode 1), where it opens
        // the avatar setting menu.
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
                // First button in view 0: real mode opens the mirror video list, avatar mode the
                // avatar list.
                case 0:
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
                    // Resets body size only when the body size menu is attached.
                    for (int i = 0; i < childCount; i++) {
                        View childView = mBottomContainer.getChildAt(i);
                        if (childView != null) {
                            if (childView instanceof BodySizeSettingView) {
                                // 데이터 리셋!
                                BodySizeData defaultBodySizeData = GetDefaultBodySizeData(GetCurrentGender(), GetCurrentAge());
                                // The seekbars are updated only when the FittingView accepted the
                                // default sizes.
                                if (SetBodySizeAll(defaultBodySizeData, null)) {
                                    BodySizeSettingView settingView = (BodySizeSettingView) childView;
                                    settingView.showBodySizeSeekBar(false, -1);
                                    settingView.updateBodySizeData(GetCurrentBodySizeAll());
                                }
                                break;
                            }
                        }
                    }
                    break;
                case 1:   // 얼굴 설정 모드.
                    // View 1's reset asks for confirmation and then removes the custom face.
                    ConfirmDialog.ButtonListener buttonListener = new ConfirmDialog.ButtonListener() {
                        @Override
                        public void onPositiveClick(ConfirmDialog dialog) {
                            if (mConfirmDialog != null) {
                                mConfirmDialog.dismiss();
                                mConfirmDialog = null;
                            }

                            // Gender and age are captured now so the callbacks change the
                            // character that was shown on confirm.
                            final int avatarGenderType = GetCurrentGender();
                            final int avatarAgeType = GetCurrentAge();
                            // Default head index used both for the preview and, converted to a
                            // type, for the stored profile.
                            final int tmpHeadTypeIdx = GetDefaultHeadTypeIndex(avatarGenderType, avatarAgeType); // 기본 헤드타입을 가져온다.
                            // -1 is the color int with every bit set; its components give the hue
                            // passed for the skin.
                            final float whiteHue = ColorConverter.rgbToHue(new float[]{NetworkUtil.getRed(-1), NetworkUtil.getGreen(-1), NetworkUtil.getBlue(-1)});

                            // Runs after the head change: the thumbnail is captured first and the
                            // profile reset afterwards.
                            Runnable screenShotRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // The first button is hidden while the face is being reset.
                                    mFirstOptionButton.setVisibility(View.GONE);    // 얼굴설정상태에선 보이지 않아야함.
                                    ProcessGetScreenShot(false, new Runnable() {
                                        @Override
                                        public void run() {
                                            // 커스텀 얼굴 데이터 제거.
                                            ClearCustomFaceFiles();
                                            // After the capture, the custom face files are cleared
                                            // and the profile reset to the default head with tone
                                            // 0 and face id -1.
                                            FittingProfile avatarData = GetFittingData(avatarGenderType, avatarAgeType).avatarData;
                                            avatarData.avatar.useCustomFace = false;    // 커스텀 헤드는 사용하지 않는다.
                                            avatarData.avatar.headType = GetHeadTypeByIndex(tmpHeadTypeIdx, avatarData.gender, avatarData.age); // 디폴트 얼굴형으로 지정.
                                            avatarData.avatar.skinTone = 0.0f;
                                            avatarData.avatar.faceId = -1;
                                            // Clears the avatar's data files and updates the DB; a
                                            // failure is only logged.
                                            if (!ClearAllAvatarDataFilesAndUpdateDB(avatarData.avatar)) {
                                                Log.e(TAG, "[ERROR] :: onClick - init custom face, ClearAllAvatarDataFilesAndUpdateDB");
                                            }
                                        }
                                    });
                                }
                            };

                            // 디폴트 헤드타입으로 지정.
                            if (!SetAvatarHeadTypeWithSkinValue(tmpHeadTypeIdx, false, 0.0f, whiteHue, screenShotRunnable)) {
                                // When the head change cannot start, screenShotRunnable does not
                                // run and the profile keeps its custom face.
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
                    // Resets color only when the calibration view is attached.
                    for (int i = 0; i < bottomChildCount; i++) {
                        View childView = mBottomContainer.getChildAt(i);
                        if (childView != null) {
                            if (childView instanceof ColorCalibrationSettingView) {
                                // Applies tone 0.5 and the white hue to the avatar with saving
                                // enabled, then moves both seekbars to match.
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
                // Clears the stored array in place, so the selection is already empty when
                // SetClothList runs.
                selectedIds[i] = -1;
            }
            // Sends the empty selection; afterwards the list view resets its clothes display.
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
     * true shows the tools for the current view type and the bottom container; false hides the
     * three buttons and the container. mIsShowingAllFittingTools records the result.
     */
    private void ShowAllFittingTools(boolean isShow) {
        if (isShow) {
            {
                // The first option button shows only in view 0.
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
                    // The second button shows only in view 0 during avatar fitting mode 1.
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
            // The bottom container is shown with the tools, without changing which menu it holds.
            if (mBottomContainer != null) {
                mBottomContainer.setVisibility(View.VISIBLE);
            }
            mIsShowingAllFittingTools = true;
        } else {
            // 하단 툴 버튼을 모두 숨긴다.
            if (mFirstOptionButton != null) {
                // Hiding covers every button whatever the view type.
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
     * Shows a full-screen notice before a face photo. Confirm starts the camera with a request
     * whose mode is opMode (2 face shape, 4 color), and the apply step later returns to that view.
     * Cancel removes the notice. Without camera permission the UI returns to view 1 and the
     * permission is requested.
     */
    private void ShowNoticeToTakeFacePicture(final int opMode) {
        Log.d(TAG, "ShowNoticeToTakeFacePicture()+");

        // Built once; a second call while shown only updates the text and adds the view again.
        if (mNoticeToTakeFacePictureLayout == null) {
            // 안내 레이아웃 생성.
            mNoticeToTakeFacePictureLayout = (LinearLayout) LayoutInflater.from(this).inflate(ResourceIds.LayoutRes.layout_need_to_take_face_picture, null);
            // Button ids come from the layout inflated above.
            Button cancelBtn = (Button) mNoticeToTakeFacePictureLayout.findViewById(ResourceIds.IdRes.cancel_to_take_pic_btn);
            Button okBtn = (Button) mNoticeToTakeFacePictureLayout.findViewById(ResourceIds.IdRes.ok_to_take_pic_btn);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The notice may already be gone, so the handler returns early.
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
                    // API level 23 is where runtime permission checks begin.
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
                        if (mNoticeToTakeFacePictureLayout != null) {
                            // The notice is removed before the camera opens.
                            if (mActivityRootView != null) {
                                mActivityRootView.removeView(mNoticeToTakeFacePictureLayout);
                            }
                            mNoticeToTakeFacePictureLayout = null;
                        }
                        // 정보 요청!
                        mRequestInfoForCustomFace = new CustomFaceRequest();
                        // The request records opMode so applying the face returns to the setting
                        // the user chose.
                        mRequestInfoForCustomFace.mode = opMode;
                        mRequestInfoForCustomFace.fromGallery = false;
                        OnShowAvatarFaceCameraView(mRequestInfoForCustomFace.fromGallery);
                    } else {
                        // Without permission the UI goes back to view 1 and the notice is removed
                        // once the switch completes.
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
                        // Permission dialog built outside ShowConfirmDialog, so mConfirmDialog
                        // stays null.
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
                                        GRANT_PERMISSION_CAMERA);

                                // Code 0 (GRANT_PERMISSION_CAMERA) opens the camera after the
                                // grant, since no gallery flag is stored.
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
        // Stays null for modes other than 2 and 4, which leaves the text view empty.
        String str = null;
        // Mode 2 explains face shape and mode 4 skin color before the photo.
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
        // The text is replaced only when a mode-specific string was found.
        if (str != null) {
            howToTakePicture = str;
        }

        // The text view sits inside the inflated notice layout.
        TextView firstTextView = (TextView) mNoticeToTakeFacePictureLayout.findViewById(ResourceIds.IdRes.need_to_take_face_pic_first_text_view);
        firstTextView.setText(howToTakePicture);

        // Attached to the root view as a full-size layer above the fitting UI.
        if (mActivityRootView != null) {
            mNoticeToTakeFacePictureLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mActivityRootView.addView(mNoticeToTakeFacePictureLayout);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the wait dialog is up or the view is busy.
        if (mCircleDialog != null || IsWorkingFittingView()) {
            Log.e(TAG, "onBackPressed - FittingView is working");
            return;
        }

        // Back in the edit menus 2 to 5 undoes the unsaved change and returns to view 1.
        if (mCurrentViewType == 2
                || mCurrentViewType == 3
                || mCurrentViewType == 4
                || mCurrentViewType == 5) {
            CancelAvatarSettingMenuItem(mCurrentViewType);
        } else if (mCurrentViewType == 6) {
            // Back in the fitting menu reopens the camera or gallery for another attempt.
            boolean fromGallery = false;
            if (mRequestInfoForCustomFace != null) {
                fromGallery = mRequestInfoForCustomFace.fromGallery;
            }
            // 권한 체크.
            boolean bIsCameraPermission = true;
            // Same permission check as ShowNoticeToTakeFacePicture.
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
                final int requestCode = (fromGallery) ? GRANT_PERMISSION_CAMERA_AND_CALL_CAMERA_BY_GALLERY : GRANT_PERMISSION_CAMERA_AND_CALL_CAMERA;
                // The request code keeps the source, so the grant reopens the right screen.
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
            // Back in the avatar setting menu saves a thumbnail when none exists, then leaves.
            final int gender = GetCurrentGender();
            final int age = GetCurrentAge();
            FittingProfile avatarData = GetFittingData(gender, age).avatarData;

            // A thumbnail is captured only when the avatar has none.
            if (!HasAvatarThumbnailFile(avatarData.avatar.id)) {
                // 썸네일이 없다. --> 스크린샷을 먼저 요청하자.
                Runnable screenShotRunnable = new Runnable() {
                    // Runs after the capture: save the thumbnail and DB entry, then leave like the
                    // navigation button.
                    @Override
                    public void run() {
                        // 스크린샷 촬영 완료 후 데이터 변경.
                        FittingProfile avatarData = GetFittingData(gender, age).avatarData;
                        // A failed save keeps the user in view 1 and shows an error.
                        if (SaveAvatarThumbnailFileAndUpdateDB(avatarData.avatar)) {
                            // 저장.
                            if (mAvatarSettingViewType == AVATAR_SETTING_VIEW_TYPE_ADD_AVATAR) {
                                // In the add-avatar flow the avatar list reopens with the current
                                // selections.
                                String jsonStr = GetStringJsonDataInfoForSelectedItems(20, false);
                                OnShowItemList(20, jsonStr);
                                mAvatarSettingViewType = AVATAR_SETTING_VIEW_TYPE_DEFAULT;
                            } else {
                                SwitchCurrentModeAndUIwithViewType(0, null);
                                mAvatarSettingViewType = AVATAR_SETTING_VIEW_TYPE_DEFAULT;
                            }
                        } else {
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

                // Capture without clothes so the thumbnail shows the bare avatar.
                ProcessGetScreenShot(false, screenShotRunnable);
            } else {
                // Thumbnail already present: leave without capturing.
                if (mAvatarSettingViewType == AVATAR_SETTING_VIEW_TYPE_ADD_AVATAR) {
                    String jsonStr = GetStringJsonDataInfoForSelectedItems(20, false);
                    OnShowItemList(20, jsonStr);
                    mAvatarSettingViewType = AVATAR_SETTING_VIEW_TYPE_DEFAULT;
                } else {
                    SwitchCurrentModeAndUIwithViewType(0, null);
                    mAvatarSettingViewType = AVATAR_SETTING_VIEW_TYPE_DEFAULT;
                }
            }
        } else {
            // Every other view type falls back to the framework's default handling.
            super.onBackPressed();
        }
    }

    private void GoToMirrorVideoList() {
        // 네트워크가 연결되어 있는지 체크.
        boolean ret = FittingModeUtils.isNetworkAvailable(getApplicationContext());
        // The video list requires a network; offline, a one-button error dialog is shown.
        if (ret) {
            // List 21 receives the real video selections.
            String mirrorVideoListJsonStr = GetStringJsonDataInfoForSelectedItems(21, false);
            OnShowItemList(21, mirrorVideoListJsonStr);

        } else {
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
     * Opens avatar list 20, capturing and saving a thumbnail first when the avatar has none.
     */
    private void GoToAvatarList() {
        final int gender = GetCurrentGender();
        final int age = GetCurrentAge();
        FittingProfile pData = GetFittingData(gender, age).avatarData;

        // Needs the current character's slot.
        if (!HasAvatarThumbnailFile(pData.avatar.id)) {
            // 썸네일이 없다. --> 스크린샷을 먼저 요청하자.
            Runnable screenShotRunnable = new Runnable() {
                @Override
                public void run() {
                    // 스크린샷 촬영 완료 후 데이터 변경.
                    FittingProfile pData = GetFittingData(gender, age).avatarData;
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

            // Capture without clothes, as in onBackPressed.
            ProcessGetScreenShot(false, screenShotRunnable);
        } else {
            String jsonStr = GetStringJsonDataInfoForSelectedItems(20, false);
            OnShowItemList(20, jsonStr);
        }
    }

    /**
     * Default body size for a character: each field reads the AvatarHelper value for the part
     * index in its name (0 to 12), and fixedSize is 20.
     */
    private BodySizeData GetDefaultBodySizeData(final int gender, final int age) {
        // Built new each time, so the result can be changed without touching stored profiles.
        BodySizeData bodySizeData = new BodySizeData();
        bodySizeData.bodySize0 = (float) net.torlelix.AvatarHelper.getBodySizeValue(this, gender, age, 0);
        bodySizeData.bodySize5 = (float) net.torlelix.AvatarHelper.getBodySizeValue(this, gender, age, 5);
        bodySizeData.bodySize6 = (float) net.torlelix.AvatarHelper.getBodySizeValue(this, gender, age, 6);
        bodySizeData.bodySize1 = (float) net.torlelix.AvatarHelper.getBodySizeValue(this, gender, age, 1);
        bodySizeData.bodySize7 = (float) net.torlelix.AvatarHelper.getBodySizeValue(this, gender, age, 7);
        bodySizeData.bodySize8 = (float) net.torlelix.AvatarHelper.getBodySizeValue(this, gender, age, 8);
        bodySizeData.bodySize9 = (float) net.torlelix.AvatarHelper.getBodySizeValue(this, gender, age, 9);
        bodySizeData.bodySize11 = (float) net.torlelix.AvatarHelper.getBodySizeValue(this, gender, age, 11);
        bodySizeData.bodySize2 = (float) net.torlelix.AvatarHelper.getBodySizeValue(this, gender, age, 2);
        bodySizeData.bodySize10 = (float) net.torlelix.AvatarHelper.getBodySizeValue(this, gender, age, 10);
        bodySizeData.bodySize3 = (float) net.torlelix.AvatarHelper.getBodySizeValue(this, gender, age, 3);
        bodySizeData.bodySize12 = (float) net.torlelix.AvatarHelper.getBodySizeValue(this, gender, age, 12);
        bodySizeData.bodySize4 = (float) net.torlelix.AvatarHelper.getBodySizeValue(this, gender, age, 4);
        // fixedSize is a constant here rather than read from AvatarHelper.
        bodySizeData.fixedSize = 20.0f;

        return bodySizeData;
    }

	/**
	 * Starts a metadata request unless one is RUNNING. When skipped, the callback never runs and
	 * the caller gets no result.
	 */
	private void RequestClothData(int[] ids, ClothDataCallback callback) {
		// Only the RUNNING status blocks here, while RequestWishList blocks whenever the field is
		// non-null.
		if (mClothDataTask == null || mClothDataTask.getStatus() != AsyncTask.Status.RUNNING) {
			mClothDataTask = RequestClothDataList(ids, callback);
		}
	}

	/**
	 * Downloads an item's cloth file with progress shown in the list. Offline, the banner and a
	 * retry dialog appear. A running download or busy view ends the call early. Items without
	 * metadata fetch it first.
	 */
	private void DownloadClothesData(ClothesItem item) {
		// Offline, retry calls this method again and cancel removes the item's entry from the
		// view.
		if (!FittingModeUtils.isNetworkAvailable(getApplicationContext())) {
			ShowOfflineModeView();

			Resources res = getResources();
			ShowConfirmDialog(res.getString(R.string.network_error_title), res.getString(R.string.network_error_message),
					2, res.getString(R.string.retry), res.getString(R.string.cancel),
					new ButtonListener() {

				@Override
				public void onPositiveClick(ConfirmDialog dialog) {
					if (mConfirmDialog != null) {
						mConfirmDialog.dismiss();
						mConfirmDialog = null;
					}
					DownloadClothesData(item);
				}

				@Override
				public void onNegativeClick(ConfirmDialog dialog) {
					if (mConfirmDialog != null) {
						mConfirmDialog.dismiss();
						mConfirmDialog = null;
					}
					if (mMainClothesAndCategoryListView != null) {
						mMainClothesAndCategoryListView.removeClothes(item);
					}
				}
			});
			return;
		}

		// One download at a time; a second request is ignored.
		if (mDownloadClothDataTask != null && mDownloadClothDataTask.getStatus() == AsyncTask.Status.RUNNING) {
			return;
		}

		// A busy view removes the item from the view instead of waiting.
		if (IsWorkingFittingView()) {
			if (mMainClothesAndCategoryListView != null) {
				mMainClothesAndCategoryListView.removeClothes(item);
			}
			return;
		}

		// The listener reports progress to the list view and handles the result.
		DownloadListener listener = new DownloadListener() {
			@Override
			public void onDownloadStart(int clothIndex) {
				// Download start shows the item at 0 percent.
				if (mMainClothesAndCategoryListView != null) {
					mMainClothesAndCategoryListView.addClothes(item, 0);
				}
			}

			@Override
			public void onDownloadStep(int clothIndex, int clothTotal, int percentage) {
				// Each step updates the item's shown percentage.
				if (mMainClothesAndCategoryListView != null) {
					mMainClothesAndCategoryListView.addClothes(item, percentage);
				}
			}

			@Override
			public void onDownloadFinish(TaskResult result) {
				// add item
				if (mMainClothesAndCategoryListView != null) {
					// -1 is success: the item is shown as downloaded.
					if (result.resultCode == -1) {
						mMainClothesAndCategoryListView.addClothes(item);
					}
					// download failed
					else {
						// Any other code removes the item's entry, then a dialog is chosen by
						// code.
						mMainClothesAndCategoryListView.removeClothes(item);
						String title = null;
						String message = null;
						String negative = null;
						String positive = null;
						int numOfButton = 1;

						ButtonListener listener = null;

						Resources res = getResources();
						switch (result.resultCode) {
						// Codes 0 to 4 show a generic dialog with the code number.
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
							title = "Unknown Error";
							message = "Error code : " + result.resultCode;
							positive = res.getString(R.string.confirm);
							listener = new ButtonListener() {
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
							};
							break;

						// Codes 10, 13 and 14 are treated as network errors: offline banner and a
						// retry/cancel dialog.
						case 10:
						case 13:
						case 14:
							ShowOfflineModeView();

							numOfButton = 2;
							title = res.getString(R.string.network_error_title);
							message = res.getString(R.string.network_error_message);
							positive = res.getString(R.string.retry);
							negative = res.getString(R.string.cancel);
							listener = new ButtonListener() {

								@Override
								public void onPositiveClick(ConfirmDialog dialog) {
									if (mConfirmDialog != null) {
										mConfirmDialog.dismiss();
										mConfirmDialog = null;
									}
									// Retry starts the whole download again, metadata check
									// included.
									DownloadClothesData(item);
								}

								@Override
								public void onNegativeClick(ConfirmDialog dialog) {
									if (mConfirmDialog != null) {
										mConfirmDialog.dismiss();
										mConfirmDialog = null;
									}
								}
							};
							break;

						default:
							break;
						}

						// Codes with no case get no dialog.
						if (title != null && message != null && listener != null) {
							ShowConfirmDialog(title, message, numOfButton, positive, negative, listener);
						}
					}
				}

				// Cleared after any result so the next download can start.
				mDownloadClothDataTask = null;
			}
		};

		// No info or a loadState of -1 means the item's cloth info is not loaded yet. Its metadata is fetched
		// first, behind a wait dialog, and the file is downloaded only after that.
		if (item.info == null || item.info.loadState == -1) {
			// Metadata for this one item is requested first.
			int[] ids = { item.id };
			// Goes through RequestClothData, so if another metadata request is running this one is
			// skipped and nothing happens.
			RequestClothData(ids, new ClothDataCallback() {

				@Override
				public void onStart() {
					if (mCircleDialog == null) {
						mCircleDialog = new WaitDialog(FittingActivity.this, 0);
					}
					if (mCircleDialog != null) {
						mCircleDialog.show();
					}
				}

				@Override
				public void onLoaded(ArrayList<ClothData> list) {
					// Cleared at once so later metadata requests can start.
					mClothDataTask = null;

					if (mCircleDialog != null) {
						if (mCircleDialog.isShowing()) {
							mCircleDialog.dismiss();
						}
						mCircleDialog = null;
					}

					// No matching metadata removes the item from the view and stops.
					item.info = FindClothesData(list, item.id);
					if (item.info == null) {
						Log.e(TAG, "ERROR :: Not found cloth id.");
						if (mMainClothesAndCategoryListView != null) {
							mMainClothesAndCategoryListView.removeClothes(item);
						}
						return;
					}
					// The file download starts only after the item's info has arrived.
					mDownloadClothDataTask = DownloadClothFile(item.info.id, listener);
				}

			});
		} else {
			// Info already present: download at once.
			mDownloadClothDataTask =DownloadClothFile(item.info.id, listener);
		}
	}

	/**
	 * Replaces any dialog held in mConfirmDialog with a new one that outside touches cannot close.
	 * The negative button text is set only when eButton is 2.
	 */
	private void ShowConfirmDialog(String title, String msg, int eButton, String positive, String negative, ButtonListener listener) {
		// The previous dialog is closed first, so at most one confirm dialog is tracked.
		if (mConfirmDialog != null) {
			if (mConfirmDialog.isShowing()) {
				mConfirmDialog.dismiss();
			}
			mConfirmDialog = null;
		}

		mConfirmDialog = new ConfirmDialog(this, eButton);
		// Outside touches cannot dismiss it, so only the listener clears mConfirmDialog.
		mConfirmDialog.setCanceledOnTouchOutside(false);
		mConfirmDialog.setTitleText(title);
		mConfirmDialog.setMessage(msg);
		mConfirmDialog.setPositiveButtonText(positive);
		// Two-button dialogs also get the negative text.
		if (eButton == 2) {
			mConfirmDialog.setNegativeButtonText(negative);
		}
		mConfirmDialog.setButtonListener(listener);
		mConfirmDialog.show();
	}

	/**
	 * Asks the handler to show the offline banner, which then hides itself after 3000 ms. Requires
	 * mHandler, which onDestroy sets to null.
	 */
	private void ShowOfflineModeView() {
		// Skipped while the banner is already visible, so repeated offline events do not restart
		// the timer.
		if (mOfflineModeContainer != null && mOfflineModeContainer.getVisibility() != View.VISIBLE) {
			// ask the handler to show the offline mode view
			mHandler.obtainMessage(MSG_OFFLINE_MODE_RENEW, HANDLER_ARG_OFFLINE_MODE_VIEW_ON, 0).sendToTarget();
		}
	}

	/**
	 * Type 1 is the back-style navigation. View 1 saves a thumbnail if needed and leaves, view 0
	 * finishes the activity, and every other view switches straight to view 0.
	 */
	@Override
	public void OnClickActionNavigationButton(int type) {
		Log.d(TAG, "OnClickActionNavigationButton, actionNavigation : " + type);
		// Ignored while the wait dialog is up or the view is busy.
		if (mCircleDialog != null || IsWorkingFittingView()) {
			Log.e(TAG, "OnClickActionNavigationButton - FittingView is working");
			return;
		}

		if (type == 1) {
			switch (mCurrentViewType) {
			// Same thumbnail-then-leave steps as onBackPressed for view 1.
			case 1: {
				final int gender = GetCurrentGender();
				final int age = GetCurrentAge();
				// Needs the current character's slot.
				if (!HasAvatarThumbnailFile(GetFittingData(gender, age).avatarData.avatar.id)) {
					ProcessGetScreenShot(false, new Runnable() {

						@Override
						public void run() {
							FittingProfile avatarData = GetFittingData(gender, age).avatarData;
							if (SaveAvatarThumbnailFileAndUpdateDB(avatarData.avatar)) {
								if (mAvatarSettingViewType == AVATAR_SETTING_VIEW_TYPE_ADD_AVATAR) { // show the item list
									String json = GetStringJsonDataInfoForSelectedItems(20, false);
									OnShowItemList(20, json);
									mAvatarSettingViewType = AVATAR_SETTING_VIEW_TYPE_DEFAULT;
								} else {
									SwitchCurrentModeAndUIwithViewType(0, null);
									mAvatarSettingViewType = AVATAR_SETTING_VIEW_TYPE_DEFAULT;
								}
							} else {
								Log.e(TAG, "[ERROR] :: OnClickActionNavigationButton - back, SaveAvatarThumbnailFileAndUpdateDB");
								ShowConfirmDialog(null, getResources().getString(R.string.occurred_error_message), 1,
										getResources().getString(R.string.confirm), null, new ButtonListener() {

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
					});
					// The rest runs in the screenshot callback.
					return;
				} else {
					if (mAvatarSettingViewType == AVATAR_SETTING_VIEW_TYPE_ADD_AVATAR) { // show the item list
						String json = GetStringJsonDataInfoForSelectedItems(20, false);
						OnShowItemList(20, json);
						mAvatarSettingViewType = AVATAR_SETTING_VIEW_TYPE_DEFAULT;
					} else {
						SwitchCurrentModeAndUIwithViewType(0, null);
						mAvatarSettingViewType = AVATAR_SETTING_VIEW_TYPE_DEFAULT;
					}
				}
				break;
			}
			// From the clothes list this navigation closes the fitting room.
			case 0: {
				// 종료처리
				finish();
				break;
			}
			// Other views return to view 0 directly, without the cancel step onBackPressed uses
			// for views 2 to 5.
			default: {
				SwitchCurrentModeAndUIwithViewType(0, null);
				break;
			}
			}
		}
	}

	/**
	 * Type 1 opens the character selection dialog; type 2 starts a face photo, asking for camera
	 * permission when needed.
	 */
	@Override
	public void OnClickActionOptionButton(int type) {
		Log.d(TAG, "OnClickActionOptionButton, actionOption : " + type);

		// Ignored while a dialog held in mConfirmDialog is showing.
		if (mConfirmDialog != null) {
			Log.e(TAG, "OnClickActionOptionButton, dialog is showing");
			return;
		}

		if (mDownloadClothDataTask != null && mDownloadClothDataTask.getStatus() == AsyncTask.Status.RUNNING) {
			return;
		}

		// Character change is offered through the mode list dialog.
		if (type == 1) {
			ShowSelectCharacterDialog();
			return;
		}

		// Camera flow; any other type does nothing.
		if (type == 2) {
			boolean isPermissionCameraGranted = true;
			if (Build.VERSION.SDK_INT >= 23) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
					isPermissionCameraGranted = false;
				}
			}

			// With permission the request is created now and the camera opened.
			if (isPermissionCameraGranted) {
				mRequestInfoForCustomFace = new CustomFaceRequest();
				// The current view type is stored so applying the face returns to it.
				mRequestInfoForCustomFace.mode = mCurrentViewType;
				mRequestInfoForCustomFace.fromGallery = false;
				OnShowAvatarFaceCameraView(mRequestInfoForCustomFace.fromGallery);
				return;
			}

			// This local has the same name as the field, so the field stays null and the dialog
			// guards elsewhere do not see this dialog.
			ConfirmDialog mConfirmDialog = new ConfirmDialog(this, 2);
			mConfirmDialog.setTitleText((String)null);
			mConfirmDialog.setMessage(getResources().getString(R.string.camera_access_required));
			mConfirmDialog.setPositiveButtonText(getResources().getString(R.string.confirm));
			mConfirmDialog.setNegativeButtonText(getResources().getString(R.string.cancel));
			mConfirmDialog.setButtonListener(new ConfirmDialog.ButtonListener() {

				@Override
				public void onPositiveClick(ConfirmDialog dialog) {
					// The request is created only on confirm, so after the grant
					// onRequestPermissionsResult opens the camera (fromGallery false).
					mRequestInfoForCustomFace = new CustomFaceRequest();
					mRequestInfoForCustomFace.mode = mCurrentViewType;
					mRequestInfoForCustomFace.fromGallery = false;
					android.support.v4.app.ActivityCompat.requestPermissions(FittingActivity.this, new String[]{android.Manifest.permission.CAMERA}, GRANT_PERMISSION_CAMERA_AND_CALL_CAMERA);
					dialog.dismiss();
				}

				@Override
				public void onNegativeClick(ConfirmDialog dialog) {
					dialog.dismiss();
				}
			});
			mConfirmDialog.show();
		}
	}

	/**
	 * Switches to the other gender at the same age, using that character's stored real video,
	 * avatar and worn clothes, then updates the action bar and list.
	 */
	private void ChangeGender() {
		// change gender
		ShowAllFittingTools(true);

		// Captured before the switch; the callback reads the gender again after it.
		final int gender = GetCurrentGender();
		final int age = GetCurrentAge();
		// Gender 1 becomes 2, and any other value becomes 1.
		final int nextGender = (gender == 1) ? 2 : 1;
		final int defaultMirrorId = GetDefaultMirrorVideoID(gender, age);
		final int defaultAvatarId = GetDefaultAvatarID(gender, age);
		// Needs the target character's slot.
		FittingProfile profile = GetFittingData(nextGender, age).avatarData;
		final int avatarId = profile.avatar.id;
		final int mirrorId = profile.realId;
		// drop the custom face flag when no custom face data exists
		if (profile.avatar.useCustomFace && !HasCustomFaceData(nextGender, age)) {
			// Drops a custom-face flag with no face data on disk before loading, as the
			// MSG_SET_CHARACTER branch does.
			profile.avatar.useCustomFace = false;
		}

		// The callback runs after the character loads and refreshes the man flag and the clothes
		// list.
		boolean ret = SetCharacter(nextGender, age, mirrorId, avatarId, GetFittingClothesArray(nextGender, age), new Runnable() {

			@Override
			public void run() {
				final int currentGender = GetCurrentGender();
				if (mActionBar != null) {
					mActionBar.setFittingModeForMan(currentGender == 2);
				}
				UpdateClothesAndCategoryList();
			}
		});

		if (!ret) {
			Log.e(TAG, "Fail To SetGender");
		}
	}

	/**
	 * Offers woman, man, girl and boy. Choosing a different character than the current one loads
	 * it with its stored ids and worn clothes.
	 */
	private void ShowSelectCharacterDialog() {
		final ModeListDialog mDialog = new ModeListDialog(this);
		final Resources r = getResources();
		final String[] mModes = new String[]{
			r.getString(R.string.fitting_mode_sex_female),
			r.getString(R.string.fitting_mode_sex_male),
			r.getString(R.string.fitting_mode_sex_girl),
			r.getString(R.string.fitting_mode_sex_boy),
		};

		// The current character preselects its entry in the list.
		int gender = GetCurrentGender();
		int age = GetCurrentAge();

		int mode = GetCurrentMode();
		// The title reads "change model" in real mode 0 and "change avatar" otherwise.
		String title = (mode == 0) ? r
				.getString(R.string.fitting_mode_title_change_model) : r
				.getString(R.string.fitting_mode_title_change_avatar);

		// Example: gender 2, age 1 gives index 3 (boy); any age other than 1 counts as the adult
		// entry.
		int currentIndex = 0;
		if (gender == 1) {
			if (age != 1) {
				currentIndex = 0;
			} else {
				currentIndex = 2;
			}
		} else if (gender == 2) {
			if (age != 1) {
				currentIndex = 1;
			} else {
				currentIndex = 3;
			}
		}

		mDialog.setTitleText(title);
		mDialog.setModes(mModes, currentIndex);
		mDialog.setItemSelectListener(new ModeListDialog.ItemSelectListener() {

			@Override
			public void onItemSelected(int index, String value) {
				ShowAllFittingTools(true);
				GenderAgeKey key = new GenderAgeKey();
				int gender = 0;
				int age = 0;
				// Maps the position back to gender and age, the inverse of the mapping above.
				switch (index) {
				case 0:
					gender = 1;
					age = 2;
					break;
				case 1:
					gender = 2;
					age = 2;
					break;
				case 2:
					gender = 1;
					age = 1;
					break;
				case 3:
					gender = 2;
					age = 1;
					break;
				default:
					Log.e(TAG, "[ERROR] :: ShowSelectCharacterDialog(), wrong position: " + index);
					return;
				}
				key.gender = gender;
				key.age = age;

				int currentGender = GetCurrentGender();
				int currentAge = GetCurrentAge();
				// Choosing the current character only closes the dialog.
				if (currentGender == key.gender && currentAge == key.age) {
					Log.d(TAG, "ShowSelectCharacterDialog(), selected same character as now,"
							+ "gender: " + key.gender + ", age: " + key.age);
				} else {
					// Needs the chosen character's slot.
					FittingProfile data = GetFittingData(key.gender, key.age).avatarData;

					int[] clothes = GetFittingClothesArray(key.gender, key.age);
					Runnable callback = new Runnable() {

						@Override
						public void run() {
							UpdateClothesAndCategoryList();
						}
					};
					// A false return only logs; the dialog still closes.
					boolean ret = SetCharacter(key.gender, key.age, data.realId, data.avatar.id, clothes, callback);
					if (!ret) {
						Log.e(TAG, "[ERROR] :: failed to SetCharacter, gender: " + key.gender + ", age: " + key.age);
					}
				}
				// Dismissed after the selection in every branch except an unknown position.
				mDialog.dismiss();
			}
		});
		mDialog.show();
	}

	/**
	 * Switches between real (type 0) and avatar fitting (any other type), allowed only from modes
	 * 0 and 1.
	 */
	@Override
	public void OnClickFittingModeButton(int type) {
		Log.d(TAG, "OnClickFittingModeButton, buttonType : " + type);
		// Ignored while the wait dialog is up or the view is busy.
		if (mCircleDialog != null || IsWorkingFittingView()) {
			Log.e(TAG, "OnClickFittingModeButton, FittingView is working");
			return;
		}

		if (mDownloadClothDataTask != null && mDownloadClothDataTask.getStatus() == AsyncTask.Status.RUNNING) {
			return;
		}

		// Editing modes such as 2 to 6 refuse the switch.
		final int currentMode = GetCurrentMode();
		if (currentMode != 0 && currentMode != 1) {
			Log.e(TAG, "wrong mode for changing fitting mode, currentMode: " + currentMode);
			return;
		}

		// The tools are shown again before switching.
		ShowAllFittingTools(true);
		// The static mode is set before SetMode, so it stays changed even when SetMode fails.
		if (type == 0) {
			sFittingRoomMode = 0;
		} else {
			sFittingRoomMode = 1;
		}

		// Choosing the current mode does nothing more.
		if (currentMode == sFittingRoomMode) {
			return;
		}

		// After the switch the action bar toggle and right buttons follow the new mode.
		if (!SetMode(sFittingRoomMode, new Runnable() {

			@Override
			public void run() {
				if (mActionBar != null) {
					int mode = GetCurrentMode();
					boolean isAvatarMode = mode != 0;
					mActionBar.setAvatarFittingMode(isAvatarMode);
				}
				SetRightOptionButtonVisibility();
			}
		})) {
			Log.e(TAG, "Fail to SetMode");
			return;
		}
	}

	/**
	 * Maps menu buttons 0 to 3 to view types 2 to 5. Face shape and color need a custom face;
	 * without one the photo notice appears instead.
	 */
	@Override
	public void OnClickAvatarSettingButton(int type) {
		Log.d(TAG, "OnClickAvatarSettingButton, settingMode : " + type);
		if (mCircleDialog != null || IsWorkingFittingView()) {
			Log.e(TAG, "OnClickAvatarSettingButton, FittingView is working");
			return;
		}

		// 0 face shape, 1 hair, 2 color, 3 body size.
		int nextViewType;
		switch (type) {
		case 0: nextViewType = 2; break;
		case 1: nextViewType = 3; break;
		case 2: nextViewType = 4; break;
		case 3: nextViewType = 5; break;
		default:
			Log.e(TAG, "wrong settingMode : " + type);
			return;
		}

		// Face shape (2) and color (4) depend on the custom face.
		if (nextViewType == 2 ||
				nextViewType == 4) {
			final int gender = GetCurrentGender();
			final int age = GetCurrentAge();
			FittingProfile avatarData = GetFittingData(gender, age).avatarData;
			// Without a custom face, the notice explains the photo and its opMode later brings the
			// user back to this setting.
			if (!avatarData.avatar.useCustomFace) {
				ShowNoticeToTakeFacePicture(nextViewType);
				return;
			}
		}

		// Hair and body size, or a character with a custom face, switch directly.
		SwitchCurrentModeAndUIwithViewType(nextViewType, null);
	}

	/**
	 * Leaves an edit view for view 1 and puts back the stored profile values. Head and hair change
	 * back only when the preview differs from the stored value, while skin and body size are
	 * always reapplied. If the FittingView call fails, the UI still returns to view 1.
	 */
	private void CancelAvatarSettingMenuItem( final int viewType ) {
		Log.i(TAG, "CancelAvatarSettingMenuItem()+, viewType: " + viewType );

		switch ( viewType ) {
		case 2: { // face shape setting
			// Needs the current character's slot.
			final FittingData curFittingData = GetFittingData( GetCurrentGender(), GetCurrentAge() );

			final int faceShapeType = curFittingData.avatarData.avatar.headType;
			// The stored head type is converted to an index and compared with what the view shows.
			int indexOfFaceShapeType = GetHeadIndexByType( faceShapeType, GetCurrentGender(), GetCurrentAge() );
			// A different index means the preview changed, so the stored head is reapplied while
			// moving to mode 2.
			if ( indexOfFaceShapeType != GetCurrentHeadTypeIndex() ) {
				Runnable runnableForSuccess = new Runnable() {
					@Override
					public void run() {
						mCurrentViewType = 1;
						SwitchCurrentUIView();

						if ( mNoticeToTakeFacePictureLayout != null ) {
							if ( mActivityRootView != null ) {
								mActivityRootView.removeView(mNoticeToTakeFacePictureLayout);
							}
							mNoticeToTakeFacePictureLayout = null;
						}
					}
				};
				// Mode 2 matches view type 1 in SwitchCurrentModeAndUIwithViewType.
				if ( !SetAvatarHeadTypeWithChangeAvatarMode(
						2,
						indexOfFaceShapeType,
						true,
						runnableForSuccess ) ) {
					Log.e(TAG, "[ERROR] :: failed to set avater face shape type with changing avatar mode.");
					// When the FittingView refuses, the runnable runs directly so the menu still
					// returns to view 1.
					runnableForSuccess.run();
				}
			}
			else {
				// No head change: switch views and remove any photo notice left on screen.
				Runnable runnableForError = new Runnable() {
					@Override
					public void run() {
						if ( mNoticeToTakeFacePictureLayout != null ) {
							if ( mActivityRootView != null ) {
								mActivityRootView.removeView(mNoticeToTakeFacePictureLayout);
							}
							mNoticeToTakeFacePictureLayout = null;
						}
					}
				};
				SwitchCurrentModeAndUIwithViewType( 1, runnableForError );
			}
		}
			break;

		case 3: { // hair setting
			final FittingData curFittingData = GetFittingData( GetCurrentGender(), GetCurrentAge() );

			final int hairType = curFittingData.avatarData.avatar.hairType;
			int indexOfHairType = GetHairIndexByType( hairType, GetCurrentGender(), GetCurrentAge() );
			// Same comparison for hair; unchanged hair only switches views.
			if ( indexOfHairType != GetCurrentHairTypeIndex() ) {
				Runnable runnableForSuccess = new Runnable() {
					@Override
					public void run() {
						mCurrentViewType = 1;
						SwitchCurrentUIView();
					}
				};
				if ( !SetAvatarHairTypeWithChangeAvatarMode(
						2,
						indexOfHairType,
						runnableForSuccess ) ) {
					Log.e(TAG, "[ERROR] :: failed to set avater hair type with changing avatar mode.");
					runnableForSuccess.run();
				}
			}
			else {
				SwitchCurrentModeAndUIwithViewType( 1, null );
			}
		}
			break;

		case 4: { // skin color setting
			// Color is reapplied unconditionally because the seekbars change the preview
			// continuously.
			Runnable runnableForSuccess = new Runnable() {
				@Override
				public void run() {
					mCurrentViewType = 1;
					SwitchCurrentUIView();

					if ( mNoticeToTakeFacePictureLayout != null ) {
						if ( mActivityRootView != null ) {
							mActivityRootView.removeView(mNoticeToTakeFacePictureLayout);
						}
						mNoticeToTakeFacePictureLayout = null;
					}
				}
			};
			FittingProfile profile = GetFittingData( GetCurrentGender(), GetCurrentAge() ).avatarData;
			// The stored RGB color is converted to the hue value the FittingView takes.
			float skinHue = ColorConverter.rgbToHue( new float[] {
					NetworkUtil.getRed(profile.avatar.hueRgbColor),
					NetworkUtil.getGreen(profile.avatar.hueRgbColor),
					NetworkUtil.getBlue(profile.avatar.hueRgbColor)
			} );

			// Reapplies the stored tone and hue while switching to mode 2.
			if ( !SetAvatarSkinToneWithChangeAvatarMode(
					2,
					profile.avatar.skinTone,
					skinHue,
					runnableForSuccess ) ) {
				Log.e(TAG, "[ERROR] :: failed to set avater skin tone with changing avatar mode.");
				runnableForSuccess.run();
			}
		}
			break;

		case 5: { // body size setting
			// Body size is also reapplied unconditionally, from the stored profile.
			Runnable runnableForSuccess = new Runnable() {
				@Override
				public void run() {
					mCurrentViewType = 1;
					SwitchCurrentUIView();
				}
			};

			FittingData curFittingData = GetFittingData( GetCurrentGender(), GetCurrentAge() );
			// Restores every stored body part in one call.
			if ( !SetBodySizeAllWithChangeAvatarMode(
					2,
					curFittingData.avatarData.avatar.bodySize,
					runnableForSuccess ) ) {
				Log.e(TAG, "[ERROR] :: failed to set body size all with changing avatar mode.");
				runnableForSuccess.run();
			}
		}
			break;
		default:
			Log.e( TAG, "wrong viewType: " + viewType );
			break;
		}
	}

	@Override
	public void OnColorCalibrationProgressChanged( int seekBarType, float currentValue ) {
		// Live preview while dragging: only the hue bar (11) updates the avatar, with saving off;
		// the auto bar (10) waits for release.
		Log.d(TAG, "OnColorCalibrationProgressChanged, seekBarType : " + seekBarType + ", currentValue : " + currentValue );
		switch ( seekBarType ) {
		case 10:
			break;
		case 11:
			SetAvatarSkinTone(currentValue, false, null);
			break;
		}
	}

	@Override
	public void OnColorCalibrationStopTracking( int seekBarType, float currentValue ) {
		// On release, bar 10 applies the auto value and bar 11 the hue, both with saving on.
		Log.d(TAG, "OnColorCalibrationStopTracking, seekBarType : " + seekBarType + ", currentValue : " + currentValue );
		switch ( seekBarType ) {
		case 10:
			SetAvatarSkinAuto(currentValue, true, null);
			break;
		case 11:
			SetAvatarSkinTone(currentValue, true, null);
			break;
		}
	}

	@Override
	public void OnClickColorCalibrationSettingButton( int buttonType ) {
		// Button 1 captures a thumbnail and saves the seekbar values to the profile; any other
		// button cancels the edit.
		Log.d(TAG, "OnClickColorCalibrationSettingButton, buttonType : " + buttonType );
		// Ignored while the wait dialog is up or the view is busy.
		if ( mCircleDialog != null ||
				IsWorkingFittingView() ) {
			Log.e( TAG, "OnClickColorCalibrationSettingButton, FittingView is working" );
			return;
		}

		// 1 confirms, any other button cancels
		if ( buttonType == 1 ) {
			// Captured now so the callback saves the character that was being edited.
			final int gender = GetCurrentGender();
			final int age = GetCurrentAge();
			// The thumbnail is taken first, showing the preview that is about to be saved.
			ProcessGetScreenShot( false, new Runnable() {
				@Override
				public void run() {
					// Old values are kept so a failed save can restore them.
					final FittingProfile curProfile = GetFittingData(gender, age).avatarData;
					final float backupSkinTone = curProfile.avatar.skinTone;
					final int backupHueRgbColor = curProfile.avatar.hueRgbColor;

					if ( mBottomContainer != null ) {
						int childCount = mBottomContainer.getChildCount();
						for(int i=0; i<childCount; i++) {
							View child = mBottomContainer.getChildAt(i);
							if ( child != null ) {
								if ( child instanceof ColorCalibrationSettingView ) {
									ColorCalibrationSettingView calibrationSettingView = (ColorCalibrationSettingView)child;
									// The profile takes the calibration view's current auto value
									// and hue color.
									curProfile.avatar.skinTone = calibrationSettingView.getAutoValue();

									curProfile.avatar.hueRgbColor = calibrationSettingView.getHueColor();
									break;
								}
							}
						}
					}

					// A successful save returns to the avatar setting menu.
					if ( SaveAvatarThumbnailFileAndUpdateDB( curProfile.avatar ) ) {
						SwitchCurrentModeAndUIwithViewType( 1, null );
					}
					else {
						Log.e( TAG, "[ERROR] :: OnClickColorCalibrationSettingButton - confirm, SaveAvatarThumbnailFileAndUpdateDB" );
						// A failed save puts the old values back before the cancel reapplies them
						// to the avatar.
						curProfile.avatar.skinTone = backupSkinTone;
						curProfile.avatar.hueRgbColor = backupHueRgbColor;

						CancelAvatarSettingMenuItem( mCurrentViewType );

						// Occurred Error! - Cancel this job.
						ShowConfirmDialog(
								null,
								getResources().getString( ResourceIds.StringRes.occurred_error_message ),
								1,
								getResources().getString( ResourceIds.StringRes.confirm ), null,
								new ConfirmDialog.ButtonListener() {
									@Override
									public void onPositiveClick(ConfirmDialog dlg) {
										if ( mConfirmDialog != null ) {
											mConfirmDialog.dismiss();
											mConfirmDialog = null;
										}
									}

									@Override
									public void onNegativeClick(ConfirmDialog dlg) {
									}
								});
					}
				}
			} );
		}
		else {
			// Cancel reapplies the stored color values.
			CancelAvatarSettingMenuItem( mCurrentViewType );
		}
	}

	@Override
	public void OnClickAvatarRecyclerHorizontalSettingItem( final int settingViewType, final int selectedItemType ) {
		Log.d(TAG, "OnClickSettingButton, settingViewType: " + settingViewType + ", selectedItemType: " + selectedItemType );
		// Item taps preview the choice without saving: 2 head type (its true argument is passed on
		// to SetAvatarHeadType), 3 hair type.
		switch ( settingViewType ) {
		case 2:
			SetAvatarHeadType(selectedItemType, true, null);
			break;
		case 3:
			SetAvatarHairType(selectedItemType, null);
			break;
		}
	}

	@Override
	public void OnClickAvatarRecyclerHorizontalSettingButton( final int settingViewType, final int buttonType, final int selectedItemType ) {
		// Confirm (button 1) captures a thumbnail and stores the chosen head or hair; any other
		// button cancels the edit.
		Log.d(TAG, "OnClickAvatarRecyclerHorizontalSettingButton, settingViewType: " + settingViewType + ", buttonType: " + buttonType + ", selectedItemType: " + selectedItemType );
		if ( mCircleDialog != null ||
				IsWorkingFittingView() ) {
			Log.e( TAG, "OnClickAvatarRecyclerHorizontalSettingButton, FittingView is working" );
			return;
		}

		// 1 confirms, any other button cancels
		if ( buttonType == 1 ) {
			// Captured now so the callback saves the character that was being edited.
			final int gender = GetCurrentGender();
			final int age = GetCurrentAge();
			switch ( settingViewType ) {
			case 2:
				ProcessGetScreenShot( false, new Runnable() {
					@Override
					public void run() {
						// The chosen list index is turned into a head type before storing.
						final int newHeadType = GetHeadTypeByIndex( selectedItemType, gender, age );

						FittingData curFittingData = GetFittingData(gender, age);

						final FittingProfile curProfile = curFittingData.avatarData;
						final int backupHeadType = curProfile.avatar.headType;
						// The old value is backed up and the new one set before saving.
						curProfile.avatar.headType = newHeadType;

						// A failed save restores the old head type and reverts the preview.
						if ( SaveAvatarThumbnailFileAndUpdateDB( curProfile.avatar ) ) {
							SwitchCurrentModeAndUIwithViewType( 1, null );
						}
						else {
							Log.e( TAG, "[ERROR] :: OnClickAvatarRecyclerHorizontalSettingButton - confirm, SaveAvatarThumbnailFileAndUpdateDB" );
							curProfile.avatar.headType = backupHeadType;

							CancelAvatarSettingMenuItem( settingViewType );

							// Occurred Error! - Cancel this job.
							ShowConfirmDialog(
									null,
									getResources().getString( ResourceIds.StringRes.occurred_error_message ),
									1,
									getResources().getString( ResourceIds.StringRes.confirm ), null,
									new ConfirmDialog.ButtonListener() {
										@Override
										public void onPositiveClick(ConfirmDialog dlg) {
											if ( mConfirmDialog != null ) {
												mConfirmDialog.dismiss();
												mConfirmDialog = null;
											}
										}

										@Override
										public void onNegativeClick(ConfirmDialog dlg) {
										}
									});
						}
					}
				} );
				break;
			case 3:
				ProcessGetScreenShot( false, new Runnable() {
					@Override
					public void run() {
						// Same steps for hair: index to type, backup, save, restore on failure.
						final int newHairType = GetHairTypeByIndex( selectedItemType, gender, age );
						FittingData curFittingData = GetFittingData(gender, age);

						final FittingProfile curProfile = curFittingData.avatarData;
						final int backupHairType = curProfile.avatar.hairType;
						curProfile.avatar.hairType = newHairType;

						if ( SaveAvatarThumbnailFileAndUpdateDB( curProfile.avatar ) ) {
							SwitchCurrentModeAndUIwithViewType( 1, null );
						}
						else {
							Log.e( TAG, "[ERROR] :: OnClickAvatarRecyclerHorizontalSettingButton - confirm, SaveAvatarThumbnailFileAndUpdateDB" );
							curProfile.avatar.hairType = backupHairType;

							CancelAvatarSettingMenuItem( settingViewType );

							// Occurred Error! - Cancel this job.
							ShowConfirmDialog(
									null,
									getResources().getString( ResourceIds.StringRes.occurred_error_message ),
									1,
									getResources().getString( ResourceIds.StringRes.confirm ), null,
									new ConfirmDialog.ButtonListener() {
										@Override
										public void onPositiveClick(ConfirmDialog dlg) {
											if ( mConfirmDialog != null ) {
												mConfirmDialog.dismiss();
												mConfirmDialog = null;
											}
										}

										@Override
										public void onNegativeClick(ConfirmDialog dlg) {
										}
									});
						}
					}
				} );
				break;
			}
		}
		else {
			CancelAvatarSettingMenuItem( settingViewType );
		}
	}

	@Override
	public void OnClickCustomFaceRetryButton() {
		// Reopens the camera or gallery from the fitting menu, asking for camera permission first
		// when needed.
		boolean isCamPermissionGranted = true;
		// Same permission test as the other camera entry points, written against VERSION_CODES.M.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			int permissionCameraCheck = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA );
			if ( permissionCameraCheck == PackageManager.PERMISSION_DENIED ) {
				isCamPermissionGranted = false;
			}
		}

		// The camera permission request code below: the gallery's or the camera's.
		final int permissionRequestCode;
		// The request code records the source even when permission is already granted, because the
		// branch below reads it.
		if ( mRequestInfoForCustomFace != null ) {
			permissionRequestCode = mRequestInfoForCustomFace.fromGallery ? GRANT_PERMISSION_CAMERA_AND_CALL_CAMERA_BY_GALLERY : GRANT_PERMISSION_CAMERA_AND_CALL_CAMERA;
		}
		else {
			permissionRequestCode = GRANT_PERMISSION_CAMERA_AND_CALL_CAMERA;
		}

		if ( isCamPermissionGranted ) {
			// The stored source decides gallery or camera; without a request the camera is used.
			OnShowAvatarFaceCameraView(permissionRequestCode == GRANT_PERMISSION_CAMERA_AND_CALL_CAMERA_BY_GALLERY);
		}
		else {
			// Dialog built directly, so mConfirmDialog stays null.
			ConfirmDialog permissionDialog = new ConfirmDialog( this, 2 );
			permissionDialog.setTitleText( (String)null );

			permissionDialog.setMessage( getResources().getString( ResourceIds.StringRes.camera_access_required ) );

			permissionDialog.setPositiveButtonText( getResources().getString( ResourceIds.StringRes.confirm ) );
			permissionDialog.setNegativeButtonText( getResources().getString( ResourceIds.StringRes.cancel ) );

			final int requestCode = permissionRequestCode;
			ConfirmDialog.ButtonListener listener = new ConfirmDialog.ButtonListener() {
				@Override
				public void onPositiveClick(ConfirmDialog dialog) {
					// After the grant, onRequestPermissionsResult reopens the source chosen by
					// this code.
					ActivityCompat.requestPermissions(
							FittingActivity.this,
							new String[] { Manifest.permission.CAMERA },
							requestCode );
					dialog.dismiss();
				}

				@Override
				public void onNegativeClick(ConfirmDialog dialog) {
					dialog.dismiss();
				}
			};
			permissionDialog.setButtonListener(listener);

			permissionDialog.show();
		}
	}

	@Override
	public void OnClickCustomFaceDetailSettingButton() {
		// Same request code as the detect-points flow, so onActivityResult handles the result.
		int requestCode = 3;
		Context appContext = getApplicationContext();
		// The image path and points come from NetworkUtil; either being null only logs.
		String imageFilePath = NetworkUtil.getFaceImageFilePath(appContext);
		if ( imageFilePath != null ) {
			int[] detectPoints = NetworkUtil.getFaceDetectPoints(appContext);
			if ( detectPoints != null ) {
				Intent settingActivityIntent = new Intent( this, AvatarFaceSettingActivity.class );
				settingActivityIntent.putExtra("detecting_face_file_path", imageFilePath);
				settingActivityIntent.putExtra("detecting_face_points", detectPoints );
				// true makes onActivityResult skip the backup step and the failure handling for
				// non-OK results.
				FittingModeUtils.settings.useConfirmFlow = true; // given points: the screen confirms them
				startActivityForResult( settingActivityIntent, requestCode );
			}
			else {
				Log.e( TAG, "OnClickCustomFaceDetailSettingButton(), detectPoints is null" );
			}
		}
		else {
			Log.e( TAG, "OnClickCustomFaceDetailSettingButton(), imageFilePath is null" );
		}
	}

	@Override
	public void OnClickCustomFaceApplyButton() {
		// Commits the detected face. The profile is marked custom, with default head and skin
		// values when mSetCustomFaceWithSkinValue is set, then a thumbnail is captured and every
		// avatar file saved. Success deletes backups and returns to the requested view; failure
		// restores the old values and rolls back.
		final int gender = GetCurrentGender();
		final int age = GetCurrentAge();
		final FittingData curFittingData = GetFittingData( gender, age );

		final FittingProfile curProfile = curFittingData.avatarData;
		// Four values are backed up for the failure path.
		final boolean backupUseCustomFace = curProfile.avatar.useCustomFace;
		final int backupHeadType = curProfile.avatar.headType;
		final float backupSkinTone = curProfile.avatar.skinTone;
		final int backupSkinColor = curProfile.avatar.hueRgbColor;

		// Set before the screenshot so the capture and saved data both use the custom face.
		curProfile.avatar.useCustomFace = true;

		// A first-time custom face gets the default head, tone 0.5 and pure white hue.
		if ( mSetCustomFaceWithSkinValue ) {
			int headType = GetDefaultHeadTypeID( gender, age );
			curProfile.avatar.headType = headType;
			curProfile.avatar.skinTone = 0.5f;
			curProfile.avatar.hueRgbColor = NetworkUtil.rgbToColor(255, 255, 255);
		}
		// Cleared so a later apply keeps the values the user chose.
		mSetCustomFaceWithSkinValue = false;

		// The capture comes before the save so the stored thumbnail matches the new face.
		ProcessGetScreenShot( false, new Runnable() {
			@Override
			public void run() {
				// Looked up again after the capture, which may complete after a delay.
				FittingData curFittingData = GetFittingData( gender, age );
				final FittingProfile curProfile = curFittingData.avatarData;
				final Context applicationContext = getApplicationContext();
				// Saves every avatar data file and the DB entry.
				if ( SaveAllAvatarDataFilesAndUpdateDB( curProfile.avatar ) ) {
					// Backups are no longer needed once the new face is saved.
					if ( HasBackupCustomFaceData( applicationContext ) ) {
						if ( !DeleteAllBackupCustomFaceData( applicationContext ) ) {
							Log.e( TAG, "[JE] Failed to delete all backup custom face data!" );
						}
					}

					final int switchViewType;
					// Returns to the view that started the request, for example 2 for face shape;
					// without a request it goes to view 1.
					if ( mRequestInfoForCustomFace != null ) {
						switchViewType = mRequestInfoForCustomFace.mode;
					}
					else {
						Log.e(TAG, "[ERROR] :: OnClickCustomFaceApplyButton(), mRequestInfoForCustomFace is null");
						switchViewType = 1;
					}
					Log.d( TAG, "OnClickCustomFaceApplyButton()-, switch to viewType: " + switchViewType );

					// The request is dropped only after the view switch completes.
					SwitchCurrentModeAndUIwithViewType( switchViewType, new Runnable() {
						@Override
						public void run() {
							mRequestInfoForCustomFace = null;
						}
					} );
				}
				else {
					Log.e( TAG, "[ERROR] :: OnClickCustomFaceApplyButton - SaveAllAvatarDataFilesAndUpdateDB" );
					// restore the former values
					curProfile.avatar.useCustomFace = backupUseCustomFace;
					// The remaining backed-up fields are put back before the rollback.
					curProfile.avatar.headType = backupHeadType;
					curProfile.avatar.skinTone = backupSkinTone;
					curProfile.avatar.hueRgbColor = backupSkinColor;
					// Restores the previous face from its backup or sets the default head.
					CancelToChangeCustomFace();

					// Occurred Error! - Cancel this job.
					ShowConfirmDialog(
							null,
							getResources().getString( ResourceIds.StringRes.occurred_error_message ),
							1,
							getResources().getString( ResourceIds.StringRes.confirm ), null,
							new ConfirmDialog.ButtonListener() {
								@Override
								public void onPositiveClick(ConfirmDialog dlg) {
									if ( mConfirmDialog != null ) {
										mConfirmDialog.dismiss();
										mConfirmDialog = null;
									}
								}

								@Override
								public void onNegativeClick(ConfirmDialog dlg) {
								}
							});
					// The request is dropped after a failed apply, so no retry source remains.
					mRequestInfoForCustomFace = null;
				}
			}
		} );
	}

	@Override
	public boolean OnSelectCategory(int index) {
		// While a download runs the selection is refused, and the false return tells the view
		// about it.
		if ( mDownloadClothDataTask != null
				&& mDownloadClothDataTask.getStatus() == AsyncTask.Status.RUNNING ) {
			Log.e(TAG, "mDownloadClothDataTask is running");
			return false;
		}

		// index is a category id, not a position; it is matched against the ids to find
		// selectedIndex.
		if ( mMainClothesAndCategoryListView != null ) {
			FittingData curFittingData = GetFittingData( GetCurrentGender(), GetCurrentAge() );
			// When no category has that id, selectedIndex keeps its old value.
			for(int i=0; i<curFittingData.categories.size(); i++ ) {
				if ( curFittingData.categories.get(i).id == index ) {
					curFittingData.selectedIndex = i;
					break;
				}
			}

			ArrayList<ClothesListView.ClothesItem> selectedClothesItemByCategory;
			// Position 0 is "all", so its items come from key -1.
			if ( curFittingData.selectedIndex == 0 ) {
				selectedClothesItemByCategory = curFittingData.clothesByCategory.get(-1);
			}
			else {
				// Other categories are looked up by the id passed in.
				selectedClothesItemByCategory = curFittingData.clothesByCategory.get(index);
			}
			// Marks worn items and fetches metadata for items without it.
			SetClothesListViewItems(selectedClothesItemByCategory, curFittingData.selectedItemIds);
			return true;
		}
		else {
			Log.e( TAG, "OnSelectCategory(), mMainClothesAndCategoryListView is null" );
			return false;
		}
	}

	@Override
	public void OnAddClothes() {
		// Maps the current character to the strings passed to OnShowProductList: gender 2 is
		// "man", anything else "woman"; age 1 is "early", anything else "middle".
		String gender = "woman";
		if ( GetCurrentGender() == 2 ) {
			gender = "man";
		}

		String ageStr = "middle";
		if ( GetCurrentAge() == 1 ) {
			ageStr = "early";
		}
		OnShowProductList(gender, ageStr);
	}

	@Override
	public void OnDownloadStartClothesData(ClothesListView.ClothesItem item) {
		// The list view starts downloads through the same path as the other callers.
		DownloadClothesData(item);
	}

	@Override
	public void OnDownloadCancelClothesData(ClothesListView.ClothesItem item) {
		// Stops the running download only when it belongs to this item's cloth id.
		if ( mDownloadClothDataTask != null
			&& mDownloadClothDataTask.getClothIndex() == item.info.id ) {
			mDownloadClothDataTask.stopTaskImmediately();
		}
	}

	@Override
	public void OnFittingClothesItem( ClothesListView.ClothesItem item ) {
		// -1 is sent when the item was unselected, which clears its category slot.
		int sendClothingId = -1;
		final int categoryId = item.info.category;
		final int clothId = item.info.id;

		// A newly selected item is worn, and its id is logged when online.
		if ( item.selected ) {
			sendClothingId = item.info.id;
			if(FittingModeUtils.isNetworkAvailable(getApplicationContext())) {
				// The log category depends on the static room mode: "REAL_THUMB_CLI" for real and
				// "AVATAR_THUMB_CLI" for avatar.
				String genderAndAgeUITag = sFittingRoomMode == 0 ? "REAL_THUMB_CLI" : "AVATAR_THUMB_CLI";

				String gender = "w";
				if ( GetCurrentGender() == 2 ) {
					gender = "m";
				}
				// Label example: a boy wearing item 42 gives "k" + "m" + 42 = "km42". It uses
				// item.id, while the wear call uses info.id.
				String pre = "";
				if(GetCurrentAge()==1){
					pre = "k";
				}
				RemoteLogger.sendLog(genderAndAgeUITag,pre+gender+ item.id);
			}
		}
		// The category comes from the item's cloth info.
		SetClothID(categoryId, sendClothingId, null);
	}

	@Override
	public void OnBuyClothesItem(ClothesListView.ClothesItem item) {
		// Uses the id from the item's cloth info.
		GoToBuyClothesView(item.info.id);
	}

	// Wish List Start
	
	@Override
	public void OnDeleteClothesItem(ClothesListView.ClothesItem selectedItem)
	{
		// Removes a wish list item from the current character and, for a both-genders item, from
		// the other gender at the same age, then tells the subclass through OnRemoveClothes.
		ArrayList<FittingData> actionTargetData = new ArrayList<FittingData>();
		int gender = GetCurrentGender();
		int age = GetCurrentAge();
		// The current character always comes first.
		actionTargetData.add(GetFittingData(gender, age));
		// NOTE: items for both genders are also kept in the other gender's data
		if (selectedItem.version == 3)
		{
			// Both-genders items (version 3) are also stored in the other gender's data.
			actionTargetData.add(gender == 2 ? GetFittingData(1, age)
				: GetFittingData(2, age));
		}
		// One pass per target character.
		int num = actionTargetData.size();
		for (int i = 0; i < num; i++)
		{
			FittingData data = actionTargetData.get(i);
			if (data != null)
			{
				// The cloth's category is used as the slot in selectedItemIds.
				int partsID = selectedItem.info.category;

				// A worn item is taken off before it is removed.
				if (selectedItem.info.id == data.selectedItemIds[partsID])
				{
					// SetClothID works on the character now shown, including on the pass for the
					// other gender.
					SetClothID(selectedItem.info.category, -1, null);
				}
				
				// Called once per target character, so twice for a both-genders item.
				RemoveClothItem(selectedItem.info.id);
				
				// optionIds can repeat ids; contains is checked before each removal.
				ArrayList<Integer> clothesCategoryIds = selectedItem.optionIds;
				int categoryNum = clothesCategoryIds.size();
				for (int j = 0; j < categoryNum; j++)
				{
					int categoryId = clothesCategoryIds.get(j);
					ArrayList<ClothesListView.ClothesItem> items = data.clothesByCategory.get(categoryId);
					if (items != null)
					{
						if (items.contains(selectedItem))
						{
							items.remove(selectedItem);
						}
					}
				}
				
				// Finally removed from the -1 list, which lists every wish item.
				ArrayList<ClothesListView.ClothesItem> wishlists = data.clothesByCategory.get(-1);
				if (wishlists != null)
				{
					if (wishlists.contains(selectedItem))
					{
						wishlists.remove(selectedItem);
					}
				}
			}
			else
			{
				Log.e(TAG, "ERROR :: Not found data");
			}
		}
		// The subclass receives the JSON built by MakeRemoveItemJson, for example
		// remove_wishlist?data={"uuid":"42"}.
		OnRemoveClothes(MakeRemoveItemJson(selectedItem.info.id));
	}
	
	private void DeleteClothID(int id)
	{
		// Called from RemoveWishList for each parsed id, across all characters.
		ClothesListView.ClothesItem removeItem = null;
		// removeItem is declared outside this loop and reset after each cleanup, so every
		// FittingData whose wish list holds the id is cleaned up.
		for (FittingData data : mFittingDataList)
		{
			// The wish list is kept under category -1
			ArrayList<ClothesListView.ClothesItem> items = data.clothesByCategory.get(-1);
			// Matching is on the wish-list item's own id, not on info.id, although info.id is
			// what is unselected and removed below.
			if (items != null && !items.isEmpty())
			{
				for (ClothesListView.ClothesItem item : items)
				{
					if (item.id == id)
					{
						removeItem = item;
						break;
					}
				}
			}
			
			if (removeItem != null)
			{
				// As in OnDeleteClothesItem, the cloth's category is the worn slot.
				int partsID = removeItem.info.category;
				
				if (removeItem.info.id == data.selectedItemIds[partsID])
				{
					SetClothID(removeItem.info.category, -1, null);
				}
				
				// Runs once for each character that held the item.
				RemoveClothItem(removeItem.info.id);
				
				// The item is removed from each category it was listed under, then from the -1
				// list.
				ArrayList<Integer> clothesCategoryIds = removeItem.optionIds;
				int categoryNum = clothesCategoryIds.size();
				for (int j = 0; j < categoryNum; j++)
				{
					int categoryId = clothesCategoryIds.get(j);
					items = data.clothesByCategory.get(categoryId);
					if (items != null)
					{
						if (items.contains(removeItem))
						{
							items.remove(removeItem);
						}
					}
				}
				
				items = data.clothesByCategory.get(-1);
				if (items != null)
				{
					if (items.contains(removeItem))
					{
						items.remove(removeItem);
					}
				}
				
				// removeItem is reset so the remaining entries are searched for their own copy of
				// the item.
				removeItem = null;
			}
		}
	}
	
	private void RemoveWishList(ArrayList<String> newWishList)
	{
		// Removes the listed ids from the wish list and re-sends the current selection; null or
		// empty input returns at once.
		if ( newWishList == null || newWishList.isEmpty())
		{
			return;
		}
		
		// Entries are numeric strings; any that fails to parse is skipped.
		for ( int i = 0; i < newWishList.size() ; i++ )
		{
			try
			{
				// Each id is removed from every character that holds it.
				int dbId = Integer.parseInt(newWishList.get(i));
				DeleteClothID(dbId);
			} catch( NumberFormatException e )
			{
				// A non-numeric entry is skipped without a report.
				continue;
			}
		}
	
		// The current character's view is refreshed afterwards.
		final FittingData fittingData = GetFittingData(GetCurrentGender(), GetCurrentAge());
		if (fittingData != null )
		{
			// Reads the selected category; for position 0 the id is -1, the whole wish list.
			CategoryListView.CategoryItem category = fittingData.categories
					.get(fittingData.selectedIndex);
			final ArrayList<ClothesListView.ClothesItem> items = fittingData.clothesByCategory
					.get(category.id);
			// The selection is re-sent because a removed item may have been worn; the list is
			// updated once that finishes.
			SetClothList(fittingData.selectedItemIds, new Runnable()
			{
				@Override
				public void run()
				{
					SetClothesListViewItems(items, fittingData.selectedItemIds);
				}
			});
		}
		else
		{
			Log.e(TAG, "ERROR :: Not found fittingData.");
		}
	}
	
	
	private String MakeBuyItemJson(int clothID)
	{
		// The body size sent with an order comes from the current real video's download item.
		int dbID = GetFittingData(GetCurrentGender(), GetCurrentAge()).avatarData.realId;
		
		AvatarManager avatarManager = AvatarManager.getInstance(FittingActivity.this);
		AvatarManager.DownloadItem mirrorVideoItem = avatarManager.getDownloadItem(dbID);
		// Example: cloth 42 with body size "M" gives order?data={"uuid":"42","bodysize":"M"}.
		String mirrorVideo = mirrorVideoItem.bodySize;
		// A "FREE" body size is replaced by the default mirror video's size.
		if ( mirrorVideoItem.bodySize.equals("FREE"))
		{
			int defaultMirrorVideoID = GetDefaultMirrorVideoID(GetCurrentGender(), GetCurrentAge());
			AvatarManager.DownloadItem defaultMirrorVideoItem = avatarManager.getDownloadItem(defaultMirrorVideoID);
			mirrorVideo = defaultMirrorVideoItem.bodySize;
		}
		String json = null;
		try
		{
			JSONObject jsonData = new JSONObject();
			// The uuid is sent as a string.
			jsonData.put("uuid", String.valueOf(clothID));
			jsonData.put("bodysize", mirrorVideo);
			// A JSONException leaves json null.
			json = "order?data=" + jsonData.toString();
		} catch( JSONException e )
		{
			e.printStackTrace();
		}
		return json;
	}
	
	private String MakeRemoveItemJson(int clothID)
	{
		String json = null;
		try
		{
			JSONObject jsonData = new JSONObject();
			jsonData.put("uuid", String.valueOf(clothID));
			// Same shape as the order JSON without body size; null on a JSONException.
			json = "remove_wishlist?data=" + jsonData.toString();
		} catch( JSONException e )
		{
			e.printStackTrace();
		}
		return json;
	}
	
	private void GoToBuyClothesView(final int clothId)
	{
		// Online: pass the order to the subclass and log it. Offline: banner and a retry/cancel
		// dialog.
		if (FittingModeUtils.isNetworkAvailable(this))
		{
			OnBuyClothes(MakeBuyItemJson(clothId));

			int gender = GetCurrentGender();
			int age = GetCurrentAge();

			// The log category depends on the static room mode.
			String category = (sFittingRoomMode == 0) ? "REAL_BUY_CLI"
					: "AVATAR_BUY_CLI";
			String label = "";
			// Label example: gender 1, age 1 buying cloth 42 gives "kw42"; gender 2, age 2 gives
			// "m42".
			if (gender == 2)
			{
				label = age == 1 ? "km" : "m";
			}
			else
			{
				label = age == 1 ? "kw" : "w";
			}
			label += clothId;
			
			RemoteLogger.sendLog(category, label);
		}
		else
		{
			// Retry calls this method again with the same id.
			ShowOfflineModeView();
			// NOTE: 취소를 누르면 동작을 수행하지 않으므로.
			ShowConfirmDialog(getResources().getString(ResourceIds.StringRes.network_error_title),
					getResources().getString(ResourceIds.StringRes.network_error_message),
					2,
					getResources().getString(ResourceIds.StringRes.retry),
					getResources().getString(ResourceIds.StringRes.cancel),
					new ConfirmDialog.ButtonListener()
					{
						@Override
						public void onPositiveClick(ConfirmDialog dialog)
						{
							if (mConfirmDialog != null)
							{
								mConfirmDialog.dismiss();
								mConfirmDialog = null;
							}
							GoToBuyClothesView(clothId);
						}
						
						@Override
						public void onNegativeClick(ConfirmDialog dialog)
						{
							if (mConfirmDialog != null)
							{
								mConfirmDialog.dismiss();
								mConfirmDialog = null;
							}
						}
					});
		}
	}
	
	// Wish List End

	@Override
	public void OnBodySizeSettingProgressChanged(int bodyPart, float currentValue)
	{
		// Live preview while dragging; nothing is saved.
		SetBodySize(bodyPart, currentValue, false, null);
	}
	
	@Override
	public BodySizeData OnBodySizeSettingStopTracking(int bodyPart, float currentValue)
	{
		Log.d(TAG, "OnBodySizeSettingStopTracking, bodyPart: " + bodyPart
				+ ", currentValue: " + currentValue);
		// On release the value is saved; the full body size comes back for the view, or null when
		// the FittingView refused.
		return SetBodySize(bodyPart, currentValue, true, null) ? GetCurrentBodySizeAll()
				: null;
	}
	
	@Override
	public double GetBodySizeMinThresholdValue(int bodyPart)
	{
		// Passes through the FittingView's per-part range for the seekbars.
		return GetCurrentBodyThresHoldMinValue(bodyPart);
	}
	
	@Override
	public double GetBodySizeMaxThresholdValue(int bodyPart)
	{
		return GetCurrentBodyThresHoldMaxValue(bodyPart);
	}
	
	@Override
	public BodySizeData OnClickGoToDetailedBodySizeSettingMenuButton()
	{
		// The detailed menu starts from the sizes currently shown.
		return GetCurrentBodySizeAll();
	}
	
	@Override
	public void OnClickBodySizeSettingButton(int buttonType,
			final BodySizeData bodySize)
	{
		// Button 1 captures a thumbnail and saves bodySize to the profile; any other button
		// cancels and reapplies the stored size.
		Log.d(TAG, "OnClickBodySizeSettingButton, buttonType: " + buttonType);
		// Ignored while the wait dialog is up or the view is busy.
		if (mCircleDialog == null && IsWorkingFittingView() == false)
		{
			// Confirm
			if (buttonType == 1)
			{
				// NOTE: 기본 모습 썸네일 갱신
				final int gender = GetCurrentGender();
				// Captured now so the callback saves the edited character.
				final int age = GetCurrentAge();
				ProcessGetScreenShot(false, new Runnable()
				{
					@Override
					public void run()
					{
						FittingProfile bindAvatarData = GetFittingData(gender, age).avatarData;
						// The profile keeps a reference to the BodySizeData object given by the
						// view.
						bindAvatarData.avatar.bodySize = bodySize;
						// A successful save returns to the avatar setting menu.
						if (SaveAvatarThumbnailFileAndUpdateDB(bindAvatarData.avatar))
						{
							SwitchCurrentModeAndUIwithViewType(1, null);
						}
						else
						{
							Log.e(TAG, "[ERROR] :: OnClickBodySizeSettingButton - confirm, SaveAvatarThumbnailFileAndUpdateDB");
							// A failed save reapplies the stored body size. The profile field set
							// two lines above is not restored.
							CancelAvatarSettingMenuItem(mCurrentViewType);
							ShowConfirmDialog(null,
									getResources().getString(ResourceIds.StringRes.occurred_error_message),
									1,
									getResources().getString(ResourceIds.StringRes.confirm), null,
									new ConfirmDialog.ButtonListener()
									{
										@Override
										public void onNegativeClick(ConfirmDialog dialog) {}
										
										@Override
										public void onPositiveClick(ConfirmDialog dialog)
										{
											if (mConfirmDialog != null)
											{
												mConfirmDialog.dismiss();
												mConfirmDialog = null;
											}
										}
									});
						}
					}
				});
			}
			// Cancel
			else
			{
				CancelAvatarSettingMenuItem(mCurrentViewType);
			}
		}
		else
		{
			Log.e(TAG, "OnClickBodySizeSettingButton - FittingView is working");
		}
	}

	/**
	 * Show Circle Shape Progress
	 */
	private void ShowCircleDialog()
	{
		// Reuses an existing dialog, so repeated calls keep one wait dialog.
		if (mCircleDialog == null)
		{
			mCircleDialog = new WaitDialog(this, 0);
		}
		if (mCircleDialog != null)
		{
			// Back cannot dismiss it; only DismissCircleDialog or the callbacks that null it can.
			mCircleDialog.setCancelable(false);
			mCircleDialog.show();	
		}
	}

	/**
	 * Dismiss progress dialog
	 */
	private void DismissCircleDialog()
	{
		// Dismisses when showing and always drops the reference, so the busy checks pass again.
		if (mCircleDialog != null)
		{
			if (mCircleDialog.isShowing())
			{
				mCircleDialog.dismiss();	
			}
			mCircleDialog = null;
		}
	}
	
	@Override
	public void OnStartAsyncWork()
	{
		// Every async job in the superclass shows the wait dialog.
		super.OnStartAsyncWork();
		ShowCircleDialog();
	}
	
	@Override
	public void OnFinishAsyncWork(Runnable runnable)
	{
		// The dialog stays up while a metadata request is running so RequestWishList's dialog is
		// not cut short.
		super.OnFinishAsyncWork(runnable);
		if(mClothDataTask == null){
			DismissCircleDialog();
		}
		// runnable runs only while the activity is alive.
		if (mActivityRootView != null)
		{
			if (runnable != null)
				runnable.run();
		}
		else
		{
			Log.w(TAG, "[L] Activity destroy.");
		}
	}

	@Override
	public void OnResultCustomFace(TaskResult result)
	{
		// Continues after the custom face data has been created. On success it previews the face:
		// in the fitting menu (view 6) when the editor is enabled, otherwise by applying and
		// saving directly. On failure it rolls back and shows a dialog. Every path deletes the
		// temp BMP and clears mCustomFaceWorker.
		Log.d(TAG, "OnResultCustomFace()+");
		// Stays true unless a success branch below sets it false.
		boolean hasError = true;
		if (result != null && mFittingView != null)
		{
			// -1 means the data was created; the face files must also exist on disk.
			if (result.resultCode == -1)
			{
				final int gender = GetCurrentGender();
				final int age = GetCurrentAge();
				hasError = !HasCustomFaceData(gender, age);
				if (!hasError)
				{
					FittingProfile profile = GetFittingData(gender, age).avatarData;
					int headTypeIndex = -1;
					// An avatar that already had a custom face keeps its head type; otherwise the
					// default head is used and the apply step also resets skin values.
					if (profile.avatar.useCustomFace)
					{
						mSetCustomFaceWithSkinValue = false;
						headTypeIndex = GetHeadIndexByType(profile.avatar.headType, gender, age);
					}
					else
					{
						mSetCustomFaceWithSkinValue = true;
						headTypeIndex = GetDefaultHeadTypeIndex(gender, age);
					}
					
					// The editor setting decides whether the user reviews the face in the fitting
					// menu before applying.
					if (AppUtils.config.showCustomFaceEditor)
					{
						// Already in view 6 (a retry): the head is updated in place and the retry
						// text refreshed.
						if (mCurrentViewType == 6)
						{
							hasError = !SetAvatarHeadType(headTypeIndex, true, new Runnable()
							{
								@Override
								public void run()
								{
									if (mBottomContainer != null)
									{
										int childCount = mBottomContainer.getChildCount();
										for (int i = 0; i < childCount; i++)
										{
											View child = mBottomContainer.getChildAt(i);
											if (child != null && child instanceof FittingMenuView)
											{
												((FittingMenuView) child)
													.setRetryText(mRequestInfoForCustomFace != null
															? mRequestInfoForCustomFace.fromGallery : false);
												break;
											}
										}
									}
								}
							});
							if (hasError)
							{
								Log.e(TAG, "[ERROR] :: failed to SetAvatarHeadType");
							}
						}
						else
						{
							// From another view: switch to mode 6 with the new head, then build
							// the fitting menu.
							hasError = !SetAvatarHeadTypeWithChangeAvatarMode(6, headTypeIndex, true, new Runnable()
							{
								@Override
								public void run()
								{
									mCurrentViewType = 6;
									SwitchCurrentUIView();
								}
							});
							if (hasError)
							{
								Log.e(TAG, "[ERROR] :: failed to SetAvatarHeadTypeWithChangeAvatarMode");
							}
						}
					}
					else
					{
						// Without a request the avatar setting menu (1) is the target view.
						int selectedMode = (mRequestInfoForCustomFace != null) ? mRequestInfoForCustomFace.mode : 1;
						final int targetViewType = selectedMode;
						
						// Applies and saves the face once the head preview has loaded.
						Runnable applyRunnable = new Runnable()
						{
							@Override
							public void run()
							{
								FittingProfile bindAvatarData = GetFittingData(gender, age).avatarData;
								boolean oldData = bindAvatarData.avatar.useCustomFace;
								int oldHeadIndex = bindAvatarData.avatar.headType;
								float oldHeadZoom = bindAvatarData.avatar.skinTone;
								int oldSkinHue = bindAvatarData.avatar.hueRgbColor;
								
								// Same value changes as OnClickCustomFaceApplyButton, including
								// the defaults for a first custom face.
								bindAvatarData.avatar.useCustomFace = true;
								if (mSetCustomFaceWithSkinValue)
								{
									int headTypeID = GetDefaultHeadTypeID(gender, age);
									bindAvatarData.avatar.headType = headTypeID;
									bindAvatarData.avatar.skinTone = 0.5f;
									bindAvatarData.avatar.hueRgbColor = NetworkUtil.rgbToColor(255, 255, 255);
								}
								mSetCustomFaceWithSkinValue = false;
								
								// The UI goes to the requested view before the thumbnail is
								// captured.
								mCurrentViewType = targetViewType;
								SwitchCurrentUIView();
								
								ProcessGetScreenShot(false, new Runnable()
								{
									@Override
									public void run()
									{
										FittingProfile writeAvatarData = GetFittingData(gender, age).avatarData;
										// Saves every avatar file and the DB entry after the
										// capture.
										if (SaveAllAvatarDataFilesAndUpdateDB(writeAvatarData.avatar))
										{
											Context context = getApplicationContext();
											if (HasBackupCustomFaceData(context))
											{
												boolean deletedBackup = DeleteAllBackupCustomFaceData(context);
												if (deletedBackup == false)
												{
													Log.e(TAG, "[JE] Failed to delete all backup custom face data!");
												}
											}
											mRequestInfoForCustomFace = null;
										}
										else
										{
											Log.e(TAG, "[ERROR] :: OnClickCustomFaceApplyButton - SaveAllAvatarDataFilesAndUpdateDB");
											// A failed save restores the four saved values, rolls
											// back and shows an error.
											writeAvatarData.avatar.useCustomFace = oldData;
											writeAvatarData.avatar.headType = oldHeadIndex;
											writeAvatarData.avatar.skinTone = oldHeadZoom;
											writeAvatarData.avatar.hueRgbColor = oldSkinHue;

											CancelToChangeCustomFace();
											Resources defRes = getResources();
											ShowConfirmDialog(null,
													defRes.getString(ResourceIds.StringRes.occurred_error_message),
													1,
													defRes.getString(ResourceIds.StringRes.confirm), null,
													new ConfirmDialog.ButtonListener()
													{
														@Override
														public void onNegativeClick(ConfirmDialog dialog) {}
														
														@Override
														public void onPositiveClick(ConfirmDialog dialog)
														{
															if (mConfirmDialog != null)
															{
																mConfirmDialog.dismiss();
																mConfirmDialog = null;
															}
														}
													});
											mRequestInfoForCustomFace = null;
										}
									}
								});
							}
						};
						
						// Avatar mode used while the custom face is applied
						int changeMode;
						// Request mode 2 (face shape) uses FittingView mode 4 and mode 4 (color)
						// uses mode 5, as in SwitchCurrentModeAndUIwithViewType; other requests
						// use mode 2.
						switch (selectedMode)
						{
							case 2:
								changeMode = 4;
								break;
							case 4:
								changeMode = 5;
								break;
							default:
								changeMode = 2;
								break;
						}
						
						// A false return marks an error, handled below.
						hasError = !SetAvatarHeadTypeWithChangeAvatarMode(changeMode, headTypeIndex, true, applyRunnable);
						if (hasError)
						{
							Log.e(TAG, "[ERROR] :: fail to SetAvatarHeadTypeWithChangeAvatarMode");
						}
					}
				}
				else
				{
					Log.e(TAG, "[ERROR] :: NOT found custom face data.");
				}
			}
			else
			{
				Log.e(TAG, "[ERROR] :: resultCode - " + result.resultCode);
			}
		}
		else
		{
			Log.e(TAG, "[ERROR] :: result is null");
		}
		
		if (hasError)
		{
			// Every failure rolls the face back first.
			CancelToChangeCustomFace();
			// Code 4 here carries the needed bytes in result.extra and shows the space dialog;
			// other codes show the generic error.
			if (result != null && result.resultCode == 4)
			{
				long invalidMemory = 0;
				if (result.extra != null && (result.extra instanceof Long))
				{
					invalidMemory = ((Long) result.extra).longValue();
				}
				
				ShowNoSpaceErrorDialog(invalidMemory, new ConfirmDialog.ButtonListener()
				{
					@Override
					public void onNegativeClick(ConfirmDialog dialog) {}
					
					@Override
					public void onPositiveClick(ConfirmDialog dialog)
					{
						if (mConfirmDialog != null)
						{
							mConfirmDialog.dismiss();
							mConfirmDialog = null;
						}
					}
				});
			}
			else
			{
				ShowConfirmDialog(null,
						getResources().getString(ResourceIds.StringRes.occurred_error_message),
						1,
						getResources().getString(ResourceIds.StringRes.confirm), null,
						new ConfirmDialog.ButtonListener()
						{
							@Override
							public void onNegativeClick(ConfirmDialog dialog) {}
							
							@Override
							public void onPositiveClick(ConfirmDialog dialog)
							{
								if (mConfirmDialog != null)
								{
									mConfirmDialog.dismiss();
									mConfirmDialog = null;
								}
							}
						});
			}
			// The request is dropped after any failure.
			mRequestInfoForCustomFace = null;
		}
		
        // Runs on every path, so the temp BMP never outlives the result.
        if (mFaceBitmapFile != null)
        {
            if (mFaceBitmapFile.exists())
            {
                mFaceBitmapFile.delete();
            }
            mFaceBitmapFile = null;
        }
		// Clearing the worker allows the next face job.
		mCustomFaceWorker = null;
	}

	//==========================================================
	// Public API
	//==========================================================
	
	public abstract int GetDefaultAvatarID(int gender, int age);
	
	/**
	 * The category JSON read by onCreate; an empty result makes GenerateFittingModeData use the
	 * stored copy.
	 */
	public abstract String GetCategoryList();
	
	/**
	 * These accessors dereference the character's slot, so they require that character's data to
	 * exist.
	 */
	public int GetHeadTypeIndex(int gender, int age)
	{
		return GetHeadIndexByType(GetFittingData(gender, age).avatarData.avatar.headType, gender, age);
	}
	
	public int GetHairTypeIndex(int gender, int age)
	{
		return GetHairIndexByType(GetFittingData(gender, age).avatarData.avatar.hairType, gender, age);
	}
	
	/**
	 * Reads the profile flag, not the files; HasCustomFaceData is the separate check for face
	 * data.
	 */
	public boolean HasCustomFace(int gender, int age)
	{
		return  GetFittingData(gender, age).avatarData.avatar.useCustomFace;
	}
	
	public String GetAvatarDataFolderName(int gender, int age)
	{
		return  GetFittingData(gender, age).avatarData.avatar.type;
	}
	
	public float GetAutoNormalizedColor(int gender, int age)
	{
		return  GetFittingData(gender, age).avatarData.avatar.skinTone;
	}
	
	public int GetHueRGBColor(int gender, int age)
	{
		return  GetFittingData(gender, age).avatarData.avatar.hueRgbColor;
	}
	
	public BodySizeData GetBodySizeData(int gender, int age)
	{
		return  GetFittingData(gender, age).avatarData.avatar.bodySize;
	}
	
	/**
	 * Only the address and session id are stored; userDbIndex is not used.
	 */
	public void SetStatisticsServerInfo(String serverAddr, String sessionId, int userDbIndex)
	{
		FittingModeUtils.settings.serverUrl = serverAddr;
		FittingModeUtils.settings.sessionId = sessionId;
	}
	
	public abstract boolean GetFPSMode();
	
	public abstract int GetDefaultMirrorVideoID(int gender, int age);
	
	public abstract void OnBuyClothes(String productInfo);
	
	public abstract String OnEnterToFitRoom(String roomInfo);
	
	public abstract ArrayList<String> OnRemoveClothes(String clothesInfo);
	
	public abstract void OnShowAvatarFaceCameraView(boolean fromGallery);
	
	public abstract void OnShowItemList(int itemType, String itemInfo);
	
	public abstract void OnShowProductList(String productInfo, String extraInfo);
	
	/**
	 * Index and type conversions for head and hair, done by AvatarHelper for the given character.
	 */
	private int GetHeadTypeByIndex(int index, int gender, int age)
	{
		return AvatarHelper.getHeadType(this, index, gender, age);
	}
	
	private int GetHairTypeByIndex(int index, int gender, int age)
	{
		return AvatarHelper.getHairType(this, index, gender, age);
	}
	
	private int GetHeadIndexByType(int type, int gender, int age)
	{
		return AvatarHelper.getHeadIndexByType(this, type, gender, age);
	}
	
	private int GetHairIndexByType(int type, int gender, int age)
	{
		return AvatarHelper.getHairIndexByType(this, type, gender, age);
	}
	
	/**
	 * Index of head type 2 when the character has it, otherwise index 0.
	 */
	private int GetDefaultHeadTypeIndex(int gender, int age)
	{
		return AvatarHelper.hasHeadType(this, 2, gender, age) ?
				GetHeadIndexByType(2, gender, age) : 0;
	}
	
	/**
	 * Head type 2 when the character has it, otherwise the type at index 0; the partner of
	 * GetDefaultHeadTypeIndex.
	 */
	private int GetDefaultHeadTypeID(int gender, int age)
	{
		return !AvatarHelper.hasHeadType(this, 2, gender, age) ?
				GetHeadTypeByIndex(0, gender, age) : 2;
	}
	
	//==========================================================
	// Listeners
	//==========================================================

	@Override
	public void OnOccurError(final TaskResult result)
	{
		// Maps superclass errors to dialogs: codes 0 to 3 generic, 4 out of space, 10, 13 and 14
		// network. Other codes show nothing.
		String title = null, message = null, posBtnText = null, negBtnText = null;
		ButtonListener listener = null;
		Resources resources = getResources();
		// result must be non-null; its code is read at once.
		switch(result.resultCode)
		{
			case 0:
			case 1:
			case 2:
			case 3:
				title = "Unknown Error";
				message = "Error code : " + result.resultCode;
				posBtnText = resources.getString(StringRes.confirm);
				listener = new ButtonListener() {
					@Override
					public void onPositiveClick(ConfirmDialog dialog) {
						if(mConfirmDialog != null) {
							mConfirmDialog.dismiss();
							mConfirmDialog = null;
						}
					}
					@Override
					public void onNegativeClick(ConfirmDialog dialog) {}
				};
				break;
			// Code 4 formats the Long in extra as the needed size, or shows "0" without one.
			case 4:
				String formattedSize = "0";
				if(result.extra != null && result.extra instanceof Long) {
					formattedSize = FittingModeUtils.formatSize((long) result.extra);
				}
			
				title = resources.getString(StringRes.out_of_memory_title);
				message = String.format(getResources().getString(StringRes.out_of_memory_message), formattedSize);
				
				posBtnText = resources.getString(StringRes.confirm);
				listener = new ConfirmDialog.ButtonListener() {
					@Override
					public void onPositiveClick(ConfirmDialog dialog) {
						if(mConfirmDialog != null) {
							mConfirmDialog.dismiss();
							mConfirmDialog = null;
						}
					}
					@Override
					public void onNegativeClick(ConfirmDialog dialog) {}
				};
				break;
			// Network errors also show the offline banner; unlike the download listener, only a
			// confirm button is offered.
			case 10:
			case 13:
			case 14:
				ShowOfflineModeView();
				title = resources.getString(StringRes.network_error_title);
				message = resources.getString(StringRes.network_error_message);
				posBtnText = resources.getString(StringRes.confirm);
				listener = new ButtonListener() {
					@Override
					public void onPositiveClick(ConfirmDialog dialog) {
						if(mConfirmDialog != null) {
							mConfirmDialog.dismiss();
							mConfirmDialog = null;
						}
					}
					@Override
					public void onNegativeClick(ConfirmDialog dialog) {}
				};
				break;
		}
		// Single-button dialog, so negBtnText is not used.
		if(title != null && message != null && listener != null) {
			ShowConfirmDialog(title, message, 1, posBtnText, negBtnText, listener);
		}
	}
	
	@Override
	public void OnClothChange(int[] clothesIDArray)
	{
		// Copies the FittingView's worn ids into the current character and updates the list view.
		if(clothesIDArray != null)
		{
			// Skipped before the list view or the data exist.
			if(mMainClothesAndCategoryListView != null && mFittingDataList != null)
			{
				FittingData fittingData = GetFittingData(GetCurrentGender(), GetCurrentAge());
				if(fittingData != null)
				{
					// The array must have at most five entries; a longer one makes this copy throw
					// ArrayIndexOutOfBoundsException.
					for(int i=0; i<clothesIDArray.length; ++i) {
						fittingData.selectedItemIds[i] = clothesIDArray[i];
					}
					// Passes the stored array so the view and data show the same selection.
					mMainClothesAndCategoryListView.updateClothesList(fittingData.selectedItemIds);
				}
			}
		}
		else Log.e(TAG, "OnClothChange(), [ERROR] :: clothesIDArray is null");
	}
	
	@Override
	public void OnOneClick()
	{
		// Single tap priority: disable the clothes list when it has clothes; else cycle the
		// background in avatar mode 1 when enabled; else toggle the tools in view 0.
		Log.i(TAG, "OnOneClick()");
		
		// The superclass handles the tap first.
		super.OnOneClick();
		
		if(mMainClothesAndCategoryListView != null && mMainClothesAndCategoryListView.hasClothes()) {
			mMainClothesAndCategoryListView.setClothesEnabled(false);
		}else if(FittingModeUtils.settings.useBackgroundImages && GetCurrentMode() == 1) {
			// Example: index 5 with six backgrounds gives 6 % 6 = 0, the first image.
			mBackgroundImageIndex = (++mBackgroundImageIndex)%mBackgroundImageResArray.length;
			SetBackgroundBGBitmap(BitmapFactory.decodeResource(getResources(),
					mBackgroundImageResArray[mBackgroundImageIndex]));
		} else if(mCurrentViewType == 0) {
			// The toggle uses the flag written by ShowAllFittingTools.
			ShowAllFittingTools(mIsShowingAllFittingTools ? false : true);
		}
	}
	
	@Override
	public void OnDoubleClick()
	{
		// Double tap resets the camera in views 0, 1 and 5, only while the static room mode is
		// avatar.
		Log.i(TAG, "OnDoubleClick()");
		
		super.OnDoubleClick();
		
		// The superclass handles the double tap first.
		if(mCurrentViewType == 0 ||
			mCurrentViewType == 1 ||
			mCurrentViewType == 5){
			// Real mode (0) ignores the reset.
			if(sFittingRoomMode != 0) {
				ResetCamera(null);
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Reopens the camera or gallery after a grant; a denial does nothing, and unknown codes go
		// to the superclass.
		switch(requestCode)
		{
		case GRANT_PERMISSION_CAMERA:
		case GRANT_PERMISSION_CAMERA_AND_CALL_CAMERA:
			// When no stored request exists, codes 0 and 1 open the camera view and code 2 opens the
			// gallery. A stored request's fromGallery overrides both.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// Requires at least one result, and the first must be GRANTED.
				if(mRequestInfoForCustomFace != null)
				{
					OnShowAvatarFaceCameraView(mRequestInfoForCustomFace.fromGallery);
				}else
				{
					OnShowAvatarFaceCameraView(false);
				}
			}
			break;
		case GRANT_PERMISSION_CAMERA_AND_CALL_CAMERA_BY_GALLERY:
			// Same grant test for the gallery code.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				if(mRequestInfoForCustomFace != null)
				{
					OnShowAvatarFaceCameraView(mRequestInfoForCustomFace.fromGallery);
				}else
				{
					OnShowAvatarFaceCameraView(true);
				}
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}
	
	//==========================================================
	// Request QR code clothes data
	//==========================================================
	
	public void RequestClothesDataFromQRCode(final String qrCode)
	{
		// Looks up the item for a QR code, then loads its metadata and adds it to the wish list.
		// Offline, a retry dialog is shown.
		final Resources resources = getResources();
		// The network check comes first; the lookup needs the server.
		if(FittingModeUtils.isNetworkAvailable(this))
		{
			// A lookup already running makes the call only log.
			if(mClothesDataCheckTask != null && mClothesDataCheckTask.getStatus() == AsyncTask.Status.RUNNING) {
				Log.e(TAG, "Already running ClothesDataCheckTask.");
			}else
			{
				// The code must be numeric; Integer.parseInt throws NumberFormatException
				// otherwise, uncaught here.
				mClothesDataCheckTask = ClothesDataChecker.loadItem(Integer.parseInt(qrCode),
						new ClothesDataChecker.ClothesDataCallback() {	
					@Override
					public void onStart()
					{
						// The wait dialog is created when needed and shown.
						if(mCircleDialog == null) {
							mCircleDialog = new WaitDialog(FittingActivity.this, 0);
						}
						if(mCircleDialog != null) {
							mCircleDialog.show();
						}
					}
					
					@Override
					public void onFinish(ClothesDataResult result)
					{
						// Cleared first so another lookup can start.
						mClothesDataCheckTask = null;
						if(mCircleDialog != null) {
							if(mCircleDialog.isShowing()) mCircleDialog.dismiss();
							mCircleDialog = null;
						}
						// The result is cast to the item result type to read status and item.
						ClothesDataCheckTask.ItemLoadResult res = (ClothesDataCheckTask.ItemLoadResult) result;
						// Only status -1 goes on to load cloth data. Any other code shows the
						// invalid-data dialog.
						if(res.status == -1)
						{
							// The item returned by the lookup is added after its metadata arrives.
							final ClothesItem clothesItem = res.item;
							RequestClothDataForClothesItem(clothesItem);
						}else
						{
							// Other statuses show a fixed "Invalid data" dialog.
							ShowConfirmDialog("Invalid data", "Invalid data...",
									1,
									resources.getString(StringRes.confirm), null, new ButtonListener() {
								@Override
								public void onPositiveClick(ConfirmDialog dialog)
								{
									if(mConfirmDialog != null) {
										mConfirmDialog.dismiss();
										mConfirmDialog = null;
									}
								}
								@Override
								public void onNegativeClick(ConfirmDialog dialog) {}
							});
						}
					}
				});
			}		
		}else
		{
			ShowConfirmDialog(resources.getString(StringRes.network_error_title),
					resources.getString(StringRes.network_error_message),
					2,
					resources.getString(StringRes.retry),
					resources.getString(StringRes.cancel),
					new ButtonListener() {
				@Override
				public void onPositiveClick(ConfirmDialog dialog)
				{
					if(mConfirmDialog != null) {
						mConfirmDialog.dismiss();
						mConfirmDialog = null;
					}
					// Retry runs the whole lookup again, with the network check.
					RequestClothesDataFromQRCode(qrCode);
				}
				
				@Override
				public void onNegativeClick(ConfirmDialog dialog)
				{
					if(mConfirmDialog != null) {
						mConfirmDialog.dismiss();
						mConfirmDialog = null;
					}
				}
			});
		}
	}
	
	private void RequestClothDataForClothesItem(final ClothesItem clothesItem)
	{
		// Goes through RequestClothData, so a running metadata request makes this call do nothing.
		RequestClothData(new int[] { clothesItem.id }, new ClothDataCallback() {
			@Override
			public void onStart() {
				if(mCircleDialog == null) {
					mCircleDialog = new WaitDialog(FittingActivity.this, 0);
				}
				if(mCircleDialog != null) {
					mCircleDialog.show();
				}
			}
			
			@Override
			public void onLoaded(ArrayList<ClothData> clothDataArray)
			{
				// Cleared so later metadata requests can start.
				mClothDataTask = null;
				if(mCircleDialog != null) {
					if(mCircleDialog != null && mCircleDialog.isShowing()) mCircleDialog.dismiss();
					mCircleDialog = null;
				}
				// Find the cloth data that matches the item's ID.
				clothesItem.info = FindClothesData(clothDataArray, clothesItem.id);
				// Without metadata the item is not added.
				if(clothesItem.info == null) {
					Log.e(TAG, "ERROR :: Not found cloth id.");
					return;
				}
				// The item's state copies whether info.state is 1, as in BindClothesStructure.
				if(clothesItem.info.state == 1){
					clothesItem.state = 1;
				}else {
					clothesItem.state = 0;
				}
				// Added to the wish list and worn or downloaded.
				InsertWishListAndDownloadClothes(clothesItem);
			}
		});
	}
	
	private void InsertWishListAndDownloadClothes(final ClothesItem clothesItem)
	{
		// Adds the item at the head of its characters' lists, then wears it. If it belongs to
		// another character, that character is loaded first and the item is worn in the callback.
		if(clothesItem != null)
		{
			// version holds the gender and category the age, as set in GenerateWishItems.
			final int gender = clothesItem.version;
			final int age = clothesItem.category;
			
			final ArrayList<FittingData> fittingDataArray = new ArrayList<>();
			
			// Gender 3 adds the item to both gender 1 and gender 2.
			if(gender == 3) {
				// Both-genders items go to both genders at the same age.
				fittingDataArray.add(GetFittingData(1, age));
				fittingDataArray.add(GetFittingData(2, age));
			} else {
				fittingDataArray.add(GetFittingData(gender, age));
			}
			// Each target character needs a filled slot.
			for(FittingData fittingData : fittingDataArray)
			{
				for(Integer categoryID : clothesItem.optionIds)
				{
					// Only categories the character knows receive the item.
					if(fittingData.clothesByCategory.containsKey(categoryID))
					{
						if(!fittingData.clothesByCategory.get(categoryID).contains(clothesItem)) {
							fittingData.clothesByCategory.get(categoryID).add(0, clothesItem);
						}
					}
					// Checked inside the category loop, so an item with no category ids is not
					// added to the -1 list.
					if(!fittingData.clothesByCategory.get(-1).contains(clothesItem)) {
						fittingData.clothesByCategory.get(-1).add(0, clothesItem);
					}
				}
			}
			
			// A both-genders item is treated as gender 1 when deciding whether to switch
			// characters.
			final int finalGender = gender == 3 ?
					1 : gender;
			// Item for the shown character: refresh, then wear or download.
			if(finalGender == GetCurrentGender() && age == GetCurrentAge())
			{
				UpdateClothesAndCategoryList();
				// A busy view gets the item through MSG_PUT_ON_CLOTH, and the wait dialog stays up
				// meanwhile.
				if(IsWorkingFittingView())
				{
					ShowCircleDialog();
					// While the fitting view is busy, the item goes to the handler as MSG_PUT_ON_CLOTH
					// instead of being downloaded or set here.
					mHandler.obtainMessage(MSG_PUT_ON_CLOTH, clothesItem).sendToTarget();
				}else {
					// State 1 is worn at once; any other state is downloaded first.
					if(clothesItem.info.state != 1) {
						DownloadClothesData(clothesItem);
					}else {
						SetClothID(clothesItem.info.category, clothesItem.info.id, null);
					}
				}
			}else {
				// Runs after the target character has loaded: refresh, then wear or download as
				// above.
				Runnable callback = new Runnable() {
					@Override
					public void run()
					{
						UpdateClothesAndCategoryList();
						if(IsWorkingFittingView())
						{
							ShowCircleDialog();
							mHandler.obtainMessage(MSG_PUT_ON_CLOTH, clothesItem).sendToTarget();
						}else {
							if(clothesItem.info.state != 1) {
								DownloadClothesData(clothesItem);
							}else {
								SetClothID(clothesItem.info.category, clothesItem.info.id, null);
							}
						}
					}
				};
				// A busy view delays the character switch through the handler.
				if(IsWorkingFittingView())
				{
					// MSG_SET_CHARACTER carries the target gender and age in arg1 and arg2 and the
					// follow-up callback in obj.
					mHandler.obtainMessage(MSG_SET_CHARACTER,
							finalGender, age, callback).sendToTarget();
				}else if(mFittingView != null)
				{
					// Same custom-face check and SetCharacter call as the MSG_SET_CHARACTER
					// branch, run now because the view is free.
					FittingData fittingData = GetFittingData(finalGender, age);
					// A flag without face data on disk is dropped before loading.
					if(fittingData.avatarData.avatar.useCustomFace && !HasCustomFaceData(finalGender, age))
						fittingData.avatarData.avatar.useCustomFace = false;
					SetCharacter(finalGender, age, fittingData.avatarData.realId,
							fittingData.avatarData.avatar.id, fittingData.selectedItemIds, callback);
				}
			}
		}
	}
}
