/*
 * A side-menu view that inflates its layout and passes header, brand title, footer, license and
 * row clicks to a MenuListener. It shows string titles through an inner adapter and reports when
 * the list is scrolled to the bottom. Selection is shared state: selectedIndex is read by the
 * adapter's getView and written by row clicks, selectItem and clearSelection, and the header takes
 * the selected color while no row is selected. The menu starts with the error view shown and the
 * list hidden until addMenuItems supplies titles. After release drops the listener and view
 * references, the view can no longer be used.
 */
package net.torlelix.fitnshop;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fitnshop.fixou.R;

import java.util.ArrayList;

public class FNSMainMenu extends RelativeLayout implements View.OnClickListener{
	
	/******************************************************************************
	* LOCAL VARIABLES
	******************************************************************************/
	private MenuListener listener;
	
	private View menuView;
	private TextView headerView;
	private TextView footerView;
	private ListView menuList;
	private MenuListAdapter menuAdapter;
	private TextView networkErrorView;
	private TextView versionText;

	/**
	 * Negative, so it never equals a row position in getView and no row is painted as selected.
	 */
	private final int NO_SELECTION = -3;
	private int selectedIndex = NO_SELECTION;
	private final int selectedColor;
	private final int normalColor;
	
	/******************************************************************************
	* CONSTRUCTOR
	******************************************************************************/
	public FNSMainMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.i("FNSMainMenu", "FNSMainMenu()+");
		
		// Both colors are read before initializeView, which uses them.
		selectedColor = getResources().getColor(R.color.side_menu_text_color_sel);
		normalColor = getResources().getColor(R.color.side_menu_text_color_nor);
		
		// Inflating with this view as root attaches the layout here, which is why the findViewById
		// calls in initializeView find its children.
		menuView = inflate(context, R.layout.layout_main_menu, this);
		
