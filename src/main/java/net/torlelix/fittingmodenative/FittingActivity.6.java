/*
 * Handles the fitting screen's user actions: action bar navigation and option buttons, choosing a
 * character by gender and age, switching the fitting mode, opening avatar setting views, and
 * downloading clothing files on demand. A clothes download can take two steps: when the item has
 * no metadata yet (info.index == -1), its cloth data is fetched first behind a wait dialog, and
 * then the file download reports start, progress and finish back into the clothes list. The fields
 * mCircleDialog, mConfirmDialog and the two task references also serve as busy flags, so most
 * handlers return early while a wait dialog exists, the fitting view is working or a download is
 * running. Only one confirm dialog is kept in the field at a time, because ShowConfirmDialog
 * dismisses the previous one before building the next.
 */
package net.torlelix.fittingmodenative;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import net.torlelix.FittingActivity2;
import net.torlelix.cache.AvatarManager.ClothData;
import net.torlelix.cache.AvatarManager.ClothDataCallback;
import net.torlelix.cache.AvatarManager.ClothDataTask;
import net.torlelix.TaskResult;
import net.torlelix.fittingmodenative.CategoryListView.CategoryItem;
import net.torlelix.fittingmodenative.CategoryListView.DialogListener;
import net.torlelix.fittingmodenative.ClothesListView.ClothesItem;
import net.torlelix.fittingmodenative.ClothesListView.ClothesListener;
import net.torlelix.fittingmodenative.FittingModeActionBar.ActionListener;
import net.torlelix.fittingmodenative.dialog.ConfirmDialog;
import net.torlelix.fittingmodenative.dialog.ConfirmDialog.ButtonListener;
import net.torlelix.fittingmodenative.dialog.ModeListDialog;
import net.torlelix.fittingmodenative.dialog.WaitDialog;
import net.torlelix.fittingmodenative.view.AvatarRecyclerHorizontalSettingView.AvatarRecyclerHorizontalSettingListener;
import net.torlelix.fittingmodenative.view.AvatarSettingModeView.AvatarSettingModeListener;
import net.torlelix.fittingmodenative.view.BodySizeSettingView.BodySizeSettingListener;
import net.torlelix.fittingmodenative.view.ColorCalibrationSettingView.ColorCalibrationListener;
import net.torlelix.fittingmodenative.view.FittingMenuView.FittingMenuListener;
import net.torlelix.resources.R;

