/*
 * Keeps the fitting screen's per-gender and per-age clothing state in step with the avatar view as
 * wish-list, body-size, progress and custom-face events arrive. Each FittingData holds category
 * rows, clothes lists keyed by category id (the wish list lives under -1) and five worn-slot ids.
 * Deleting or buying an item edits that state, then hands a "remove_wishlist?data=" or
 * "order?data=" string to OnRemoveClothes or OnBuyClothes. Async work shows one shared WaitDialog,
 * and body-size buttons are ignored while it exists. OnResultCustomFace applies a returned face,
 * switches avatar mode, saves it and rolls back with an error dialog on failure.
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
import java.util.LinkedHashMap;

import net.torlelix.BodySizeData;
import net.torlelix.FittingActivity2;
import net.torlelix.FittingView;
import net.torlelix.cache.AvatarManager;
import net.torlelix.cache.NetworkUtil;
import net.torlelix.fittingmodenative.ActionListener;
import net.torlelix.fittingmodenative.dialog.ConfirmDialog;
import net.torlelix.fittingmodenative.dialog.WaitDialog;
import net.torlelix.fittingmodenative.view.AvatarRecyclerHorizontalSettingView;
import net.torlelix.fittingmodenative.view.AvatarSettingModeView;
import net.torlelix.fittingmodenative.view.BodySizeSettingView;
import net.torlelix.fittingmodenative.view.ColorCalibrationSettingView;
import net.torlelix.fittingmodenative.view.FittingMenuView;
import net.torlelix.res.ResourceIds;
import net.torlelix.TaskResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract, so only a subclass can be launched; the listener interfaces it implements route view
 * events into the handlers below.
 */
