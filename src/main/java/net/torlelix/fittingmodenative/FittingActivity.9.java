/*
 * Abstract fitting-room activity that keeps a separate fitting state for each gender and age pair
 * and reacts to gestures, permission results, task errors and QR-code clothes requests. The avatar
 * getters and the clothes handlers look up that state through GetFittingData. A FittingData holds
 * the categories, the clothes lists keyed by category, the selected item ids and the avatar
 * profile. A QR request runs a check task, then loads cloth data for the returned item, then
 * InsertWishListAndDownloadClothes adds the item to the lists and either downloads it or sets it
 * on the avatar. When the item belongs to a different character, that character is switched in
 * first and the same work runs afterwards. The wait dialog and confirm dialog fields are shared by
 * all these callbacks, and each handler dismisses and clears them.
 */
package net.torlelix.fittingmodenative;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import net.torlelix.AvatarHelper;
import net.torlelix.BodySizeData;
import net.torlelix.FittingActivity2;
import net.torlelix.cache.ClothData;
import net.torlelix.cache.ClothDataCallback;
import net.torlelix.cache.ClothDataTask;
import net.torlelix.res.ResourceIds.StringRes;
import net.torlelix.TaskResult;
import net.torlelix.fittingmodenative.CategoryListView.CategoryItem;
import net.torlelix.fittingmodenative.ClothesView.ClothesItem;
import net.torlelix.fittingmodenative.ClothesView.ClothesListener;
import net.torlelix.fittingmodenative.ActionListener;
import net.torlelix.fittingmodenative.view.AvatarRecyclerHorizontalSettingView.AvatarRecyclerHorizontalSettingListener;
import net.torlelix.fittingmodenative.view.AvatarSettingModeView.AvatarSettingModeListener;
import net.torlelix.fittingmodenative.view.BodySizeSettingView.BodySizeSettingListener;
import net.torlelix.fittingmodenative.view.ColorCalibrationSettingView.ColorCalibrationListener;
import net.torlelix.fittingmodenative.view.FittingMenuView.FittingMenuListener;
import net.torlelix.fittingmodenative.task.ClothesDataChecker;
import net.torlelix.fittingmodenative.task.ClothesDataChecker.ClothesDataCheckTask;
import net.torlelix.fittingmodenative.task.ClothesDataChecker.ClothesDataResult;
import net.torlelix.fittingmodenative.dialog.ConfirmDialog;
import net.torlelix.fittingmodenative.dialog.ConfirmDialog.ButtonListener;
import net.torlelix.fittingmodenative.dialog.WaitDialog;

