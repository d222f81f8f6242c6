/*
 * Shows a two-column grid of either mirror videos or avatars, chosen by the request code given at
 * construction and filtered by one of four gender and age categories. It keeps one selected item
 * id per category in a slot map, which is seeded from a JSON string and reported back as JSON
 * through the listener. Each list load fills an empty slot from MirrorVideoDb or AvatarDataManager
 * before rows are bound, so the stored choice shows as selected. Category clicks reload the list,
 * and row clicks change the selection or ask the host to download or delete. The host feeds
 * results back through deleteItem, notifyDownloadComplete, saveSelectionAndGetJson and
 * applyBestSelection, most of which rely on onCreateView having created the views, adapter, date
 * format and repository.
 */
package net.torlelix.fitnshop.home;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fitnshop.fixou.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import net.torlelix.AvatarItem;
import net.torlelix.AvatarHelper;
import net.torlelix.cache.AvatarManager;
import net.torlelix.cache.AvatarManager.DataItem;
import net.torlelix.cache.MediaDataRepository;
import net.torlelix.fitnshop.AvatarDataManager;
import net.torlelix.fitnshop.MirrorVideoDb;
import net.torlelix.fitnshop.cache.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

// Request codes: 30 and 31 list mirror videos, 33 lists avatars.
public class ItemSelectFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Used as the log tag and returned by getFragmentTag.
	 */
	public static final String TAG = ItemSelectFragment.class.getSimpleName();

	private static final int CODE_WOMAN = 0;
	private static final int CODE_MAN = 1;
	private static final int CODE_GIRL = 2;
	private static final int CODE_BOY = 2;

	/**
	 * Zero, used as the empty offset in the grid decoration and as the mode argument to
	 * MirrorVideoDb.saveSelection.
	 */
	private static final int MODE_UNSET = 0;
	/**
	 * Marks a category slot with no chosen item. getSelectedItemId returns it for a missing key,
	 * and toJsonString replaces it with the store's saved id for that category.
	 */
	private static final int NO_ITEM_ID = -1;

	/**
	 * Minute-precision pattern for the creation times of non-default videos and avatars in
	 * bindItem.
	 */
	private static final String DATE_PATTERN = "yyyy.MM.dd HH:mm";

	/**
	 * Joins the localized size label and the item's size string with one space.
	 */
	private static final String TITLE_FORMAT = "%s %s";

	/**
	 * Created in onCreateView, so it is null before the view exists, and applyBestSelection
	 * returns null in that state.
	 */
	private MediaDataRepository itemDatabase;

	private RecyclerView recyclerView = null;
	private ItemAdapter itemAdapter = null;

	/**
	 * Host callbacks. Every selectedItems string passed out comes from toJsonString and has the
	 * same shape the constructor parses.
	 */
	public interface OnSelectionListener {
		public void onDownloadRequested(int itemId);

		public void onSelectionSaved(int requestCode, String selectedItems);

		public void onItemDeleteRequested(int requestCode, int itemId);
		
		public void onAddItemRequested(int requestCode, int gender, int age);
	}

	/**
	 * Only one of these two lists is filled, depending on the request code. setVideoList and
	 * setAvatarList replace them with freshly sorted copies.
	 */
	private ArrayList<AvatarManager.DataItem> videoItems = null;
	private ArrayList<AvatarItem> avatarItems = null;

	/**
	 * May be null. Each callback site checks it first, so without a listener, clicks still restyle
	 * rows but report nothing.
	 */
	private OnSelectionListener listener = null;

	/**
	 * Selects video mode (30, 31) or avatar mode (33). With any other value the adapter reports
	 * zero rows and each switch logs an error.
	 */
	private int requestCode = -1;

	/**
	 * Keys into selectedItemIds. setSelectedItemId and getSelectedItemId derive the key from
	 * gender and age.
	 */
	private static final int WOMAN_SLOT = 0;
	private static final int MAN_SLOT = 1;
	private static final int GIRL_SLOT = 2;
	private static final int BOY_SLOT = 3;

	/**
	 * Slot to item id. Both constructor paths put all four slots, which toJsonString relies on
	 * when it unboxes each entry.
	 */
	private HashMap<Integer, Integer> selectedItemIds = new HashMap<>();

	// gender: 1 = female, 2 = male; age: 1 = child, 2 = adult
	private int gender;
	private int age;

	/**
	 * The four category tiles. updateCategoryViews highlights the one that matches the current
	 * gender and age.
	 */
	private RelativeLayout categoryWomanView;
	private RelativeLayout categoryManView;
	private RelativeLayout categoryGirlView;
	private RelativeLayout categoryBoyView;

	private TextView categoryWomanTitle;
	private TextView categoryManTitle;
	private TextView categoryGirlTitle;
	private TextView categoryBoyTitle;

	/**
	 * Null when the no-argument constructor is used, and then thumbnails are simply not loaded.
	 */
	private ImageLoader imageLoader;

	/**
	 * Built in onCreateView with the default locale and time zone, before any row is bound.
	 */
	private SimpleDateFormat dateFormat;

	/**
	 * Parses a JSON object with gender, age and a selected_items_id object holding woman_item_id,
	 * man_item_id, girl_item_id and boy_item_id. On null input or any parse failure, the fragment
	 * starts in the woman category (gender 1, age 2) with all four slots set to NO_ITEM_ID.
	 */
	public ItemSelectFragment(int requestCode, OnSelectionListener listener, String selectedItems,
			ImageLoader loader) {
		this.requestCode = requestCode;
		this.listener = listener;
		this.imageLoader = loader;

		if (selectedItems != null) {
			try {
				JSONObject jsonDataInfo = new JSONObject(selectedItems);

				gender = jsonDataInfo.getInt("gender");
				age = jsonDataInfo.getInt("age");
				
				// A missing or non-object selected_items_id makes org.json throw JSONException,
				// which sends control to the defaults in the catch block.
				JSONObject jsonDataItemsInfo = jsonDataInfo.getJSONObject("selected_items_id");
				if (jsonDataItemsInfo != null) {
					selectedItemIds.put(WOMAN_SLOT, jsonDataItemsInfo.getInt("woman_item_id"));
					selectedItemIds.put(MAN_SLOT, jsonDataItemsInfo.getInt("man_item_id"));
					selectedItemIds.put(GIRL_SLOT, jsonDataItemsInfo.getInt("girl_item_id"));
					selectedItemIds.put(BOY_SLOT, jsonDataItemsInfo.getInt("boy_item_id"));
				}
			} catch (JSONException e) {
				Log.e(TAG, "[ERROR] :: RecyclerViewFragment(), invalid JSON");
				e.printStackTrace();

				// Resets the fields even if gender and age were read before the failure, and
				// overwrites any slots that were already put.
				gender = 1;
				age = 2;
				selectedItemIds.put(WOMAN_SLOT, NO_ITEM_ID);
				selectedItemIds.put(MAN_SLOT, NO_ITEM_ID);
				selectedItemIds.put(GIRL_SLOT, NO_ITEM_ID);
				selectedItemIds.put(BOY_SLOT, NO_ITEM_ID);
			}
		} else {
			gender = 1;
			age = 2;
			selectedItemIds.put(WOMAN_SLOT, NO_ITEM_ID);
			selectedItemIds.put(MAN_SLOT, NO_ITEM_ID);
			selectedItemIds.put(GIRL_SLOT, NO_ITEM_ID);
			selectedItemIds.put(BOY_SLOT, NO_ITEM_ID);
		}
	}

	/**
	 * Yields request code -1, no listener and no image loader, so the list stays empty and no
	 * callbacks fire.
	 */
	public ItemSelectFragment() {
		this(-1, null, null, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate()");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView()");

		View view = null;

		// Returns null with no inflater, and then none of the fields set below are initialized.
		if (inflater == null) {
			return view;
		}

		view = inflater.inflate(R.layout.fragment_recycler_view, container, false);

		if (view == null) {
			return view;
		}
		
		// Keeps the inflated root in rootView.
		rootView = view;

		Button backButton = (Button) view.findViewById(R.id.frag_recycler_view_actionbar_btn_back);
		backButton.setOnClickListener(this);

		Button addButton = (Button) view.findViewById(R.id.frag_recycler_view_actionbar_btn_add_item);
		addButton.setOnClickListener(this);

		TextView titleView = (TextView) view.findViewById(R.id.frag_recycler_view_actionbar_title);

		LinearLayout categoryLayout = (LinearLayout) view.findViewById(R.id.layout_category_item);
		// The category bar is hidden, although its four tiles still get click listeners and
		// highlighting below.
		categoryLayout.setVisibility(View.GONE);

		categoryWomanView = (RelativeLayout) view.findViewById(R.id.category_view_woman);
		categoryManView = (RelativeLayout) view.findViewById(R.id.category_view_man);
		categoryGirlView = (RelativeLayout) view.findViewById(R.id.category_view_girl);
		categoryBoyView = (RelativeLayout) view.findViewById(R.id.category_view_boy);

		categoryWomanTitle = (TextView) view.findViewById(R.id.category_mode_item_woman_title);
		categoryManTitle = (TextView) view.findViewById(R.id.category_mode_item_man_title);
		categoryGirlTitle = (TextView) view.findViewById(R.id.category_mode_item_girl_title);
		categoryBoyTitle = (TextView) view.findViewById(R.id.category_mode_item_boy_title);

		categoryWomanView.setOnClickListener(this);
		categoryManView.setOnClickListener(this);
		categoryGirlView.setOnClickListener(this);
		categoryBoyView.setOnClickListener(this);

		// Must follow the lookups above, because updateCategoryViews dereferences all eight
		// category views and titles.
		updateCategoryViews();

		recyclerView = (RecyclerView) view.findViewById(R.id.item_recycler_view);
		itemAdapter = new ItemAdapter();
		recyclerView.setAdapter(itemAdapter);

		// A zero-size view cache means rows that scroll off are not kept aside ready to reattach,
		// so they go back through bindItem when they return.
		recyclerView.setItemViewCacheSize(0);
		recyclerView.setHasFixedSize(true);
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		GridLayoutManager manager = new GridLayoutManager(getActivity(), 2);

		recyclerView.setLayoutManager(manager);

		// Splits the margin between neighbouring columns. For example, with a margin of 20 px, a
		// left-column item gets left 0 and right 10, and a right-column item gets left 10 and
		// right 0. The gap between columns is then 20, the outer edges get none, and every row
		// gets 20 below.
		recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				if (outRect == null || view == null || parent == null) {
					return;
				}

				int position = parent.getChildAdapterPosition(view);
				// Must match the span count of the GridLayoutManager above, or the column index
				// would be wrong.
				int spanCount = 2;
				int margin = (int) getResources().getDimension(R.dimen.mirror_video_item_margin);
				int columnIndex = position % spanCount;

				outRect.top = MODE_UNSET;
				outRect.bottom = margin;

				if (columnIndex == MODE_UNSET) {
					outRect.left = MODE_UNSET;
					outRect.right = margin / spanCount;
				} else {
					outRect.left = margin / spanCount;
					outRect.right = MODE_UNSET;
				}
			}
		});

		// Created before the lists are set, because setVideoList and setAvatarList notify the
		// adapter, and bindItem formats dates with it.
		dateFormat = new SimpleDateFormat(DATE_PATTERN);
		itemDatabase = new MediaDataRepository(getActivity());

		// An empty slot for the current category is filled from the store before the list loads,
		// so bindItem can mark that row as selected.
		switch (requestCode) {
		case 30:
		case 31:
			
			if (getSelectedItemId(requestCode, gender, age) == NO_ITEM_ID) {
				int selectedId = MirrorVideoDb.getInstance(getActivity()).findSelectedVideoId(gender, age);
				setSelectedItemId(requestCode, gender, age, selectedId);
			}

			titleView.setText(R.string.mirror_setting_title);
			addButton.setBackgroundResource(R.drawable.mirror_video_actionbar_add_video_btn);
			// setVideoList ignores a null result, and then the grid stays empty.
			setVideoList(itemDatabase.getRealVideoDataList(gender, age));
			break;

		case 33:

			if (getSelectedItemId(requestCode, gender, age) == NO_ITEM_ID) {
				int selectedId = AvatarDataManager.getInstance(getActivity()).findAvatarId(gender, age);
				setSelectedItemId(requestCode, gender, age, selectedId);
			}

			titleView.setText(R.string.avatar_list_title);
			addButton.setBackgroundResource(R.drawable.avatar_list_add_avatar_btn);
			setAvatarList(itemDatabase.getAvatarDataList(gender, age));
			break;

		default:
			Log.e(TAG, "[ERROR] :: wrong requestCode: " + requestCode);
			break;
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Back sends the whole selection to the listener, and add passes the current category to it. A
	 * category tile sets gender and age, and only a real change of category triggers the list
	 * reload below.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		boolean updated = false;

		switch (v.getId()) {
		case R.id.frag_recycler_view_actionbar_btn_back:
			if (listener != null) {
				String selectedItems = toJsonString(requestCode, gender, age, selectedItemIds);
				listener.onSelectionSaved(requestCode, selectedItems);
			}
			break;

		case R.id.frag_recycler_view_actionbar_btn_add_item:
			if (listener != null) {
				listener.onAddItemRequested(requestCode, gender, age);
			}
			break;

		case R.id.category_view_woman:
			if (gender != 1 || age != 2) {
				updated = true;
				gender = 1;
				age = 2;
			}

			// Refreshes the highlight even when the same tile is tapped again.
			updateCategoryViews();
			break;

		case R.id.category_view_man:
			if (gender != 2 || age != 2) {
				updated = true;
				gender = 2;
				age = 2;
			}

			updateCategoryViews();
			break;

		case R.id.category_view_girl:
			if (gender != 1 || age != 1) {
				updated = true;
				gender = 1;
				age = 1;
			}

			updateCategoryViews();
			break;

		case R.id.category_view_boy:
			if (gender != 2 || age != 1) {
				updated = true;
				gender = 2;
				age = 1;
			}

			updateCategoryViews();
			break;
		}

		// Same per-mode sequence as onCreateView: fill an empty slot, load the category's list,
		// then redraw.
		if (updated) {
			switch (requestCode) {
			case 30:
			case 31:
				if (getSelectedItemId(requestCode, gender, age) == NO_ITEM_ID) {
					int selectedId = MirrorVideoDb.getInstance(getActivity()).findSelectedVideoId(gender, age);
					setSelectedItemId(requestCode, gender, age, selectedId);
				}

				setVideoList(itemDatabase.getRealVideoDataList(gender, age));

				if (itemAdapter != null) {
					// setVideoList only notifies when the repository returned a list. This call
					// also redraws when it returned null, leaving the old rows shown.
					itemAdapter.notifyDataSetChanged();
				}

				break;

			case 33:
				if (getSelectedItemId(requestCode, gender, age) == NO_ITEM_ID) {
					int selectedId = AvatarDataManager.getInstance(getActivity()).findAvatarId(gender, age);
					setSelectedItemId(requestCode, gender, age, selectedId);
				}

				setAvatarList(itemDatabase.getAvatarDataList(gender, age));

				if (itemAdapter != null) {
					itemAdapter.notifyDataSetChanged();
				}

				break;
			}
		}
	}

	/**
	 * A null list is ignored and the old one is kept. Otherwise the items are copied into a new
	 * list and sorted in ascending order of the type string read as a long. Any value that does
	 * not parse counts as 0, so "abc" sorts before "5".
	 */
	private void setAvatarList(ArrayList<AvatarItem> items) {
		if (items != null) {
			if (avatarItems != null) {
				avatarItems.clear();
				avatarItems = null;
			}

			avatarItems = new ArrayList<>();
			avatarItems.addAll(items);

			Collections.sort(avatarItems, new Comparator() {

				@Override
				public int compare(Object obj1, Object obj2) {

					return compareAvatars((AvatarItem) obj1, (AvatarItem) obj2);
				}

				public int compareAvatars(AvatarItem avatar1, AvatarItem avatar2) {
					long time1 = 0;
					long time2 = 0;

					try {
						time1 = Long.parseLong(avatar1.type);
					} catch (Exception e) {
					}

					try {
						time2 = Long.parseLong(avatar2.type);
					} catch (Exception e) {
					}

					// Comparing instead of subtracting keeps large long values from overflowing an
					// int result.
					return (time1 > time2) ? 1 : ((time1 < time2) ? -1 : 0);
				}
			});

			if (itemAdapter != null) {
				itemAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Creates an avatar record for the current gender and age from AvatarHelper's hair and head
	 * types. It saves the record through AvatarDataManager, puts its id in the current slot and
	 * returns the selection JSON. It returns null when the repository is not yet created or
	 * addAvatarData returns -1, and it does not reload the shown list.
	 */
	public String applyBestSelection() {
		if (itemDatabase == null) {
			return null;
		}

		int hairType = AvatarHelper.getHairType(getActivity(), 0, gender, age);
		int headType = 2;

		// Head type 2 is kept unless AvatarHelper reports it unavailable for this gender and age.
		if (!AvatarHelper.hasHeadType(getActivity(), 2, gender, age)) {
			headType = AvatarHelper.getHeadType(getActivity(), 0, gender, age);
		}

		// addAvatarData returning -1 is treated as failure, and nothing is saved or selected.
		int avatarId = itemDatabase.addAvatarData(gender, age, hairType, headType);

		if (avatarId != -1) {
			AvatarDataManager.getInstance(getActivity()).saveAvatar(avatarId, gender, age, 0, 1);
			setSelectedItemId(requestCode, gender, age, avatarId);
			return toJsonString(requestCode, gender, age, selectedItemIds);
		}

		return null;
	}

	/**
	 * A null list is ignored. Otherwise the items are sorted first by size read as an int in
	 * ascending order, with unparsable sizes last (Integer.MAX_VALUE), and then by createdTime
	 * read as a long, with unparsable times counting as 0. For example, sizes "2", "1" and "x"
	 * sort to "1", "2", "x", and two items sized "1" are ordered by createdTime.
	 */
	private void setVideoList(ArrayList<AvatarManager.DataItem> items) {
		if (items != null) {
			if (videoItems != null) {
				videoItems.clear();
				videoItems = null;
			}

			videoItems = new ArrayList<>();
			videoItems.addAll(items);

			Collections.sort(videoItems, new Comparator() {

				@Override
				public int compare(Object obj1, Object obj2) {

					return compareVideos((DataItem) obj1, (DataItem) obj2);
				}

				public int compareVideos(DataItem item1, DataItem item2) {
					long time1 = 0;
					long time2 = 0;
					int order1 = Integer.MAX_VALUE;
					int order2 = Integer.MAX_VALUE;

					try {
						time1 = Long.parseLong(item1.createdTime);
					} catch (Exception e) {
					}

					try {
						time2 = Long.parseLong(item2.createdTime);
					} catch (Exception e) {
					}

					try {
						order1 = Integer.parseInt(item1.size);
					} catch (Exception e) {
					}

					try {
						order2 = Integer.parseInt(item2.size);
					} catch (Exception e) {
					}

					// Size decides first, and creation time only breaks ties.
					if (order1 > order2) {
						return 1;
					} else if (order1 < order2) {
						return -1;
					}

					return (time1 > time2) ? 1 : ((time1 < time2) ? -1 : 0);
				}
			});
			
			if (itemAdapter != null) {
				itemAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Persists itemId as the MirrorVideoDb selection for the given gender and age, and stores it
	 * in that category's slot, which need not be the category on screen. The returned JSON still
	 * carries the fragment's current gender and age. Visible rows are not restyled.
	 */
	public String saveSelectionAndGetJson(int gender, int age, int itemId, Context context) {
		MirrorVideoDb videoDb = MirrorVideoDb.getInstance(context);
		videoDb.saveSelection(itemId, gender, age, MODE_UNSET, 1);

		setSelectedItemId(requestCode, gender, age, itemId);

		return toJsonString(requestCode, gender, age, selectedItemIds);
	}

	/**
	 * Video modes only. It finds the row with itemId, marks it downloaded, makes it the selection
	 * and reports the new selection JSON. An id not in the list changes nothing, and videoItems
	 * must already be loaded.
	 */
	public void notifyDownloadComplete(int itemId) {
		if (requestCode == 30
				|| requestCode == 31) {

			int length = videoItems.size();

			for (int i = 0; i < length; i++) {
				DataItem item = videoItems.get(i);
				if (itemId == item.id) {

					item.downloadState = 1;

					// Restyles any visible holders and then stores the id in the current slot, so
					// the JSON built below already contains it.
					updateItemSelection(requestCode, item.id, false);

					if (listener != null) {
						String jsonDataInfo = toJsonString(requestCode, gender, age, selectedItemIds);
						listener.onSelectionSaved(requestCode, jsonDataInfo);
					}
					break;
				}
			}
		} else {
			Log.e(TAG, "NotifyDownloadComplete(), wrong requestCode: " + requestCode);
		}
	}

	/**
	 * Maps gender 2 to the man or boy slot and any other gender to woman or girl, with age 1
	 * choosing the child slot. For example, gender 2 with age 1 writes BOY_SLOT (3), and gender 1
	 * with age 2 writes WOMAN_SLOT (0).
	 */
	private void setSelectedItemId(int requestCode, int gender, int age, int itemId) {
		if (selectedItemIds != null) {
			int slot;

			if (gender == 2) {
				slot = (age == 1) ? BOY_SLOT : MAN_SLOT;
			} else {
				slot = (age == 1) ? GIRL_SLOT : WOMAN_SLOT;
			}

			selectedItemIds.put(slot, itemId);
		}
	}

	/**
	 * Uses the same mapping as setSelectedItemId, so both methods always address the same slot for
	 * a given gender and age.
	 */
	private int getSelectedItemId(int requestCode, int gender, int age) {
		int slot;
		int itemId = NO_ITEM_ID;

		if (selectedItemIds != null) {
			if (gender == 2) {
				slot = (age == 1) ? BOY_SLOT : MAN_SLOT;
			} else {
				slot = (age == 1) ? GIRL_SLOT : WOMAN_SLOT;
			}

			// A slot with no entry reads as NO_ITEM_ID rather than null.
			itemId = (selectedItemIds.get(slot) != null) ? selectedItemIds.get(slot) : NO_ITEM_ID;
		}

		return itemId;
	}

	/**
	 * Shows itemId's row as selected, then finds the row holding the old selection and restyles
	 * it. With isFirstEntry, which only selectActiveItem passes, the old row gets the dimmed
	 * download look; otherwise it gets the selectable look. The id is stored last, because the
	 * search for the old row reads the slot. Only laid-out holders are restyled, and the rest pick
	 * up the new state from the slot in bindItem. Callers pass an id taken from the current list.
	 */
	private void updateItemSelection(int requestCode, int itemId, boolean isFirstEntry) {
		DataItem foundItem = null;
		ItemViewHolder viewHolder = null;

		switch (requestCode) {
		case 30:
		case 31:
			if (videoItems != null && recyclerView != null) {
				int position = -1;

				MirrorVideoDb videoDb = MirrorVideoDb.getInstance(getActivity());

				for (DataItem item : videoItems) {
					if (item != null && item.id == itemId) {
						position = videoItems.indexOf(item);
						foundItem = item;
						break;
					}
				}

				// findViewHolderForAdapterPosition returns null when the row is not currently laid
				// out, and then only the slot is updated.
				viewHolder = (ItemViewHolder) recyclerView
						.findViewHolderForAdapterPosition(position);

				if (viewHolder != null) {
					setItemButtonType(viewHolder, 1);
					viewHolder.dimView.setVisibility(View.GONE);

					// The delete button is hidden only for videos that are default and not
					// removable.
					if (videoDb.isDefault(foundItem.id) && !videoDb.isRemovable(foundItem.id)) {
						viewHolder.deleteButton.setVisibility(View.GONE);
					} else {
						viewHolder.deleteButton.setVisibility(View.VISIBLE);
					}
				}

				DataItem previousItem = null;
				// This stays -1 when no other row holds the old selection, and then no holder is
				// restyled below.
				int specialPosValue = -1;
				// Skips the new row itself, so a re-selected item is never treated as its own
				// predecessor.
				for (int i = 0; i < videoItems.size(); i++) {
					if (i == position) {
						continue;
					}

					previousItem = videoItems.get(i);

					if (previousItem.id == getSelectedItemId(requestCode, gender, age)) {
						specialPosValue = i;
						break;
					}
				}

				viewHolder = (ItemViewHolder) recyclerView
						.findViewHolderForAdapterPosition(specialPosValue);

				if (specialPosValue != -1 && viewHolder != null) {
					if (isFirstEntry) {
						viewHolder.deleteButton.setVisibility(View.GONE);
						viewHolder.dimView.setVisibility(View.VISIBLE);
						setItemButtonType(viewHolder, 0);
					} else {
						setItemButtonType(viewHolder, 2);

						if (previousItem != null) {
							if (videoDb.isDefault(previousItem.id) && !videoDb.isRemovable(previousItem.id)) {
								viewHolder.deleteButton.setVisibility(View.GONE);
							} else {
								viewHolder.deleteButton.setVisibility(View.VISIBLE);
							}
						}
					}
				}

				// Commits the new id after the old row has been found through the previous slot
				// value.
				setSelectedItemId(requestCode, gender, age, foundItem.id);
			}
			break;

		case 33:
			// Here previousItem is the row matching itemId, and firstItem is the row holding the
			// old selection. Avatars have no download state, so both rows stay undimmed, and
			// isFirstEntry does not matter.
			if (avatarItems != null && recyclerView != null) {
				int position = -1;

				AvatarDataManager avatarDb = AvatarDataManager.getInstance(getActivity());

				AvatarItem previousItem = null;

				for (AvatarItem item : avatarItems) {
					if (item != null && item.id == itemId) {
						position = avatarItems.indexOf(item);
						previousItem = item;
						break;
					}
				}

				viewHolder = (ItemViewHolder) recyclerView
						.findViewHolderForAdapterPosition(position);

				if (viewHolder != null) {
					setItemButtonType(viewHolder, 1);

					// Default avatars never show a delete button.
					if (avatarDb.isDefaultAvatar(previousItem.id)) {
						viewHolder.deleteButton.setVisibility(View.GONE);
					} else {
						viewHolder.deleteButton.setVisibility(View.VISIBLE);
					}
				}

				AvatarItem firstItem = null;
				int specialPosValue = -1;
				for (int i = 0; i < avatarItems.size(); i++) {
					if (i == position) {
						continue;
					}

					firstItem = avatarItems.get(i);

					if (firstItem.id == getSelectedItemId(requestCode, gender, age)) {
						specialPosValue = i;
						break;
					}
				}

				viewHolder = (ItemViewHolder) recyclerView
						.findViewHolderForAdapterPosition(specialPosValue);

				if (specialPosValue != -1 && viewHolder != null) {
					setItemButtonType(viewHolder, 2);

					if (firstItem != null) {
						if (avatarDb.isDefaultAvatar(firstItem.id)) {
							viewHolder.deleteButton.setVisibility(View.GONE);
						} else {
							viewHolder.deleteButton.setVisibility(View.VISIBLE);
						}
					}
				}

				// Stored last, for the same reason as in the video branch.
				setSelectedItemId(requestCode, gender, age, previousItem.id);
			}
			break;

		default:
			Log.e(TAG, "[ERROR] :: wrong requestCode: " + requestCode);
			break;
		}
	}

	/**
	 * Asks the store which item it holds for the current category and, if that id is in the shown
	 * list, selects it with isFirstEntry set. When the id is not in the list, nothing changes, and
	 * a slot cleared by the caller stays NO_ITEM_ID.
	 */
	private void selectActiveItem(int requestCode) {
		switch (requestCode) {
		case 30:
		case 31:
			if (videoItems == null) {
				return;
			}

			int videoId = MirrorVideoDb.getInstance(getActivity()).findSelectedVideoId(gender, age);

			for (DataItem item : videoItems) {
				if (item == null || videoId != item.id) {
					continue;
				}

				updateItemSelection(requestCode, item.id, true);
				break;
			}
			break;

		case 33:
			if (avatarItems == null) {
				return;
			}

			int avatarId = AvatarDataManager.getInstance(getActivity()).findAvatarId(gender, age);

			for (AvatarItem item : avatarItems) {
				if (item == null || avatarId != item.id) {
					continue;
				}

				updateItemSelection(requestCode, item.id, true);
				break;
			}
			break;

		default:
			Log.e(TAG, "[ERROR] :: wrong requestCode: " + requestCode);
			break;
		}
	}

	/**
	 * Video mode ignores non-removable items. A default video only loses its file and is marked
	 * not downloaded, staying in the list. Any other video is removed from the list, from its
	 * MirrorVideoDb selection and from disk. Avatar mode refuses default avatars and otherwise
	 * removes the avatar from the list, the manager and the repository. When the deleted item was
	 * selected, the store's choice for the category is selected instead.
	 */
	public void deleteItem(int requestCode, int itemId) {
		switch (requestCode) {
		case 30:
		case 31:
			if (videoItems == null) {
				return;
			}

			DataItem targetVideoItem = null;

			for (DataItem item : videoItems) {
				if (item.id == itemId) {
					targetVideoItem = item;
					break;
				}
			}

			if (targetVideoItem == null) {
				Log.e(TAG, "DeleteMirrorVideoData(), [ERROR] :: videoData is null");
				return;
			}

			MirrorVideoDb videoDb = MirrorVideoDb.getInstance(getActivity());

			if (!videoDb.isRemovable(targetVideoItem.id)) {
				return;
			}

			// The true flag passed for default videos and the false flag below are passed through
			// to the repository's removeRealVideoFile unchanged.
			if (videoDb.isDefault(targetVideoItem.id)) {
				itemDatabase.removeRealVideoFile(targetVideoItem.id, true);
				// Marks the row as not downloaded so bindItem and the click handlers treat it as
				// needing a download again.
				targetVideoItem.downloadState = 0;

				if (getSelectedItemId(requestCode, gender, age) == targetVideoItem.id) {
					// The row keeps its id, so the slot is not cleared before selectActiveItem
					// looks up the store's choice.
					selectActiveItem(requestCode);
				} else {
					int position = videoItems.indexOf(targetVideoItem);

					if (position != -1) {
						ItemViewHolder viewHolder = (ItemViewHolder) recyclerView
								.findViewHolderForAdapterPosition(position);

						if (viewHolder != null) {
							viewHolder.deleteButton.setVisibility(View.GONE);
							viewHolder.dimView.setVisibility(View.VISIBLE);
							setItemButtonType(viewHolder, 0);
						}
					}
				}
			} else {
				// Removing the item from the list before selectActiveItem runs keeps that search
				// from matching the deleted id.
				videoItems.remove(targetVideoItem);
				videoDb.deleteSelection(targetVideoItem.id);

				if (getSelectedItemId(requestCode, gender, age) == targetVideoItem.id) {
					// Clearing first means that when the store's choice is not in the list, the
					// slot stays empty, and toJsonString falls back to the store rather than
					// keeping the deleted id.
					setSelectedItemId(requestCode, gender, age, NO_ITEM_ID);
					selectActiveItem(requestCode);
				}

				itemDatabase.removeRealVideoFile(targetVideoItem.id, false);

				if (itemAdapter != null) {
					itemAdapter.notifyDataSetChanged();
				}
			}
			break;

		case 33:
			if (avatarItems == null) {
				return;
			}

			AvatarItem targetAvatarItem = null;

			for (AvatarItem item : avatarItems) {
				if (item.id == itemId) {
					targetAvatarItem = item;
					break;
				}
			}

			if (targetAvatarItem == null) {
				Log.e(TAG, "DeleteAvatarData(), [ERROR] :: avatarData is null");
				return;
			}

			AvatarDataManager avatarDb = AvatarDataManager.getInstance(getActivity());

			if (avatarDb.isDefaultAvatar(targetAvatarItem.id)) {
				Log.e(TAG, "DeleteAvatarData(), [ERROR] :: can not delete default avatar");
				return;
			}

			// Same order as the video branch: the item leaves the list before selectActiveItem
			// runs.
			avatarItems.remove(targetAvatarItem);
			avatarDb.deleteAvatar(targetAvatarItem.id);

			if (getSelectedItemId(requestCode, gender, age) == targetAvatarItem.id) {
				setSelectedItemId(requestCode, gender, age, NO_ITEM_ID);
				selectActiveItem(requestCode);
			}
			itemDatabase.removeAvatarData(targetAvatarItem.id);

			if (itemAdapter != null) {
				itemAdapter.notifyDataSetChanged();
			}
			break;

		default:
			Log.e(TAG, "[ERROR] :: wrong requestCode: " + requestCode);
			break;
		}
	}

	/**
	 * Builds the object the constructor parses, filling any NO_ITEM_ID slot from the store's saved
	 * id for that slot's category. For example, in video mode an empty girl slot becomes
	 * findSelectedVideoId(1, 1). A null map gives an empty selected_items_id object. An unknown
	 * request code or a JSONException returns null.
	 */
	public String toJsonString(int requestCode, int gender, int age, HashMap<Integer, Integer> selectedItems) {
		JSONObject jsonDataInfo = new JSONObject();
		JSONObject jsonItemsIdInfo = new JSONObject();
		String strJsonDataInfo = null;

		try {
			if (selectedItems != null) {
				switch (requestCode) {
				case 30:
				case 31:
					// Unboxing the map entry assumes the slot key is present, which both
					// constructor paths ensure.
					int wItemId = (selectedItems.get(WOMAN_SLOT) != NO_ITEM_ID) ? selectedItems
							.get(WOMAN_SLOT) : MirrorVideoDb.getInstance(getActivity()).findSelectedVideoId(1, 2);
					jsonItemsIdInfo.put("woman_item_id", wItemId);

					int mItemId = (selectedItems.get(MAN_SLOT) != NO_ITEM_ID) ? selectedItems
							.get(MAN_SLOT) : MirrorVideoDb.getInstance(getActivity()).findSelectedVideoId(2, 2);
					jsonItemsIdInfo.put("man_item_id", mItemId);

					int gItemId = (selectedItems.get(GIRL_SLOT) != NO_ITEM_ID) ? selectedItems
							.get(GIRL_SLOT) : MirrorVideoDb.getInstance(getActivity()).findSelectedVideoId(1, 1);
					jsonItemsIdInfo.put("girl_item_id", gItemId);

					int bItemId = (selectedItems.get(BOY_SLOT) != NO_ITEM_ID) ? selectedItems
							.get(BOY_SLOT) : MirrorVideoDb.getInstance(getActivity()).findSelectedVideoId(2, 1);
					jsonItemsIdInfo.put("boy_item_id", bItemId);
					break;

				case 33:
					int wItemId1 = (selectedItems.get(WOMAN_SLOT) != NO_ITEM_ID) ? selectedItems
							.get(WOMAN_SLOT) : AvatarDataManager.getInstance(getActivity()).findAvatarId(1, 2);
					jsonItemsIdInfo.put("woman_item_id", wItemId1);

					int mItemId1 = (selectedItems.get(MAN_SLOT) != NO_ITEM_ID) ? selectedItems
							.get(MAN_SLOT) : AvatarDataManager.getInstance(getActivity()).findAvatarId(2, 2);
					jsonItemsIdInfo.put("man_item_id", mItemId1);

					int gItemId1 = (selectedItems.get(GIRL_SLOT) != NO_ITEM_ID) ? selectedItems
							.get(GIRL_SLOT) : AvatarDataManager.getInstance(getActivity()).findAvatarId(1, 1);
					jsonItemsIdInfo.put("girl_item_id", gItemId1);

					int bItemId1 = (selectedItems.get(BOY_SLOT) != NO_ITEM_ID) ? selectedItems
							.get(BOY_SLOT) : AvatarDataManager.getInstance(getActivity()).findAvatarId(2, 1);
							
					jsonItemsIdInfo.put("boy_item_id", bItemId1);
					break;

				default:
					Log.e(TAG, "wrong requestCode: " + requestCode);
					return null;
				}
			}

			// The current category is written whatever the request code, so the next fragment
			// built from this string opens on the same tile.
			jsonDataInfo.put("gender", gender);
			jsonDataInfo.put("age", age);
			jsonDataInfo.put("selected_items_id", jsonItemsIdInfo);

			strJsonDataInfo = jsonDataInfo.toString();

			Log.e(TAG, "GetStringJsonDataInfo(), jsonDataInfo: " + jsonDataInfo.toString());
		} catch (JSONException e) {
			Log.e(TAG, "[ERROR] :: GetStringJsonDataInfo(), JSONException");
			e.printStackTrace();
		}

		return strJsonDataInfo;
	}

	/**
	 * Gender 2 highlights man or boy, and any other gender highlights woman or girl, with age 1
	 * choosing the child tile. This matches the slot mapping. Every other tile gets a transparent
	 * background (color 0) and the normal text color.
	 */
	private void updateCategoryViews() {
		if (gender == 2) {
			if (age == 1) {
				categoryWomanView.setBackgroundColor(0);
				categoryManView.setBackgroundColor(0);
				categoryGirlView.setBackgroundColor(0);
				categoryBoyView.setBackgroundResource(R.drawable.select_category_mode_view);

				categoryWomanTitle.setTextColor(getResources().getColor(R.color.color_character_text_normal));
				categoryManTitle.setTextColor(getResources().getColor(R.color.color_character_text_normal));
				categoryGirlTitle.setTextColor(getResources().getColor(R.color.color_character_text_normal));
				categoryBoyTitle.setTextColor(getResources().getColor(R.color.color_character_text_focused));
			} else {
				categoryWomanView.setBackgroundColor(0);
				categoryManView.setBackgroundResource(R.drawable.select_category_mode_view);
				categoryGirlView.setBackgroundColor(0);
				categoryBoyView.setBackgroundColor(0);

				categoryWomanTitle.setTextColor(getResources().getColor(R.color.color_character_text_normal));
				categoryManTitle.setTextColor(getResources().getColor(R.color.color_character_text_focused));
				categoryGirlTitle.setTextColor(getResources().getColor(R.color.color_character_text_normal));
				categoryBoyTitle.setTextColor(getResources().getColor(R.color.color_character_text_normal));
			}
		} else {
			if (age == 1) {
				categoryWomanView.setBackgroundColor(0);
				categoryManView.setBackgroundColor(0);
				categoryGirlView.setBackgroundResource(R.drawable.select_category_mode_view);
				categoryBoyView.setBackgroundColor(0);

				categoryWomanTitle.setTextColor(getResources().getColor(R.color.color_character_text_normal));
				categoryManTitle.setTextColor(getResources().getColor(R.color.color_character_text_normal));
				categoryGirlTitle.setTextColor(getResources().getColor(R.color.color_character_text_focused));
				categoryBoyTitle.setTextColor(getResources().getColor(R.color.color_character_text_normal));
			} else {
				categoryWomanView.setBackgroundResource(R.drawable.select_category_mode_view);
				categoryManView.setBackgroundColor(0);
				categoryGirlView.setBackgroundColor(0);
				categoryBoyView.setBackgroundColor(0);

				categoryWomanTitle.setTextColor(getResources().getColor(R.color.color_character_text_focused));
				categoryManTitle.setTextColor(getResources().getColor(R.color.color_character_text_normal));
				categoryGirlTitle.setTextColor(getResources().getColor(R.color.color_character_text_normal));
				categoryBoyTitle.setTextColor(getResources().getColor(R.color.color_character_text_normal));
			}
		}
	}

	// buttonType: 0 = download, 1 = selected (border shown), 2 = selectable
	private void setItemButtonType(ItemViewHolder holder, int buttonType) {
		Log.i(TAG, "SetItemSelectIconType()+, buttonType: " + buttonType);

		// A null holder, as returned for rows that are not laid out, is ignored. Any other
		// buttonType clears the background and hides the border.
		if (holder != null) {
			switch (buttonType) {
			case 0:
				holder.selectButton.setBackgroundResource(R.drawable.mirror_video_item_download_btn);
				holder.borderView.setVisibility(View.GONE);
				break;

			case 1:
				holder.selectButton.setBackgroundColor(0);
				holder.borderView.setVisibility(View.VISIBLE);
				break;

			case 2:
				holder.selectButton.setBackgroundResource(R.drawable.btn_video_sel_nor);
				holder.borderView.setVisibility(View.GONE);
				break;

			default:
				Log.e(TAG, "wrong button type: " + buttonType);
				holder.selectButton.setBackgroundColor(0);
				holder.borderView.setVisibility(View.GONE);
				break;
			}
		}
	}

	/**
	 * Sizes the grid from whichever list the request code selects and delegates creation and
	 * binding to the methods below.
	 */
	private class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {

		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup parent, int position) {
			return createItemViewHolder(parent, position);
		}

		@Override
		public void onBindViewHolder(ItemViewHolder holder, int position) {
			bindItem(holder, position);
		}

		/**
		 * A list that has not been loaded yet counts as zero rows, so the grid can attach before
		 * data arrives.
		 */
		@Override
		public int getItemCount() {
			switch (requestCode) {
			case 30:
			case 31:
				if (videoItems == null) {
					return 0;
				}

				return videoItems.size();

			case 33:
				if (avatarItems == null) {
					return 0;
				}

				return avatarItems.size();

			default:
				Log.e(TAG, "wrong requestCode: " + requestCode);
				break;
			}

			return 0;
		}

		/**
		 * Each video row gets one of three looks. The selected row is undimmed with a border, a
		 * downloaded row is undimmed and selectable, and any other row is dimmed with a download
		 * button and no delete button. Avatar rows are bordered when selected and selectable
		 * otherwise, and are never dimmed.
		 */
		public void bindItem(ItemViewHolder holder, int position) {
			Log.e(TAG, "onBindViewHolder() " + position);

			DataItem item;

			switch (requestCode) {
			case 30:
			case 31:
				if (videoItems != null) {
					item = videoItems.get(position);

					if (imageLoader != null) {
						imageLoader.loadImage(holder.thumbnail, item.thumbnailUrl, null);
					}

					MirrorVideoDb videoDb = MirrorVideoDb.getInstance(getActivity());

					// Default videos show their size label. Others show createdTime formatted as a
					// date.
					if (videoDb.isDefault(item.id)) {
						String size = String.format(TITLE_FORMAT, getResources()
								.getString(R.string.mirror_setting_size), item.size);
						holder.infoText.setText(size);
					} else {
						// Non-default videos are expected to carry a numeric createdTime in
						// milliseconds. Long.parseLong throws NumberFormatException otherwise.
						long time = Long.parseLong(item.createdTime);
						Date date = new Date(time);
						String strDate = dateFormat.format(date);
						holder.infoText.setText(strDate);
					}

					// Selection is checked before download state, so the selected row gets the
					// border even if its downloadState is not 1.
					if (item.id == getSelectedItemId(requestCode, gender, age)) {
						holder.dimView.setVisibility(View.GONE);
						setItemButtonType(holder, 1);

						if (videoDb.isDefault(item.id) && !videoDb.isRemovable(item.id)) {
							holder.deleteButton.setVisibility(View.GONE);
						} else {
							holder.deleteButton.setVisibility(View.VISIBLE);
						}
					} else if (item.downloadState == 1) {
						holder.dimView.setVisibility(View.GONE);
						setItemButtonType(holder, 2);

						if (videoDb.isDefault(item.id) && !videoDb.isRemovable(item.id)) {
							holder.deleteButton.setVisibility(View.GONE);
						} else {
							holder.deleteButton.setVisibility(View.VISIBLE);
						}
					} else {
						holder.deleteButton.setVisibility(View.GONE);
						holder.dimView.setVisibility(View.VISIBLE);
						setItemButtonType(holder, 0);
					}
				}
				break;

			case 33:
				if (avatarItems != null) {
					AvatarItem item1 = avatarItems.get(position);

					int buttonType = 2;

					if (item1.id == getSelectedItemId(requestCode, gender, age)) {
						buttonType = 1;
					}

					setItemButtonType(holder, buttonType);

					AvatarDataManager avatarDb = AvatarDataManager.getInstance(getActivity());

					// Default avatars show a fixed label and no delete button. Others show their
					// type string formatted as a date, which expects that string to be numeric.
					if (avatarDb.isDefaultAvatar(item1.id)) {
						if (imageLoader != null) {
							imageLoader.loadImage(holder.thumbnail, item1.thumbnailPath, null);
						}

						holder.infoText.setText(R.string.avatar_list_default_avatar);
						holder.deleteButton.setVisibility(View.GONE);
					} else {
						if (imageLoader != null) {
							imageLoader.loadImage(holder.thumbnail, item1.thumbnailPath, null);
						}

						long time = Long.parseLong(item1.type);
						Date date = new Date(time);
						String strDate = dateFormat.format(date);
						holder.infoText.setText(strDate);
						holder.deleteButton.setVisibility(View.VISIBLE);
					}

					holder.dimView.setVisibility(View.GONE);
				}
				break;

			default:
				Log.e(TAG, "wrong requestCode: " + requestCode);
				break;
			}
		}

		/**
		 * Every row uses the same item layout.
		 */
		public ItemViewHolder createItemViewHolder(ViewGroup parent, int position) {
			Log.e(TAG, "onCreateViewHolder() " + position);

			View v = LayoutInflater.from(getActivity())
					.inflate(R.layout.layout_recycler_view_frg_list_item, parent, false);

			return new ItemViewHolder(v);
		}
	}

	/**
	 * Holds one row's child views. Thumbnail, select and delete clicks go to onClick, which
	 * resolves the row through getAdapterPosition.
	 */
	private class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		ImageView thumbnail;
		Button selectButton;
		TextView infoText;
		Button deleteButton;
		View dimView;
		View borderView;

		public ItemViewHolder(View v) {
			super(v);

			thumbnail = (ImageView) v.findViewById(R.id.list_item_image);
			selectButton = (Button) v.findViewById(R.id.list_item_btn_select);
			infoText = (TextView) v.findViewById(R.id.list_item_text_info);
			deleteButton = (Button) v.findViewById(R.id.list_item_btn_delete);
			dimView = v.findViewById(R.id.list_item_dim);
			borderView = v.findViewById(R.id.selected_item_border);

			thumbnail.setOnClickListener(this);
			selectButton.setOnClickListener(this);
			deleteButton.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if (v == null) {
				return;
			}

			// The position indexes the same list the adapter is showing for the current request
			// code.
			int position = getAdapterPosition();

			switch (v.getId()) {
			case R.id.list_item_image:
				if (requestCode == 30
						|| requestCode == 31) {
					if (videoItems != null) {
						DataItem item = videoItems.get(position);

						// In video mode, tapping the thumbnail only selects downloaded videos, and
						// tapping one that is not downloaded does nothing. Tapping the already
						// selected item reports nothing.
						if (item.downloadState == 1) {
							Log.d(TAG, "select videoID : " + item.id);

							if (item.id != getSelectedItemId(requestCode, gender, age)) {
								updateItemSelection(requestCode, item.id, false);

								if (listener != null) {
									String jsonDataInfo = toJsonString(requestCode, gender, age,
											selectedItemIds);
									listener.onSelectionSaved(requestCode, jsonDataInfo);
								}
							}
						}
					}
				} else if (requestCode == 33) {
					if (avatarItems != null) {
						AvatarItem item = avatarItems.get(position);

						Log.d(TAG, "select avatarID : " + item.id);

						if (item.id != getSelectedItemId(requestCode, gender, age)) {
							updateItemSelection(requestCode, item.id, false);

							if (listener != null) {
								String jsonDataInfo = toJsonString(requestCode, gender, age,
										selectedItemIds);
								listener.onSelectionSaved(requestCode, jsonDataInfo);
							}
						}
					}
				}
				break;

			// For a downloaded video, the select button behaves like the thumbnail. For any other
			// video it asks the listener to download, and notifyDownloadComplete later completes
			// the selection.
			case R.id.list_item_btn_select:
				if (requestCode == 30
						|| requestCode == 31) {
					if (videoItems != null) {
						DataItem item = videoItems.get(position);

						if (item.downloadState == 1) {
							if (item.id != getSelectedItemId(requestCode, gender, age)) {
								updateItemSelection(requestCode, item.id, false);

								if (listener != null) {
									String jsonDataInfo = toJsonString(requestCode, gender, age,
											selectedItemIds);
									listener.onSelectionSaved(requestCode, jsonDataInfo);
								}
							}

							// Leaves the switch so a downloaded video never triggers a download
							// request.
							break;
						}

						if (listener != null) {
							listener.onDownloadRequested(item.id);
						}
					}
				} else if (requestCode == 33) {
					if (avatarItems != null) {
						AvatarItem item = avatarItems.get(position);

						if (item.id != getSelectedItemId(requestCode, gender, age)) {
							updateItemSelection(requestCode, item.id, false);

							if (listener != null) {
								String jsonDataInfo = toJsonString(requestCode, gender, age,
										selectedItemIds);
								listener.onSelectionSaved(requestCode, jsonDataInfo);
							}
						}
					}
				}
				break;

			// Only asks the listener. The list and stores are changed in deleteItem.
			case R.id.list_item_btn_delete:
				if (requestCode == 30
						|| requestCode == 31) {
					if (listener != null && videoItems != null) {
						DataItem item = videoItems.get(position);
						listener.onItemDeleteRequested(requestCode, item.id);
					}
				} else if (requestCode == 33) {
					if (listener != null && avatarItems != null) {
						AvatarItem item = avatarItems.get(position);
						listener.onItemDeleteRequested(requestCode, item.id);
					}
				}
				break;
			}
		}
	}

	@Override
	public String getFragmentTag() {
		return TAG;
	}

	/**
	 * Sends the whole selection to the listener, as the back button does, and always returns true.
	 */
	@Override
	public boolean onBackPressed() {
		Log.i(TAG, "OnBackPressed()");

		if (listener != null) {
			String selectedItems = toJsonString(requestCode, gender, age, selectedItemIds);
			listener.onSelectionSaved(requestCode, selectedItems);
		}

		return true;
	}

	@Override
	public void onEnter() {
	}

	@Override
	public void onExit() {
	}

}