		initializeView();
	}

	
	/******************************************************************************
	* INITIALIZATION
	******************************************************************************/
	//Assign a view object.
	private void initializeView(){
		Log.d("FNSMainMenu", "initializeView()+");
		
		headerView = (TextView)findViewById(R.id.tv_menu_header);
		headerView.setOnClickListener(this);
		headerView.setTextColor(selectedColor);
		// INVISIBLE hides the header but keeps its space in the layout.
		if(DeviceUtils.features.hidesMenuHeader()) headerView.setVisibility(View.INVISIBLE);
		 
		TextView tvBrand = (TextView)findViewById(R.id.tv_menu_brand_title);
		SpannableString txtSp = new SpannableString(tvBrand.getText());
		txtSp.setSpan(new UnderlineSpan(), 0, tvBrand.getText().length(), 0);
		tvBrand.setText(txtSp);
		// The brand title is always underlined, but it reacts to taps only when the feature is
		// enabled.
		if(DeviceUtils.features.isBrandLinkEnabled()) tvBrand.setOnClickListener(this);

		//menu footer
		footerView = (TextView)findViewById(R.id.tv_menu_footer);
		footerView.setOnClickListener(this);

		//main menu list view.
		menuAdapter = new MenuListAdapter(getContext());
		menuList = (ListView)findViewById(R.id.list_menu);
		menuList.setAdapter(menuAdapter);
		menuList.setSelector(android.R.color.transparent);
		menuList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) { }
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	            // Bottom check: the last item must be visible and the last child's bottom must
	            // touch the list's bottom edge. For example, 10 items with first 6 and 4 visible
	            // gives 6+4 == 10, and then the pixel test decides. Because it runs on every
	            // scroll callback, onReachBottom can fire several times while the list rests at
	            // the bottom.
	            if (menuList != null && menuList.getChildCount() > 0) {
	                //check if scrolled to bottom
	                if (firstVisibleItem + visibleItemCount == totalItemCount) {
	            		if (menuList.getChildAt(visibleItemCount-1).getBottom() == menuList.getHeight()) {
	                    	if(listener != null){
	                    		listener.onReachBottom();
	                    	}
	                	}
	            	}
	            }
			}
		});
		
		//menu network error view.
		networkErrorView = (TextView)findViewById(R.id.tv_menu_network_error);
		// false shows the error view and hides the list; this is the state until addMenuItems
		// runs.
		setNetworkErrorVisible(false);

		addVersionText();
		
		//license button.
		Button btnLicence = (Button)findViewById(R.id.button_license);
		btnLicence.setOnClickListener(this);
	}
	
	
	/******************************************************************************
	* PUBLIC METHODS
	******************************************************************************/
	/* listener */
	public interface MenuListener{
		public boolean onHeaderClick();
		public void onBrandClick();
		public boolean onFooterClick();
		public boolean onItemClick(int position);
		public void onReachBottom();
		public boolean onLicenseClick();
	}

	public void setListener(MenuListener l){
		listener = l;
	}
	
	private void addVersionText(){
		
		// The version text is added to the header's parent and pinned to its bottom with side and
		// bottom margins; nothing is added when the header has no parent.
		if(headerView.getParent() != null){
			versionText = new TextView(getContext());
			versionText.setTextColor(Color.WHITE);
			versionText.setAlpha(0.1f);
			versionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.side_menu_brand_title_text_size));
			String buildFlavor;
			// buildType 0 adds no suffix, 1 adds "_S" and every other value adds "_D" to the build
			// stamp.
			switch(DeviceUtils.features.buildType){
			case 0:
				buildFlavor = "";
				break;
			case 1:
				buildFlavor = "_S";
				break;
			default:
				buildFlavor = "_D";
				break;
			}
			// The version name is null when the package lookup fails, and String.format then
			// writes "null" in its place.
			String txt = String.format(getResources().getString(R.string.side_menu_version), getAppVersionName(getContext()), DeviceUtils.getBuildStamp(getContext(), buildFlavor));
			versionText.setText(txt);
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.addRule(ALIGN_PARENT_BOTTOM);
			params.leftMargin = getContext().getResources().getDimensionPixelSize(R.dimen.side_menu_margin_left_right);
			params.rightMargin = getContext().getResources().getDimensionPixelSize(R.dimen.side_menu_margin_left_right);
			params.bottomMargin = getContext().getResources().getDimensionPixelSize(R.dimen.side_menu_margin_bottom);
			
			((ViewGroup)headerView.getParent()).addView(versionText, params);
		}
	}

	public void addMenuItems(ArrayList<String> menuTitles){
		Log.d("FNSMainMenu", "AddMenuResourceList()+");

		//Set menu resource list.
		if(menuTitles != null){
			// Passing true hides the error view and shows the list. Titles are appended, so a
			// second call adds the same titles again.
			setNetworkErrorVisible(true);
			menuAdapter.addItems(menuTitles);
			menuAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Each branch changes views only when the error view is not already in the target state, so
	 * repeated calls with the same value do nothing.
	 */
	private void setNetworkErrorVisible(boolean isVisible){
		if(true == isVisible){
			if(View.GONE != networkErrorView.getVisibility()) {
				menuList.setVisibility(View.VISIBLE);
				networkErrorView.setVisibility(View.GONE);
			}
		}else{
			if(View.VISIBLE != networkErrorView.getVisibility()) {
				menuList.setVisibility(View.GONE);
				networkErrorView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Returns null when the context is null or the package lookup throws.
	 */
	private String getAppVersionName(Context context) {
		String versionName = null;
		PackageInfo packageInfo;

		if (context != null) {
			try {
				packageInfo = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
				if (packageInfo != null) {
					versionName = packageInfo.versionName;
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("FNSMainMenu", "NameNotFoundException");
			}
		}

		return versionName;
	}
	
	/**
	 * Only rows currently on screen are repainted. Rows bound later get the normal color from
	 * getView because selectedIndex is reset.
	 */
	public void clearSelection(){
		//Top menu title.
		headerView.setTextColor(selectedColor);
		
		//Main menu list items.
		View view = null;
		int count = menuList.getChildCount();
		for(int i = 0; i < count; i++) {
			view = menuList.getChildAt(i);
			if( view != null && view.getTag() != null){
				((MenuListAdapter.ViewHolder)view.getTag()).titleView.setTextColor(normalColor);
			}
		}
		selectedIndex = NO_SELECTION;
	}
	
	/**
	 * The first loop keeps the first matching position; when no title matches, selectedIndex keeps
	 * its previous value. Visible rows are then repainted by comparing their text, not their
	 * position.
	 */
	public void selectItem(String itemName){
		if(itemName != null){
			headerView.setTextColor(normalColor);
			String tempName  = null;
			int count =  menuAdapter.getCount();
			for(int i = 0; i < count; i++){
				tempName = (String)menuAdapter.getItem(i);
				if(itemName.equals(tempName)){
					selectedIndex = i;
					break;
				}
			}
			
			//Set selected item.
			View view = null;
			MenuListAdapter.ViewHolder viewHolder = null;
			count = menuList.getChildCount();
			for(int i = 0; i < count; i++) {
				int color = normalColor;
				view = menuList.getChildAt(i);
				if( view != null){
					viewHolder = (MenuListAdapter.ViewHolder)view.getTag();
					if(viewHolder != null){
						if(viewHolder.titleView.getText().equals(itemName)){
							color = selectedColor;
						}
						viewHolder.titleView.setTextColor(color);
					}
				}
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		// Only the header's return value is used, and true clears the selection. Row clicks are
		// handled by the listeners that getView sets.
		switch(view.getId()){
			case R.id.tv_menu_header:
				Log.d("FNSMainMenu", "Click main menu header.");
				if(listener != null){
					if(listener.onHeaderClick()){
						clearSelection();
					}
				}
				break;
			case R.id.tv_menu_brand_title:
				if(listener != null) listener.onBrandClick();
				break;
			case R.id.tv_menu_footer:
				Log.d("FNSMainMenu", "Click main menu footer.");
				if(listener != null) listener.onFooterClick();
				break;
			case R.id.button_license:
				if(listener != null) listener.onLicenseClick();
				break;
			default:
				Log.e("FNSMainMenu", "Click unknown view id.");
				break;
		}
	}
	
	/**
	 * Clears listeners, row title references and adapter items, and nulls the view fields; methods
	 * that use headerView or menuList fail after this.
	 */
	public void release(){
		listener = null;

		MenuListAdapter.ViewHolder viewHolder = null;
		View view = null;

		if(headerView != null){
			headerView.setOnClickListener(null);
			headerView = null;
		}

		if(footerView != null){
			footerView.setOnClickListener(null);
			footerView = null;
		}

		if(menuList != null){
			menuList.setOnItemClickListener(null);
			menuList.setAdapter(null);
			menuList.setOnScrollListener(null);
			int count = menuList.getChildCount();
			for(int i = 0; i < count; i++) {
				view = menuList.getChildAt(i);
				if(view != null && view.getTag() != null){
					viewHolder = (MenuListAdapter.ViewHolder)view.getTag();
					viewHolder.titleView = null;
				}
			}
			menuList = null;
		}
		
		if(menuAdapter != null){
			menuAdapter.release();
			menuAdapter = null;
		}
		
		networkErrorView = null;
		menuView = null;
	}
	
	private class MenuListAdapter extends BaseAdapter{
		private final String TAG = "MenuListAdpter";

		private LayoutInflater inflater = null;
		private ArrayList<String> items = null;

		public MenuListAdapter(Context context){
			Log.i(TAG, "SetResourceList()+");

			items = new ArrayList<String>();

			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		public void release(){
			inflater = null;
			// Clearing the list makes getCount return 0.
			items.clear();
		}

		public void addItems(ArrayList<String> resourcelist){
			items.addAll(resourcelist);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			ViewHolder viewHolder = null;
			if (itemView == null) {
				itemView = inflater.inflate(R.layout.list_menu_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.titleView = (TextView) itemView.findViewById(R.id.tv_item_title);
				itemView.setTag(viewHolder);
			} else{
				viewHolder = (ViewHolder) itemView.getTag();
			}
			
			// Recycled rows keep their last color, so the color is set again from selectedIndex on
			// every bind.
			if(selectedIndex == position){
				viewHolder.titleView.setTextColor(selectedColor);
			}else{
				viewHolder.titleView.setTextColor(normalColor);
			}
			viewHolder.titleView.setText(items.get(position));
			// A new listener is set on every bind so that it captures the row's current position.
			itemView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(listener != null){
						
						// On acceptance, the rows on screen are repainted and selectedIndex is
						// set to this position, so rows bound later follow it.
						if(listener.onItemClick(position)){
							selectedIndex = position;
							headerView.setTextColor(normalColor);
							//Set selected item.
							View view = null;
							MenuListAdapter.ViewHolder viewHolder = null;
							int count = menuList.getChildCount();
							for(int i = 0; i < count; i++) {
								int color = normalColor;
								view = menuList.getChildAt(i);
								// The clicked row v gets the selected color, and every other
								// visible row gets the normal color.
								if( view != null && v!= null){
									if(view.equals(v)){
										viewHolder = (MenuListAdapter.ViewHolder)v.getTag();
										color = selectedColor;
									}else{
										viewHolder = (MenuListAdapter.ViewHolder)view.getTag();
									}
									if(viewHolder != null){
										viewHolder.titleView.setTextColor(color);
									}
								}
							}
						}
					}
				}
			});

			return itemView;
		}

		public class ViewHolder{
			public TextView titleView;
		}
	}
}
