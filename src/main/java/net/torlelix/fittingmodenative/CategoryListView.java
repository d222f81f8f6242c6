/*
 * Shows a horizontally scrolling strip of category titles and tracks which one is highlighted. The
 * constructor inflates the layout and wires a RecyclerView to an inner adapter, and setCategories
 * copies the given list, stores the selected index and asks the adapter to rebind. The adapter and
 * view holders read the enclosing view's items and selectedIndex fields directly, so those two
 * fields are the shared state behind both binding and clicks. A tap on a title asks the registered
 * listener whether to accept that category id, and only on a true answer moves the highlight from
 * the old item to the tapped one.
 */
package net.torlelix.fittingmodenative;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.torlelix.res.ResourceIds;

public class CategoryListView extends RelativeLayout {
	private final String TAG = CategoryListView.class.getSimpleName();
	private RecyclerView recyclerView = null;
	private CategoryAdapter adapter = null;
	private ArrayList<CategoryItem> items = null;
	private OnCategorySelectListener listener = null;
	/**
	 * Adapter position of the highlighted item. Binding compares positions to it by equality
	 * alone, so a value outside the list highlights nothing.
	 */
	private int selectedIndex = 0;

	public CategoryListView(Context context) {
		super(context);
		
		initView();
	}
	
	private void initView() {
		inflate(getContext(), ResourceIds.LayoutRes.layout_category_horizontal_list_view, this);
		
		recyclerView = (RecyclerView)findViewById(ResourceIds.IdRes.category_horizontal_recycler_view);
		recyclerView.setItemAnimator(null);
		// With no item animator and an empty view cache, a view scrolled back into sight goes
		// through onBindViewHolder again, so its highlight is recomputed from selectedIndex
		// instead of keeping a stale style.
		recyclerView.setItemViewCacheSize(0);
		
		Context context = getContext();
		LinearLayoutManager layoutManager = new LinearLayoutManager(context);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		recyclerView.setLayoutManager(layoutManager);
		adapter = new CategoryAdapter();
		recyclerView.setAdapter(adapter);
	}
	
	/**
	 * Set categories to be displayed in this list
	 * @param categories to be displayed
	 * @param selectedIndex is the selected item to be highlighted
	 */
	public void setCategories(ArrayList<CategoryItem> categories, int selectedIndex) {
		// A null list is ignored entirely, which leaves the old items and the old selectedIndex in
		// place.
		if (categories != null) {
			if (items != null) {
				items.clear();
				items = null;
			}
			// A fresh copy is kept, so later changes to the caller's list do not reach the adapter
			// until setCategories is called again.
			items = new ArrayList<CategoryItem>();
			items.addAll(categories);
			
			this.selectedIndex = selectedIndex;
			
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	public void setOnCategorySelectListener(OnCategorySelectListener listener) {
		this.listener = listener;
	}
	
	// ------------------------------------------------------------------
	// Category item info to be used
	// ------------------------------------------------------------------
	public static class CategoryItem {
		public String title;
		public int id;
	}
	
	// ------------------------------------------------------------------
	// Adapter in order to provide items in this list horizontally
	// ------------------------------------------------------------------
	private class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

		public CategoryAdapter() {
			
		}
		
		@Override
		public int getItemCount() {
			return (items != null) ? items.size() : 0;
		}
		
		public void bindCategory(CategoryViewHolder holder, int position) {
			if (holder != null) {
				if (position >= 0 && position < items.size()) {
				    Resources resources = getResources();
					if (holder.itemView != null) {
					    RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
					            LayoutParams.WRAP_CONTENT,
					            (int)resources.getDimension(ResourceIds.DimenRes.category_horizontal_item_height)
					    );
					    
					    int leftMargin = 0;
					    int rightMargin = (int)resources.getDimension(ResourceIds.DimenRes.category_horizontal_item_margin);
					    
					    // Margins depend on position. With three items, position 0 gets the edge
					    // margin on the left and the item margin on the right, position 1 gets 0
					    // and the item margin, and position 2 gets 0 on the left and the edge
					    // margin on the right. A single item only takes the first branch, so it
					    // keeps the plain item margin on its right.
					    if (position == 0) { // if this item is the first item
					        leftMargin = (int)resources.getDimension(ResourceIds.DimenRes.category_horizontal_item_edge_of_left_margin);
					    } else if (position == items.size() - 1) { // if this item is the last one
					        leftMargin = 0;
					        rightMargin = (int)resources.getDimension(ResourceIds.DimenRes.category_horizontal_item_edge_of_left_margin);
					    }
					    
					    lParams.setMargins(leftMargin, 0, rightMargin, 0);
					    
					    holder.itemView.setLayoutParams(lParams);
					}
					
					CategoryItem item = items.get(position);
					
					holder.titleView.setText(item.title);
					
					// This styling must match what onClick applies, because clicks restyle visible
					// holders directly without asking the adapter to rebind.
					if (selectedIndex == position) {
					    holder.titleView.setBackgroundResource(ResourceIds.DrawableRes.selected_category_item_bg);
					    holder.titleView.setTextColor(resources.getColor(ResourceIds.ColorRes.color_selected_text));
					} else {
					    holder.titleView.setBackgroundColor(Color.TRANSPARENT);
					    holder.titleView.setTextColor(resources.getColor(ResourceIds.ColorRes.color_white_opacity_60));
					}
				}
			}
		}
		
		@Override
		public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			View v = inflater.inflate(ResourceIds.LayoutRes.layout_category_list_item, parent, false);
			return new CategoryViewHolder(v);
		}