@SuppressLint("InflateParams")
public abstract class FittingActivity extends FittingActivity2 implements
		CategoryListView.OnCategorySelectListener, View.OnClickListener,
		AvatarRecyclerHorizontalSettingView.AvatarRecyclerHorizontalSettingListener,
		AvatarSettingModeView.AvatarSettingModeListener,
		BodySizeSettingView.BodySizeSettingListener,
		ColorCalibrationSettingView.ColorCalibrationListener,
		FittingMenuView.FittingMenuListener,
		ClothesListView.ClothesListener, ActionListener
{
	private final String				TAG						= FittingActivity.class
																		.getSimpleName();
	// 0 = real fitting room mode, otherwise avatar mode
	private static int					sFittingRoomMode		= 0;
	/**
	 * Scanned in full by DeleteClothID, so a wish-list item is purged from every gender/age entry
	 * that lists it, not just the current one.
	 */
	private ArrayList<FittingData>		mFittingDataList;
	/**
	 * Compared with 6 in OnResultCustomFace to choose between setting the head in place and
	 * changing avatar mode first; also passed to CancelAvatarSettingMenuItem when a setting is
	 * cancelled.
	 */
	private int							mCurrentViewType;
	private FittingView					mFittingView;
	/**
	 * While non-null, OnFinishAsyncWork leaves the wait dialog on screen.
	 */
	private AvatarManager.ClothDataTask	mClothDataTask;
	/**
	 * OnFinishAsyncWork treats null here as the activity being gone and then skips the completion
	 * runnable.
	 */
	private RelativeLayout				mActivityRootView;
	private RelativeLayout				mBottomContainer;
	/**
	 * Non-null from ShowCircleDialog until DismissCircleDialog; OnClickBodySizeSettingButton
	 * ignores clicks during that time.
	 */
	private WaitDialog					mCircleDialog;
	/**
	 * Supplies the target mode and the fromGallery flag for a custom-face result; set to null once
	 * that result has been handled, on success or failure.
	 */
	private CustomFaceRequest			mRequestInfoForCustomFace;
	/**
	 * Each dialog button handler dismisses this and sets it to null, so only one confirm dialog is
	 * tracked at a time.
	 */
	private ConfirmDialog				mConfirmDialog;
	private Thread						mCustomFaceWorker;
	/**
	 * True when the face is applied for the first time; the apply step then also resets head type,
	 * zoom and skin hue to defaults.
	 */
	private boolean						mSetCustomFaceWithSkinValue;
	/**
	 * Temporary face image that is deleted from disk after every custom-face result, whether it
	 * succeeded or failed.
	 */
	private File						mFaceBitmapFile;
	
	/**
	 * State for one gender/age pair: the category rows, the clothes per category, the worn item
	 * per parts slot and the bound avatar profile.
	 */
	private class FittingData
	{
		/**
		 * Index into categories of the row the list view shows; RemoveWishList reads it back to
		 * refresh the visible list.
		 */
		int									selectedIndex			= 0;
		ArrayList<CategoryListView.CategoryItem>	categories		= new ArrayList<CategoryListView.CategoryItem>();
		LinkedHashMap<Integer, ArrayList<ClothesListView.ClothesItem>>	clothesByCategory		= new LinkedHashMap<Integer, ArrayList<ClothesListView.ClothesItem>>();
		/**
		 * One worn-item id per parts slot, indexed by cloth.partsIndex, with -1 meaning the slot
		 * is empty; a partsIndex outside 0..4 would throw.
		 */
		int[]								selectedItemIds			= new int[] {
				-1,
				-1,
				-1,
				-1,
				-1										};
		FittingProfile						avatarData				= null;
		
		public FittingData()
		{
		}
	}
	
	public interface OnResultListener
	{
		void onComplete();
		
		void onResult(int code, Object data);
	}
	
	/**
	 * Pairs a set of int values with the listener that is told when the request completes.
	 */
	private class ResultRequest
	{
		int[]				values;
		OnResultListener	listener;
	}
	
	// Wish List Start
	
	@Override
	public void OnDeleteClothesItem(ClothesListView.ClothesItem selectedItem)
	{
		// The current gender/age entry is always cleaned; a both-gender item (gender 3) also has
		// its copy in the opposite gender's entry removed.
		ArrayList<FittingData> actionTargetData = new ArrayList<FittingData>();
		int gender = GetCurrentGender();
		int age = GetCurrentAge();
		actionTargetData.add(GetFittingData(gender, age));
		// NOTE: items for both genders are also kept in the other gender's data
		if (selectedItem.gender == 3)
		{
			// Gender 2 maps to 1 and any other gender maps to 2, at the same age.
			actionTargetData.add(gender == 2 ? GetFittingData(1, age)
				: GetFittingData(2, age));
		}
		int num = actionTargetData.size();
		for (int i = 0; i < num; i++)
		{
			FittingData data = actionTargetData.get(i);
			if (data != null)
			{
				int partsID = selectedItem.cloth.partsIndex;

				// The avatar's slot is only emptied when the deleted item is the one currently
				// worn there.
				if (selectedItem.cloth.id == data.selectedItemIds[partsID])
				{
					SetClothID(selectedItem.cloth.partsIndex, -1, null);
				}
				
				RemoveClothItem(selectedItem.cloth.id);
				
				// An item can be listed under several categories, so it is removed from each
				// category list it names and then from the wish list under -1.
				ArrayList<Integer> clothesCategoryIds = selectedItem.categoryIds;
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
		// The removal is reported once, after all local lists are updated; for cloth id 42 the
		// string is remove_wishlist?data={"uuid":"42"}.
		OnRemoveClothes(MakeRemoveItemJson(selectedItem.cloth.id));
	}
	
	/**
	 * Matches wish-list items by their id field, but empties the slot and removes the avatar item
	 * by cloth.id.
	 */
	private void DeleteClothID(int id)
	{
		ClothesListView.ClothesItem removeItem = null;
		// removeItem is declared outside this loop and reset after each cleanup, so every
		// FittingData whose wish list holds the id is cleaned up.
		for (FittingData data : mFittingDataList)
		{
			// The wish list is kept under category -1
			ArrayList<ClothesListView.ClothesItem> items = data.clothesByCategory.get(-1);
			if (items != null && !items.isEmpty())
			{
				for (ClothesListView.ClothesItem item : items)
				{
					// Only the first matching item in each entry's wish list is taken.
					if (item.id == id)
					{
						removeItem = item;
						break;
					}
				}
			}
			
			if (removeItem != null)
			{
				int partsID = removeItem.cloth.partsIndex;
				
				if (removeItem.cloth.id == data.selectedItemIds[partsID])
				{
					SetClothID(removeItem.cloth.partsIndex, -1, null);
				}
				
				RemoveClothItem(removeItem.cloth.id);
				
				ArrayList<Integer> clothesCategoryIds = removeItem.categoryIds;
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
	
	/**
	 * Each entry is parsed as an integer id and deleted; entries that are not integers are
	 * skipped. A null or empty list returns before the visible list is refreshed.
	 */
	private void RemoveWishList(ArrayList<String> newWishList)
	{
		if ( newWishList == null || newWishList.isEmpty())
		{
			return;
		}
		
		for ( int i = 0; i < newWishList.size() ; i++ )
		{
			try
			{
				int dbId = Integer.parseInt(newWishList.get(i));
				DeleteClothID(dbId);
			} catch( NumberFormatException e )
			{
				continue;
			}
		}
	
		final FittingData fittingData = GetFittingData(GetCurrentGender(), GetCurrentAge());
		if (fittingData != null )
		{
			// Refreshes whatever category the current entry has selected, so a deletion from
			// another category's list still refreshes the list on screen.
			CategoryListView.CategoryItem category = fittingData.categories
					.get(fittingData.selectedIndex);
			final ArrayList<ClothesListView.ClothesItem> items = fittingData.clothesByCategory
					.get(category.id);
			// The avatar's worn clothes are reapplied first; the list view is repopulated only in
			// the callback, once SetClothList has finished.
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
	
	
	/**
	 * Builds the order request from the bound avatar's body size; for cloth 42 and size name L the
	 * result is order?data={"uuid":"42","bodysize":"L"}. Returns null if JSON building throws.
	 */
	private String MakeBuyItemJson(int clothID)
	{
		int dbID = GetFittingData(GetCurrentGender(), GetCurrentAge()).avatarData.realId;
		
		AvatarManager avatarManager = AvatarManager.getInstance(FittingActivity.this);
		AvatarManager.DownloadItem mirrorVideoItem = avatarManager.getDownloadItem(dbID);
		String mirrorVideo = mirrorVideoItem.bodySizeName;
		// A FREE body size carries no concrete size, so the default mirror video's size name for
		// the current gender and age is sent instead.
		if ( mirrorVideoItem.bodySizeName.equals("FREE"))
		{
			int defaultMirrorVideoID = GetDefaultMirrorVideoID(GetCurrentGender(), GetCurrentAge());
			AvatarManager.DownloadItem defaultMirrorVideoItem = avatarManager.getDownloadItem(defaultMirrorVideoID);
			mirrorVideo = defaultMirrorVideoItem.bodySizeName;
		}
		String json = null;
		try
		{
			JSONObject jsonData = new JSONObject();
			jsonData.put("uuid", String.valueOf(clothID));
			jsonData.put("bodysize", mirrorVideo);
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
			json = "remove_wishlist?data=" + jsonData.toString();
		} catch( JSONException e )
		{
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Online, sends the order and an analytics event; offline, shows the offline view and a
	 * retry/cancel dialog.
	 */
	private void GoToBuyClothesView(final int clothId)
	{
		if (AppUtils.isNetworkAvailable(this))
		{
			OnBuyClothes(MakeBuyItemJson(clothId));

			int gender = GetCurrentGender();
			int age = GetCurrentAge();

			// The analytics category depends on the static mode flag: REAL_BUY_CLI when it is 0,
			// AVATAR_BUY_CLI otherwise.
			String category = (sFittingRoomMode == 0) ? "REAL_BUY_CLI"
					: "AVATAR_BUY_CLI";
			String label = "";
			// Label prefix encodes gender and age, then the cloth id is appended: gender 2, age 1
			// and cloth 42 give km42, while gender 1, age 0 give w42.
			if (gender == 2)
			{
				label = age == 1 ? "km" : "m";
			}
			else
			{
				label = age == 1 ? "kw" : "w";
			}
			label += clothId;
			
			net.torlelix.fittingmodenative.analytics.EventTracker.sendEvent(category, label);
		}
		else
		{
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
						public void onConfirmClick(ConfirmDialog dialog)
						{
							if (mConfirmDialog != null)
							{
								mConfirmDialog.dismiss();
								mConfirmDialog = null;
							}
							// Retry dismisses the dialog first, then calls this method again,
							// which checks the network anew and may show a fresh dialog.
							GoToBuyClothesView(clothId);
						}
						
						@Override
						public void onCancelClick(ConfirmDialog dialog)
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
	
	public class GenderAgeKey
	{
		int	gender	= 0;
		int	age		= 0;
	}
	
	@Override
	public void OnBodySizeSettingProgressChanged(int bodyPart, float currentValue)
	{
		// Dragging passes false to SetBodySize; only the stop-tracking call passes true.
		SetBodySize(bodyPart, currentValue, false, null);
	}
	
	@Override
	public BodySizeData OnBodySizeSettingStopTracking(int bodyPart, float currentValue)
	{
		Log.d(TAG, "OnBodySizeSettingStopTracking, bodyPart: " + bodyPart
				+ ", currentValue: " + currentValue);
		// Returns all current body sizes only when the final SetBodySize call succeeds, and null
		// otherwise.
		return SetBodySize(bodyPart, currentValue, true, null) ? GetCurrentBodySizeAll()
				: null;
	}
	
	@Override
	public double GetBodySizeMinThresholdValue(int bodyPart)
	{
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
		return GetCurrentBodySizeAll();
	}
	
	@Override
	public void OnClickBodySizeSettingButton(int buttonType,
			final BodySizeData bodySize)
	{
		Log.d(TAG, "OnClickBodySizeSettingButton, buttonType: " + buttonType);
		// Clicks are dropped while a wait dialog exists or the fitting view is still working, so a
		// second confirm cannot start another save.
		if (mCircleDialog == null && IsWorkingFittingView() == false)
		{
			// Confirm
			if (buttonType == 1)
			{
				// NOTE: 기본 모습 썸네일 갱신
				final int gender = GetCurrentGender();
				final int age = GetCurrentAge();
				// The screenshot is taken first and the thumbnail is saved in its callback, so the
				// saved thumbnail shows the new body size.
				ProcessGetScreenShot(false, new Runnable()
				{
					@Override
					public void run()
					{
						FittingProfile bindAvatarData = GetFittingData(gender, age).avatarData;
						// The new body size is stored on the bound avatar before it is saved, so
						// the saved record carries it.
						bindAvatarData.avatar.bodySize = bodySize;
						if (SaveAvatarThumbnailFileAndUpdateDB(bindAvatarData.avatar))
						{
							// On a successful save the screen moves to view type 1; on failure the
							// menu is reverted and a one-button error dialog appears.
							SwitchCurrentModeAndUIwithViewType(1, null);
						}
						else
						{
							Log.e(TAG, "[ERROR] :: OnClickBodySizeSettingButton - confirm, SaveAvatarThumbnailFileAndUpdateDB");
							CancelAvatarSettingMenuItem(mCurrentViewType);
							ShowConfirmDialog(null,
									getResources().getString(ResourceIds.StringRes.occurred_error_message),
									1,
									getResources().getString(ResourceIds.StringRes.confirm), null,
									new ConfirmDialog.ButtonListener()
									{
										@Override
										public void onCancelClick(ConfirmDialog dialog) {}
										
										@Override
										public void onConfirmClick(ConfirmDialog dialog)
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
		// Reuses an existing dialog rather than stacking a second one, and makes it non-cancelable
		// so the user cannot dismiss it mid-task.
		if (mCircleDialog == null)
		{
			mCircleDialog = new WaitDialog(this, 0);
		}
		if (mCircleDialog != null)
		{
			mCircleDialog.setCancelable(false);
			mCircleDialog.show();	
		}
	}

	/**
	 * Dismiss progress dialog
	 */
	private void DismissCircleDialog()
	{
		if (mCircleDialog != null)
		{
			if (mCircleDialog.isShowing())
			{
				mCircleDialog.dismiss();	
			}
			// Nulling the field reopens the guard in OnClickBodySizeSettingButton and lets the
			// next ShowCircleDialog create a new dialog.
			mCircleDialog = null;
		}
	}
	
	@Override
	public void OnStartAsyncWork()
	{
		super.OnStartAsyncWork();
		ShowCircleDialog();
	}
	
	@Override
	public void OnFinishAsyncWork(Runnable runnable)
	{
		super.OnFinishAsyncWork(runnable);
		// The dialog is left up while a cloth data task is still running.
		if(mClothDataTask == null){
			DismissCircleDialog();
		}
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
	
	private class CustomFaceRequest
	{
		/**
		 * Mode 1 is also the fallback used when no request is present.
		 */
		int			mode		= 1;
		String		title		= null;
		boolean		fromGallery	= false;
	}
	
	@Override
	public void OnResultCustomFace(TaskResult result)
	{
		Log.d(TAG, "OnResultCustomFace()+");
		// Starts as true; any path that does not explicitly clear it falls into the shared error
		// handling near the end.
		boolean hasError = true;
		if (result != null && mFittingView != null)
		{
			// Only result code -1 proceeds; any other code is logged and treated as an error.
			if (result.resultCode == -1)
			{
				final int gender = GetCurrentGender();
				final int age = GetCurrentAge();
				hasError = !HasCustomFaceData(gender, age);
				if (!hasError)
				{
					FittingProfile profile = GetFittingData(gender, age).avatarData;
					int headTypeIndex = -1;
					// Re-applying keeps the avatar's current head type; a first application starts
					// from the default head and asks for default skin values.
					if (profile.avatar.customFaceApplied)
					{
						mSetCustomFaceWithSkinValue = false;
						headTypeIndex = GetHeadIndexByType(profile.avatar.headTypeId, gender, age);
					}
					else
					{
						mSetCustomFaceWithSkinValue = true;
						headTypeIndex = GetDefaultHeadTypeIndex(gender, age);
					}
					
					// The editor branch only changes head type and UI, while the other branch also
					// commits the face to storage.
					if (AppUtils.config.showCustomFaceEditor)
					{
						if (mCurrentViewType == 6)
						{
							// The head type is set without a mode change; the callback forwards
							// fromGallery to the first FittingMenuView found in the bottom
							// container.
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
													.setFromGallery(mRequestInfoForCustomFace != null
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
							// The avatar mode switches to 6 together with the head type, and only
							// the callback updates mCurrentViewType and the UI.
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
						// The requested mode becomes the view type that applyRunnable switches to
						// after the head is set.
						int selectedMode = (mRequestInfoForCustomFace != null) ? mRequestInfoForCustomFace.mode : 1;
						final int targetViewType = selectedMode;
						
						Runnable applyRunnable = new Runnable()
						{
							@Override
							public void run()
							{
								FittingProfile bindAvatarData = GetFittingData(gender, age).avatarData;
								// The previous face, head, zoom and skin values are captured so
								// they can be restored if saving fails.
								boolean oldData = bindAvatarData.avatar.customFaceApplied;
								int oldHeadIndex = bindAvatarData.avatar.headTypeId;
								float oldHeadZoom = bindAvatarData.avatar.headZoom;
								int oldSkinHue = bindAvatarData.avatar.skinHue;
								
								bindAvatarData.avatar.customFaceApplied = true;
								// First-time application resets zoom to 0.5 and skin hue to white
								// over the default head type.
								if (mSetCustomFaceWithSkinValue)
								{
									int headTypeID = GetDefaultHeadTypeID(gender, age);
									bindAvatarData.avatar.headTypeId = headTypeID;
									bindAvatarData.avatar.headZoom = 0.5f;
									bindAvatarData.avatar.skinHue = NetworkUtil.rgb(255, 255, 255);
								}
								mSetCustomFaceWithSkinValue = false;
								
								mCurrentViewType = targetViewType;
								SwitchCurrentUIView();
								
								// Files are saved only after the screenshot has been taken, so the
								// saved thumbnail shows the applied face.
								ProcessGetScreenShot(false, new Runnable()
								{
									@Override
									public void run()
									{
										FittingProfile writeAvatarData = GetFittingData(gender, age).avatarData;
										if (SaveAllAvatarDataFilesAndUpdateDB(writeAvatarData.avatar))
										{
											Context context = getApplicationContext();
											// After a successful save any backup face data is
											// removed; a failed delete is logged but the save
											// still counts.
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
											// The saved values are written back before the error
											// is shown, so the in-memory avatar matches what is
											// stored.
											writeAvatarData.avatar.customFaceApplied = oldData;
											writeAvatarData.avatar.headTypeId = oldHeadIndex;
											writeAvatarData.avatar.headZoom = oldHeadZoom;
											writeAvatarData.avatar.skinHue = oldSkinHue;

											CancelToChangeCustomFace();
											Resources defRes = getResources();
											ShowConfirmDialog(null,
													defRes.getString(ResourceIds.StringRes.occurred_error_message),
													1,
													defRes.getString(ResourceIds.StringRes.confirm), null,
													new ConfirmDialog.ButtonListener()
													{
														@Override
														public void onCancelClick(ConfirmDialog dialog) {}
														
														@Override
														public void onConfirmClick(ConfirmDialog dialog)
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
						// Requested mode 2 uses avatar mode 4, mode 4 uses 5, and every other
						// mode, including the default 1, uses 2.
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
			CancelToChangeCustomFace();
			// Result code 4 shows the no-space dialog with the byte count from extra, which falls
			// back to 0 when extra is not a Long.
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
					public void onCancelClick(ConfirmDialog dialog) {}
					
					@Override
					public void onConfirmClick(ConfirmDialog dialog)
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
							public void onCancelClick(ConfirmDialog dialog) {}
							
							@Override
							public void onConfirmClick(ConfirmDialog dialog)
							{
								if (mConfirmDialog != null)
								{
									mConfirmDialog.dismiss();
									mConfirmDialog = null;
								}
							}
						});
			}
			mRequestInfoForCustomFace = null;
		}
		
        // Runs for every result, success or failure, so the temporary face image never outlives
        // the request.
        if (mFaceBitmapFile != null)
        {
            if (mFaceBitmapFile.exists())
            {
                mFaceBitmapFile.delete();
            }
            mFaceBitmapFile = null;
        }
		mCustomFaceWorker = null;
	}
}
