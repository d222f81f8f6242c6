/*
 * Handles the callbacks from the avatar setting views, the colour calibration view, the custom
 * face screens and the category and clothes lists of an abstract fitting activity. Confirm paths
 * first run ProcessGetScreenShot, then write new values into the current gender and age profile
 * and save them. If the save fails, they restore the backed-up fields, revert the view through
 * CancelAvatarSettingMenuItem and show an error dialog. Cancel paths go straight to
 * CancelAvatarSettingMenuItem, which re-applies the stored profile values and returns to view type
 * 1. Shared fields carry state between callbacks: the current view type, the pending custom face
 * request, the open dialogs and the running cloth download.
 */
package net.torlelix.fittingmodenative;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import net.torlelix.FittingActivity2;
import net.torlelix.res.ResourceIds;
import net.torlelix.cache.NetworkUtil;
import net.torlelix.fittingmodenative.view.AvatarRecyclerHorizontalSettingView;
import net.torlelix.fittingmodenative.view.AvatarSettingModeView;
import net.torlelix.fittingmodenative.view.BodySizeSettingView;
import net.torlelix.fittingmodenative.view.ColorCalibrationSettingView;
import net.torlelix.fittingmodenative.view.FittingMenuView;
import net.torlelix.fittingmodenative.dialog.ConfirmDialog;
import net.torlelix.fittingmodenative.dialog.WaitDialog;
import net.torlelix.fittingmodenative.stats.StatsSender;
import net.torlelix.movie.ColorConverter;

/**
 * Lint's InflateParams warning is suppressed for the whole class. The class is the single listener
 * for every setting view, list and action bar it implements, and routes their events to the avatar
 * setters and save routines it inherits.
 */