@SuppressLint("InflateParams")
public abstract class FittingActivity extends FittingActivity2 implements
		android.view.View.OnClickListener, CategoryListView.OnCategorySelectListener,
		AvatarRecyclerHorizontalSettingListener,
		AvatarSettingModeListener,
		BodySizeSettingListener,
		ColorCalibrationListener,
		FittingMenuListener,
		ClothesListener,
		ActionListener
{
	/**
	 * Tag used for every log line written by this class.
	 */
	private final String TAG = FittingActivity.class.getSimpleName();
	
	/**
	 * Static, so every instance shares it; OnDoubleClick resets the camera only while it is
	 * nonzero.
	 */
	private static int sFittingRoomMode = 0;
	
	/**
	 * OnClothChange does nothing while this list is null.
	 */
	private ArrayList<FittingData> mFittingDataList;
	
	private ClothesCategoryView mMainClothesAndCategoryListView;
	
	private Handler mHandler;
	
	/**
	 * Static, so the chosen background persists across instances; OnOneClick advances it modulo
	 * the array length.
	 */
	private static int mBackgroundImageIndex = 0;
	private int[] mBackgroundImageResArray;
	
	/**
	 * Handle to the running QR check; a new check is refused while its status is RUNNING, and
	 * onComplete clears it.
	 */
	private ClothesDataCheckTask mClothesDataCheckTask;
	/**
	 * Created lazily when a task starts, then dismissed and set to null when the task finishes, so
	 * each request builds a fresh dialog.
	 */
	private WaitDialog mCircleDialog;
	private ClothDataTask mClothDataTask;
	/**
	 * Each confirm-dialog button listener dismisses this dialog and sets it to null.
	 */
	private ConfirmDialog mConfirmDialog;
	
	/**
	 * Fitting state for one gender and age pair.
	 */
	private class FittingData
	{
		int selectedIndex;
		ArrayList<CategoryItem> categories;
		LinkedHashMap<Integer, ArrayList<ClothesItem>> clothesByCategory;
		/**
		 * Five slots, each starting at -1; OnClothChange writes into them by position.
		 */
		int[] selectedItemIds;
		/**
		 * Starts as null; the avatar getters dereference it, so it must be assigned before they
		 * are called.
		 */
		FittingProfile avatarData;
		
		public FittingData()
		{
			this.selectedIndex = 0;
			this.categories = new ArrayList<>();
			this.clothesByCategory = new LinkedHashMap<>();
			this.selectedItemIds = new int[] { -1, -1, -1, -1, -1 };
			this.avatarData = null;
		}
	}
	
	private net.torlelix.ClothesListView mFittingView;
	
	/**
	 * Stores how a custom-face capture was requested; onRequestPermissionsResult reads fromGallery
	 * from it after the user answers.
	 */
	private class CustomFaceRequest
	{
		int mode;
		String title;
		boolean fromGallery;
		
		public CustomFaceRequest()
		{
			this.mode = 1;
			this.title = null;
			this.fromGallery = false;
		}
	}
	
	/**
	 * When null, the permission result falls back to camera for request code 1 and gallery for
	 * request code 2.
	 */
	private CustomFaceRequest mRequestInfoForCustomFace;
	
	/**
	 * OnOneClick flips this through ShowAllFittingTools.
	 */
	private boolean mIsShowingAllFittingTools;
	
	/**
	 * Type 0 allows the tools toggle on a single tap; types 0, 1 and 5 allow the camera reset on a
	 * double tap.
	 */
	private int mCurrentViewType;
	
	//==========================================================
	// Public API
	//==========================================================
	
	public abstract int GetDefaultAvatarID(int gender, int age);
	
	public abstract String GetCategoryList();
	
	/**
	 * Reads the stored head type from the profile and converts it to a list index through
	 * AvatarHelper.
	 */
	public int GetHeadTypeIndex(int gender, int age)
	{
		return GetHeadIndexByType(GetFittingData(gender, age).avatarData.avatar.headType, gender, age);
	}
	
	public int GetHairTypeIndex(int gender, int age)
	{
		return GetHairIndexByType(GetFittingData(gender, age).avatarData.avatar.hairType, gender, age);
	}
	
	public boolean HasCustomFace(int gender, int age)
	{
		return  GetFittingData(gender, age).avatarData.avatar.customFace;
	}
	
	public String GetAvatarDataFolderName(int gender, int age)
	{
		return  GetFittingData(gender, age).avatarData.avatar.folderName;
	}
	
	public float GetAutoNormalizedColor(int gender, int age)
	{
		return  GetFittingData(gender, age).avatarData.avatar.autoNormalizedColor;
	}
	
	public int GetHueRGBColor(int gender, int age)
	{
		return  GetFittingData(gender, age).avatarData.avatar.hueRgbColor;
	}
	
	public BodySizeData GetBodySizeData(int gender, int age)
	{
		return  GetFittingData(gender, age).avatarData.avatar.bodySizeData;
	}
	
	public void SetStatisticsServerInfo(String serverAddr, String sessionId, int userDbIndex)
	{
		FittingModeUtils.setSettingsValues(serverAddr, sessionId, userDbIndex);
	}
	
	public abstract boolean GetFPSMode();
	
	public abstract int GetDefaultMirrorVideoID(int gender, int age);
	
	public abstract void OnBuyClothes(String productInfo);
	
	public abstract String OnEnterToFitRoom(String roomInfo);
	
	public abstract ArrayList<String> OnRemoveClothes(String clothesInfo);
	
	public abstract void OnShowAvatarFaceCameraView(boolean fromGallery);
	
	public abstract void OnShowItemList(int itemType, String itemInfo);
	
	public abstract void OnShowProductList(String productInfo, String extraInfo);
	
	private int GetHeadTypeByIndex(int index, int gender, int age)
	{
		return AvatarHelper.getHeadTypeByIndex(this, index, gender, age);
	}
	
	private int GetHairTypeByIndex(int index, int gender, int age)
	{
		return AvatarHelper.getHairTypeByIndex(this, index, gender, age);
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
	 * Returns the index of head type 2 when that type exists for this gender and age, otherwise
	 * index 0.
	 */
	private int GetDefaultHeadTypeIndex(int gender, int age)
	{
		return AvatarHelper.hasHeadType(this, 2, gender, age) ?
				GetHeadIndexByType(2, gender, age) : 0;
	}
	
	/**
	 * Inverse of the method above: returns type 2 when it exists, otherwise the type found at
	 * index 0.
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
		// Codes 0 to 3 show a generic error containing the code. Code 4 shows an out-of-memory
		// message. Codes 10, 13 and 14 switch to offline mode and show a network error. Any other
		// code leaves title null, so no dialog appears.
		String title = null, message = null, posBtnText = null, negBtnText = null;
		ButtonListener listener = null;
		Resources resources = getResources();
		switch(result.statusCode)
		{
			case 0:
			case 1:
			case 2:
			case 3:
				title = "Unknown Error";
				message = "Error code : " + result.statusCode;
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
			case 4:
				String formattedSize = "0";
				// Only a Long extra is formatted; any other extra keeps the size text as "0".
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
		// negBtnText is never set here, so each error dialog has a single button (mode 1).
		if(title != null && message != null && listener != null) {
			ShowConfirmDialog(title, message, 1, posBtnText, negBtnText, listener);
		}
	}
	
	@Override
	public void OnClothChange(int[] clothesIDArray)
	{
		if(clothesIDArray != null)
		{
			if(mMainClothesAndCategoryListView != null && mFittingDataList != null)
			{
				FittingData fittingData = GetFittingData(GetCurrentGender(), GetCurrentAge());
				if(fittingData != null)
				{
					// Copies by position; a shorter array leaves the remaining slots with their
					// previous ids.
					for(int i=0; i<clothesIDArray.length; ++i) {
						fittingData.selectedItemIds[i] = clothesIDArray[i];
					}
					mMainClothesAndCategoryListView.updateClothesList(fittingData.selectedItemIds);
				}
			}
		}
		else Log.e(TAG, "OnClothChange(), [ERROR] :: clothesIDArray is null");
	}
	
	@Override
	public void OnOneClick()
	{
		Log.i(TAG, "OnOneClick()");
		
		super.OnOneClick();
		
		// Checked in priority order: first disable the clothes list if it holds clothes, else
		// cycle the background when fitting mode is enabled and the mode is 1, else toggle the
		// tools when the view type is 0.
		if(mMainClothesAndCategoryListView != null && mMainClothesAndCategoryListView.hasClothes()) {
			mMainClothesAndCategoryListView.setClothesEnabled(false);
		}else if(FittingModeUtils.settings.fittingModeEnabled && GetCurrentMode() == 1) {
			// Pre-increment then wrap; for example, with four images, index 3 becomes 4 % 4 = 0.
			mBackgroundImageIndex = (++mBackgroundImageIndex)%mBackgroundImageResArray.length;
			SetBackgroundBGBitmap(BitmapFactory.decodeResource(getResources(),
					mBackgroundImageResArray[mBackgroundImageIndex]));
		} else if(mCurrentViewType == 0) {
			ShowAllFittingTools(mIsShowingAllFittingTools ? false : true);
		}
	}
	
	@Override
	public void OnDoubleClick()
	{
		Log.i(TAG, "OnDoubleClick()");
		
		super.OnDoubleClick();
		
		if(mCurrentViewType == 0 ||
			mCurrentViewType == 1 ||
			mCurrentViewType == 5){
			if(sFittingRoomMode != 0) {
				ResetCamera(null);
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// A denied or empty result does nothing, code 0 is ignored, and unknown codes go to the
		// superclass.
		switch(requestCode)
		{
		case 0:
			break;
		case 1:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				if(mRequestInfoForCustomFace != null)
				{
					OnShowAvatarFaceCameraView(mRequestInfoForCustomFace.fromGallery);
				}else
				{
					OnShowAvatarFaceCameraView(false);
				}
			}
			break;
		case 2:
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
		final Resources resources = getResources();
		if(FittingModeUtils.isNetworkAvailable(this))
		{
			// Only one check runs at a time; a second request while the first is RUNNING is logged
			// and dropped.
			if(mClothesDataCheckTask != null && mClothesDataCheckTask.getStatus() == AsyncTask.Status.RUNNING) {
				Log.e(TAG, "Already running ClothesDataCheckTask.");
			}else
			{
				mClothesDataCheckTask = ClothesDataChecker.check(188,
						new ClothesDataChecker.ClothesDataCallback() {	
					@Override
					public void onStart()
					{
						if(mCircleDialog == null) {
							mCircleDialog = new WaitDialog(FittingActivity.this, 0);
						}
						if(mCircleDialog != null) {
							mCircleDialog.show();
						}
					}
					
					@Override
					public void onComplete(ClothesDataResult result)
					{
						mClothesDataCheckTask = null;
						if(mCircleDialog != null) {
							if(mCircleDialog.isShowing()) mCircleDialog.dismiss();
							mCircleDialog = null;
						}
						// The result is cast to ValidResult, and a resultCode of -1 is the success
						// case; any other code shows the invalid-data dialog.
						ClothesDataCheckTask.ValidResult res = (ClothesDataCheckTask.ValidResult) result;
						if(res.resultCode == -1)
						{
							final ClothesItem clothesItem = res.clothesItem;
							RequestClothDataForClothesItem(clothesItem);
						}else
						{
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
			// Without a network, this shows a two-button dialog. Retry calls this method again
			// with the same code, which checks the network again.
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
	
	/**
	 * Loads cloth data for the single id of this item, shows the wait dialog while it loads, then
	 * passes the item on for insertion.
	 */
	private void RequestClothDataForClothesItem(final ClothesItem clothesItem)
	{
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
				mClothDataTask = null;
				if(mCircleDialog != null) {
					if(mCircleDialog != null && mCircleDialog.isShowing()) mCircleDialog.dismiss();
					mCircleDialog = null;
				}
				// Find the cloth data that matches the item's ID.
				clothesItem.clothData = FindClothesData(clothDataArray, clothesItem.id);
				// Cloth data of type 1 marks the item as type 1; every other type maps to 0.
				if(clothesItem.clothData.type == 1){
					clothesItem.type = 1;
				}else {
					clothesItem.type = 0;
				}
				InsertWishListAndDownloadClothes(clothesItem);
			}
		});
	}
	
	private void InsertWishListAndDownloadClothes(final ClothesItem clothesItem)
	{
		if(clothesItem != null)
		{
			final int gender = clothesItem.gender;
			final int age = clothesItem.age;
			
			final ArrayList<FittingData> fittingDataArray = new ArrayList<>();
			
			// Gender 3 adds the item to both gender 1 and gender 2.
			if(gender == 3) {
				fittingDataArray.add(GetFittingData(1, age));
				fittingDataArray.add(GetFittingData(2, age));
			} else {
				fittingDataArray.add(GetFittingData(gender, age));
			}
			for(FittingData fittingData : fittingDataArray)
			{
				// For each category of the item, the item goes to the front of that category's
				// list if the category exists and does not already hold it.
				for(Integer categoryID : clothesItem.categoryIds)
				{
					if(fittingData.clothesByCategory.containsKey(categoryID))
					{
						if(!fittingData.clothesByCategory.get(categoryID).contains(clothesItem)) {
							fittingData.clothesByCategory.get(categoryID).add(0, clothesItem);
						}
					}
					// Key -1 must exist in every map, or get returns null here; the contains check
					// keeps the item from being added twice across categories.
					if(!fittingData.clothesByCategory.get(-1).contains(clothesItem)) {
						fittingData.clothesByCategory.get(-1).add(0, clothesItem);
					}
				}
			}
			
			// An item of gender 3 is displayed on the gender 1 character.
			final int finalGender = gender == 3 ?
					1 : gender;
			// If the item belongs to the character now shown, the lists refresh at once; otherwise
			// the character is switched first.
			if(finalGender == GetCurrentGender() && age == GetCurrentAge())
			{
				UpdateClothesAndCategoryList();
				// While the fitting view is busy, the item is posted to the handler as message 99
				// instead of being applied directly.
				if(IsWorkingFittingView())
				{
					ShowCircleDialog();
					mHandler.obtainMessage(99, clothesItem).sendToTarget();
				}else {
					// Items of type 1 skip the download and are set into their slot by id.
					if(clothesItem.clothData.type != 1) {
						DownloadClothesData(clothesItem);
					}else {
						SetClothID(clothesItem.clothData.slot, clothesItem.clothData.id, null);
					}
				}
			}else {
				// Runs the same refresh-and-apply steps once the character switch finishes.
				Runnable callback = new Runnable() {
					@Override
					public void run()
					{
						UpdateClothesAndCategoryList();
						if(IsWorkingFittingView())
						{
							ShowCircleDialog();
							mHandler.obtainMessage(99, clothesItem).sendToTarget();
						}else {
							if(clothesItem.clothData.type != 1) {
								DownloadClothesData(clothesItem);
							}else {
								SetClothID(clothesItem.clothData.slot, clothesItem.clothData.id, null);
							}
						}
					}
				};
				// A busy fitting view receives message 95 carrying the gender, age and callback.
				// Otherwise SetCharacter switches directly when a fitting view exists. If neither
				// holds, the item stays only in the lists.
				if(IsWorkingFittingView())
				{
					mHandler.obtainMessage(95,
							finalGender, age, callback).sendToTarget();
				}else if(mFittingView != null)
				{
					FittingData fittingData = GetFittingData(finalGender, age);
					// The custom-face flag is cleared when no custom face data is stored for this
					// gender and age, so SetCharacter is not asked to use a face that does not
					// exist.
					if(fittingData.avatarData.avatar.customFace && !HasCustomFaceData(finalGender, age))
						fittingData.avatarData.avatar.customFace = false;
					SetCharacter(finalGender, age, fittingData.avatarData.realId,
							fittingData.avatarData.avatar.id, fittingData.selectedItemIds, callback);
				}
			}
		}
	}
	
	//==========================================================
	// Interfaces
	//==========================================================
	
	public interface FittingListener
	{
		/**
		 * Receives each result by code and object; onFinished follows the results.
		 */
		public void onResult(int what, Object obj);
		public void onFinished();
	}
	
	/**
	 * Pairs a set of item ids with the listener that should receive their results.
	 */
	private class PendingRequest
	{
		int[] ids;
		FittingListener listener;
	}
	
	//==========================================================
	// Utility Classes
	//==========================================================
	
	public class GenderAgeKey
	{
		/**
		 * Both gender and age default to 0.
		 */
		int gender = 0;
		int age = 0;
	}
}