		@Override
		public void onBindViewHolder(CategoryViewHolder holder, int position) {
			bindCategory(holder, position);
		}

	}
	
	// ------------------------------------------------------------------
	// View holder to be contained in RecyclerView
	// ------------------------------------------------------------------
	private class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private TextView titleView = null;
		private RelativeLayout container = null;
		
		public CategoryViewHolder(View itemView) {
			super(itemView);
			
			if (itemView != null) {
				titleView = (TextView)itemView.findViewById(ResourceIds.IdRes.category_list_item_category_title);
				// Clicks are registered on the title view only, and onClick checks the same id
				// again before acting.
				titleView.setOnClickListener(this);
			}
		}

		@Override
		public void onClick(View v) {
			// NO_POSITION comes back when the holder has no current adapter position, for example
			// while the data is being replaced, and such clicks are dropped.
			int clickedIndex = getAdapterPosition();
			
			if (clickedIndex != RecyclerView.NO_POSITION) {
				if (v.getId() == ResourceIds.IdRes.category_list_item_category_title) {
					if (listener != null) {
						// The listener decides the outcome. A false return keeps the old
						// selection, and when no listener is set, taps change nothing.
						if (listener.OnSelectCategory(items.get(clickedIndex).id)) {
						    int prevIndex = selectedIndex;
						    selectedIndex = clickedIndex;
						    
						    if (selectedIndex != prevIndex) {
						        final Resources resources = getResources();
						        
						        if (recyclerView != null) {
						            // The previous holder is null when that item is not laid out.
						            // It then gets the unselected style from bindCategory when it
						            // is next shown.
						            CategoryViewHolder prevViewHolder = (CategoryViewHolder)recyclerView.findViewHolderForAdapterPosition(prevIndex);
						            if (prevViewHolder != null) {
						            	prevViewHolder.titleView.setBackgroundColor(Color.TRANSPARENT);
						            	prevViewHolder.titleView.setTextColor(resources.getColor(ResourceIds.ColorRes.color_white_opacity_60));
						            }
						        }
						        
						        titleView.setBackgroundResource(ResourceIds.DrawableRes.selected_category_item_bg);
			                	titleView.setTextColor(resources.getColor(ResourceIds.ColorRes.color_selected_text));
						    }
						}
					}
				}
			}
		}
		
	}
	
	// ------------------------------------------------------------------
	// Listener in order to listen the change of the currently selected category
	// ------------------------------------------------------------------
	public interface OnCategorySelectListener {
		/**
		 * Notify the change of currently selected category by the user
		 * @param categoryId to be newly selected
		 * @return false if you don't want to select this item
		 */
		public boolean OnSelectCategory(int categoryId);
	}
}
