/*
 * Single-choice list popup. setItems replaces the strings and the selected index, and the adapter
 * draws each row as a ListItemView, highlighting the row that matches selectedIndex. Tapping a
 * different row moves the highlight across the visible rows and reports the index and text to
 * SelectionListener. Tapping the row that is already selected closes the dialog. The title area is
 * shown only by a non-null setTitleText.
 */
package net.torlelix.fitnshop.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fitnshop.fixou.R;

import java.util.ArrayList;
import java.util.Arrays;

public class ListDialog extends ImmersiveDialog {

	private final String tag = "ListDialog";
	private final float dimAmount = 0.7f;

	private TextView titleText;
	private ListView listView;
	private RelativeLayout titleContainer;
	/**
	 * Defaults to 0 until setItems runs, so row 0 is drawn as selected if items are added some
	 * other way.
	 */
	private int selectedIndex;
	private ArrayList<String> items;
	private ItemAdapter adapter;
	private SelectionListener selectionListener;

	public ListDialog(Activity activity) {
		super(activity);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_list);

		initViews();

		Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);

        WindowManager.LayoutParams params =window.getAttributes();
    	params.dimAmount = dimAmount;
        window.setAttributes(params);
	}

	private void initViews() {
		Log.i(tag, "InitializeDialog()+");
		
		adapter = new ItemAdapter();
		// The adapter is created first, but it reads items only when the list asks for rows, and
		// by then items is assigned.
		items = new ArrayList<String>();

		// 타이틀 컨테이너.
		titleContainer = (RelativeLayout)this.findViewById(R.id.layout_title_container);
		titleText = (TextView)this.findViewById(R.id.dialog_title_text);
		listView = (ListView)findViewById(R.id.list_contents);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only visible rows exist as children, so child i maps to position
				// getFirstVisiblePosition() + i; for example, with first visible 5, child 2 is
				// position 7. Rows scrolled off screen get the correct state from getView when
				// they are rebound.
				if (selectedIndex != position) {
					selectedIndex = position;
					int count = parent.getChildCount();
					for (int i = 0; i < count; i++) {
						ListItemView listItem = (ListItemView)parent.getChildAt(i);
						if (parent.getFirstVisiblePosition() + i == position) {
							listItem.updateSelected(true);
						} else {
							listItem.updateSelected(false);
						}
					}
					// notify the selected item.
					if (selectionListener != null) {
						selectionListener.onItemSelected(position, items.get(position));
					}
				} else {
					((ListItemView)view).updateSelected(true);
					dismiss();
				}
			}
		});
	}

	public void setSelectionListener(SelectionListener listener) {
		selectionListener = listener;
	}

	public void setItems(String[] contents, int selectedIndex) {
		// An index outside the list highlights no row. The list is refilled in place, and
		// notifyDataSetChanged makes the view rebind.
		this.selectedIndex = selectedIndex;
		this.items.clear();
		this.items.addAll(Arrays.asList(contents));
		adapter.notifyDataSetChanged();
	}

	public void setTitleText(String title) {
		Log.i(tag, "SetTitleText()+, title : " + title);
		if (title != null) {
			// A null title leaves the container as it is; this method never hides it.
			if (titleContainer.getVisibility() != View.VISIBLE) {
				titleContainer.setVisibility(View.VISIBLE);
			}
			titleText.setText(title);
		}
	}

	private class ItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// Recycled rows are reused; only ListItemView instances are ever created here, so the
			// cast holds.
			if (view == null) {
				view = new ListItemView(getContext());
			}

			ListItemView listItem = (ListItemView)view;
			final boolean isChecked = (selectedIndex == i);

			// update title view text.
			listItem.setTitle(items.get(i));
			// stroke title text.
			listItem.updateSelected(isChecked);

			return view;
		}
	}

	/**
	 * Row view with two states: selected is a lasting highlight set through updateSelected, while
	 * pressed follows touch.
	 */
	private class ListItemView extends RelativeLayout {

		private TextView titleView;
		private boolean selected;
		private final int selectedTextColor;
		private final int normalTextColor;
		private final int normalBackground;
		private final int pressedBackground;

		public ListItemView(Context context) {
			super(context);
			selectedTextColor = context.getResources().getColor(R.color.dialog_text_color_sel);
			normalTextColor = context.getResources().getColor(R.color.dialog_text_color_nor);
			normalBackground = context.getResources().getColor(R.color.item_background_color_nor);
			pressedBackground = context.getResources().getColor(R.color.item_background_color_pre);

			inflate(getContext(), R.layout.layout_dialog_list_item, this);

			titleView = (TextView)findViewById(R.id.tv_item_title);

			updateSelected(false);
		}

		/**
		 * Called by the list as touch state changes. Text highlighting follows the press only on
		 * unselected rows, while the background follows the press in every case.
		 */
		@Override
        public void setPressed(boolean pressed) {
			// need to skip this processing when item has the selected state.
			if (!selected) setHighlighted(pressed);
			
			if (pressed) {
				setBackgroundColor(pressedBackground);
			} else {
				setBackgroundColor(normalBackground);
			}
		}

		public void setTitle(String title) {
			titleView.setText(title);
		}

		private void updateSelected(boolean selected) {
			// Stored so setPressed can tell whether to leave the text highlight alone.
			this.selected = selected;

			setHighlighted(this.selected);
		}

		public void setHighlighted(boolean highlighted) {
			if (highlighted) {
				titleView.setTextColor(selectedTextColor);
				// The bold flag is added or removed with a bitmask, so the TextView's other paint
				// flags are kept.
				titleView.setPaintFlags(titleView.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);

				setBackgroundColor(pressedBackground);
			} else {
				titleView.setTextColor(normalTextColor);
				titleView.setPaintFlags(titleView.getPaintFlags() & ~Paint.FAKE_BOLD_TEXT_FLAG);

				setBackgroundColor(normalBackground);
			}
		}
	}

	public static interface SelectionListener {
		public void onItemSelected(int index, String item);
	}

}
