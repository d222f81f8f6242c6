/*
 * Abstract fitting screen that keeps per gender/age fitting data, fills the category and clothes
 * list view, and runs the custom face flow. For the clothes list it picks the list for the
 * selected category, marks the selected items, and requests server data for items whose loadState
 * is -1 before showing them. The face flow either launches AvatarFaceSettingActivity for result
 * code 3, or runs a worker thread that decodes the image, writes it to a FACE_TEMP folder, detects
 * face points and posts them to mHandler as message 96. Failures reach a FittingListener as
 * numeric codes, which ProcessToChangeCustomFace turns into error dialogs. The worker and the UI
 * thread share mCustomFaceWorker, mFaceBitmapFile and mHandler.
 */
package net.torlelix.fittingmodenative;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import net.torlelix.FittingActivity2;
import net.torlelix.cache.AvatarManager.ClothData;
import net.torlelix.cache.AvatarManager.ClothDataCallback;
import net.torlelix.cache.NetworkUtil;
import net.torlelix.fittingmodenative.CategoryAdapter.CategoryItem;
import net.torlelix.fittingmodenative.CategoryAdapter.OnCategorySelectListener;
import net.torlelix.fittingmodenative.ClothesAdapter.ClothesItem;
import net.torlelix.fittingmodenative.ClothesAdapter.ClothesListener;
import net.torlelix.fittingmodenative.ActionListener;
import net.torlelix.fittingmodenative.dialog.ConfirmDialog;
import net.torlelix.fittingmodenative.dialog.ConfirmDialog.ButtonListener;
import net.torlelix.fittingmodenative.dialog.WaitDialog;
import net.torlelix.fittingmodenative.view.AvatarRecyclerHorizontalSettingView.AvatarRecyclerHorizontalSettingListener;
import net.torlelix.fittingmodenative.view.AvatarSettingModeView.AvatarSettingModeListener;
import net.torlelix.fittingmodenative.view.BodySizeSettingView.BodySizeSettingListener;
import net.torlelix.fittingmodenative.view.ColorCalibrationSettingView.ColorCalibrationListener;
import net.torlelix.fittingmodenative.view.FittingMenuView;
import net.torlelix.fittingmodenative.view.FittingMenuView.FittingMenuListener;
import net.torlelix.res.ResourceIds;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

