/*
 * Part of an abstract fitting-room activity. It builds the fitting view, action bar, right-top
 * option buttons and an image cache, then turns category and wish-item JSON into one FittingData
 * record per gender/age pair, each mapping category ids to lists of clothes.
 * GenerateFittingModeData builds the category lists, SetFittingDataInfo loads or repairs each
 * pair's saved profile, and GenerateWishItems files each item into the matching lists and returns
 * the ids to fetch. RequestWishList then fetches cloth data, BindClothesStructure attaches it and
 * drops items with no data, and the lists on screen are refreshed. mHandler, mImageCache and
 * mFittingDataList are shared state that several methods null-check before use.
 */
package net.torlelix.fittingmodenative;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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
import net.torlelix.AvatarHelper;
import net.torlelix.FittingBaseActivity;
import net.torlelix.FittingView;
import net.torlelix.resource.R;
import net.torlelix.cache.AvatarManager;
import net.torlelix.cache.NetworkUtil;
import net.torlelix.cache.ClothData;
import net.torlelix.cache.ClothDataCallback;
import net.torlelix.cache.ClothDataTask;
import net.torlelix.fittingmodenative.CategoryListView.CategoryItem;
import net.torlelix.fittingmodenative.ClothesListView.ClothesItem;
import net.torlelix.fittingmodenative.cache.DiskCache;
import net.torlelix.fittingmodenative.cache.ImageLoader;
import net.torlelix.fittingmodenative.view.AvatarRecyclerHorizontalSettingView;
import net.torlelix.fittingmodenative.view.AvatarSettingModeView;
import net.torlelix.fittingmodenative.view.BodySizeSettingView;
import net.torlelix.fittingmodenative.view.ColorCalibrationSettingView;
import net.torlelix.fittingmodenative.view.FittingMenuView;

