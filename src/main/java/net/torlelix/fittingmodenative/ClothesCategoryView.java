/*
 * Builds a panel that holds a clothes list and a category list. It inflates a layout resource into
 * itself and places each list inside its own container, sized to fill it. Every public method
 * passes its call on to one of the two lists, and each one checks first that the list exists. The
 * panel keeps no item data of its own: listeners, categories and clothes items go straight to the
 * child lists.
 */
package net.torlelix.fittingmodenative;

import android.content.Context;
import android.util.Log;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import net.torlelix.fittingmodenative.cache.ImageLoader;
import net.torlelix.resources.R;

public class ClothesCategoryView extends RelativeLayout {
	private final String logTag = ClothesCategoryView.class.getSimpleName();		
		
	private RelativeLayout clothesContainer = null;
	private RelativeLayout categoryContainer = null;
	private ClothesListView clothesList = null;
	private CategoryListView categoryList = null;	
	
	public ClothesCategoryView(Context context, ImageLoader imageLoader) {
		super(context);
		// setupViews runs inside the constructor, so both lists exist before any setter is called
		// and the null guards below only matter if setup fails.
		setupViews(imageLoader);
	}
	
	private void setupViews(ImageLoader imageLoader){
		// Passing this view as the root attaches the inflated children to it, which is why the
		// findViewById calls that follow can find the two containers.
		inflate(getContext(), R.layout.layout_main_clothes_category_horizontal_list_view, ClothesCategoryView.this);
		clothesContainer = (RelativeLayout)findViewById(R.id.main_clothes_category_list_clothes_list_container);			
		categoryContainer = (RelativeLayout)findViewById(R.id.main_clothes_category_list_category_list_container);		

		clothesList = new ClothesListView(getContext(), imageLoader);
		categoryList = new CategoryListView(getContext());
		
		// FILL_PARENT in both directions makes each list take the whole area of its container.
		clothesContainer.addView(clothesList, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		categoryContainer.addView(categoryList, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
	}
	
	public void setCategorySelectedListener(CategoryListView.OnCategorySelectListener listener) {
		if (categoryList != null) {
			categoryList.setOnCategorySelectListener(listener);
		}
	}
	
	public void setCategories(ArrayList<CategoryListView.CategoryItem> items, int selectedIdx) {
		if (categoryList != null) {
			// selectedIdx is passed on unchecked; this class does not check its range.
			categoryList.setCategories(items, selectedIdx);
		}
	}
	
	public void setClothesListener(ClothesListView.ClothesListener listener) {
		if (clothesList != null) {
			clothesList.setClothesListener(listener);
		}
	}
	
	public void setClothes(ArrayList<ClothesListView.ClothesItem> items) {
		if (clothesList != null) {
			clothesList.setItems(items);
		}
	}
	
	public void updateClothesList(int[] fittingClothesIDArray) {
		// A null id array is logged and ignored, so the clothes selection stays as it was.
		if( fittingClothesIDArray != null){
			if(clothesList != null){
				clothesList.updateSelection(fittingClothesIDArray);
			}
		}else{
			Log.e(logTag, "UpdateClothesList(), fittingClothesIDArray is null");
		}
	}
	
	public void resetClothes() {
		if (clothesList != null) {
			clothesList.clearSelection();
		}
	}
	
	public void addClothes(ClothesListView.ClothesItem item) {
		if (clothesList != null) {
			// Marks the single item through setFittingItem; the two-argument overload below
			// reports progress instead.
			clothesList.setFittingItem(item);
		}
	}
	
	public void addClothes(ClothesListView.ClothesItem item, int duplicate) {
		if (clothesList != null) {
			// Passes the item and the duplicate value on to setDownloadProgress.
			clothesList.setDownloadProgress(item, duplicate);
		}
	}
	
	public void removeClothes(ClothesListView.ClothesItem item) {
		if (clothesList != null) {
			// Passes the item to setNotDownloaded; the list is not otherwise changed here.
			clothesList.setNotDownloaded(item);
		}
	}
	
	/**
	 * The clothes list scrolls to the cloth with this id; the category list is not changed here.
	 */
	public void selectCategory(int position) {
		if (clothesList != null) {
			clothesList.scrollToItemById(position);
		}
	}
	
	public boolean hasClothes() {
		// Stays false when the clothes list is absent; otherwise the result is the list's
		// edit-mode flag.
		boolean ret = false;
		if (clothesList != null) {
			ret = clothesList.isEditMode();
		}
		return ret;
	}
	
	public void setClothesEnabled(boolean isEnabled) {
		if (clothesList != null) {
			// The enabled flag is applied as the clothes list's edit mode, the same flag that
			// hasClothes reads.
			clothesList.setEditMode(isEnabled);
		}
	}
}