@SuppressLint("InflateParams")
public abstract class FittingActivity extends FittingActivity2
		implements View.OnClickListener, DialogListener, AvatarRecyclerHorizontalSettingListener,
			AvatarSettingModeListener, BodySizeSettingListener, ColorCalibrationListener, FittingMenuListener,
			ClothesListener, ActionListener {

	private final String TAG = FittingActivity.class.getSimpleName();

	// main UIs ( basic UIs )
	private FittingModeActionBar mActionBar;
	private ClothesCategoryView mMainClothesAndCategoryListView;

	/**
	 * View type currently on screen. The navigation handler treats 0 as the top level (back
	 * finishes the activity) and 1 as avatar setting; OnClickAvatarSettingButton switches to 2
	 * through 5.
	 */
	private int mCurrentViewType;

	// for setting character view to change
	private int mAvatarSettingViewType = 0; // 0 : default, 1 : show item list when leaving avatar setting

	// request info for custom face
	private CustomFaceRequest mRequestInfoForCustomFace;

	// show on Offline Mode
	private RelativeLayout mOfflineModeContainer;

	// to get cloth data
	private ClothDataTask mClothDataTask;

	// for downloading task
	private DownloadTask mDownloadClothDataTask;

	// for dialogs
	private WaitDialog mCircleDialog;
	private ConfirmDialog mConfirmDialog;

	// handler
	private Handler mHandler;

	/**
	 * Static, so every instance of this activity shares it. It holds the last requested fitting
	 * mode (0 or 1) and is written before it is compared with the current mode.
	 */
	private static int sFittingRoomMode = 0;

	private class ClothDownloadInfo {
		int[] ids;
		FittingListener callback;
	}

	/**
	 * Describes a pending face capture: the view type to return to (copied from mCurrentViewType)
	 * and whether the picture comes from the gallery. A new instance is made for each camera
	 * request.
	 */
	private class CustomFaceRequest {
		int mode = 1;
		String title = null;
		boolean fromGallery = false;
	}

	public interface FittingListener {
		void onResult(int id, Object obj);
		void onFinished();
	}

	public class GenderAgeKey {
		int gender = 0;
		int age = 0;
	}

	/**
	 * Per-character fitting state. The LinkedHashMap keeps clothes lists in the order their
	 * categories were inserted.
	 */
	private class FittingData {
		int selectedIndex = 0;
		ArrayList<CategoryItem> categories = new ArrayList<CategoryItem>();
		LinkedHashMap<Integer, ArrayList<ClothesItem>> clothesByCategory = new LinkedHashMap<Integer, ArrayList<ClothesItem>>();
		/**
		 * Five slots, each starting at -1.
		 */
		int[] selectedItemIds = { -1, -1, -1, -1, -1 };
		FittingProfile avatarData = null;

		public FittingData() {
		}
	}

	/**
	 * Starts a cloth data fetch only when no task exists or the previous one is no longer RUNNING.
	 * While a fetch is running, a new request is dropped and its callback never gets onStart or
	 * onLoaded, so callers see no response at all.
	 */
	private void RequestClothData(int[] ids, ClothDataCallback callback) {
		if (mClothDataTask == null || mClothDataTask.getStatus() != AsyncTask.Status.RUNNING) {
			mClothDataTask = RequestClothDataList(ids, callback);
		}
	}

	private void DownloadClothesData(ClothesItem item) {
		// Offline path: the offline view is requested and a two-button dialog lets the user retry
		// (which calls this method again with the same item) or cancel (which takes the item out
		// of the clothes list).
		if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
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

		// Only one file download runs at a time, and a second request made during it is ignored
		// silently.
		if (mDownloadClothDataTask != null && mDownloadClothDataTask.getStatus() == AsyncTask.Status.RUNNING) {
			return;
		}

		// While the fitting view is busy, the item is removed from the list instead of being
		// downloaded.
		if (IsWorkingFittingView()) {
			if (mMainClothesAndCategoryListView != null) {
				mMainClothesAndCategoryListView.removeClothes(item);
			}
			return;
		}

		// The list shows download progress through addClothesAt, whose second argument is the
		// progress value: 0 at start, then each step's percentage.
		DownloadListener listener = new DownloadListener() {
			@Override
			public void onDownloadStart(int size) {
				if (mMainClothesAndCategoryListView != null) {
					mMainClothesAndCategoryListView.addClothesAt(item, 0);
				}
			}

			@Override
			public void onDownloadStep(int received, int total, int percentage) {
				if (mMainClothesAndCategoryListView != null) {
					mMainClothesAndCategoryListView.addClothesAt(item, percentage);
				}
			}

			@Override
			public void onDownloadFinish(TaskResult result) {
				// add item
				if (mMainClothesAndCategoryListView != null) {
					// An errorCode of -1 is treated as success, and the item is added as a
					// finished entry. Any other code takes the item off the list.
					if (result.errorCode == -1) {
						mMainClothesAndCategoryListView.addClothes(item);
					}
					// download failed
					else {
						mMainClothesAndCategoryListView.removeClothes(item);
						String title = null;
						String message = null;
						String negative = null;
						String positive = null;
						int numOfButton = 1;

						ButtonListener listener = null;

						Resources res = getResources();
						// Codes 0 to 4 get a one-button dialog that shows the raw code. Codes 10,
						// 13 and 14 get the network-error dialog with retry, which calls
						// DownloadClothesData again. Any other code leaves title null, so no
						// dialog appears even though the item was removed.
						switch (result.errorCode) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
							title = "Unknown Error";
							message = "Error code : " + result.errorCode;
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

						if (title != null && message != null && listener != null) {
							ShowConfirmDialog(title, message, numOfButton, positive, negative, listener);
						}
					}
				}

				// Clearing the reference releases the one-download guard checked above and in the
				// button handlers. This runs even when the list view is null.
				mDownloadClothDataTask = null;
			}
		};

		// An index of -1 means the item's cloth data has not been loaded, so its metadata
		// (including fileUrl) is fetched first and the download starts from onLoaded.
		if (item.info.index == -1) {
			int[] ids = { item.id };
			RequestClothData(ids, new ClothDataCallback() {

				@Override
				public void onStart() {
					// The wait dialog is kept in mCircleDialog, and navigation and mode buttons
					// refuse to act while it is non-null. It is cleared only in onLoaded.
					if (mCircleDialog == null) {
						mCircleDialog = new WaitDialog(FittingActivity.this, 0);
					}
					if (mCircleDialog != null) {
						mCircleDialog.show();
					}
				}

				@Override
				public void onLoaded(ArrayList<ClothData> list) {
					// Clears the task so a later RequestClothData call can start, then closes the
					// wait dialog.
					mClothDataTask = null;

					if (mCircleDialog != null) {
						if (mCircleDialog.isShowing()) {
							mCircleDialog.dismiss();
						}
						mCircleDialog = null;
					}

					// Replaces the item's info with the entry whose id matches, so the download
					// below uses that entry's fileUrl.
					item.info = FindClothesData(list, item.id);
					mDownloadClothDataTask = DownloadClothFile(item.info.fileUrl, listener);
				}

			});
		} else {
			mDownloadClothDataTask =DownloadClothFile(item.info.fileUrl, listener);
		}
	}

	/**
	 * eButton 2 also sets negative button text, and any other count shows only the positive
	 * button. The dialog cannot be cancelled by touching outside, so each listener must dismiss it
	 * and null mConfirmDialog itself; OnClickActionOptionButton refuses to act while the field is
	 * non-null.
	 */
	private void ShowConfirmDialog(String title, String msg, int eButton, String positive, String negative, ButtonListener listener) {
		if (mConfirmDialog != null) {
			if (mConfirmDialog.isShowing()) {
				mConfirmDialog.dismiss();
			}
			mConfirmDialog = null;
		}

		mConfirmDialog = new ConfirmDialog(this, eButton);
		mConfirmDialog.setCanceledOnTouchOutside(false);
		mConfirmDialog.setTitleText(title);
		mConfirmDialog.setMessage(msg);
		mConfirmDialog.setPositiveButtonText(positive);
		if (eButton == 2) {
			mConfirmDialog.setNegativeButtonText(negative);
		}
		mConfirmDialog.setButtonListener(listener);
		mConfirmDialog.show();
	}

	private void ShowOfflineModeView() {
		// The message is posted only when the container exists and is not already visible, so
		// repeated network errors do not queue duplicate messages. The view change itself happens
		// in the handler.
		if (mOfflineModeContainer != null && mOfflineModeContainer.getVisibility() != View.VISIBLE) {
			// ask the handler to show the offline mode view
			mHandler.obtainMessage(97, 1, 0).sendToTarget();
		}
	}

	@Override
	public void OnClickActionNavigationButton(int type) {
		Log.d(TAG, "OnClickActionNavigationButton, actionNavigation : " + type);
		if (mCircleDialog != null || IsWorkingFittingView()) {
			Log.e(TAG, "OnClickActionNavigationButton - FittingView is working");
			return;
		}

		// Only navigation type 1 is handled, and any other type is ignored.
		if (type == 1) {
			switch (mCurrentViewType) {
			case 1: {
				final int gender = GetCurrentGender();
				final int age = GetCurrentAge();
				// Leaving avatar setting (view type 1) needs a saved thumbnail for the current
				// avatar. When none exists, a screenshot is taken first and the view switch
				// happens in its callback after saving.
				if (!HasAvatarThumbnailFile(GetFittingData(gender, age).avatarData.avatar.id)) {
					ProcessGetScreenShot(false, new Runnable() {

						@Override
						public void run() {
							FittingProfile avatarData = GetFittingData(gender, age).avatarData;
							if (SaveAvatarThumbnailFileAndUpdateDB(avatarData.avatar)) {
								// mAvatarSettingViewType 1 opens the item list with the selected
								// items' JSON (type 20) instead of returning to view type 0. Both
								// paths reset the flag to 0, so it affects only one exit.
								if (mAvatarSettingViewType == 1) { // show the item list
									String json = GetStringJsonDataInfoForSelectedItems(20, false);
									OnShowItemList(20, json);
									mAvatarSettingViewType = 0;
								} else {
									SwitchCurrentModeAndUIwithViewType(0, null);
									mAvatarSettingViewType = 0;
								}
							} else {
								Log.e(TAG, "[ERROR] :: OnClickActionNavigationButton - back, SaveAvatarThumbnailFileAndUpdateDB");
								// If saving fails, the user stays in avatar setting and sees a
								// one-button error dialog.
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
					// Returns so the view does not switch before the asynchronous screenshot
					// finishes.
					return;
				} else {
					if (mAvatarSettingViewType == 1) { // show the item list
						String json = GetStringJsonDataInfoForSelectedItems(20, false);
						OnShowItemList(20, json);
						mAvatarSettingViewType = 0;
					} else {
						SwitchCurrentModeAndUIwithViewType(0, null);
						mAvatarSettingViewType = 0;
					}
				}
				break;
			}
			case 0: {
				// 종료처리
				finish();
				break;
			}
			// Every other view type (2 to 5, for example) returns directly to view type 0.
			default: {
				SwitchCurrentModeAndUIwithViewType(0, null);
				break;
			}
			}
		}
	}

	@Override
	public void OnClickActionOptionButton(int type) {
		Log.d(TAG, "OnClickActionOptionButton, actionOption : " + type);

		// The option buttons are blocked while any confirm dialog is referenced by the field or a
		// download is running.
		if (mConfirmDialog != null) {
			Log.e(TAG, "OnClickActionOptionButton, dialog is showing");
			return;
		}

		if (mDownloadClothDataTask != null && mDownloadClothDataTask.getStatus() == AsyncTask.Status.RUNNING) {
			return;
		}

		if (type == 1) {
			ShowSelectCharacterDialog();
			return;
		}

		if (type == 2) {
			boolean isPermissionCameraGranted = true;
			// Runtime camera permission is checked only on API 23 and above. Below that, the flag
			// stays true and the camera view opens directly.
			if (Build.VERSION.SDK_INT >= 23) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
					isPermissionCameraGranted = false;
				}
			}

			if (isPermissionCameraGranted) {
				mRequestInfoForCustomFace = new CustomFaceRequest();
				mRequestInfoForCustomFace.mode = mCurrentViewType;
				mRequestInfoForCustomFace.fromGallery = false;
				OnShowAvatarFaceCameraView(mRequestInfoForCustomFace.fromGallery);
				return;
			}

			// When permission is denied, this dialog explains that the camera is needed. Confirm
			// stores a fresh CustomFaceRequest and asks for CAMERA with request code 1, and the
			// answer arrives through the activity's permission-result callback.
			ConfirmDialog mConfirmDialog = new ConfirmDialog(this, 2);
			mConfirmDialog.setTitleText((String)null);
			mConfirmDialog.setMessage(getResources().getString(R.string.camera_access_required));
			mConfirmDialog.setPositiveButtonText(getResources().getString(R.string.confirm));
			mConfirmDialog.setNegativeButtonText(getResources().getString(R.string.cancel));
			mConfirmDialog.setButtonListener(new ConfirmDialog.ButtonListener() {

				@Override
				public void onPositiveClick(ConfirmDialog dialog) {
					mRequestInfoForCustomFace = new CustomFaceRequest();
					mRequestInfoForCustomFace.mode = mCurrentViewType;
					mRequestInfoForCustomFace.fromGallery = false;
					android.support.v4.app.ActivityCompat.requestPermissions(FittingActivity.this, new String[]{android.Manifest.permission.CAMERA}, 1);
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
	 * Switches between gender 1 and 2 while keeping the age: 1 becomes 2, and any other value
	 * becomes 1. The target character's saved mirror id, avatar id and clothes are loaded, and the
	 * callback updates the action bar and the clothes and category lists after the change.
	 */
	private void ChangeGender() {
		// change gender
		ShowAllFittingTools(true);

		final int gender = GetCurrentGender();
		final int age = GetCurrentAge();
		final int nextGender = (gender == 1) ? 2 : 1;
		final int defaultMirrorId = GetDefaultMirrorVideoID(gender, age);
		final int defaultAvatarId = GetDefaultAvatarID(gender, age);
		FittingProfile profile = GetFittingData(nextGender, age).avatarData;
		final int avatarId = profile.avatar.id;
		final int mirrorId = profile.realId;
		// drop the custom face flag when no custom face data exists
		if (profile.avatar.customFace && !HasCustomFaceData(nextGender, age)) {
			profile.avatar.customFace = false;
		}

		// A false return is only logged, so the UI keeps the current character without telling the
		// user.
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
	 * Lists four characters and highlights the current one. Choosing a different entry loads that
	 * character's saved ids and clothes through SetCharacter.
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

		int gender = GetCurrentGender();
		int age = GetCurrentAge();

		int mode = GetCurrentMode();
		// Mode 0 uses the change-model title, and any other mode uses the change-avatar title.
		String title = (mode == 0) ? r
				.getString(R.string.fitting_mode_title_change_model) : r
				.getString(R.string.fitting_mode_title_change_avatar);

		// Maps the current character to a list position: gender 1 gives 0, or 2 when age is 1;
		// gender 2 gives 1, or 3 when age is 1. For example, gender 2 with age 1 gives index 3,
		// and an unknown gender stays at 0.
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
				// Reverses the mapping above, with the adult entries using age 2: index 3 gives
				// gender 2, age 1. An out-of-range index logs and returns without dismissing the
				// dialog.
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
				// Choosing the character already shown reloads nothing, but the dialog is still
				// dismissed below.
				if (currentGender == key.gender && currentAge == key.age) {
					Log.d(TAG, "ShowSelectCharacterDialog(), selected same character as now,"
							+ "gender: " + key.gender + ", age: " + key.age);
				} else {
					FittingProfile data = GetFittingData(key.gender, key.age).avatarData;

					int[] clothes = GetFittingClothesArray(key.gender, key.age);
					Runnable callback = new Runnable() {

						@Override
						public void run() {
							UpdateClothesAndCategoryList();
						}
					};
					boolean ret = SetCharacter(key.gender, key.age, data.realId, data.avatar.id, clothes, callback);
					if (!ret) {
						Log.e(TAG, "[ERROR] :: failed to SetCharacter, gender: " + key.gender + ", age: " + key.age);
					}
				}
				mDialog.dismiss();
			}
		});
		mDialog.show();
	}

	@Override
	public void OnClickFittingModeButton(int type) {
		Log.d(TAG, "OnClickFittingModeButton, buttonType : " + type);
		// Ignored while a wait dialog exists, the fitting view is working or a download is
		// running.
		if (mCircleDialog != null || IsWorkingFittingView()) {
			Log.e(TAG, "OnClickFittingModeButton, FittingView is working");
			return;
		}

		if (mDownloadClothDataTask != null && mDownloadClothDataTask.getStatus() == AsyncTask.Status.RUNNING) {
			return;
		}

		final int currentMode = GetCurrentMode();
		// Mode changes are allowed only from mode 0 or 1, and any other current mode is logged and
		// left alone.
		if (currentMode != 0 && currentMode != 1) {
			Log.e(TAG, "wrong mode for changing fitting mode, currentMode: " + currentMode);
			return;
		}

		// Fitting tools are shown before the same-mode check, so they appear even when the mode
		// does not change.
		ShowAllFittingTools(true);
		// Button type 0 selects mode 0, and every other type selects mode 1.
		if (type == 0) {
			sFittingRoomMode = 0;
		} else {
			sFittingRoomMode = 1;
		}

		if (currentMode == sFittingRoomMode) {
			return;
		}

		// Once the mode is set, the callback updates the action bar (avatar mode is any mode other
		// than 0) and the right option button. A failed SetMode is only logged.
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

	@Override
	public void OnClickAvatarSettingButton(int type) {
		Log.d(TAG, "OnClickAvatarSettingButton, settingMode : " + type);
		if (mCircleDialog != null || IsWorkingFittingView()) {
			Log.e(TAG, "OnClickAvatarSettingButton, FittingView is working");
			return;
		}

		int nextViewType;
		// Setting types 0 to 3 map to view types 2 to 5 (type plus 2). Any other type is logged
		// and ignored.
		switch (type) {
		case 0: nextViewType = 2; break;
		case 1: nextViewType = 3; break;
		case 2: nextViewType = 4; break;
		case 3: nextViewType = 5; break;
		default:
			Log.e(TAG, "wrong settingMode : " + type);
			return;
		}

		// View types 2 and 4 need a custom face on the current avatar. Without one, a notice asks
		// the user to take a face picture, and it receives the intended view type.
		if (nextViewType == 2 ||
				nextViewType == 4) {
			final int gender = GetCurrentGender();
			final int age = GetCurrentAge();
			FittingProfile avatarData = GetFittingData(gender, age).avatarData;
			if (!avatarData.avatar.customFace) {
				ShowNoticeToTakeFacePicture(nextViewType);
				return;
			}
		}

		SwitchCurrentModeAndUIwithViewType(nextViewType, null);
	}
}