@SuppressLint("InflateParams")
public abstract class FittingActivity extends FittingBaseActivity implements View.OnClickListener,
		CategoryListView.OnCategorySelectListener, AvatarRecyclerHorizontalSettingView.AvatarRecyclerHorizontalSettingListener,
		AvatarSettingModeView.AvatarSettingModeListener, BodySizeSettingView.BodySizeSettingListener,
		ColorCalibrationSettingView.ColorCalibrationListener, FittingMenuView.FittingMenuListener,
		ClothesListView.ClothesListListener, FittingModeActionBar.ActionListener {

	private final String TAG = FittingActivity.class.getSimpleName();

	private FittingView mFittingView;
	/**
	 * Picks which right-top buttons SetRightOptionButtonVisibility shows: 0, 1, 4 and 5 each have
	 * a case, and any other value hides all three buttons.
	 */
	private int mCurrentViewType;

	/**
	 * Holds the per gender/age records; entries may be null, and every loop over this list in this
	 * class skips null entries.
	 */
	private ArrayList<FittingData> mFittingDataList;
	private ClothesCategoryView mMainClothesAndCategoryListView;

	private FittingModeActionBar mActionBar;
	private Button mFirstOptionButton;
	private Button mSecondOptionButton;
	private Button mTakeOffAllClothesButton;
	private TextView mTextFPS;

	private RelativeLayout mFittingViewContainer;
	private RelativeLayout mActionBarContainer;
	private RelativeLayout mBottomContainer;
	private RelativeLayout mOfflineModeContainer;

	/**
	 * Assigned only in InitializeActivity, so onResume and onPause treat null as "not initialised
	 * yet".
	 */
	private ImageLoader mImageCache;
	private Handler mHandler;
	/**
	 * Non-null while a cloth-data request is running; RequestWishList refuses to start a second
	 * one, and the callback sets it back to null when it finishes.
	 */
	private ClothDataTask mClothDataTask;

	/**
	 * Static, so the chosen background index is shared by all instances of this activity; it
	 * indexes mBackgroundImageResArray when background images are enabled.
	 */
	private static int mBackgroundImageIndex = 0;
	private boolean mNeedDisplayFPS;

	private int[] mBackgroundImageResArray;


	/**
	 * Per gender/age state. categories keeps the "all" entry (id -1) first, and selectedIndex is
	 * an index into it. clothesByCategory has one list per category id, and list -1 gathers every
	 * item. selectedItemIds has five slots, with -1 in the unused ones.
	 */
	private class FittingData {
		int selectedIndex = 0;
		ArrayList<CategoryItem> categories = new ArrayList<>();
		LinkedHashMap<Integer, ArrayList<ClothesItem>> clothesByCategory = new LinkedHashMap<>();
		int[] selectedItemIds = { -1, -1, -1, -1, -1 };
		FittingProfile avatarData = null;
	}

	public interface FittingListener {
		public abstract void onFinished();
		public abstract void onResult(int resultCode, Object data);
	}

	private class ClothDownloadInfo {
		int[] ids;
		FittingListener callback;
	}

	/**
	 * Codes used throughout this class: gender 1 is "woman" and 2 is "man"; age 1 is "early" and 2
	 * is "middle", as mapped in GenerateFittingModeData.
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

	/**
	 * Steps run in order: set the background, create the fitting view from the profile's realId
	 * and avatarId, then look up containers and buttons. All fields are assigned before
	 * ShowAllFittingTools and SwitchCurrentUIView run at the end.
	 */
	private void InitializeActivity(int width, int height, int layout, FittingProfile fittingData) {
		Log.d(TAG, "InitializeActivity()+");

		mCurrentViewType = 0;

		mFittingView = (FittingView)GetFittingView();
		// With background images enabled, the static index picks the bitmap; otherwise the single
		// fitting_room_bg drawable is used.
		if (FittingModeUtils.AppConfig.useBackgroundImages) {
			SetBackgroundBGBitmap(BitmapFactory.decodeResource(
					getResources(), mBackgroundImageResArray[mBackgroundImageIndex]));
		} else {
			SetBackgroundBGBitmap(BitmapFactory.decodeResource(
					getResources(), R.drawable.fitting_room_bg));
		}

		InitFittingView(width, height, layout, fittingData.realId, fittingData.avatarId, null, null);

		mFittingViewContainer = (RelativeLayout)findViewById(R.id.fitting_room_fitting_view_container);
		mFittingViewContainer.addView(mFittingView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		mActionBarContainer = (RelativeLayout)findViewById(R.id.fitting_room_action_bar_container);
		// The action bar gets a fixed height from R.dimen.actionBar_height and full width.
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

		ImageLoader.ImageLoaderConfig config = new ImageLoader.ImageLoaderConfig();
		config.maxCount = 30;
		// The memory cache gets 15% of the maximum heap; with a 256 MB heap that is about 40 MB,
		// rounded to whole bytes.
		config.maxMemory = Math.round(Runtime.getRuntime().maxMemory() * 0.15f);
		config.diskConfig = new DiskCache.DiskCacheConfig();
		config.diskConfig.directoryName = "FITTING_MODE_DISK_CACHE";
		// The disk cache is capped at 10 × 1024 × 1024 = 10485760 bytes.
		config.diskConfig.maxSize = 10*1024*1024;

		mImageCache = new ImageLoader(this, "FITTING_MODE", config);

		ShowAllFittingTools(true);
		SwitchCurrentUIView();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The offline view is shown only once mHandler exists, so a resume before setup does not
		// touch the UI.
		if (!FittingModeUtils.isNetworkAvailable(getApplicationContext())) {
			if (mHandler != null) {
				ShowOfflineModeView();
			}
		}

		// A non-null mImageCache means InitializeActivity has run, so the list views exist before
		// they are refreshed.
		if (mImageCache != null) {
			if (HasClothesItemForRequest()) {
				UpdateClothesAndCategoryList();
			}
		}

		if (mNeedDisplayFPS && mHandler != null) {
			// Posts message 98 when FPS display is on; onPause removes pending 98 messages, so the
			// start and stop follow the activity's resume/pause cycle.
			mHandler.obtainMessage(98).sendToTarget();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mNeedDisplayFPS && mHandler != null) {
			mHandler.removeMessages(98);
		}

		if (mImageCache != null) {
			mImageCache.pause();
		}
	}

	/**
	 * Shows the fitting view's frame rate with two decimals, for example 59.876 becomes "FPS ::
	 * 59.88"; it does nothing if FPS display is off or either view is null.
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
	 * Starts one cloth-data request for the given ids. When it finishes, it binds the data,
	 * refreshes the lists, may put on newClothID, and may open an item list given by nextAction.
	 */
	private void RequestWishList(int[] wishIds, final int newClothID, final String nextAction) {
		Log.d(TAG, "RequestWishList()+");

		// While a request is running, a second call is only logged: its ids, newClothID and
		// nextAction are dropped.
		if (mClothDataTask != null) {
			Log.e(TAG, "Exist cloth list working");
		} else {
			mClothDataTask = RequestClothDataList(wishIds, new ClothDataCallback() {

				@Override
				public void onStart() {
					ShowCircleDialog();
				}

				@Override
				public void onFinish(ArrayList<ClothData> clothDataList) {
					// Records whether this callback passed the item to the busy fitting view, so
					// the progress dialog is left up for that path.
					boolean isWorkingFittingView = false;
					int gender = GetCurrentGender();
					int age = GetCurrentAge();

					if (clothDataList != null) {
						BindClothesStructure(clothDataList);

						UpdateClothesAndCategoryList();

						// Uses the current gender/age record; newClothID -1 means no garment is to
						// be put on.
						FittingData fittingData = GetFittingData(gender, age);
						// 새로운 옷이 차입되는 경우 dialog가 사라지는 시점을 다르게 적용함.
						if (newClothID != -1 && fittingData != null) {
							// Searches only the list of the currently selected category for the
							// new garment.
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

									// While the fitting view is working, the item goes through
									// handler message 99. Otherwise an item whose info.state is 1
									// is set straight away, and any other state is downloaded
									// first.
									if (IsWorkingFittingView()) {
										isWorkingFittingView = true;
										mHandler.obtainMessage(99, targetClothes).sendToTarget();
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
						// A null result empties every category list in every record. The get()
						// calls rely on GenerateFittingModeData having created a list for each
						// category.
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

					// "add_video" opens item list 22 with JSON size info for the selected items;
					// "add_clothes" opens list 23 with no extra data.
					if (nextAction != null) {
						if (nextAction.equals("add_video")) {
							String sizeInfo = GetStringJsonDataInfoForSelectedItems(22, true);
							OnShowItemList(22, sizeInfo);
						} else if (nextAction.equals("add_clothes")) {
							OnShowItemList(23, null);
						}
					}

					// The dialog closes here only if this callback did not post message 99 and the
					// fitting view is not working.
					if (!isWorkingFittingView && !IsWorkingFittingView()) {
						DismissCircleDialog();
					}

					// Clearing the task lets the next RequestWishList call go ahead.
					mClothDataTask = null;
				}
			});
		}
	}

	/**
	 * Converts wish-item JSON into ClothesItems filed under the matching gender/age records, and
	 * returns their uuids in input order. Example: gender "woman" with age "early" gives version
	 * 1, category 1, and the item goes into record (1, 1).
	 */
	private int[] GenerateWishItems(JSONArray itemList) {
		Log.d(TAG, "GenerateWishItems()+");

		// Stays null when itemList is null or empty.
		int[] wishItems = null;
		if (itemList != null && itemList.length() > 0) {
			wishItems = new int[itemList.length()];
			String fitGender, fitAge;
			ClothesItem item = null;
			JSONObject jItem;

			// Looked up once before the loop; any of these can be null, and those records are
			// skipped below.
			FittingData manMiddleItems = GetFittingData(2, 2);
			FittingData womanMiddleItems = GetFittingData(1, 2);
			FittingData womanEarlyItems = GetFittingData(1, 1);
			FittingData manEarlyItems = GetFittingData(2, 1);
			ArrayList<FittingData> neededItemList = new ArrayList<>();

			for (int i = 0; i < itemList.length(); i++) {
				try {
					jItem = itemList.getJSONObject(i);
					item = new ClothesItem();

					item.id = jItem.getInt("uuid");
					// A "sample" value of 1 marks the item as disabled.
					item.disabled = jItem.getInt("sample") == 1;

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
								JSONArray ccs = jItem.getJSONArray("category_id");
								for (int j=0; j<ccs.length(); j++) {
									int categoryId = ccs.getInt(j);

									item.optionIds.add(categoryId);

									// The item is added only to categories the record already has,
									// but always to the "all" list -1. Both inserts go at index 0,
									// so later JSON items appear first.
									if (fittingData.clothesByCategory.containsKey(categoryId)) {
										// The contains checks stop the same item from being added
										// twice when category_id lists several ids.
										if (!fittingData.clothesByCategory.get(categoryId).contains(item)) {
											fittingData.clothesByCategory.get(categoryId).add(0, item);
										}
									}

									if (!fittingData.clothesByCategory.get(-1).contains(item)) {
										fittingData.clothesByCategory.get(-1).add(0, item);
									}
								}
							}
						}

						// Cleared after each item, so the next item starts with no target records.
						neededItemList.clear();
					} else {
						NetworkUtil.reportError("ERROR :: wrong json data.");
					}

					// Only reached when the item parsed without error; after a JSONException its
					// slot keeps the default 0.
					wishItems[i] = item.id; // for requesting clothes data list.
				} catch (JSONException e) {
					e.printStackTrace();
					// Clearing here stops the failed item's target records from carrying over to
					// the next item.
					neededItemList.clear();
					continue;
				}
			}

		}

		return wishItems;
	}

	/**
	 * Builds four category lists, each starting with one shared "all" entry (id -1). It rebuilds
	 * the records through InitializeFittingDataList and SetFittingDataInfo, gives each category an
	 * empty clothes list, and finally fills the lists from itemList.
	 */
	private int[] GenerateFittingModeData(String categoryInfo0, JSONArray itemList) {
		Log.d(TAG, "GenerateFittingModeData()+");

		String errorMessage = null;

		if (itemList == null) {
			errorMessage = "ERROR :: param error.";
		}

		ArrayList<CategoryItem> categoryManMiddleList = new ArrayList<>();
		ArrayList<CategoryItem> categoryWomanMiddleList = new ArrayList<>();
		ArrayList<CategoryItem> categoryWomanEarlyList = new ArrayList<>();
		ArrayList<CategoryItem> categoryManEarlyList = new ArrayList<>();

		CategoryItem allItem = new CategoryItem();
		allItem.id = -1;
		allItem.title = getResources().getString(R.string.category_name_all);

		categoryManMiddleList.add(allItem);
		categoryWomanMiddleList.add(allItem);
		categoryWomanEarlyList.add(allItem);
		categoryManEarlyList.add(allItem);

		// Non-empty input is stored through syncCategories; empty or null input falls back to the
		// stored categories.
		FittingCategoryStore fcs  = FittingCategoryStore.getInstance(this);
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
					categoryData.id = Integer.parseInt(item.getString("category_id"));
					categoryData.title = item.getString("category_name");

					// Any gender other than "man" goes to the woman lists, and any age other than
					// "early" goes to the middle lists; for example gender "man" with age "late"
					// lands in the man-middle list.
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

		// Every list already holds the "all" entry, so this block runs on every call.
		if (!categoryManMiddleList.isEmpty() || !categoryWomanMiddleList.isEmpty() || !categoryWomanEarlyList.isEmpty() || !categoryManEarlyList.isEmpty()) {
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

			// Every category of every record, including -1, gets an empty list. GenerateWishItems
			// and RequestWishList rely on these lists existing.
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

		// Errors are reported, but the wish items are still generated.
		if (errorMessage != null) {
			NetworkUtil.reportError(errorMessage);
		}

		return GenerateWishItems(itemList);
	}

	/**
	 * Loads the saved profile for this gender/age, or creates and saves a default one. It replaces
	 * a missing avatar or mirror video and an invalid hair or head type, and saves only when
	 * something changed. It then stores a new record with "all" first and index 0 selected.
	 */
	private void SetFittingDataInfo(ArrayList<CategoryItem> clothesCategory, int gender, int age) {
		FittingData newPieceOfClothesOption = new FittingData();
		File directory = AppUtils.getProfileDirectory(getApplicationContext());
		String profileName = AppUtils.getProfileFileName(gender, age);

		FittingProfile profile = null;
		profile = FittingProfile.loadAvatarFile(this, new File(directory, profileName));
		// No saved file: defaults come from the gender/age, and the new profile is saved at once.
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
			// isNeedSave makes the avatar and profile files get rewritten only when at least one
			// field was replaced.
			boolean isNeedSave = false;

			AvatarManager am = AvatarManager.getInstance(getApplicationContext());
			if (am.getAvatar(profile.avatarId) == null) {
				profile.avatarId = GetDefaultAvatarID(gender, age);
				profile.avatar = AvatarManager.getInstance(this).getAvatar(profile.avatarId);
				if (profile.avatar == null) {
					NetworkUtil.reportError("Not exist default avatar data.(gender : " + gender + ", age : " + age + ")");
				}

				isNeedSave = true;
			}

			if (!am.hasMirrorVideo(profile.realId)) {
				profile.realId = GetDefaultMirrorVideoID(profile.gender, profile.age);
				isNeedSave = true;
			}

			if (!AvatarHelper.isValidHairType(this, profile.avatar.hairType, profile.gender, profile.age)) {
				profile.avatar.hairType = GetHairTypeByIndex(0, profile.gender, profile.age);
				isNeedSave = true;
			}
			if (!AvatarHelper.isValidHeadType(this, profile.avatar.headType, profile.gender, profile.age)) {
				int headTypeID = GetDefaultHeadTypeID(profile.gender, profile.age);
				profile.avatar.headType = headTypeID;
				isNeedSave = true;
			}

			if (isNeedSave) {
				am.saveAvatar(profile.avatar);
				profile.saveAvatarFile(this, new File(directory, profileName));
			}
		}
		newPieceOfClothesOption.avatarData = profile;

		for (int i = 0; i < clothesCategory.size(); i++) {
			CategoryItem item = clothesCategory.get(i);
			// Moves the "all" entry to the front and removes it from the caller's list, so addAll
			// below does not add it again; the break stops iterating right after the removal.
			if (item.id == -1) { // "all" category goes first
				newPieceOfClothesOption.categories.add(0, item);
				clothesCategory.remove(item);
				break;
			}
		}
		newPieceOfClothesOption.categories.addAll(clothesCategory);
		newPieceOfClothesOption.selectedIndex = 0;

		// Hands the finished record to the overload that takes a FittingData.
		SetFittingDataInfo(newPieceOfClothesOption, gender, age);
	}

	/**
	 * Linear search by id that skips null entries; it returns null when the list is null or no id
	 * matches.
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
	 * Attaches fetched ClothData to every listed item by id. Items with no match are removed, and
	 * each item's state is set to 1 when its data's state is 1, otherwise 0.
	 */
	private void BindClothesStructure(ArrayList<ClothData> clothList) {
		Log.d(TAG, "BindClothesStructure()+");

		if (clothList == null) {
			Log.e(TAG, "ERROR :: param is wrong.");
		} else {
			for (FittingData fittingData : mFittingDataList) {
				if (fittingData != null) {
					ArrayList<CategoryItem> categoryList = fittingData.categories;

					for (int i = 0; i < categoryList.size(); i++) {
						CategoryItem category = categoryList.get(i);
						ArrayList<ClothesItem> clothesItemList = fittingData.clothesByCategory.get(category.id);

						if (clothesItemList != null) {
							// j advances only when the item is kept, because remove shifts the
							// next item into slot j.
							for (int j = 0; j < clothesItemList.size();) {
								ClothesItem cloth = clothesItemList.get(j);

								cloth.info = FindClothesData(clothList, cloth.id);

								if (cloth.info == null) {
									Log.e(TAG, "ERROR :: Not found cloth id.");

									clothesItemList.remove(cloth);
									continue;
								}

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
	 * View type 0 shows the first button plus the take-off-all button, and adds the second button
	 * when the mode is not 0. Types 4 and 5 show only a reset button. Type 1 shows reset only for
	 * a resettable avatar. Any other type hides all three buttons.
	 */
	private void SetRightOptionButtonVisibility() {
		if (mFirstOptionButton != null && mSecondOptionButton != null) {
			if (mCurrentViewType == 0) {
				mFirstOptionButton.setVisibility(View.VISIBLE);
				mSecondOptionButton.setVisibility(View.GONE);
				if (GetCurrentMode() == 0) {
					mFirstOptionButton.setBackgroundResource(R.drawable.right_top_video_setting_btn);
				} else {
					mFirstOptionButton.setBackgroundResource(R.drawable.right_top_avatar_list_btn);
					mSecondOptionButton.setVisibility(View.VISIBLE);
					mSecondOptionButton.setBackgroundResource(R.drawable.right_top_avatar_setting_btn);
				}

				mTakeOffAllClothesButton.setVisibility(View.VISIBLE);
			} else if (mCurrentViewType == 4) {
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
				// Reads the avatar of the current gender/age record to decide whether reset
				// applies.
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
	 * Replaces the bottom menu with the avatar-setting mode view, titles the action bar, and hides
	 * all three right-top buttons.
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

		AvatarSettingModeView view = new AvatarSettingModeView(this);
		view.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, (int)res.getDimension(R.dimen.avatar_setting_mode_menu_height)));
		view.setListener(this);
		view.setModes(new ArrayList<String>(
				Arrays.asList(getResources().getStringArray(R.array.avatar_setting_mode_view))), false);

		// The bottom container is made visible before the new view is added, in case an earlier
		// screen hid it.
		if (view != null && mBottomContainer != null) {
			if (mBottomContainer.getVisibility() != View.VISIBLE) {
				mBottomContainer.setVisibility(View.VISIBLE);
			}

			mBottomContainer.addView(view);
		}

		// Sets the buttons directly instead of calling SetRightOptionButtonVisibility, so
		// mCurrentViewType is not consulted.
		mFirstOptionButton.setVisibility(View.GONE);
		mSecondOptionButton.setVisibility(View.GONE);
		mTakeOffAllClothesButton.setVisibility(View.GONE);
	}

}