@SuppressLint("InflateParams")
public abstract class FittingActivity extends FittingActivity2 implements View.OnClickListener, OnCategorySelectListener
		, AvatarRecyclerHorizontalSettingListener, AvatarSettingModeListener, BodySizeSettingListener
		, ColorCalibrationListener, FittingMenuListener, ClothesListener, ActionListener {

	private final String TAG = FittingActivity.class.getSimpleName();

	public interface FittingListener
	{
		public void onFinished();
		public void onResult(int resultCode, Object obj);
	}

	/**
	 * Payload of handler message 96: the detected face points (in ids) plus the listener that
	 * started the request.
	 */
	private class ClothDownloadInfo
	{
		int[] ids;
		FittingListener callback;
	}

	public class GenderAgeKey
	{
		int gender = 0;
		int age = 0;
	}

	private class CustomFaceRequest
	{
		int mode = 1;
		String title = null;
		boolean fromGallery = false;
	}

	/**
	 * Clothes state for one gender/age: the category tabs, the clothes list for each category, the
	 * selected item ids and the avatar profile.
	 */
	private class FittingData
	{
		int selectedIndex; // 0 is for all, 1 ~ n is for categories.
		ArrayList<CategoryItem> categories; // 0 is for all, 1 ~ n is for categories.
		/**
		 * The "all" entry (selectedIndex 0) is stored under key -1 rather than under its category
		 * id, as the lookups below show.
		 */
		LinkedHashMap<Integer, ArrayList<ClothesItem>> clothesByCategory; // key is 'category id'.
		int[] selectedItemIds; // all selected item ids for this fittingData.
		FittingProfile avatarData;

		public FittingData()
		{
			selectedIndex = 0;
			categories = new ArrayList<CategoryItem>();
			clothesByCategory = new LinkedHashMap<Integer, ArrayList<ClothesItem>>();
			// Five slots, each -1 while nothing is chosen; SetClothesListViewItems marks an item
			// selected when its info.id matches any slot.
			selectedItemIds = new int[]{-1, -1, -1, -1, -1};
			avatarData = null;
		}
	}

	private ArrayList<FittingData> mFittingDataList;

	private ClothesCategoryView mMainClothesAndCategoryListView;

	private int mCurrentViewType;

	private RelativeLayout mBottomContainer;

	private ConfirmDialog mConfirmDialog;

	protected int GetCurrentUIViewType()
	{
		return mCurrentViewType;
	}

	/**
	 * Type 10 returns the avatar's id and type 11 the profile's realId. Any other type logs an
	 * error and returns -1.
	 */
	private int GetSelectedItemID(int itemType, int gender, int age)
	{
		int result = -1;
		switch (itemType)
		{
			case 10:
				result = GetFittingData(gender, age).avatarData.avatar.id;
				break;

			case 11:
				result = GetFittingData(gender, age).avatarData.realId;
				break;

			default:
				Log.e(TAG, "wrong item type: " + itemType);
				break;
		}
		return result;
	}

	private WaitDialog mCircleDialog;
	/**
	 * Non-null while a face request is running; a second request is rejected with code 7 until the
	 * worker clears it.
	 */
	private Thread mCustomFaceWorker;
	/**
	 * Full-size copy of the chosen image. It is kept only when face points were posted to
	 * mHandler, and is deleted and nulled on every other path.
	 */
	private File mFaceBitmapFile;
	private Handler mHandler;

	/**
	 * Result codes passed to callback.onResult: 2 no path, 3 bitmap write failed, 4 face detection
	 * found nothing, 5 not enough space (obj holds the shortfall as a Long), 6 out of memory, 7
	 * already running, 1 points found but no handler. Success passes nothing to onResult; instead
	 * the points go out as message 96.
	 */
	protected void AsyncProcessToChangeCustomFace(final String imagePath, final int imageOrientation, final FittingListener callback) {
		Log.d(TAG, "AsyncProcessToChangeCustomFace()+");

		if (mCustomFaceWorker != null) {
			if (callback != null) {
				callback.onResult(7, null);
			}
			return;
		}

		// Read on the calling thread so the worker uses the gender and age in effect when the
		// request was made.
		final int gender = GetCurrentGender();
		final int age = GetCurrentAge();
		mCustomFaceWorker = new Thread(new Runnable() {

			@Override
			public void run() {
				// Starts as 4, so a run that writes the file but detects no points reports 4
				// without setting a code.
				int resultCode = 4;
				Object obj = null;
				if (imagePath != null) {
					Bitmap imageBmp = null;
					try {
						if (0 != imageOrientation) {
							imageBmp = FittingModeUtils.rotateBitmap(BitmapFactory.decodeFile(imagePath),
									imageOrientation);
						} else {
							imageBmp = BitmapFactory.decodeFile(imagePath);
						}
			
						File faceDir = new File(Environment.getExternalStorageDirectory(), "FACE_TEMP");
						if (!faceDir.exists()) {
							faceDir.mkdirs();
						}
		
						BmpWriter bmpWriter = new BmpWriter();
				        // The space check uses the full-size image, since that is the file written
				        // in step 2; the resized temp file is smaller.
				        long availableSize = FittingModeUtils.getAvailableBytes(faceDir.getAbsoluteFile());
				        int neededSize = bmpWriter.calculateFileSize(imageBmp);
				        if (neededSize <= availableSize) {
							//STEP[1] resize to lessThen 'maxSide' of 1024. and Call detect face
							File resizedFile = null;
							int resized_width = 0;
							int resized_height = 0;
							int maxSide = 1024;
							int ratio = 0;
							Bitmap resizedBmp = null;
							if (imageBmp != null) {
								resized_width = imageBmp.getWidth();
								resized_height = imageBmp.getHeight();
							}
							// Downscaling runs only for a ratio above 1. Integer division is used,
							// so with a ratio of 3 an image of 3000x2000 is saved as 1000x666
							// before the rough face rectangle is found.
							ratio = NetworkUtil.calculateScaleRatio(resized_width, resized_height, maxSide, maxSide);
							int[] facepos = null;
							if (ratio > 1) {
								try {
									resized_width = resized_width/ratio;
									resized_height = resized_height/ratio;
									resizedBmp = Bitmap.createScaledBitmap(imageBmp, resized_width, resized_height, true);
									resizedFile = new File(faceDir, "FACE_TEMP");
									if (resizedFile.exists()) {
										resizedFile.delete();
									}
			
									if (bmpWriter.saveBitmap(resizedBmp, resizedFile.getAbsolutePath())) {
										// This rectangle is only a hint; if saving or detection
										// fails, facepos stays null and the full image is searched
										// with no hint.
										facepos = NetworkUtil.detectFaceRect(FittingActivity.this, resizedFile, gender, age);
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
									// The resized file and bitmap are always released here,
									// whether or not detection succeeded, so only temp_bitmap.bmp
									// can survive the worker.
									if (resizedFile != null) {
										if (resizedFile.exists()) {
											resizedFile.delete();
										}
									}
								}
							}
			
							//STEP[2] detect Face point with original
							mFaceBitmapFile = new File(faceDir, "temp_bitmap.bmp");
							if (mFaceBitmapFile.exists()) {
								mFaceBitmapFile.delete();
							}
			
							// A one-pass do/while, so that break can skip the file cleanup below
							// when the points are handed to the handler.
							do {
								// Cancelling the thread is done by interrupt; checking before the
								// costly write lets a cancelled request stop early.
								if (Thread.currentThread().isInterrupted()) {
									Log.d(TAG, "customFaceWorker cancel");
									return;
								}
			
								if (bmpWriter.saveBitmap(imageBmp, mFaceBitmapFile.getAbsolutePath())) {
									//STEP[3] detect face
									if (facepos != null) {
										// Only the first four values are scaled: they are the
										// rectangle found on the smaller copy, mapped back to
										// full-size coordinates. With ratio 2, a left edge of 150
										// becomes 300.
										for(int i=0; i<4; i++) {
											facepos[i] = facepos[i] * ratio;
										}
									}
									facepos = NetworkUtil.detectFacePoints(FittingActivity.this, mFaceBitmapFile, gender, age, facepos);
									// Interrupt is checked again after detection, because the
									// points may arrive after the request was cancelled; the saved
									// file is removed before leaving.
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
										if (mHandler != null) {
											ClothDownloadInfo info = new ClothDownloadInfo();
											info.ids = facepos;
											info.callback = callback;
											mHandler.obtainMessage(96, info).sendToTarget();
											// -1 means the result is now owned by the handler
											// message: the bitmap file is kept, no onResult is
											// posted, and mCustomFaceWorker is not cleared here.
											resultCode = -1;
											break;
										}
										resultCode = 1;
									} else {
										Log.e(TAG, "[ERROR] :: face detect error.");
									}
								} else {
									Log.e(TAG, "[ERROR] :: fail to save bitmap file.");
									resultCode = 3;
								}
			
								// Any outcome other than a hand-off deletes the full-size copy, so
								// no stale file is left for a later run.
								if (resultCode != -1 && mFaceBitmapFile != null) {
									if (mFaceBitmapFile.exists()) {
										mFaceBitmapFile.delete();
									}
									mFaceBitmapFile = null;
								}
							} while (false);
						} else {
							Log.e(TAG, "[ERROR] :: There is No enough space for saving.");
							resultCode = 5;
							// The shortfall in bytes, e.g. 5,000,000 needed with 3,000,000 free
							// gives 2,000,000, which ShowNoSpaceErrorDialog formats.
							obj = (long) neededSize - availableSize;
						}
					} catch (OutOfMemoryError e) {
						Log.e(TAG, "[ERRPR] :: OutOfMemoryError");
						e.printStackTrace();
						resultCode = 6;
					}
					// The decoded bitmap is recycled on every path that reaches here, including
					// after an out-of-memory error.
					if(imageBmp != null && !imageBmp.isRecycled()){
						imageBmp.recycle();
					}
					
				} else {
					Log.e(TAG, "[ERROR] :: Not found imageFile.");
					resultCode = 2;
				}

				// Failures are sent to the UI thread, which dismisses the wait dialog and then
				// calls the listener. Clearing the worker reference makes way for a new request;
				// if mHandler is null the listener is never called.
				if (resultCode != -1) {
					if (mHandler != null) {
						final int finalCode = resultCode;
						final Object finalObj = obj;
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								DismissCircleDialog();
								if (callback != null && !Thread.currentThread().isInterrupted()) {
									callback.onResult(finalCode, finalObj);
								}
							}
						});
					}
					mCustomFaceWorker = null;
				}
			}
		});

		// onFinished is called at once on the calling thread, before the worker starts; it signals
		// that the request was accepted, not that it has finished.
		if (callback != null) {
			callback.onFinished();
		}

		ShowCircleDialog();
		mCustomFaceWorker.start();
	}

	private CustomFaceRequest mRequestInfoForCustomFace;

	/**
	 * Entry point once an image has been chosen. fromGallery is stored in the pending request and
	 * read back, so a missing request falls back to false. The async setting selects either the
	 * worker thread or the separate face-setting activity.
	 */
	protected void ProcessToChangeCustomFace(boolean fromGallery, String imageFilePath, int imageOrientation) {
		Log.i(TAG, "ProcessToChangeCustomFace()+, fromGallery: " + fromGallery + ", imageFilePath: " + imageFilePath
				+ ", imageOrientation: " + imageOrientation);

		boolean callFromGallery = false;
		if (mRequestInfoForCustomFace != null) {
			mRequestInfoForCustomFace.fromGallery = fromGallery;
		} else {
			Log.e(TAG, "[ERROR] :: ProcessToChangeCustomFace(), mRequestInfoForCustomFace is null");
		}

		if (mRequestInfoForCustomFace != null) {
			callFromGallery = mRequestInfoForCustomFace.fromGallery;
		}

		if (FittingModeUtils.settings.asyncFaceDetection == true) {
			final int gender = GetCurrentGender();
			final int age = GetCurrentAge();
			// Before detection changes anything, the existing custom face is backed up under its
			// UUID, and that UUID is kept as the request title if none was set.
			if (HasCustomFaceData(gender, age)) {
				final String curTitle = GetRuntimeCustomFaceDataUUID(gender, age);
				if (HasCustomFace(gender, age) && mRequestInfoForCustomFace != null) {
					if (mRequestInfoForCustomFace.title == null) {
						mRequestInfoForCustomFace.title = curTitle;
					}
				}
				if (BackupCurrentCustomFaceData(getApplicationContext(), curTitle) == false) {
					Log.e(TAG, "[JE] Failed to back up current custom face data!");
				}
			}

			AsyncProcessToChangeCustomFace(imageFilePath, imageOrientation, new FittingListener() {

				// Anonymous classes cannot take constructor arguments, so the gallery flag is
				// stored through setFromGallery, chained onto the creation below.
				boolean callFromGallery;

				@Override
				public void onResult(int errorCode, Object obj) {
					// Only failures are handled here; success arrives as handler message 96.
					if (errorCode != -1) {
						// Outside view type 6 the face change is cancelled; in view type 6 the
						// FittingMenuView in the bottom container is told of the failure instead,
						// and the pending request is kept.
						if (mCurrentViewType != 6) {
							CancelToChangeCustomFace();
						} else if (mBottomContainer != null) {
							int childCount = mBottomContainer.getChildCount();
							for (int i = 0; i < childCount; i++) {
								View child = mBottomContainer.getChildAt(i);
								if (child != null && child instanceof FittingMenuView) {
									FittingMenuView view = (FittingMenuView) child;
									view.onCustomFaceFailed(callFromGallery);
									break;
								}
							}
						}

						// Code 5 shows the storage dialog with the shortfall. Every other failure
						// code shows the detection-failure dialog, whose retry button reopens the
						// face camera view with the same gallery flag.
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
							if (mCurrentViewType != 6) {
								mRequestInfoForCustomFace = null;
							}                            
                        } else {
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
			// The non-async path hands the image, orientation, gender and age to
			// AvatarFaceSettingActivity; its result comes back under request code 3.
			if (imageFilePath != null) {
				Intent intent = new Intent(FittingActivity.this, AvatarFaceSettingActivity.class);
				intent.putExtra("bool_face_image_from_gallery", callFromGallery);
				intent.putExtra("detecting_face_file_path", imageFilePath);
				intent.putExtra("detecting_face_file_orientation", imageOrientation);
				int gender = GetCurrentGender();
				int age = GetCurrentAge();
				intent.putExtra("detecting_face_gender", gender);
				intent.putExtra("detecting_face_age", age);

				startActivityForResult(intent, 3);
			} else {
				Log.e(TAG, "[ERROR] :: imageFile is NOT found.");
				// With no image there is nothing to detect: the change is cancelled and the
				// failure dialog is shown at once, using the same retry/cancel handling as the
				// async path.
				CancelToChangeCustomFace();
				ShowErrorDialogToDetectFacePoint(callFromGallery, new ButtonListener() {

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
	 * Builds a one-button confirm dialog (type 1, no negative text); the needed size is formatted
	 * for display and inserted into the localized message.
	 */
	private void ShowNoSpaceErrorDialog(long neededSpace, ButtonListener buttonLister) {
		Resources res = getResources();
		String title = res.getString(ResourceIds.StringRes.out_of_memory_title);
		
		String neededStr = FittingModeUtils.formatSize(neededSpace);
		String messageFormat = getResources().getString(ResourceIds.StringRes.out_of_memory_message);
		String message = String.format(messageFormat, neededStr);
		
		String positive = res.getString(ResourceIds.StringRes.confirm);
		ShowConfirmDialog(title, message, 1, positive, null, buttonLister);
	}

	/**
	 * Gallery and camera requests get different messages and retry labels. The retry label goes on
	 * the negative button and cancel on the positive one, matching listeners that retry on a
	 * negative click.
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
        // The dialog is built and shown here but not stored in mConfirmDialog; the listener must
        // dismiss it through the dialog argument.
        confirmDialog.setFocusableFlag(false);
        confirmDialog.setMessage(message);
        confirmDialog.setNegativeButtonText(positive);
        confirmDialog.setPositiveButtonText(negative);
        confirmDialog.setButtonListener(callback);
        confirmDialog.show();
    }

	/**
	 * True when any item in the currently shown list still has loadState -1, meaning its data has
	 * not been loaded and must be requested.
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
				// Index 0 is the "all" tab, stored under key -1; any other index maps to its
				// category's id.
				if (fittingData.selectedIndex == 0) {
					itemList = fittingData.clothesByCategory.get(-1);
				} else {
					int categoryId = fittingData.categories.get(fittingData.selectedIndex).id;
					itemList = fittingData.clothesByCategory.get(categoryId);
				}

				for (int i = 0; i < itemList.size(); i++) {
					ClothesItem item = itemList.get(i);
					if (item.info != null && item.info.loadState == -1) {
						hasClothesItemForRequest = true;
						break;
					}
				}
			}
		}
		return hasClothesItemForRequest;
	}

	/**
	 * Pushes the current gender/age's categories and selection to the view, then shows that tab's
	 * clothes. It does nothing if the fitting data list has not been created.
	 */
	private void UpdateClothesAndCategoryList() {
		if (mFittingDataList != null) {
			int gender = GetCurrentGender();
			int age = GetCurrentAge();

			FittingData fittingData = GetFittingData(gender, age);

			if (fittingData != null) {
				// 스피너와 카테고리를 Update함.
				mMainClothesAndCategoryListView.setCategories(fittingData.categories, fittingData.selectedIndex);

				int categoryId = fittingData.categories.get(fittingData.selectedIndex).id;
				ArrayList<ClothesItem> clothesList = null;
				if (fittingData.selectedIndex == 0) {
					// The "all" tab overrides the category id with -1, the key under which its
					// combined list is stored.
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
	 * First sets each item's selected flag by matching item.info.id against selectedIds; for
	 * example, with {12,-1,-1,-1,-1} only the item whose info id is 12 is selected. Items whose
	 * data has not loaded are fetched only when the network is up.
	 */
	private void SetClothesListViewItems(final ArrayList<ClothesItem> clothesList, final int[] selectedIds) {
		if (null != clothesList) {
			for (int i = 0; i < clothesList.size(); i++) {
				ClothesItem item = clothesList.get(i);
				if (item != null) {
					boolean isSelected = false;
					if (null != selectedIds)
						for (int j = 0; j < selectedIds.length; j++) {
							if (item.info.id == selectedIds[j]) {
								isSelected = true;
								break;
							}
						}
					item.selected = isSelected;
				}
			}

			if (FittingModeUtils.isNetworkAvailable(getApplicationContext())) { // 서버에서 정보를 읽을 수 없는 의상에 대해서
																				// 서버에서 받아와서
																				// 갱신해야 함.
				// clothes ids to download.
				ArrayList<Integer> clothDownloadIdList = new ArrayList<Integer>();
				for (int i = 0; i < clothesList.size(); i++) {
					ClothesItem clothesItem = clothesList.get(i);
					// Downloads are requested by the item's own id, not info.id, because info is
					// only a placeholder until loaded.
					if (clothesItem.info.loadState == -1) {
						clothDownloadIdList.add(clothesItem.id);
					}
				}

				if (!clothDownloadIdList.isEmpty()) {
					int[] ids = new int[clothDownloadIdList.size()];
					for (int idx = 0; idx < clothDownloadIdList.size(); idx++) {
						ids[idx] = clothDownloadIdList.get(idx);
					}

					RequestClothDataList(ids, new ClothDataCallback() {

						@Override
						public void onRequestStarted() {
							// The wait dialog is created lazily and shown for the request;
							// onRequestFinished dismisses and drops it, so the next request makes
							// a new one.
							if (mCircleDialog == null) {
								mCircleDialog = new WaitDialog(FittingActivity.this, 0);
							}

							if (mCircleDialog != null) {
								mCircleDialog.show();
							}
						}

						@Override
						public void onRequestFinished(ArrayList<ClothData> updateList) {
							if (mCircleDialog != null) {
								if (mCircleDialog.isShowing()) {
									mCircleDialog.dismiss();
								}
								mCircleDialog = null;
							}

							for (int i = 0; i < clothesList.size(); i++) {
								ClothesItem clothesItem = clothesList.get(i);
								// Only placeholders are replaced, with the matching entry from the
								// downloaded list; items that were already loaded keep their info.
								if (clothesItem.info.loadState == -1) {
									clothesItem.info = FindClothesData(updateList, clothesItem.id);
								}
							}

							mMainClothesAndCategoryListView.setClothes(clothesList);
						}
					});
				} else {
					// With nothing to download, or with no network, the list is shown as it is, so
					// unloaded items keep their loadState -1 placeholders.
					mMainClothesAndCategoryListView.setClothes(clothesList);
				}
			} else {
				mMainClothesAndCategoryListView.setClothes(clothesList);
			}
		} else {
			Log.e(TAG, "SetClothesList(), [ERROR] :: clothesList is null");
		}
	}
}