@SuppressLint("InflateParams")
public abstract class FittingActivity extends FittingActivity2
			implements View.OnClickListener,
						CategoryListView.OnCategorySelectListener,
						AvatarSettingModeView.AvatarSettingModeListener,
						AvatarRecyclerHorizontalSettingView.AvatarRecyclerHorizontalSettingListener,
						BodySizeSettingView.BodySizeSettingListener,
						ColorCalibrationSettingView.ColorCalibrationListener,
						FittingMenuView.FittingMenuListener,
						ClothesListView.ClothesListener,
						FittingModeActionBar.ActionListener {

	/**
	 * Static, so it is shared by every instance. In this class it is only read: 0 selects the
	 * "REAL_THUMB_CLI" stats tag in OnFittingClothesItem, and any other value selects
	 * "AVATAR_THUMB_CLI".
	 */
	private static int sFittingRoomMode = 0;

	/**
	 * Carries a result code with an object, plus a separate completion call; ClothDownloadInfo
	 * holds one as its callback.
	 */
	public interface FittingListener {
		public void onResult(int resultCode, Object object);

		public void onFinished();
	}

	/**
	 * After a custom face is applied, mode is the view type to switch to (default 1). On retry,
	 * fromGallery becomes 2 (gallery) or 1 (camera).
	 */
	private class CustomFaceRequest {
		int mode = 1;
		String title = null;
		boolean fromGallery = false;
	}

	/**
	 * One set of fitting state per gender and age, fetched through GetFittingData. selectedIndex
	 * is a position in categories, not a category id. clothesByCategory is keyed by category id,
	 * and key -1 is read whenever position 0 is selected.
	 */
	private class FittingData {
		int selectedIndex = 0;

		ArrayList<CategoryListView.CategoryItem> categories = new ArrayList<CategoryListView.CategoryItem>();
		LinkedHashMap<Integer, ArrayList<ClothesListView.ClothesItem>> clothesByCategory = new LinkedHashMap<Integer, ArrayList<ClothesListView.ClothesItem>>();

		/**
		 * Five slots that start at -1, the same value OnFittingClothesItem sends to SetClothID
		 * when an item is deselected.
		 */
		int[] selectedItemIds = new int[] { -1, -1, -1, -1, -1 };
		FittingProfile avatarData = null;

		public FittingData() {
		}
	}

	public class GenderAgeKey {
		int gender = 0;
		int age = 0;
	}

	/**
	 * Pairs the cloth ids of one download with the listener that receives its result.
	 */
	private class ClothDownloadInfo {
		int[] ids;
		FittingListener callback;
	}

	private final String TAG = FittingActivity.class.getSimpleName();

	private RelativeLayout mActivityRootView;

	/**
	 * View type 1 is the screen every confirm and cancel path returns to. The calibration cancel
	 * path passes this value to CancelAvatarSettingMenuItem, so it must still hold the calibration
	 * view's type at that point.
	 */
	private int mCurrentViewType;

	private RelativeLayout mBottomContainer;

	private ClothesCategoryView mMainClothesAndCategoryListView;
	private WaitDialog mCircleDialog;
	private ConfirmDialog mConfirmDialog;

	/**
	 * While this task is RUNNING, OnSelectCategory refuses to change category.
	 * OnDownloadCancelClothesData stops it only when its cloth index matches the item.
	 */
	private DownloadTask mDownloadClothDataTask = null;

	/**
	 * Removed from mActivityRootView and set to null when the face shape or skin setting is left,
	 * so the removal is not repeated.
	 */
	private LinearLayout mNoticeToTakeFacePictureLayout;

	private CustomFaceRequest mRequestInfoForCustomFace;

	/**
	 * One-shot flag. The next OnClickCustomFaceApplyButton resets head type, skin tone and skin
	 * colour to defaults when it is set, and clears it in either case.
	 */
	private boolean mSetCustomFaceWithSkinValue = false;

	/**
	 * Reverts the live avatar to the values stored in the profile for the given setting view (2
	 * face shape, 3 hair, 4 skin, 5 body size), then returns to view type 1. Each setter gets mode
	 * 2 and a runnable. When a setter returns false, the runnable is run directly, so the UI still
	 * leaves the setting view even though nothing was re-applied.
	 */
	private void CancelAvatarSettingMenuItem( final int viewType ) {
		Log.i(TAG, "CancelAvatarSettingMenuItem()+, viewType: " + viewType );

		switch ( viewType ) {
		case 2: { // face shape setting
			final FittingData curFittingData = GetFittingData( GetCurrentGender(), GetCurrentAge() );

			final int faceShapeType = curFittingData.avatarData.avatar.headType;
			int indexOfFaceShapeType = GetHeadIndexByType( faceShapeType, GetCurrentGender(), GetCurrentAge() );
			// The stored head type is turned into a list index and compared with the view's index;
			// only a difference needs the avatar re-rendered. Otherwise only the mode and UI
			// switch.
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
				if ( !SetAvatarHeadTypeWithChangeAvatarMode(
						2,
						indexOfFaceShapeType,
						true,
						runnableForSuccess ) ) {
					Log.e(TAG, "[ERROR] :: failed to set avater face shape type with changing avatar mode.");
					runnableForSuccess.run();
				}
			}
			else {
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
				// Despite its name, this runnable only removes the face-picture notice after the
				// switch to view type 1.
				SwitchCurrentModeAndUIwithViewType( 1, runnableForError );
			}
		}
			break;

		case 3: { // hair setting
			final FittingData curFittingData = GetFittingData( GetCurrentGender(), GetCurrentAge() );

			final int hairType = curFittingData.avatarData.avatar.hairType;
			int indexOfHairType = GetHairIndexByType( hairType, GetCurrentGender(), GetCurrentAge() );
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
				// Null callback, because the hair screen never touches the face-picture notice.
				SwitchCurrentModeAndUIwithViewType( 1, null );
			}
		}
			break;

		case 4: { // skin color setting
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
			// Unlike face shape and hair, skin is re-applied without comparing against the live
			// state.
			FittingProfile profile = GetFittingData( GetCurrentGender(), GetCurrentAge() ).avatarData;
			// The hue is derived from the red, green and blue channels of the stored skinColor and
			// passed along with skinTone, so both calibration sliders revert together.
			float skinHue = ColorConverter.getHue( new float[] {
					NetworkUtil.getRed(profile.avatar.skinColor),
					NetworkUtil.getGreen(profile.avatar.skinColor),
					NetworkUtil.getBlue(profile.avatar.skinColor)
			} );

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
			Runnable runnableForSuccess = new Runnable() {
				@Override
				public void run() {
					mCurrentViewType = 1;
					SwitchCurrentUIView();
				}
			};

			FittingData curFittingData = GetFittingData( GetCurrentGender(), GetCurrentAge() );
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
		Log.d(TAG, "OnColorCalibrationProgressChanged, seekBarType : " + seekBarType + ", currentValue : " + currentValue );
		switch ( seekBarType ) {
		// Type 10 (the auto value) is ignored while dragging and applied only when tracking stops.
		// Type 11 (tone) previews live with false and commits with true on stop.
		case 10:
			break;
		case 11:
			SetAvatarSkinTone(currentValue, false, null);
			break;
		}
	}

	@Override
	public void OnColorCalibrationStopTracking( int seekBarType, float currentValue ) {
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
		Log.d(TAG, "OnClickColorCalibrationSettingButton, buttonType : " + buttonType );
		// Ignores button presses while the wait dialog is shown or the fitting view is busy, so a
		// second confirm cannot start on top of a running one.
		if ( mCircleDialog != null ||
				IsWorkingFittingView() ) {
			Log.e( TAG, "OnClickColorCalibrationSettingButton, FittingView is working" );
			return;
		}

		// 1 confirms, any other button cancels
		if ( buttonType == 1 ) {
			final int gender = GetCurrentGender();
			final int age = GetCurrentAge();
			// gender and age are captured at click time, so the runnable edits the same
			// FittingData even if the current selection changes before the screenshot finishes.
			ProcessGetScreenShot( false, new Runnable() {
				@Override
				public void run() {
					final FittingProfile curProfile = GetFittingData(gender, age).avatarData;
					// Kept so a failed save can put the profile back exactly as it was.
					final float backupSkinTone = curProfile.avatar.skinTone;
					final int backupSkinColor = curProfile.avatar.skinColor;

					// Takes its values from the first ColorCalibrationSettingView among the bottom
					// container's children. If none is found, the profile is saved unchanged.
					if ( mBottomContainer != null ) {
						int childCount = mBottomContainer.getChildCount();
						for(int i=0; i<childCount; i++) {
							View child = mBottomContainer.getChildAt(i);
							if ( child != null ) {
								if ( child instanceof ColorCalibrationSettingView ) {
									ColorCalibrationSettingView calibrationSettingView = (ColorCalibrationSettingView)child;
									curProfile.avatar.skinTone = calibrationSettingView.getAutoValue();

									curProfile.avatar.skinColor = calibrationSettingView.getHueColor();
									break;
								}
							}
						}
					}

					if ( SaveAvatarThumbnailFileAndUpdateDB( curProfile.avatar ) ) {
						SwitchCurrentModeAndUIwithViewType( 1, null );
					}
					else {
						Log.e( TAG, "[ERROR] :: OnClickColorCalibrationSettingButton - confirm, SaveAvatarThumbnailFileAndUpdateDB" );
						curProfile.avatar.skinTone = backupSkinTone;
						curProfile.avatar.skinColor = backupSkinColor;

						// Runs after the restore, so the cancel re-applies the restored tone and
						// colour rather than the rejected ones.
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
										// Dismisses through the mConfirmDialog field and clears
										// it; the dlg argument is not used.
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
			CancelAvatarSettingMenuItem( mCurrentViewType );
		}
	}

	@Override
	public void OnClickAvatarRecyclerHorizontalSettingItem( final int settingViewType, final int selectedItemType ) {
		Log.d(TAG, "OnClickSettingButton, settingViewType: " + settingViewType + ", selectedItemType: " + selectedItemType );
		// Tapping an item only previews it on the avatar. Nothing is written to the profile until
		// the confirm button.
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
		Log.d(TAG, "OnClickAvatarRecyclerHorizontalSettingButton, settingViewType: " + settingViewType + ", buttonType: " + buttonType + ", selectedItemType: " + selectedItemType );
		if ( mCircleDialog != null ||
				IsWorkingFittingView() ) {
			Log.e( TAG, "OnClickAvatarRecyclerHorizontalSettingButton, FittingView is working" );
			return;
		}

		// 1 confirms, any other button cancels
		if ( buttonType == 1 ) {
			final int gender = GetCurrentGender();
			final int age = GetCurrentAge();
			switch ( settingViewType ) {
			case 2:
				ProcessGetScreenShot( false, new Runnable() {
					@Override
					public void run() {
						// selectedItemType is a list index, converted to a head type before
						// storing. CancelAvatarSettingMenuItem converts the stored type back with
						// GetHeadIndexByType.
						final int newHeadType = GetHeadTypeByIndex( selectedItemType, gender, age );

						FittingData curFittingData = GetFittingData(gender, age);

						final FittingProfile curProfile = curFittingData.avatarData;
						final int backupHeadType = curProfile.avatar.headType;
						curProfile.avatar.headType = newHeadType;

						if ( SaveAvatarThumbnailFileAndUpdateDB( curProfile.avatar ) ) {
							SwitchCurrentModeAndUIwithViewType( 1, null );
						}
						else {
							Log.e( TAG, "[ERROR] :: OnClickAvatarRecyclerHorizontalSettingButton - confirm, SaveAvatarThumbnailFileAndUpdateDB" );
							curProfile.avatar.headType = backupHeadType;

							// settingViewType is passed rather than mCurrentViewType, so the
							// revert targets the screen that raised the event.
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
						// Same flow as the head case: convert the index to a hair type, store it,
						// and restore the old type if the save fails.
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
		// Below Android M, permission is granted at install time, so only newer versions are
		// checked at runtime.
		boolean isCamPermissionGranted = true;
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			int permissionCameraCheck = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA );
			if ( permissionCameraCheck == PackageManager.PERMISSION_DENIED ) {
				isCamPermissionGranted = false;
			}
		}

		final int fromGallery;
		if ( mRequestInfoForCustomFace != null ) {
			// The same 2 or 1 decides which source OnShowAvatarFaceCameraView opens. It is also
			// used as the permission request code, so the permission result carries which source
			// was asked for.
			fromGallery = mRequestInfoForCustomFace.fromGallery ? 2 : 1;
		}
		else {
			fromGallery = 1;
		}

		if ( isCamPermissionGranted ) {
			OnShowAvatarFaceCameraView(fromGallery == 2);
		}
		else {
			ConfirmDialog permissionDialog = new ConfirmDialog( this, 2 );
			permissionDialog.setTitleText( (String)null );

			permissionDialog.setMessage( getResources().getString( ResourceIds.StringRes.camera_access_required ) );

			permissionDialog.setPositiveButtonText( getResources().getString( ResourceIds.StringRes.confirm ) );
			permissionDialog.setNegativeButtonText( getResources().getString( ResourceIds.StringRes.cancel ) );

			final int requestCode = fromGallery;
			ConfirmDialog.ButtonListener listener = new ConfirmDialog.ButtonListener() {
				@Override
				public void onPositiveClick(ConfirmDialog dialog) {
					ActivityCompat.requestPermissions(
							FittingActivity.this,
							new String[] { Manifest.permission.CAMERA },
							requestCode );
					// The dialog is dismissed right after the request is issued. The outcome
					// arrives through the activity's permission result callback, not here.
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
		// Request code 3 tags the result from AvatarFaceSettingActivity.
		int requestCode = 3;
		Context appContext = getApplicationContext();
		String imageFilePath = NetworkUtil.getFaceImageFilePath(appContext);
		// The detail screen starts only when both the saved face image path and its detected
		// points exist; otherwise the click only logs.
		if ( imageFilePath != null ) {
			int[] detectPoints = NetworkUtil.getFaceDetectPoints(appContext);
			if ( detectPoints != null ) {
				Intent settingActivityIntent = new Intent( this, AvatarFaceSettingActivity.class );
				settingActivityIntent.putExtra("detecting_face_file_path", imageFilePath);
				settingActivityIntent.putExtra("detecting_face_points", detectPoints );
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
		final int gender = GetCurrentGender();
		final int age = GetCurrentAge();
		final FittingData curFittingData = GetFittingData( gender, age );

		final FittingProfile curProfile = curFittingData.avatarData;
		final boolean backupAutoNormalizedColor = curProfile.avatar.autoNormalizedColor;
		final int backupHeadType = curProfile.avatar.headType;
		final float backupSkinTone = curProfile.avatar.skinTone;
		final int backupSkinColor = curProfile.avatar.skinColor;

		// Set before the screenshot and save, and restored with the other three backups if the
		// save fails.
		curProfile.avatar.autoNormalizedColor = true;

		if ( mSetCustomFaceWithSkinValue ) {
			int headType = GetDefaultHeadTypeID( gender, age );
			curProfile.avatar.headType = headType;
			curProfile.avatar.skinTone = 0.5f;
			// Example: with the flag set, a profile at tone 0.8 with a brown colour is saved with
			// the default head type for that gender and age, tone 0.5 and white (255, 255, 255).
			curProfile.avatar.skinColor = NetworkUtil.makeColor(255, 255, 255);
		}
		mSetCustomFaceWithSkinValue = false;

		ProcessGetScreenShot( false, new Runnable() {
			@Override
			public void run() {
				// Looks the profile up again by the captured gender and age rather than reusing
				// the outer reference.
				FittingData curFittingData = GetFittingData( gender, age );
				final FittingProfile curProfile = curFittingData.avatarData;
				final Context applicationContext = getApplicationContext();
				if ( SaveAllAvatarDataFilesAndUpdateDB( curProfile.avatar ) ) {
					// Backup custom face data is deleted only after a successful save. A failed
					// delete is logged and does not stop the switch.
					if ( HasBackupCustomFaceData( applicationContext ) ) {
						if ( !DeleteAllBackupCustomFaceData( applicationContext ) ) {
							Log.e( TAG, "[JE] Failed to delete all backup custom face data!" );
						}
					}

					final int switchViewType;
					// The request's mode decides the screen to return to, or 1 when no request is
					// recorded. The request is cleared only in the switch's callback, after the
					// switch completes.
					if ( mRequestInfoForCustomFace != null ) {
						switchViewType = mRequestInfoForCustomFace.mode;
					}
					else {
						Log.e(TAG, "[ERROR] :: OnClickCustomFaceApplyButton(), mRequestInfoForCustomFace is null");
						switchViewType = 1;
					}
					Log.d( TAG, "OnClickCustomFaceApplyButton()-, switch to viewType: " + switchViewType );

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
					curProfile.avatar.autoNormalizedColor = backupAutoNormalizedColor;
					curProfile.avatar.headType = backupHeadType;
					curProfile.avatar.skinTone = backupSkinTone;
					curProfile.avatar.skinColor = backupSkinColor;
					// Runs after the four fields are restored, so the custom face change is
					// cancelled against the old values.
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
					// On failure the request is cleared at once, since no switch callback will
					// run.
					mRequestInfoForCustomFace = null;
				}
			}
		} );
	}

	@Override
	public boolean OnSelectCategory(int index) {
		// Returns false while a cloth download runs, so the caller can keep the previous category
		// shown.
		if ( mDownloadClothDataTask != null
				&& mDownloadClothDataTask.getStatus() == AsyncTask.Status.RUNNING ) {
			Log.e(TAG, "mDownloadClothDataTask is running");
			return false;
		}

		if ( mMainClothesAndCategoryListView != null ) {
			FittingData curFittingData = GetFittingData( GetCurrentGender(), GetCurrentAge() );
			// index is a category id, and the loop finds its position. Example: ids 10, 20, 30 and
			// index 20 give selectedIndex 1 and list clothesByCategory.get(20). An unknown id
			// leaves selectedIndex unchanged.
			for(int i=0; i<curFittingData.categories.size(); i++ ) {
				if ( curFittingData.categories.get(i).id == index ) {
					curFittingData.selectedIndex = i;
					break;
				}
			}

			ArrayList<ClothesListView.ClothesItem> selectedClothesItemByCategory;
			// Position 0 always reads key -1, whatever id the first category has.
			if ( curFittingData.selectedIndex == 0 ) {
				selectedClothesItemByCategory = curFittingData.clothesByCategory.get(-1);
			}
			else {
				selectedClothesItemByCategory = curFittingData.clothesByCategory.get(index);
			}
			// Passes whatever get returned, which is null if the map has no entry for the key.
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
		// Gender 2 maps to "man" and any other value to "woman"; age 1 maps to "early" and any
		// other to "middle".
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
		DownloadClothesData(item);
	}

	@Override
	public void OnDownloadCancelClothesData(ClothesListView.ClothesItem item) {
		if ( mDownloadClothDataTask != null
			&& mDownloadClothDataTask.getClothIndex() == item.info.id ) {
			mDownloadClothDataTask.stopTaskImmediately();
		}
	}

	@Override
	public void OnFittingClothesItem( ClothesListView.ClothesItem item ) {
		int sendClothingId = -1;
		final int categoryId = item.info.category;
		final int clothId = item.info.id;

		// Only a selected item sends its id. A deselected item sends -1 for its category, and the
		// stats event is sent only on selection while the network is available.
		if ( item.selected ) {
			sendClothingId = item.info.id;
			if(FittingModeUtils.isNetworkAvailable(getApplicationContext())) {
				String genderAndAgeUITag = sFittingRoomMode == 0 ? "REAL_THUMB_CLI" : "AVATAR_THUMB_CLI";

				String gender = "w";
				if ( GetCurrentGender() == 2 ) {
					gender = "m";
				}
				String pre = "";
				if(GetCurrentAge()==1){
					pre = "k";
				}
				// Example: mode 0, gender 2, age 1 and item.id 57 send tag "REAL_THUMB_CLI" with
				// value "km57". Note that item.id is sent, while item.info.id goes to SetClothID.
				StatsSender.send(genderAndAgeUITag,pre+gender+ item.id);
			}
		}
		SetClothID(categoryId, sendClothingId, null);
	}

	@Override
	public void OnBuyClothesItem(ClothesListView.ClothesItem item) {
		// Passes the item's info.id, the same id used for fitting and download cancel.
		GoToBuyClothesView(item.info.id);
	}
}
